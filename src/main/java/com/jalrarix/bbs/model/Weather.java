/*
 * Holds one weather report as plain strings copied out of a JSONObject: a city plus fields grouped
 * by day prefix d1 to d5. Day 1 carries eight fields and days 2 to 5 carry three each. Only the
 * constructor reads JSON; after that the object is just getters and setters with no validation.
 * Missing keys leave their field null, and a JSONException stops reading at the failing key, so
 * callers can get a partly filled object and must null-check every field.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable with only String fields, so default Java serialization covers the whole object.
 */
public class Weather implements Serializable {


	/**
	 * Fixed version id: changing it makes instances serialized under the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 6416788261259958271L;
	private String city;
	/**
	 * Only day 1 has temp, temps, winds, SD, date_info and ptime, and it uses d1_weather where
	 * later days use dN_weather_d.
	 */
	private String d1_weather;
	private String d1_temp;
	private String d1_temps;
	private String d1_winds;
	private String d1_SD;
	private String d1_date_info;
	private String d1_ptime;
    private String d1_week;
    /**
     * Days 2 to 5 each keep only dN_weather_d, dN_week and dN_temps.
     */
    private String d2_weather_d;
	private String d2_week;
	private String d2_temps;
	private String d3_weather_d;
	private String d3_week;
	private String d3_temps;
	private String d4_weather_d;
	private String d4_week;
	private String d4_temps;
	private String d5_weather_d;
	private String d5_week;
	private String d5_temps;

	/**
	 * data must not be null: the first has() call would throw NullPointerException, which the
	 * catch below does not handle.
	 */
	public Weather(JSONObject data) {


		// One try covers all reads, so if a read throws, every key after it is skipped even when
		// present; e.g. a failure at d2_week leaves d2_temps through d5_temps null.
		try {
			// has() guards each read so an absent key leaves the field null instead of making
			// getString throw.
			if (data.has("city")) {
				this.city = data.getString("city");

			}
			if (data.has("d1_weather")) {
				this.d1_weather = data.getString("d1_weather");
			}

			if (data.has("d1_temp")) {
				this.d1_temp = data.getString("d1_temp");
			}
			if (data.has("d1_temps")) {
				this.d1_temps = data.getString("d1_temps");
			}
			if (data.has("d1_winds")) {
				this.d1_winds = data.getString("d1_winds");
			}
			if (data.has("d1_SD")) {
				this.d1_SD = data.getString("d1_SD");
			}
			if (data.has("d1_date_info")) {
				this.d1_date_info = data.getString("d1_date_info");
			}

			if (data.has("d1_ptime")) {
				this.d1_ptime = data.getString("d1_ptime");
			}
			if (data.has("d1_week")) {
				this.d1_week = data.getString("d1_week");
			}
			
			if (data.has("d2_weather_d")) {
				this.d2_weather_d = data.getString("d2_weather_d");
			}
			
			if (data.has("d2_week")) {
				this.d2_week = data.getString("d2_week");
			}

			if (data.has("d2_temps")) {
				this.d2_temps = data.getString("d2_temps");
			}
			
			if (data.has("d3_weather_d")) {
				this.d3_weather_d = data.getString("d3_weather_d");
			}
			
			if (data.has("d3_week")) {
				this.d3_week = data.getString("d3_week");
			}

			if (data.has("d3_temps")) {
				this.d3_temps = data.getString("d3_temps");
			}
			
			if (data.has("d4_weather_d")) {
				this.d4_weather_d = data.getString("d4_weather_d");
			}
			
			if (data.has("d4_week")) {
				this.d4_week = data.getString("d4_week");
			}

			if (data.has("d4_temps")) {
				this.d4_temps = data.getString("d4_temps");
			}
			
			if (data.has("d5_weather_d")) {
				this.d5_weather_d = data.getString("d5_weather_d");
			}
			
			if (data.has("d5_week")) {
				this.d5_week = data.getString("d5_week");
			}

			if (data.has("d5_temps")) {
				this.d5_temps = data.getString("d5_temps");
			}
			
		} catch (JSONException e) {
			// The exception is only printed; the constructor still returns normally with whatever
			// fields were set before the failure.
			e.printStackTrace();
		}
	}

	/**
	 * Accessors only read or replace fields; setters accept null and do no checks.
	 */
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getD1_weather() {
		return d1_weather;
	}

	public void setD1_weather(String d1_weather) {
		this.d1_weather = d1_weather;
	}

	public String getD1_temp() {
		return d1_temp;
	}

	public void setD1_temp(String d1_temp) {
		this.d1_temp = d1_temp;
	}

	public String getD1_temps() {
		return d1_temps;
	}

	public void setD1_temps(String d1_temps) {
		this.d1_temps = d1_temps;
	}

	public String getD1_winds() {
		return d1_winds;
	}

	public void setD1_winds(String d1_winds) {
		this.d1_winds = d1_winds;
	}

	public String getD1_SD() {
		return d1_SD;
	}

	public void setD1_SD(String d1_SD) {
		this.d1_SD = d1_SD;
	}

	public String getD1_date_info() {
		return d1_date_info;
	}

	public void setD1_date_info(String d1_date_info) {
		this.d1_date_info = d1_date_info;
	}

	public String getD1_ptime() {
		return d1_ptime;
	}

	public void setD1_ptime(String d1_ptime) {
		this.d1_ptime = d1_ptime;
	}

	public String getD1_week() {
		return d1_week;
	}

	public void setD1_week(String d1_week) {
		this.d1_week = d1_week;
	}

	public String getD2_weather_d() {
		return d2_weather_d;
	}

	public void setD2_weather_d(String d2_weather_d) {
		this.d2_weather_d = d2_weather_d;
	}

	public String getD2_week() {
		return d2_week;
	}

	public void setD2_week(String d2_week) {
		this.d2_week = d2_week;
	}

	public String getD2_temps() {
		return d2_temps;
	}

	public void setD2_temps(String d2_temps) {
		this.d2_temps = d2_temps;
	}

	public String getD3_weather_d() {
		return d3_weather_d;
	}

	public void setD3_weather_d(String d3_weather_d) {
		this.d3_weather_d = d3_weather_d;
	}

	public String getD3_week() {
		return d3_week;
	}

	public void setD3_week(String d3_week) {
		this.d3_week = d3_week;
	}

	public String getD3_temps() {
		return d3_temps;
	}

	public void setD3_temps(String d3_temps) {
		this.d3_temps = d3_temps;
	}

	public String getD4_weather_d() {
		return d4_weather_d;
	}

	public void setD4_weather_d(String d4_weather_d) {
		this.d4_weather_d = d4_weather_d;
	}

	public String getD4_week() {
		return d4_week;
	}

	public void setD4_week(String d4_week) {
		this.d4_week = d4_week;
	}

	public String getD4_temps() {
		return d4_temps;
	}

	public void setD4_temps(String d4_temps) {
		this.d4_temps = d4_temps;
	}

	public String getD5_weather_d() {
		return d5_weather_d;
	}

	public void setD5_weather_d(String d5_weather_d) {
		this.d5_weather_d = d5_weather_d;
	}

	public String getD5_week() {
		return d5_week;
	}

	public void setD5_week(String d5_week) {
		this.d5_week = d5_week;
	}

	public String getD5_temps() {
		return d5_temps;
	}

	public void setD5_temps(String d5_temps) {
		this.d5_temps = d5_temps;
	}
}
