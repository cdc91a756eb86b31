/*
 * Builds a two-item dialog that lets the user take part. Choosing the first item opens the app's
 * own market page, found by its package name. Choosing the second shares that same market link as
 * plain text through a chooser. Either way the intent is started from the given activity.
 */
package com.norsafen.DoubanBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norsafen.DoubanBooks.common.view.ToastWrapper;

public class AppCommon {
	/**
	 * The ways of taking part: rate the app on its market page, or share it with a send intent.
	 */
	public static AlertDialog CreateUserParticipateDialog(final Activity activity) {
		final String appName = activity.getResources().getString(R.string.app_name);
		// Item order matters: onClick treats index 0 as rating and every other index as sharing,
		// and it reuses items[1] as the chooser's title.
		final String[] items = {"给" + appName + "评分", "把" + appName + "推荐给朋友"};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("参与");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				if (which == 0) {
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + activity.getPackageName()));
				} else {
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("text/plain");
					send.putExtra(Intent.EXTRA_TEXT, String.format("我在用%s查豆瓣读书：market://details?id=%s",
							appName, activity.getPackageName()));
					intent = Intent.createChooser(send, items[1]);
				}
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ToastWrapper.ShowMessage("没有可以打开的应用。", activity);
				}
			}
		});
		return builder.create();
	}
}
