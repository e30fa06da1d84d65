package com.jalrarix.bbs.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 手势检测，在系统 GestureDetector 的基础上增加抬起回调 onUp
 */
public class GestureDetector {
	private final android.view.GestureDetector mDetector;
	private final OnGestureListener mListener;

	public GestureDetector(Context context, OnGestureListener listener) {
		mDetector = new android.view.GestureDetector(context, listener);
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = mDetector.onTouchEvent(ev);
		// onUp runs on every ACTION_UP after the system detector. Its result is OR-ed in, so
		// either side can report the event as handled.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP)
			handled |= mListener.onUp(ev);
		return handled;
	}

	public interface OnGestureListener extends android.view.GestureDetector.OnGestureListener {
		/** 手指抬起 */
		boolean onUp(MotionEvent e);
	}

	/** 各回调的空实现（含双击回调，系统检测器会自动注册） */
	public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener
			implements OnGestureListener {
		@Override
		public boolean onUp(MotionEvent e) {
			// false leaves the up event unclaimed.
			return false;
		}
	}
}
