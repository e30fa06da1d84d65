/*
 * Runs a countdown on a button: each tick disables it and shows the whole seconds left, and the
 * finish call enables it again and puts back the label it had when the timer was built.
 */
package util.count;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 获取验证码按钮的倒计时:计时中按钮显示剩余秒数且不可点
 */
public class MyCount extends CountDownTimer {

	private Button btn;
	private CharSequence text;

	public MyCount(long millisInFuture, long interval, Button btn) {
		super(millisInFuture, interval);
		this.btn = btn;
		// The label is captured here, before any tick overwrites it, so that onFinish can restore
		// it.
		text = btn.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		btn.setEnabled(false);
		// Integer division truncates, so 59999 ms left shows as 59.
		btn.setText(millisUntilFinished / 1000 + "秒");
	}

	@Override
	public void onFinish() {
		btn.setEnabled(true);
		btn.setText(text);
	}
}
