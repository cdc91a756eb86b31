/*
 * Base class for the UI tests. Each class first makes sure the site answers. Each test gets a
 * crash catcher that records throws from AsyncTask threads and fails the test afterwards. The
 * helpers find views on the active screen of the last started MainActivity, so start must run
 * before any of them.
 */
package com.norsafen.DoubanBooks;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.screen.Screen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Runs each job through MainActivity, on the site's stand-in. */
@RunWith(AppDriver.Runner.class)
public abstract class AppTest {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	/**
	 * What the app's tasks threw off the main thread: on a device, each such throw crashes the app.
	 * The host's own threads (the JDK's HTTP keep-alive cleaner among them) are not the app's.
	 */
	private static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	@BeforeClass
	public static void site() throws Exception {
		AppDriver.EnsureSite();
	}

	@Before
	public void catchCrashes() {
		crashes.clear();
		// Replaces the default handler for every thread. Only threads whose names begin with
		// "AsyncTask #" count; throws on other threads are just printed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			if (thread.getName().startsWith("AsyncTask #")) {
				crashes.add(e);
			}
		});
	}

	@After
	public void noCrash() {
		// Comparing against an empty list makes a failure print every recorded throwable.
		Assert.assertEquals(List.of(), crashes);
	}

	protected MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	protected MainActivity start(Intent intent) {
		controller = AppDriver.Launch(intent);
		return activity = controller.get();
	}

	protected void open(String uri) {
		AppDriver.Open(controller, uri);
	}

	protected Screen screen() {
		return activity.mScreenMgr.GetActiveScreen();
	}

	protected <T extends View> T view(int id) {
		// Searches only the active screen's content view, so ids on screens below it are not
		// found.
		return screen().GetContentView().findViewById(id);
	}

	protected String text(int id) {
		return this.<TextView>view(id).getText().toString();
	}

	protected String shown() {
		return AppDriver.Screen(activity);
	}

	/** Types the key on the main screen and searches, in the mode the main screen is in. */
	protected void search(String key) {
		this.<TextView>view(R.id.search_keys).setText(key);
		AppDriver.Click(view(R.id.search));
	}

	protected ListView list() {
		return view(R.id.list);
	}

	/** Stores a setting as the settings screen does; it takes effect at the next start. */
	protected static void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	protected String rowText(int row, int id) {
		// getChildAt counts laid-out children, so row is an index among the rows on screen, not an
		// adapter position.
		return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
	}

	protected Menu preparedMenu() {
		// A fresh RoboMenu, run through both create and prepare, gives the menu as the activity
		// would show it at this moment.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	protected void row(int position) {
		AppDriver.ClickRow(list(), position);
	}

	/** Clicks the link in a text view whose text is the given one, and hands its intent to the app. */
	protected void followLink(TextView view, String linkText) {
		Spanned text = (Spanned) view.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			// The span's covered text must match exactly. The first match is clicked, and the
			// intent it started is handed to the app as a link.
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(linkText)) {
				span.onClick(view);
				open(AppDriver.NextStarted().getDataString());
				return;
			}
		}
		throw new AssertionError("no link " + linkText + " in " + text);
	}
}
