/*
 * Launches the ZXing barcode scanner app and hands a scanned code to the app as a shuban isbn
 * link. If the scanner cannot be found or started, it offers to install the scanner from the
 * market instead. The activity finishes itself after any scan result and after either dialog
 * button, so it never stays on screen.
 */
package com.norsafen.DoubanBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.norsafen.DoubanBooks.common.view.ToastWrapper;

public class BarcodeScannerActivity extends Activity {

	private static final int BarcodeScannerRequestCode = 120819;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcode_scanner);

		// Any failure here falls back to the install dialog, whether in the package lookup or in
		// starting the scan, and not only when the package is missing.
		try {
			PackageManager manager = getPackageManager();
			if (manager.getLaunchIntentForPackage(
					"com.google.zxing.client.android") == null) {
				showDownloadDialog();
			} else {
				Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN");
				// The result comes back in onActivityResult, which checks for this same request
				// code.
				startActivityForResult(intent, BarcodeScannerRequestCode);
			}

		} catch (Exception ex) {
			showDownloadDialog();
		}
	}

	private AlertDialog showDownloadDialog() {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
		downloadDialog.setTitle("提示");
		downloadDialog.setMessage("还没有安装条码扫描器。现在安装吗？");
		downloadDialog.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Uri uri = Uri
								.parse("market://details?id=com.google.zxing.client.android");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							// If no app can open market links, only a toast is shown, and the
							// activity finishes either way.
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							ToastWrapper
									.ShowMessage("没有安装安卓市场，无法安卓安卓条码扫描器。",
											BarcodeScannerActivity.this);
						}
						BarcodeScannerActivity.this.finish();
					}
				});
		downloadDialog.setNegativeButton("不",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BarcodeScannerActivity.this.finish();
					}
				});
		return downloadDialog.show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled scans and other request codes skip the lookup but still reach finish below.
		if (resultCode == RESULT_OK) {
			if (requestCode == BarcodeScannerRequestCode) {
				String isbn = intent.getStringExtra("SCAN_RESULT");
				// MainActivity.onNewIntent handles the isbn host by putting the q parameter into a
				// new BookEntry and opening its book screen.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("shuban://isbn?q=" + isbn)));
			}
		}
		finish();
	}

}
