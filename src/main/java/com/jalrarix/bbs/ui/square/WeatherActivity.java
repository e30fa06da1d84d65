/*
 * Shows a city weather forecast: today in detail plus four shorter day rows. preparedCreate sets
 * up the views and the back and reload buttons, then starts GetCityWeather. That task shows the
 * progress bar, fetches a Weather object off the main thread through the application's API, and
 * hides the bar again. A null result shows the reload panel, whose button starts a new task.
 * Otherwise reSetViewData fills every view and reveals the forecast. The application object hfbbs
 * serves both the fetch and the icon lookups.
 */
package com.jalrarix.bbs.ui.square;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Weather;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.whbbs.activity.R;

public class WeatherActivity extends BaseCommonActivity {

	/**
	 * Set in preparedCreate before the first task starts; both doInBackground and reSetViewData
	 * use it, so it must be assigned before any fetch.
	 */
	private BBSApplication hfbbs;

	private TextView d1_temp;

	private TextView d1_temps0;

	private TextView d1_ptime;

	private ImageView d1_w_img;

	private TextView d1_winds;

	private TextView d1_date_info;

	private TextView d1_SD;

	private TextView d1_weather;

	private ImageView d2_w_img;

	private TextView d2_week;

	private TextView d2_temps;

	private View weather_layout;

	private Button top_back_btn;

	private TextView top_nav_title;

	private TextView city;

	private Button reload;

	private View reload_layout;

	private ProgressBar web_progress;

	private ImageView d3_w_img;

	private TextView d3_week;

	private TextView d3_temps;

	private ImageView d4_w_img;

	private TextView d4_week;

	private TextView d4_temps;

	private ImageView d5_w_img;

	private TextView d5_week;

	private TextView d5_temps;

	@Override
	protected void initData() {

	}

	@Override
	protected void initView() {

	}

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or each lookup returns null
		// and the later setText calls fail.
		setContentView(R.layout.weather);

		hfbbs = (BBSApplication) getApplication();

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText("天气预报");
		web_progress = (ProgressBar) findViewById(R.id.web_progress);

		weather_layout = findViewById(R.id.weather_layout);

		reload_layout = findViewById(R.id.reload_layout);
		reload = (Button) findViewById(R.id.reload);

		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hiding the panel first means it comes back only if the new fetch also returns
				// null.
				reload_layout.setVisibility(View.GONE);
				new GetCityWeather().execute();

			}
		});
		d1_temp = (TextView) findViewById(R.id.d1_temp);
		d1_weather = (TextView) findViewById(R.id.d1_weather);
		d1_temps0 = (TextView) findViewById(R.id.d1_temps0);
		d1_winds = (TextView) findViewById(R.id.d1_winds);
		d1_SD = (TextView) findViewById(R.id.d1_SD);
		d1_date_info = (TextView) findViewById(R.id.d1_date_info);
		d1_ptime = (TextView) findViewById(R.id.d1_ptime);
		d1_w_img = (ImageView) findViewById(R.id.d1_w_img);

		d2_w_img = (ImageView) findViewById(R.id.d2_w_img);
		d2_week = (TextView) findViewById(R.id.d2_week);
		d2_temps = (TextView) findViewById(R.id.d2_temps);

		d3_w_img = (ImageView) findViewById(R.id.d3_w_img);
		d3_week = (TextView) findViewById(R.id.d3_week);
		d3_temps = (TextView) findViewById(R.id.d3_temps);

		d4_w_img = (ImageView) findViewById(R.id.d4_w_img);
		d4_week = (TextView) findViewById(R.id.d4_week);
		d4_temps = (TextView) findViewById(R.id.d4_temps);

		d5_w_img = (ImageView) findViewById(R.id.d5_w_img);
		d5_week = (TextView) findViewById(R.id.d5_week);
		d5_temps = (TextView) findViewById(R.id.d5_temps);
		// Started only after every view field is bound, because onPostExecute and reSetViewData
		// write to all of them.
		new GetCityWeather().execute();

	}

	/**
	 * Runs on the UI thread from onPostExecute and assumes a non-null Weather. Icon lookups are
	 * each wrapped separately, so one unknown condition hides only that day's image and the rest
	 * of the screen still fills.
	 */
	private void reSetViewData(Weather weather) {
		top_nav_title.setText(weather.getCity() + "天气");

		try {
			// getWeatherImg maps the condition text to a drawable id; if it throws, the error is
			// logged and the image is hidden instead of aborting the method.
			d1_w_img.setImageResource(hfbbs.getWeatherImg(weather.getD1_weather()));
		} catch (Exception e) {
			CorePreferences.ERROR(e);
			d1_w_img.setVisibility(View.GONE);
		}

		d1_temp.setText(weather.getD1_temp());
		d1_weather.setText(weather.getD1_weather());
		d1_temps0.setText(weather.getD1_temps());
		d1_winds.setText(weather.getD1_winds() + "  ");
		d1_SD.setText(weather.getD1_SD());
		d1_date_info.setText(weather.getD1_date_info() + "  " + weather.getD1_week());
		// The publish time is inserted as the single format argument of the forcast_publish_time
		// string resource.
		d1_ptime.setText(getResources().getString(R.string.forcast_publish_time, weather.getD1_ptime()));

		try {
			d2_w_img.setImageResource(hfbbs.getWeatherImg(weather.getD2_weather_d()));
		} catch (Exception e) {
			CorePreferences.ERROR(e);
			d2_w_img.setVisibility(View.GONE);
		}

		d2_week.setText(weather.getD2_week());
		d2_temps.setText(weather.getD2_temps());

		try {
			d3_w_img.setImageResource(hfbbs.getWeatherImg(weather.getD3_weather_d()));
		} catch (Exception e) {
			CorePreferences.ERROR(e);
			d3_w_img.setVisibility(View.GONE);
		}

		d3_week.setText(weather.getD3_week());
		d3_temps.setText(weather.getD3_temps());

		try {
			d4_w_img.setImageResource(hfbbs.getWeatherImg(weather.getD4_weather_d()));
		} catch (Exception e) {
			CorePreferences.ERROR(e);
			d4_w_img.setVisibility(View.GONE);
		}

		d4_week.setText(weather.getD4_week());
		d4_temps.setText(weather.getD4_temps());

		try {
			d5_w_img.setImageResource(hfbbs.getWeatherImg(weather.getD5_weather_d()));
		} catch (Exception e) {
			CorePreferences.ERROR(e);
			d5_w_img.setVisibility(View.GONE);
		}

		d5_week.setText(weather.getD5_week());
		d5_temps.setText(weather.getD5_temps());

		// Revealed last, so the forecast never shows half-filled.
		weather_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker thread, so
	 * only the network call happens off the main thread.
	 */
	private class GetCityWeather extends AsyncTask<Void, Void, Weather> {

		@Override
		protected void onPreExecute() {
			web_progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Weather doInBackground(Void... params) {
			return hfbbs.getApi().getWeatherInfo();
		}

		@Override
		protected void onPostExecute(Weather result) {
			web_progress.setVisibility(View.INVISIBLE);
			// Null is the only failure signal here: the reload panel is shown and the forecast is
			// made INVISIBLE, keeping its space in the layout.
			if (result == null) {
				reload_layout.setVisibility(View.VISIBLE);
				weather_layout.setVisibility(View.INVISIBLE);

			} else {
				reSetViewData(result);

			}

			super.onPostExecute(result);
		}

	}

}
