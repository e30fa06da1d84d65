/*
 * Shows the launch screen for two seconds and then routes the user onward. While the screen is up,
 * it reports device info to the server when a network is present. On Wi-Fi it also asks the API
 * for a custom launch image, downloads it, saves it to private storage and shows it if its
 * deadline has not passed. In every other case the bundled splash drawable is shown stretched.
 * After the delay, a first run turns push notifications on and opens the user guide, while later
 * runs restart push if it is enabled and open the main screen.
 */
package com.jalrarix.bbs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.LoadingImage;
import com.jalrarix.bbs.ui.apn.PushServiceUtil;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.image.ImageUtil;
import com.jalrarix.core.util.DeviceUtil;
import com.jalrarix.whbbs.activity.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashActivity extends BaseCommonActivity {

	private ImageView splash_img;
	private BBSApplication hfbbs;
	/**
	 * Name of the private file that GetLoadingImageTask writes and handelLoadingImage reads back,
	 * so both must use this same name.
	 */
	private static final String CUSTOM_LOADING_PNG = "custom_loading.png";// 开机画面

	/* (non-Javadoc)
	 * @see com.jalrarix.core.activity.BaseCommonActivity#preparedCreate(android.os.Bundle)
	 */
	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.splash);
		hfbbs = (BBSApplication) getApplication();
		splash_img = (ImageView) findViewById(R.id.splash_img);
		// 得到开机画面
		if (DeviceUtil.isNetConnect(hfbbs)) {
			// Without a network neither task starts. On mobile data only the device report is
			// sent, so the custom image is downloaded only over Wi-Fi.
			new SendAndroidDeviceInfo().execute();
			if (DeviceUtil.isWifiConnect(this)) {
				new GetLoadingImageTask(hfbbs).execute();
			} else {
				splash_img.setImageResource(R.drawable.splash);
				splash_img.setScaleType(ScaleType.FIT_XY);
			}
		} else {
			splash_img.setImageResource(R.drawable.splash);
			splash_img.setScaleType(ScaleType.FIT_XY);
		}
		// The handler is created on the UI thread, so startSplash runs there after 2000 ms whether
		// or not the image task has finished.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				startSplash();
			}
		}, 2000);
	}

	/**
	 * @see com.jalrarix.core.activity.BaseCommonActivity#initView()
	 */
	@Override
	protected void initView() {

	}

	/**
	 * @see com.jalrarix.core.activity.BaseCommonActivity#initData()
	 */
	@Override
	protected void initData() {
	}

	/**
	 * First run is decided by the application flag. doSplash clears that flag, so the guide path
	 * is taken once.
	 */
	private void startSplash() {
		if (mApplication.isFirst()) {
			mApplication.enablePushNotification(true);// 开启推送
			startPushService();// 开启推送服务
			doSplash();
		} else {
			if (mApplication.isEnablePushNotification()) {
				startPushService();// 开启推送服务
			}

			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void doSplash() {
		mApplication.setIsFirst(false);
		
		Intent intent = new Intent(this, UserGuideImgActivity.class);
		intent.putExtra("isFirst", 1);
		startActivity(intent);
		finish();
	}

	/**
	 * 启动推送服务
	 */
	private void startPushService() {
		PushServiceUtil pushServiceUtil = new PushServiceUtil();
		// Drops any existing pull service manager before startPNService, so the service is started
		// without the old one; the arguments are passed as they stand.
		hfbbs.removePullServiceManager();
		pushServiceUtil.startPNService(this, (BBSApplication) mApplication,
				1, null, "123456");
	}

	// 处理加载图片
	private void handelLoadingImage() {
		// Reads the LoadingImage held by the application, not the task's result. A null value
		// falls back to the bundled splash.
		LoadingImage loImage = hfbbs.getLoadingImage();
		if (loImage == null) {
			splash_img.setImageResource(R.drawable.splash);
			splash_img.setScaleType(ScaleType.FIT_XY);
		} else {
			long currTime = new Date().getTime();
			SimpleDateFormat deadSdf = new SimpleDateFormat("yyyyMMdd");
			try {
				// The deadline is parsed as yyyyMMdd, which gives midnight at the start of that
				// day in the default time zone. Adding one day keeps the image valid through the
				// whole deadline day: a deadline of day D shows the image until the midnight that
				// ends D.
				long deadTime = deadSdf.parse(loImage.getDeadline()).getTime()
						+ DateUtils.DAY_IN_MILLIS;
				if (currTime < deadTime) {
					Bitmap bitmap = readFileData(hfbbs, CUSTOM_LOADING_PNG);
					// The bitmap is null when the file is missing or cannot be decoded, for
					// example when no download was ever saved.
					if (bitmap != null) {
						splash_img.setImageBitmap(bitmap);
						splash_img.setScaleType(ScaleType.CENTER);
					} else {
						splash_img.setImageResource(R.drawable.splash);
						splash_img.setScaleType(ScaleType.FIT_XY);
					}

				} else {
					splash_img.setImageResource(R.drawable.splash);
					splash_img.setScaleType(ScaleType.FIT_XY);
				}
			} catch (ParseException e) {
				// On a malformed deadline only the stack trace is printed, and the image view
				// keeps whatever it showed before.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 向文件中写入内容
	 * 
	 * @param fileName
	 * @param message
	 */
	public void writeFileData(String fileName, String message) {
		// MODE_PRIVATE replaces any existing file. The string is encoded with the platform default
		// charset, and any exception is printed and swallowed.
		try {
			FileOutputStream fout = openFileOutput(fileName,
					Activity.MODE_PRIVATE);
			byte[] bytes = message.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存图片
	 * 
	 * @param context
	 * @param bm
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static String saveImage(Context context, Bitmap bm, String file,
			int quality) throws IOException {
		// A null bitmap writes nothing, yet the file name is still returned, so the result does
		// not tell whether a file was written.
		if (bm != null) {
			FileOutputStream fout = context.openFileOutput(file,
					Activity.MODE_PRIVATE);
			// Quality is the JPEG quality from 0 to 100; the one caller here passes 100.
			bm.compress(Bitmap.CompressFormat.JPEG, quality, fout);
			fout.flush();
			fout.close();
		}
		return file;
	}

	/**
	 * 读文件
	 * 
	 * @param fileName
	 * @return
	 */
	public Bitmap readFileData(Context context, String fileName) {
		// Any failure, such as a missing file, is printed and leaves the result null.
		Bitmap bitmap = null;
		try {
			FileInputStream fin = context.openFileInput(fileName);
			// 显示图片
			bitmap = BitmapFactory.decodeStream(fin);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 得到开机画面
	 * 
	 */
	private class GetLoadingImageTask extends
			AsyncTask<Boolean, Void, LoadingImage> {
		private Context context;
		private Bitmap bitmap;

		public GetLoadingImageTask(Context context) {
			this.context = context;
		}

		/**
		 * Runs off the UI thread and ignores its params. An IOException from the download leaves
		 * bitmap null while the LoadingImage is still returned.
		 */
		@Override
		protected LoadingImage doInBackground(Boolean... params) {
			LoadingImage loImage = hfbbs.getApi().getValidLoadingImage();
			try {
				if (loImage != null)
					bitmap = ImageUtil.getBitmapbyUrl(loImage.getImgUrl());// 在后台下载开机画面
			} catch (IOException e) {
				e.printStackTrace();
			}
			return loImage;
		}

		@Override
		protected void onPostExecute(LoadingImage loImage) {
			// Back on the UI thread, a null result gives the bundled splash. Otherwise the bitmap
			// is saved first, so handelLoadingImage can read it back from the file.
			if (loImage == null) {
				splash_img.setImageResource(R.drawable.splash);
				splash_img.setScaleType(ScaleType.FIT_XY);
			} else {
				try {
					saveImage(context,
							bitmap,
							CUSTOM_LOADING_PNG, 100);
				} catch (IOException e) {
					e.printStackTrace();
				}
				handelLoadingImage();
			}
		}

	}

	/**
	 * 用户通知服务器，安装升级的ANDROID客户端
	 * 
	 */
	private class SendAndroidDeviceInfo extends AsyncTask<Void, Void, String> {

		/**
		 * Sends the device report in the background. The returned string is not used by
		 * onPostExecute.
		 */
		@Override
		protected String doInBackground(Void... params) {
			return hfbbs.getApi().sendAndroidDeviceInfo();
		}

		@Override
		protected void onPostExecute(String res) {
		}

	}
}
