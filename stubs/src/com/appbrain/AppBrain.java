/*
 * init ignores its context, and getAds always returns one shared Ads.
 */
package com.appbrain;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the AppBrain ad service, which is not rebuilt here: it initialises nothing and
 * never shows an interstitial.
 */
public class AppBrain {
	private static final Ads ADS = new Ads();

	public static void init(Context context) {
	}

	public static Ads getAds() {
		return ADS;
	}

	public static class Ads {
		/**
		 * Returns whether an ad was shown, which is never.
		 */
		public boolean maybeShowInterstitial(Activity activity) {
			return false;
		}
	}
}
