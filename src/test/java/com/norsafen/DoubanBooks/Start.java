/*
 * Runs the app once as a command rather than as a test. It builds a launcher or link intent,
 * launches MainActivity through AppDriver, and applies each step from the steps property in order.
 * It then prints the active screen, any toast and the screen's text, and saves a picture. All
 * steps share the one controller, and after each step an activity the app started is handed to
 * AppDriver.Browse if its data is https, or printed otherwise.
 */
package com.norsafen.DoubanBooks;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app in Robolectric, from the launcher intent or from
 * -Dlink, runs the user's -Dsteps, lets loading finish, prints the screen and writes
 * target/screen.png. Not a test: surefire runs it only when named with -Dtest=Start.
 */
@RunWith(AppDriver.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private ActivityController<MainActivity> controller;

	@Test
	public void run() throws Exception {
		AppDriver.EnsureSite();
		// An absent or empty link property means a plain launcher start; any other value becomes
		// an intent through AppDriver.View.
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class) : AppDriver.View(link);
		controller = AppDriver.Launch(intent);
		// Steps are separated by ";", and blank ones, such as the one after a trailing ";", are
		// skipped.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.trim().isEmpty()) {
				System.out.println("> " + step.trim());
				step(step.trim());
			}
		}
		MainActivity activity = controller.get();
		String toast = AppDriver.Toast();
		// A finished activity has no screen to name, so "finished" is printed instead.
		System.out.println("== " + (activity.isFinishing() ? "finished" : activity.mScreenMgr.GetActiveScreen().getClass().getSimpleName())
				+ (toast == null ? "" : "  (toast: " + toast + ")"));
		System.out.print(AppDriver.Screen(activity));
		File png = new File(System.getProperty("png", "target/screen.png"));
		AppDriver.Picture(activity, png);
		System.out.println("== picture: " + png.getPath());
	}

	/** link:URI, type:ID=TEXT, click:ID, row:N, menu:ID, search, back, dialog:BUTTON-OR-ITEM-TEXT */
	private void step(String step) throws Exception {
		MainActivity activity = controller.get();
		// The verb runs up to the first ':', so "click:search" gives the verb click and the arg
		// search, while "back" has no colon and gets an empty arg.
		String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		String arg = step.substring(verb.length()).replaceFirst("^:", "");
		if (verb.equals("link")) {
			AppDriver.Open(controller, arg);
		} else if (verb.equals("type")) {
			// Splitting at the first '=' only keeps any later '=' in the text, so
			// "type:search_keys=a=b" sets "a=b".
			String[] idText = arg.split("=", 2);
			((TextView) find(activity, idText[0])).setText(idText[1]);
		} else if (verb.equals("click")) {
			AppDriver.Click(find(activity, arg));
		} else if (verb.equals("row")) {
			// row always clicks in the view whose id name is list.
			AppDriver.ClickRow((ListView) find(activity, "list"), Integer.parseInt(arg));
		} else if (verb.equals("menu")) {
			AppDriver.Menu(activity, id(arg));
		} else if (verb.equals("search")) {
			activity.onSearchRequested();
			AppDriver.Settle();
		} else if (verb.equals("back")) {
			activity.onBackPressed();
			AppDriver.Settle();
		} else if (verb.equals("dialog")) {
			dialog(arg);
		} else {
			throw new IllegalArgumentException("unknown step: " + step);
		}
		Intent started = AppDriver.NextStarted();
		if (started != null && started.getData() != null && started.getData().toString().startsWith("https://")) {
			AppDriver.Browse(controller, started);
		} else if (started != null) {
			System.out.println("started: " + started);
		}
	}

	private void dialog(String text) {
		android.app.AlertDialog dialog = AppDriver.LatestAlert();
		// Buttons are matched before list items, the positive button first, by their exact text.
		for (int which : new int[] {android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE}) {
			Button button = dialog.getButton(which);
			if (button != null && text.contentEquals(button.getText())) {
				AppDriver.Click(button);
				return;
			}
		}
		ListView items = dialog.getListView();
		for (int i = 0; items != null && i < items.getCount(); i++) {
			if (text.equals(items.getItemAtPosition(i).toString())) {
				AppDriver.ClickRow(items, i);
				return;
			}
		}
		throw new IllegalArgumentException("no dialog button or item: " + text);
	}

	private static int id(String name) {
		// getIdentifier gives 0 for a name it does not know, which matches no view, so find
		// reports the name as not on screen.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.norsafen.DoubanBooks");
	}

	/** A view of the showing dialog, else of the showing popup, else of the window. */
	private static View find(MainActivity activity, String name) {
		android.app.AlertDialog dialog = AppDriver.LatestAlert();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(name)) : null;
		view = view == null && AppDriver.Popup() != null ? AppDriver.Popup().getContentView().findViewById(id(name)) : view;
		view = view != null ? view : activity.findViewById(id(name));
		if (view == null) {
			throw new IllegalArgumentException("no view on screen: " + name);
		}
		return view;
	}
}
