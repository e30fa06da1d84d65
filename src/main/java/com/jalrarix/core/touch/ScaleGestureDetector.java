/*
 * Adapts the platform pinch detector to a local listener whose onScale also receives the focus
 * point. Touch events must be passed in through onTouchEvent. Each platform callback is forwarded
 * with this wrapper as the detector, and getScaleFactor and isInProgress read the wrapped
 * detector's state.
 */
package com.jalrarix.core.touch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 两指缩放手势检测，onScale 回调直接带缩放中心点
 */
public class ScaleGestureDetector {
	private final android.view.ScaleGestureDetector mDetector;

	public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
		mDetector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public boolean onScale(android.view.ScaleGestureDetector d) {
						// The return value goes back to the platform. Returning false makes it
						// keep accumulating, so the next factor is relative to the last event that
						// returned true.
						return listener.onScale(ScaleGestureDetector.this, d.getFocusX(), d.getFocusY());
					}

					@Override
					public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
						// Returning false here makes the platform ignore the rest of this gesture.
						return listener.onScaleBegin(ScaleGestureDetector.this);
					}

					@Override
					public void onScaleEnd(android.view.ScaleGestureDetector d) {
						listener.onScaleEnd(ScaleGestureDetector.this);
					}
				});
		// 双击由 GestureDetector 处理，不用双击拖动缩放
		mDetector.setQuickScaleEnabled(false);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	/** 上次回调以来的缩放比例 */
	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}

	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector detector, float focusX, float focusY);

		boolean onScaleBegin(ScaleGestureDetector detector);

		void onScaleEnd(ScaleGestureDetector detector);
	}

	/**
	 * Default listener that accepts the start of a gesture, consumes no scale steps and does
	 * nothing at the end; subclasses override only the callbacks they need.
	 */
	public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector, float focusX, float focusY) {
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}
}
