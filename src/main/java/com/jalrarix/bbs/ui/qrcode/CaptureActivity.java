/*
 * Scans QR codes from the camera preview. The camera opens once both the surface exists and the
 * activity is resumed, and it is released in onPause. Only one preview frame is requested at a
 * time, and it is decoded with ZXing on a background HandlerThread. A failed decode asks for the
 * next frame, and a success opens MyQrcodeResultActivity with the decoded text and closes this
 * screen.
 */
package com.jalrarix.bbs.ui.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalrarix.bbs.ui.square.MyQrcodeResultActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;

/**
 * 二维码扫描：摄像头预览，逐帧识别，识别成功后显示结果
 */
public class CaptureActivity extends BaseCommonActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceHolder holder;
	/**
	 * Tracks whether the preview surface exists, because the camera cannot show a preview before
	 * surfaceCreated.
	 */
	private boolean hasSurface;
	private Camera camera;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * Set on the UI thread after the first success, so the result page is opened at most once.
	 */
	private boolean done;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.capture);
		// Decoding runs on this thread, so camera frames are never decoded on the UI thread.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	@Override
	protected void initView() {
		((TextView) findViewById(R.id.top_nav_title)).setText("二维码扫描");
		Button back = (Button) findViewById(R.id.top_back_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first launch the surface does not exist yet, and surfaceCreated opens the camera
		// instead.
		if (hasSurface)
			openCamera();
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause, so another app can use it; onResume opens it
		// again.
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the decode thread's looper; any runnables still queued on it are dropped.
		decodeThread.quit();
		super.onDestroy();
	}

	private void openCamera() {
		// Returns early if the camera is already open, so the onResume and surfaceCreated paths
		// cannot open it twice.
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			if (camera == null)
				throw new IOException("no camera");
			Camera.Parameters p = camera.getParameters();
			// Continuous focus is used only where the device supports it; otherwise the default
			// focus mode stays.
			if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(p);
			}
			// This rotates only the on-screen preview; the frame bytes passed to onPreviewFrame
			// keep the sensor's orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			// A one-shot callback delivers a single frame, and onPreviewFrame re-arms it only
			// after that frame fails to decode.
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			closeCamera();
			showToast("无法打开摄像头");
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before release, so no frame arrives for a camera that is
			// being closed.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// The preview size is read here, while the camera is still open, because the decode
		// runnable may run after it has been released.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				// On failure the next frame is requested on the UI thread, where camera is set and
				// cleared.
				if (!decode(data, size.width, size.height))
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 未识别到则继续取下一帧
							if (camera != null)
								camera.setOneShotPreviewCallback(CaptureActivity.this);
						}
					});
			}
		});
	}

	/**
	 * 识别一帧 YUV(NV21) 预览数据，成功则打开结果页
	 * @return 是否识别成功
	 */
	public boolean decode(byte[] data, int width, int height) {
		final Result result;
		try {
			// The whole frame is used as the crop region, unreversed; only the luminance plane at
			// the start of the NV21 data is read.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
					false);
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// ReaderException covers frames with no code as well as frames that fail checksum or
			// format checks; either way another frame is taken.
			return false;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Two decodes can succeed before finish takes effect, so this check stops a second
				// result page from opening.
				if (done)
					return;
				done = true;
				Intent intent = new Intent(CaptureActivity.this, MyQrcodeResultActivity.class);
				intent.putExtra("qrcode", result.getText());
				startActivity(intent);
				finish();
			}
		});
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		// Opens the camera for the case where the surface arrives after onResume has already run.
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// The camera is not closed here; onPause releases it.
		hasSurface = false;
	}
}
