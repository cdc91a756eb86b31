/*
 * Both calls ignore their arguments, including the API key.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service, which is not rebuilt here: sessions are opened and
 * closed without sending anything.
 */
public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
