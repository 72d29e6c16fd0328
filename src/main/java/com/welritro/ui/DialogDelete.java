/*
 * Shows a confirmation dialog titled with the app name; the positive button runs the caller's
 * listener, while the negative button has no listener and only dismisses.
 */
package com.welritro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welritro.customerkeeper.R;

public class DialogDelete {

	public static void Delete(Context context, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dlg = builder
				.setMessage(context.getString(R.string.is_delete))
				.setTitle(context.getString(R.string.app_name))
				.setNegativeButton(context.getString(R.string.cancel), null)
				.setPositiveButton(context.getString(R.string.ok), listener)
				.create();
		dlg.show();
	}
}
