/*
 * Static helpers shared by the screens: lenient number parsing, text and image views that hide
 * themselves when empty or when images are off, keyboard hiding, reads of the global preferences,
 * and randomised ad banner setup. PrepareAdapterTaskResult is a plain holder for what an item list
 * load produced.
 */
package com.norsafen.DoubanBooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.appbrain.AppBrainBanner;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.GlobalPreference;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.screen.ItemsScreen;
import com.norsafen.DoubanBooks.screen.adapter.ItemsAdapter;

import java.util.Random;

public class Misc {
	public static class PrepareAdapterTaskResult {
		public int mTotalResults = 0;
		public int mStartIndex;
		public ItemsAdapter<?> mAdapter;

		/**
		 * Defaults to Normal, so a result only needs to set this when it explains why a list is
		 * empty.
		 */
		public ItemsScreen.EmptyContentsReason mEmptyContentsReason = ItemsScreen.EmptyContentsReason.Normal;
	}

	public static final String Delimiter = " / ";

	public static float GetFloat(String sv) {
		// Strings that HasContents rejects give 0; any other text that is not a number still
		// throws NumberFormatException from the parse.
		return StringWrapper.HasContents(sv) ? Float.parseFloat(sv) : 0;
	}

	public static int GetInteger(String sv) {
		return StringWrapper.HasContents(sv) ? Integer.parseInt(sv) : 0;
	}

	public static void SetText(TextView view, CharSequence text) {
		// Empty text hides the view instead of showing a blank line, and the old text stays in the
		// view while it is hidden.
		if (StringWrapper.HasContents(text)) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public static void UpdateImage(ImageView view, Bitmap bmp,
			boolean applyToBook) {
		if (ShowImages()) {
			view.setVisibility(View.VISIBLE);
			// When images are shown, a missing bitmap is replaced by the default book image if
			// applyToBook is true, and by the default reader image otherwise.
			if (bmp == null) {
				if (applyToBook) {
					bmp = BookEntry.GetDefaultBookImage();
				} else {
					bmp = ReaderEntry.GetDefaultReaderImage();
				}
			}
			view.setImageBitmap(bmp);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public static void HideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token is taken from the view itself, and flag 0 asks for no special hide
		// behaviour.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean ShowImages() {
		return GlobalPreference.GetInstance().mShowImages;
	}

	public static int GetItemsNumPerPage() {
		return GlobalPreference.GetInstance().mItemsNumPerPage;
	}

	public static void ResetBanner(AppBrainBanner banner) {
		// Seeded from the clock so each reset picks a different look; for example, nextInt(3)
		// gives a button text index of 0, 1 or 2, and nextInt(14) gives a colour index from 0 to
		// 13.
		Random random = new Random(System.currentTimeMillis());
		banner.setButtonTextIndex(random.nextInt(3));
		banner.setColors(random.nextInt(14));
		banner.setDesign(random.nextInt(4));
		banner.setTitleIndex(random.nextInt(4));
		banner.requestAd();
	}
}
