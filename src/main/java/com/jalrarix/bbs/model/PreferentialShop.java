/*
 * Holds one discount shop read from a JSON object: its id, name, picture, phone number, address,
 * end time, discount text, favourite flag and summary. Each key is optional; a missing string
 * stays null and a missing favourite flag stays 0.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠商家
 */
public class PreferentialShop implements Serializable {

	private static final long serialVersionUID = -1529473056821735210L;

	private String s_id;
	private String shopname;
	private String pic;
	private String tel;
	private String address;
	private String endtime;
	private String discount;
	private String discount_supplement;
	/**
	 * Parsed as an int, unlike the other fields; it stays 0 when the key is absent.
	 */
	private int faved;
	private String summary;

	public PreferentialShop(JSONObject json) {
		try {
			if(json.has("s_id"))
				s_id=json.getString("s_id");
			if(json.has("shopname"))
				shopname=json.getString("shopname");
			if(json.has("pic"))
				pic=json.getString("pic");
			if(json.has("tel"))
				tel=json.getString("tel");
			if(json.has("address"))
				address=json.getString("address");
			if(json.has("endtime"))
				endtime=json.getString("endtime");
			if(json.has("discount"))
				discount=json.getString("discount");
			if(json.has("discount_supplement"))
				discount_supplement=json.getString("discount_supplement");
			// JSONObject.getInt also accepts a numeric string such as "1". A non-numeric value
			// throws instead, and because summary is read afterwards, it then stays null.
			if(json.has("faved"))
				faved=json.getInt("faved");
			if(json.has("summary"))
				summary=json.getString("summary");
		} catch (JSONException e) {
			return;
		}
	}

	public String getS_id() {
		return s_id;
	}

	public String getShopname() {
		return shopname;
	}

	public String getPic() {
		return pic;
	}

	public String getTel() {
		return tel;
	}

	public String getAddress() {
		return address;
	}

	public String getEndtime() {
		return endtime;
	}

	public String getDiscount() {
		return discount;
	}

	public String getDiscount_supplement() {
		return discount_supplement;
	}

	public int getFaved() {
		return faved;
	}

	public String getSummary() {
		return summary;
	}

}
