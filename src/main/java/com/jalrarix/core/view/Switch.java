/*
 * Self-drawn on/off switch. A click flips the state through performClick, and setChecked redraws
 * and notifies the listener only when the value really changes. onDraw paints a 52x28 dp track
 * against the right padding, with the thumb at its left or right end.
 */
package com.jalrarix.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关控件：点击切换，状态改变时通知监听
 */
public class Switch extends View {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(Switch view, boolean isChecked);
	}

	private boolean checked;
	private OnCheckedChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	public void setChecked(boolean checked) {
		// Setting the current value does nothing and calls no listener; changes made from code
		// notify the listener like clicks do.
		if (this.checked != checked) {
			this.checked = checked;
			invalidate();
			if (listener != null) {
				listener.onCheckedChanged(this, checked);
			}
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		// The state flips before super.performClick, so click listeners already see the new value.
		setChecked(!checked);
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 52x28 dp; resolveSize uses an EXACTLY size as given and caps the request at an
		// AT_MOST limit.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (28 * density), heightMeasureSpec));
	}

	/** 靠右画圆角底条和白色滑块 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The track ends at the right padding edge and is centred vertically; any extra width
		// stays empty on the left.
		float h = 28 * density, right = getWidth() - getPaddingRight(), left = right - 52 * density, top = (getHeight() - h) / 2;
		paint.setColor(checked ? 0xff4cd964 : 0xffcccccc);
		canvas.drawRoundRect(left, top, right, top + h, h / 2, h / 2, paint);
		paint.setColor(0xffffffff);
		// The thumb radius is half the track height minus 2 dp. At density 2, a 56 px track gives
		// a 24 px radius.
		canvas.drawCircle(checked ? right - h / 2 : left + h / 2, top + h / 2, h / 2 - 2 * density, paint);
	}
}
