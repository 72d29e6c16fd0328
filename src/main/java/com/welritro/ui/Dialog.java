package com.welritro.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.welritro.customerkeeper.R;

/**
 * Message dialogs with a single OK button that just closes them.
 */
public class Dialog {

	/**
	 * Shows an error message under the app's name.
	 */
	public static AlertDialog Error(Context context, String msg) {
		return Show(context, context.getString(R.string.app_name), msg);
	}

	/**
	 * Shows a message. An empty title shows no title bar. The dialog is returned so the caller
	 * can dismiss it from code.
	 */
	public static AlertDialog Show(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dlg = builder
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(context.getString(R.string.ok), null)
				.create();
		dlg.show();
		return dlg;
	}
}
