/*
 * Holds the bitmap ImageViewTouch currently shows and can release its pixel memory.
 */
package com.jalrarix.core.touch;

import android.graphics.Bitmap;

/**
 * ImageViewTouch 当前显示的图片
 */
public class RotateBitmap {
	private final Bitmap mBitmap;

	public RotateBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** 释放图片内存 */
	public void recycle() {
		// The check makes repeated recycle calls harmless.
		if (!mBitmap.isRecycled())
			mBitmap.recycle();
	}
}
