/*
 * Shows one discount shop, fetched by the id passed in the "pref_s_id" extra, with a tappable
 * phone row and a save (favourite) button. GetPreferentialShop loads the detail on open; a null
 * result shows an error toast and closes the screen. btn_save starts disabled and, once the detail
 * arrives, setViewData sets it from the shop's faved flag. Tapping it sends a user without a ready
 * session to LoginActivity; otherwise FavPreferential saves the shop and, on result 1, leaves the
 * button disabled with the saved background.
 */
package com.jalrarix.bbs.ui.preferential;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.PreferentialShop;
import com.jalrarix.bbs.model.ResultDataInfo;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.util.ActivityUtil;
import com.jalrarix.whbbs.activity.R;

public class PreferentialDetailActivity extends BaseCommonActivity {

	private String pref_s_id;
	private BBSApplication hfbbs;
	private Button top_back_btn;
	private TextView title;
	private TextView txt_shopname, txt_tel, txt_addr, txt_valid_date,
			txt_discount_description;
	private ImageView imv_pic;
	private View tel_layout;
	private Button btn_save;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.preferential_detail);
		hfbbs = (BBSApplication) mApplication;
		pref_s_id = getIntent().getStringExtra("pref_s_id");
		title = (TextView) findViewById(R.id.top_nav_title);
		title.setText("优惠详情");
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE); 
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txt_shopname = (TextView) findViewById(R.id.txt_shopname);
		imv_pic = (ImageView) findViewById(R.id.imv_pic);
		tel_layout = findViewById(R.id.tel_layout);
		txt_tel = (TextView) findViewById(R.id.txt_tel);
		txt_addr = (TextView) findViewById(R.id.txt_addr);
		txt_valid_date = (TextView) findViewById(R.id.txt_valid_date);
		txt_discount_description = (TextView) findViewById(R.id.txt_discount_description);
		btn_save = (Button) findViewById(R.id.btn_save);
		// Disabled until the detail has loaded, so nothing can be saved before pref_s_id's shop is
		// shown.
		btn_save.setEnabled(false);
		tel_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dials whatever text txt_tel holds at tap time, which is the shop's phone once
				// setViewData has run.
				ActivityUtil.toDial(PreferentialDetailActivity.this,
						txt_tel.getText().toString()," ");
			}
		});
		btn_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!hfbbs.isReady())
				{
					Intent intent=new Intent(PreferentialDetailActivity.this, LoginActivity.class);									
					startActivity(intent);
				}else{
					new FavPreferential().execute();
				}
			}
		});
		new GetPreferentialShop().execute();
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	private class GetPreferentialShop extends
			AsyncTask<Boolean, Void, PreferentialShop> {

		@Override
		protected void onPreExecute() {
			btn_save.setEnabled(false);
			showLoadingDialog();
		}

		@Override
		protected PreferentialShop doInBackground(Boolean... params) {
			PreferentialShop item = null;

			try {
				item = hfbbs.getApi()
						.getPreferentialDetail(pref_s_id);
			} catch (Exception e) {
				e.printStackTrace();
				item = null;
			}

			return item;
		}

		@Override
		protected void onPostExecute(PreferentialShop shop) {
			// Re-enabled here for every outcome; setViewData then sets the final state from the
			// faved flag.
			btn_save.setEnabled(true);
			dismissLoadingDialog();
			if (shop == null) {
				Toast.makeText(PreferentialDetailActivity.this,
						R.string.load_error, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				setViewData(shop);
			}
			super.onPostExecute(shop);
		}
	}

	private class FavPreferential extends
			AsyncTask<Void, Void, ResultDataInfo<String>> {

		@Override
		protected void onPreExecute() {
			btn_save.setEnabled(false);
			showLoadingDialog();
		}

		@Override
		protected ResultDataInfo<String> doInBackground(Void... params) {
			// The task runs only after the isReady check in the save button's click handler.
			return hfbbs.getApi().favPreferential(1, pref_s_id);
		}

		@Override
		protected void onPostExecute(ResultDataInfo<String> dataInfo) {
			dismissLoadingDialog();
			// Enabled again for the null and failure cases; the success branch disables it once
			// more so a saved shop cannot be saved twice.
			btn_save.setEnabled(true);
			if (dataInfo == null)
				showToast(R.string.neterror);
			else if (dataInfo.getResult() == 1) {
				showToast(R.string.fav_succ);
				btn_save.setEnabled(false);
				btn_save.setBackgroundResource(R.drawable.btn_faved);
			} else {
				// The failure toast joins the localized fail text with the server's message.
				showToast(getResources().getString(R.string.fav_fail)
						+ dataInfo.getMsg());
			}
		}
	}

	private void setViewData(PreferentialShop shop) {
		// Passes null instead of the picture URL when the application's don't-show-images setting
		// is on.
		setImage(imv_pic, hfbbs.getPostDntShowImg() ? null : shop.getPic(),
				R.drawable.img_focus_default,
				1);
		txt_shopname.setText(shop.getShopname());
		txt_tel.setText(shop.getTel());
		txt_addr.setText(shop.getAddress());
		txt_valid_date.setText(shop.getEndtime());
		// The discount must be empty or a numeric string: empty or numeric zero (e.g. "0" or
		// "0.0") shows only the supplement text, while e.g. "8.5" shows "8.5" plus the discount
		// label in red, padded with non-breaking spaces, before the supplement.
		txt_discount_description.setText(Html
				.fromHtml((TextUtils.isEmpty(shop.getDiscount()) ? "" : Double
						.valueOf(shop.getDiscount()) == 0 ? "" : "&nbsp;&nbsp;&nbsp;&nbsp;<font color='#ff0000'>"
						+ shop.getDiscount()
						+ getResources().getString(R.string.discount)
						+ "</>&nbsp;&nbsp;")
						+ shop.getDiscount_supplement()));

		// Faved value 1 means already saved, so the button shows the saved background and stays
		// disabled; any other value allows saving.
		if (shop.getFaved() == 1) {
			btn_save.setEnabled(false);
			btn_save.setBackgroundResource(R.drawable.btn_faved);
		} else {
			btn_save.setEnabled(true);
			btn_save.setBackgroundResource(R.drawable.btn_fav);
		}
	}
}
