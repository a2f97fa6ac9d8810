/*
 * Builds a loading dialog in code, with no layout resource: a title-less window holding one
 * horizontal row of a spinning ProgressBar and the message text.
 */
package com.vellavik.bindgamesdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogUtils {

	/**
	 * 加载中对话框：转圈进度条加提示文字
	 *
	 * @param context
	 * @param msg 提示文字
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		// 16 dp in pixels, e.g. density 3.0 gives 48 px; used as the outer padding and as the gap
		// before the text.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));

		TextView text = new TextView(context);
		text.setText(msg);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);

		Dialog dialog = new Dialog(context);
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		return dialog;
	}
}
