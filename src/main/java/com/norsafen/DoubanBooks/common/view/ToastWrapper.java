/*
 * Reuses one shared Toast, so a new message replaces the text of the previous toast rather than
 * queuing another.
 */
package com.norsafen.DoubanBooks.common.view;

import android.content.Context;
import android.widget.Toast;

public class ToastWrapper {
	static public void ShowMessage(CharSequence msg, Context context) {
		if (SharedToast == null) {
			SharedToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else {
			SharedToast.setText(msg);
		}
		
		SharedToast.show();
	}
	
	/**
	 * Created with the context passed on the first call.
	 */
	static private Toast SharedToast = null;
}
