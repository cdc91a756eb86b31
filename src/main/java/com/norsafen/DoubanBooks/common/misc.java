/*
 * Loads a bitmap from a URL, converts a dimension resource to density-independent units and reads
 * the app's version code. Failures are swallowed and reported as null or -1.
 */
package com.norsafen.DoubanBooks.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class misc {
	/**
	 * Returns null when the URL is null or when any step of connecting, reading or decoding
	 * throws.
	 */
	public static Bitmap ReadImage(String sUrl) {
		Bitmap result = null;
		if (null != sUrl) {
			try {
				URL url = new URL(sUrl);
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream inputStream = conn.getInputStream();
				// Closing the stream lets the connection go, whether the decoding works or not.
				try {
					result = BitmapFactory.decodeStream(inputStream);
				} finally {
					inputStream.close();
				}
			} catch (Exception e) {
			
			}
		}
		return result;
	}
	
	/**
	 * getDimension yields pixels, and dividing by density gives density-independent units. For
	 * example, 48 px at density 2 gives 24.
	 */
	static public float GetScaledPixels(int dimenResID, Context context) {
		Resources res = context.getResources();
		float pixes = res.getDimension(dimenResID);
		float density = res.getDisplayMetrics().density;
		return pixes / density;
	}
	
	/**
	 * Stays -1 when the package lookup fails.
	 */
	static public int GetAppVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		int verCode = -1;
    	try {
    		verCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}
}
