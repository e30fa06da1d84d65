/*
 * Shows one bitmap through the view's image matrix, which is the base matrix followed by the
 * supplementary matrix. resetBase recomputes the base fit and zoom limit when the layout size
 * changes or a new image is set. Every pan or zoom edits mSuppMatrix and then applies the product
 * with setImageMatrix. center adjusts the translation after a zoom so the image stays centred or
 * edge-aligned. The animated zoom only plays a view animation and leaves the matrices unchanged.
 */
package com.jalrarix.core.touch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片控件（仿 Camera 的 ImageViewTouchBase）：
 * 基础矩阵让图片适配控件，附加矩阵记录用户的缩放和平移，getScale() 为附加缩放比例
 */
public class ImageViewTouch extends ImageView {
	/** 当前图片，无图时为 1x1 的空图 */
	public RotateBitmap mBitmapDisplayed = new RotateBitmap(empty());
	/** 基础缩放比例（小于 1 表示大图被缩小显示），附加缩放的最小、最大值 */
	public float mBaseZoom = 1f, mMinZoom = 1f, mMaxZoom = 1f;
	/**
	 * Fits the image to the view: scale by mBaseZoom, then offset to centre; rebuilt by resetBase.
	 */
	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * User zoom and pan, applied after the base; its X scale is what getScale returns.
	 */
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Reused result of getImageViewMatrix, so a returned matrix is overwritten by the next call.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array for Matrix.getValues in getScale.
	 */
	private final float[] mValues = new float[9];

	public ImageViewTouch(Context context) {
		super(context);
		// MATRIX scale type is required; with any other type the view ignores setImageMatrix.
		setScaleType(ScaleType.MATRIX);
	}

	private static Bitmap empty() {
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs only when the size changed, so the base fit follows the view's new dimensions.
		if (changed)
			resetBase();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		setImageBitmapResetBase(bm, true);
	}

	/** 显示图片并重算基础矩阵，resetSupp 为 true 时清除用户的缩放平移 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
		// Setting the target density to the bitmap's own density keeps the drawable's size equal
		// to the bitmap's pixel size, which the matrix maths assumes.
		if (bitmap != null)
			d.setTargetDensity(bitmap.getDensity());
		super.setImageDrawable(d);
		// A null bitmap is replaced by a 1x1 placeholder, so resetBase and center never read sizes
		// from null or divide by a zero width.
		mBitmapDisplayed = new RotateBitmap(bitmap != null ? bitmap : empty());
		if (resetSupp)
			mSuppMatrix.reset();
		resetBase();
	}

	/** 清空图片 */
	public void clear() {
		setImageBitmapResetBase(null, true);
	}

	private void resetBase() {
		Bitmap bm = mBitmapDisplayed.getBitmap();
		float vw = getWidth(), vh = getHeight(), w = bm.getWidth(), h = bm.getHeight();
		// Before the first layout the size is 0, so the base values stay as they are until
		// onLayout recomputes them.
		if (vw > 0 && vh > 0) {
			float fit = Math.min(vw / w, vh / h);
			// Small images are not enlarged. A 200x100 image in a 1000x1000 view gives fit 5 and
			// base 1; a 2000x1000 image gives fit 0.5 and base 0.5.
			mBaseZoom = Math.min(fit, 1f);
			// The zoom limit is at least 3. For the two cases above: 2*5/1 = 10, and 2*0.5/0.5 =
			// 1, which becomes 3.
			mMaxZoom = Math.max(3f, 2f * fit / mBaseZoom);
			mBaseMatrix.setScale(mBaseZoom, mBaseZoom);
			mBaseMatrix.postTranslate((vw - w * mBaseZoom) / 2f, (vh - h * mBaseZoom) / 2f);
		}
		setImageMatrix(getImageViewMatrix());
	}

	/** 基础矩阵与附加矩阵合成的显示矩阵 */
	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// Reads the X scale only, so it matches the real zoom only while mSuppMatrix holds uniform
		// scale and translation.
		return mValues[Matrix.MSCALE_X];
	}

	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/** 图片小于控件时居中，大于控件时不留空边 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bm = mBitmapDisplayed.getBitmap();
		RectF r = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		// Maps the bitmap bounds through the full display matrix to get the image's on-screen
		// rectangle.
		getImageViewMatrix().mapRect(r);
		panBy(horizontal ? delta(r.left, r.right, getWidth()) : 0,
				vertical ? delta(r.top, r.bottom, getHeight()) : 0);
	}

	private static float delta(float start, float end, int size) {
		// If the image is smaller than the view, it is moved to the centre. For size 1000 and an
		// image spanning 100 to 500, the shift is 600/2 - 100 = 200, so it ends at 300 to 700.
		if (end - start < size)
			return (size - (end - start)) / 2f - start;
		// If the image is larger than the view, a gap at the start edge is closed first, then one
		// at the end edge; otherwise nothing moves.
		if (start > 0)
			return -start;
		return end < size ? size - end : 0;
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	private void zoomTo(float scale, float cx, float cy) {
		// The target is capped at mMaxZoom, then the image is re-centred on both axes.
		zoomToNoCenter(Math.min(scale, mMaxZoom), cx, cy);
		center(true, true);
	}

	/** 把 (x, y) 移到中心后放大 */
	public void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Panning first brings the chosen point to the view centre, so zooming around the centre
		// enlarges that point in place.
		panBy(cx - x, cy - y);
		zoomTo(scale, cx, cy);
	}

	/** 以 (cx, cy) 为中心缩放到 scale，不居中、不限制范围 */
	public void zoomToNoCenter(float scale, float cx, float cy) {
		zoomToNoCenterValue(scale, cx, cy);
		setImageMatrix(getImageViewMatrix());
	}

	/** 只改缩放值，不刷新显示 */
	public void zoomToNoCenterValue(float scale, float cx, float cy) {
		// Turns the absolute target scale into a relative factor: current 2 and target 3 give a
		// postScale of 1.5.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, cx, cy);
	}

	/** 以 (cx, cy) 为中心播放从 from 到 to 的缩放动画 */
	public void zoomToNoCenterWithAni(float from, float to, float cx, float cy) {
		// The pivot is in pixels. The animation only scales the rendered view, so the real zoom
		// has to be applied separately, for example with zoomToNoCenter.
		ScaleAnimation anim = new ScaleAnimation(from, to, from, to, cx, cy);
		anim.setDuration(300);
		startAnimation(anim);
	}
}
