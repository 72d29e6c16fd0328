package com.welritro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A question with an OK and a Cancel button. The dialog shown last is kept so Hide can close it.
 */
public class ConfirmDialog {

	private static AlertDialog dialog;

	public static void Show(Context context, String title, String msg, String okText, String cancelText,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		dialog = builder
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Closes the dialog shown last; does nothing when none is open.
	 */
	public static void Hide() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
