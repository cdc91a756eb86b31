/*
 * Covers the shell around the screens: what the first start shows and writes into the default
 * shared preferences, the readers tab, back and quit, the options menu on each screen, the
 * settings activity and when its values reach GlobalPreference, the participate dialog's intents,
 * and both quick action windows. Tests act through AppDriver, which gives menu picks, clicks, the
 * next started intent and the latest alert or popup. They then check views, preference values and
 * intents.
 */
package com.norsafen.DoubanBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norsafen.DoubanBooks.data.GlobalPreference;
import com.norsafen.DoubanBooks.screen.BooksScreen;
import com.norsafen.DoubanBooks.screen.MainScreen;
import com.norsafen.QuickActionWnd.HQuickActionWindow;
import com.norsafen.QuickActionWnd.QuickActionWindow;
import com.norsafen.QuickActionWnd.VQuickActionWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

public class ShellTest extends AppTest {
	@Test
	public void startShowsTheMainScreenAndSeedsTheSettings() {
		start();
		assertTrue(screen() instanceof MainScreen);
		assertEquals("豆瓣读书", text(R.id.search_header));
		TextView books = view(R.id.search_books);
		// The first two characters of the books tab must carry exactly one underline span.
		assertEquals(1, ((android.text.Spanned) books.getText()).getSpans(0, 2, UnderlineSpan.class).length);
		assertEquals("读者", text(R.id.search_readers));
		assertEquals("书名、作者", this.<EditText>view(R.id.search_keys).getHint().toString());
		assertNotNull(((android.graphics.drawable.BitmapDrawable) this.<ImageView>view(R.id.log).getDrawable()).getBitmap());

		// Starting the app writes these defaults, so the keys hold 10, Natural, true and version
		// code 1 before the settings screen is ever opened.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("10", prefs.getString("items_num_per_page", null));
		assertEquals("Natural", prefs.getString("books_sort_criteria", null));
		assertTrue(prefs.getBoolean("show_images", false));
		assertEquals(1, prefs.getInt("AppVerCode", -1));
	}

	@Test
	public void readersTabSwitchesTheSearchMode() {
		start();
		AppDriver.Click(view(R.id.search_readers));
		assertEquals("豆瓣读者", text(R.id.search_header));
		assertEquals("用户名、居住地、email", this.<EditText>view(R.id.search_keys).getHint().toString());
	}

	@Test
	public void backPopsScreensAndTheLastBackFinishes() {
		start();
		search("java");
		assertTrue(screen() instanceof BooksScreen);
		activity.onBackPressed();
		assertTrue(screen() instanceof MainScreen);
		assertFalse(activity.isFinishing());
		// With nothing left to pop, a second back on the main screen finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuQuitFinishes() {
		start();
		AppDriver.Menu(activity, R.id.quit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuFollowsTheScreen() {
		start();
		Menu menu = preparedMenu();
		// Refresh is hidden on the main screen and appears once a search has opened a book list.
		assertFalse(menu.findItem(R.id.refresh).isVisible());
		assertEquals("登录豆瓣", menu.findItem(R.id.log).getTitle().toString());
		assertTrue(menu.findItem(R.id.quit).isVisible());

		search("java");
		assertTrue(preparedMenu().findItem(R.id.refresh).isVisible());
	}

	@Test
	public void settingsTakeEffectOnClose() {
		start();
		AppDriver.Menu(activity, R.id.settings);
		Intent intent = AppDriver.NextStarted();
		assertEquals(ShubanPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		// The settings activity is built from the very intent that the menu started.
		ActivityController<ShubanPreferenceActivity> settings = Robolectric.buildActivity(ShubanPreferenceActivity.class, intent).setup();
		ShubanPreferenceActivity screen = settings.get();

		EditTextPreference items = (EditTextPreference) screen.findPreference("items_num_per_page");
		// The items field takes number input only, so what is saved can be read back as a count.
		assertEquals(InputType.TYPE_CLASS_NUMBER, items.getEditText().getInputType());
		items.setText("3");
		((CheckBoxPreference) screen.findPreference("show_images")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("init_search_books")).setChecked(false);
		((ListPreference) screen.findPreference("books_sort_criteria")).setValue("Rating");
		((ListPreference) screen.findPreference("reviews_sort_criteria")).setValue("Reviewer");

		// A pause while the activity is not finishing leaves GlobalPreference unchanged, still at
		// 10 per page.
		settings.pause();
		assertEquals(10, GlobalPreference.GetInstance().mItemsNumPerPage);
		screen.finish();
		// Only a pause after finish applies the edits: 3 per page, mShowImages and mSearchBooks
		// false, and Rating and Reviewer sorting.
		settings.pause();
		GlobalPreference pref = GlobalPreference.GetInstance();
		assertEquals(3, pref.mItemsNumPerPage);
		assertFalse(pref.mShowImages);
		assertFalse(pref.mSearchBooks);
		assertEquals(GlobalPreference.SortCriteria.Rating, pref.mBooksSortCriteria);
		assertEquals(GlobalPreference.SortCriteria.Reviewer, pref.mReviewsSortCriteria);
	}

	@Test
	public void participateOffersRatingAndSharing() {
		start();
		AppDriver.Menu(activity, R.id.participate);
		AlertDialog dialog = AppDriver.LatestAlert();
		assertTrue(dialog.isShowing());
		assertEquals(2, dialog.getListView().getCount());

		AppDriver.ClickRow(dialog.getListView(), 0);
		// Row 0 opens the market page for the app's own package.
		Intent rate = AppDriver.NextStarted();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.norsafen.DoubanBooks", rate.getDataString());

		AppDriver.Menu(activity, R.id.participate);
		// Opening the menu again shows the same dialog object rather than a new one.
		assertSame(dialog, AppDriver.LatestAlert());
		AppDriver.ClickRow(dialog.getListView(), 1);
		// Row 1 starts a chooser that wraps a SEND intent.
		Intent share = AppDriver.NextStarted();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
	}

	/**
	 * Adds two items, one with an icon and one with only a title, and shows the window at the
	 * search button. It then checks that clicking the second item reports its id 8 and dismisses
	 * the popup, so both window kinds must pass the same steps.
	 */
	private void quickActionWindowReportsTheClickedItem(QuickActionWindow wnd) {
		final List<Integer> clicked = new ArrayList<Integer>();
		wnd.AddItem(new QuickActionWindow.ActionItem(7, "图书", activity.getResources().getDrawable(R.drawable.book)));
		wnd.AddItem(new QuickActionWindow.ActionItem(8, "读者"));
		wnd.SetOnItemClickListener(new QuickActionWindow.OnItemClickListener() {
			public void onItemClick(QuickActionWindow.ActionItem item) {
				clicked.add(item.mActionId);
			}
		});
		wnd.Show(view(R.id.search));
		AppDriver.Settle();
		PopupWindow popup = org.robolectric.Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		LinearLayout tracks = popup.getContentView().findViewById(com.norsafen.QuickActionWnd.R.id.tracks);
		assertEquals(2, tracks.getChildCount());
		// The failure message prints the screen and the tracks' texts, so a missing item can be
		// seen.
		assertTrue(AppDriver.Screen(activity) + tracks, textsOf(tracks).contains("读者"));

		AppDriver.Click(tracks.getChildAt(1));
		assertEquals(List.of(8), clicked);
		assertFalse(popup.isShowing());
	}

	/**
	 * Joins the texts of a view tree depth first, putting '|' after each child, so a group of two
	 * text views reading a and b gives "a|b|".
	 */
	private static String textsOf(android.view.View view) {
		StringBuilder s = new StringBuilder();
		if (view instanceof TextView) {
			s.append(((TextView) view).getText());
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				s.append(textsOf(((android.view.ViewGroup) view).getChildAt(i))).append('|');
			}
		}
		return s.toString();
	}

	@Test
	public void verticalQuickActionWindow() {
		start();
		quickActionWindowReportsTheClickedItem(new VQuickActionWindow(activity));
	}

	@Test
	public void horizontalQuickActionWindow() {
		start();
		quickActionWindowReportsTheClickedItem(new HQuickActionWindow(activity));
	}
}
