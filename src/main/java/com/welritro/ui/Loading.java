/*
 * Wraps a non-cancelable, indeterminate ProgressDialog: each Start creates and shows a new one,
 * and End dismisses the latest, so Start must come first.
 */
package com.welritro.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.welritro.customerkeeper.R;

public class Loading {
	public ProgressDialog pd;
	public Activity context;

	public Loading(Activity context) {
		this.context = context;
	}

	public void End() {
		pd.dismiss();
	}

	public void Start(String msg) {
		pd = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		pd.setCancelable(false);
		pd.setIndeterminate(true); // 设置ProgressDialog 的进度条是否不明确
		pd.setMessage(msg);
		pd.show(); // 让ProgressDialog显示
	}

	public void Start() {
		Start(context.getString(R.string.loading));
	}
}
