package com.daldavel.module.qihoo;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/** Updates and closes a progress dialog that may not have been made (null). */
public class ProgressUtil {
	public static void setText(ProgressDialog dialog, String title, String message, DialogInterface.OnCancelListener listener) {
		if (dialog == null)	return;
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(listener != null);
		dialog.setOnCancelListener(listener);
	}

	public static void dismiss(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing())	dialog.dismiss();
	}
}
