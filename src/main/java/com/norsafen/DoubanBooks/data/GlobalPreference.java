/*
 * Keeps app-wide settings in one lazily created instance and connects them to the default shared
 * preferences. InitPreference records the app version code and gives any missing setting its
 * default, but only when the installed version code is higher than the stored one.
 * ReadPreferenceSettings loads the settings into the public fields, falling back to the same
 * defaults, so it works whether or not seeding has run. Keys come from string resources, and all
 * access goes through ShubanApplication.MainContext.
 */
package com.norsafen.DoubanBooks.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.ShubanApplication;
import com.norsafen.DoubanBooks.common.misc;

public class GlobalPreference {
	
	/**
	 * Stored by enum name. A stored name that matches no constant is read back as Natural.
	 */
	public static enum SortCriteria {
		Natural,
		Rating,
		RatersNum,
		Reviewer,
	}
	
	public boolean mSearchBooks;
	public boolean mShowImages;
	/**
	 * Never below 1 once ReadPreferenceSettings has run.
	 */
	public int     mItemsNumPerPage;
	public SortCriteria mBooksSortCriteria;
	public SortCriteria mReviewsSortCriteria;
	
	/**
	 * Stores the version code from the last seeding, which newVersion compares against the
	 * installed app.
	 */
	private static final String PrefKey_AppVerCode     = "AppVerCode";
	
	private static final boolean InitSearchBooks      = true;
	private static final boolean InitShowImages       = true;
	private static final int InitItemsNumPerPage      = 10;
	private static final SortCriteria InitBooksSortCriteria = SortCriteria.Natural;
	private static final SortCriteria InitReviewsSortCriteria = SortCriteria.Natural;
	
	private static GlobalPreference Inst = null;
	private GlobalPreference() {}
	/**
	 * Creates the single instance on the first call. Its fields keep Java defaults until
	 * ReadPreferenceSettings runs.
	 */
	public static GlobalPreference GetInstance() {
		if (Inst == null) {
			Inst = new GlobalPreference();
		}
		return Inst;
	}
	
	/**
	 * Matches the exact enum name and returns Natural when nothing matches.
	 */
	private static SortCriteria String2SortCriteria(String sz) {
		for (SortCriteria criteria : SortCriteria.values()) {
			if (sz.equals(criteria.name())) {
				return criteria;
			}
		}
		return SortCriteria.Natural;
	}
	
	/**
	 * Existing values are never overwritten, and only absent keys get defaults. The version code
	 * is written in the same edit, so seeding runs again only after the version code goes up.
	 */
	public void InitPreference() {
		if (!newVersion()) {
			return;
		}
		
		final Context context = ShubanApplication.MainContext;
		final SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PrefKey_AppVerCode, misc.GetAppVersionCode(context));
		
		Resources res = context.getResources();
		String szPrefName = res.getString(R.string.pref_init_search_books);
		if (!prefs.contains(szPrefName)) {
			editor.putBoolean(szPrefName, InitSearchBooks);
		}
		szPrefName = res.getString(R.string.pref_show_images);
		if (!prefs.contains(szPrefName)) {
			editor.putBoolean(szPrefName, InitShowImages);
		}
		szPrefName = res.getString(R.string.pref_items_num_per_page);
		if (!prefs.contains(szPrefName)) {
			// The page count is stored as a string because ReadPreferenceSettings reads it with
			// getString and parseInt.
			editor.putString(szPrefName, String.valueOf(InitItemsNumPerPage));
		}
		szPrefName = res.getString(R.string.pref_books_sort_criteria);
		if (!prefs.contains(szPrefName)) {
			editor.putString(szPrefName, InitBooksSortCriteria.name());
		}
		szPrefName = res.getString(R.string.pref_reviewers_sort_criteria);
		if (!prefs.contains(szPrefName)) {
			editor.putString(szPrefName, InitReviewsSortCriteria.name());
		}
		
		editor.commit();
	}
	
	/**
	 * A missing stored code reads as -1, so on a first run any installed code above -1 counts as
	 * new.
	 */
	private boolean newVersion() {
		Context context = ShubanApplication.MainContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int nPref = prefs.getInt(PrefKey_AppVerCode, -1);
		int nApp  = misc.GetAppVersionCode(context);
		return nApp > nPref;
	}
	
	public void ReadPreferenceSettings() {
		Context context = ShubanApplication.MainContext;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		mSearchBooks = prefs.getBoolean(res.getString(R.string.pref_init_search_books), 
				InitSearchBooks);
		mShowImages  = prefs.getBoolean(res.getString(R.string.pref_show_images), 
				InitShowImages);
		final String szItemNum = prefs.getString(res.getString(R.string.pref_items_num_per_page), String.valueOf(InitItemsNumPerPage));
		// parseInt throws if the stored text is not an integer. Values below 1, such as 0, are
		// raised to 1.
		mItemsNumPerPage = Integer.parseInt(szItemNum);
		if (mItemsNumPerPage < 1) {
			mItemsNumPerPage = 1;
		}
		
		String szPref = prefs.getString(res.getString(R.string.pref_books_sort_criteria), InitBooksSortCriteria.name());
		mBooksSortCriteria = String2SortCriteria(szPref);
		szPref = prefs.getString(res.getString(R.string.pref_reviewers_sort_criteria), InitReviewsSortCriteria.name());
		mReviewsSortCriteria = String2SortCriteria(szPref);
	}
}
