/*
 * Dialog that uses the dialog_confirm layout and dialog style and can only be made through
 * Builder. create builds the dialog, hides the title when no title resource was set, fills in the
 * message and wires both buttons through bind. bind hides a button with no text; otherwise a tap
 * calls the button's listener, or dismisses the dialog if there is none.
 */
package com.jalrarix.core.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.core.R;

/**
 * 确认对话框：标题、内容和“确定/取消”两个按钮，用 Builder 创建
 */
public class ConfirmDialog extends Dialog {

	/**
	 * Private so that dialogs are only made by Builder.create, which fills the views.
	 */
	private ConfirmDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_confirm);
	}

	public static class Builder {
		private Context context;
		/**
		 * String resource id of the title; 0 means no title.
		 */
		private int title;
		private String message, positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public ConfirmDialog create() {
			ConfirmDialog dialog = new ConfirmDialog(context);
			TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
			if (title == 0) {
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setText(title);
			}
			((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
			bind(dialog, R.id.dialog_button_ok, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, R.id.dialog_button_cancel, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/** 按钮没有文字时隐藏；没有监听时点击关闭对话框 */
		private void bind(final Dialog dialog, int id, String text, final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			// A null text hides the button, so a dialog without setNegativeButton shows only the
			// OK button.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// With a listener the dialog stays open unless the listener dismisses it. which is
			// BUTTON_POSITIVE or BUTTON_NEGATIVE, as passed by create.
			button.setOnClickListener(v -> {
				if (listener != null) {
					listener.onClick(dialog, which);
				} else {
					dialog.dismiss();
				}
			});
		}
	}
}
