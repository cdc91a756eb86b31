/*
 * Drives the app inside Robolectric the way a person and the system would. EnsureSite brings up
 * the local site process the app talks to, and Launch and Open start MainActivity or hand it a
 * link. Every action then calls Settle, the one synchronisation point: it advances the paused main
 * looper a frame at a time until both the AsyncTask pool and the looper stay idle. Screen and
 * Picture read the window back as text or as a PNG, with the latest showing dialog and popup
 * included.
 */
package com.norsafen.DoubanBooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a user would, for the tests and the start command: starts the site's stand-in,
 * launches MainActivity, waits for loading, acts as the browser and reads the screen.
 */
public class AppDriver {
	/**
	 * android-all holds a few old org.apache.http classes (SSLSocketFactory among them) that would
	 * hide httpclient's, so that package comes from the class path as it is.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Starts from the default configuration and only adds the package exclusion, so
			// everything else is instrumented as usual.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	/**
	 * The process this JVM started, kept so that a later call starts no second one and so the
	 * shutdown hook can end it.
	 */
	private static Process site;

	/** Starts stubs/DoubanSite.java unless the site already answers; this JVM stops what it started. */
	public static synchronized void EnsureSite() throws Exception {
		// If something already listens on port 443, it is used as it is and nothing is started.
		if (answers(443)) {
			return;
		}
		if (site == null) {
			File log = new File("target/site.log");
			// Runs the single-file source with the same java that runs the tests, sending output
			// and errors to target/site.log.
			site = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/DoubanSite.java").redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
		}
		// Polls every 100 ms for up to 600 tries, about 60 seconds. It throws as soon as the
		// process dies.
		for (int i = 0; i < 600 && !answers(443); i++) {
			if (!site.isAlive()) {
				throw new IllegalStateException("the site's stand-in stopped, see target/site.log");
			}
			Thread.sleep(100);
		}
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			// Uses a 500 ms connect timeout; any IOException, refused or timed out, counts as not
			// answering.
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static ActivityController<MainActivity> Launch(Intent intent) {
		// Frames run only as Settle moves the clock, so an endless animation can't keep the looper busy.
		ShadowChoreographer.setPaused(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Settling after setup lets the start-up loading finish before the controller is returned.
		Settle();
		return controller;
	}

	public static Intent View(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/** Hands a link to the running app, as Android does for a single-instance activity. */
	public static void Open(ActivityController<MainActivity> controller, String uri) {
		// newIntent delivers the intent to the existing activity instead of creating a new one.
		controller.newIntent(View(uri));
		Settle();
	}

	/** Runs the main looper until no task is running or queued and nothing is due. */
	public static void Settle() {
		// Cast to ThreadPoolExecutor to reach the active count and the queue, which show whether
		// any task is still running or waiting.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A 30 second ceiling ends the loop even if work never stops.
		long deadline = System.currentTimeMillis() + 30000;
		// quiet counts consecutive idle checks. Three in a row are required, so work posted by a
		// task that just finished is still caught.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline;) {
			// Each pass moves the looper clock by one frame delay, which also runs the paused
			// choreographer's frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowChoreographer.getFrameDelay().toMillis()));
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
			try {
				// The sleeps give pool threads real time to run, since moving the looper clock
				// does not run them; the sleep is shorter while busy.
				Thread.sleep(busy ? 10 : 30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Holds back the tasks that start after it, as they run one at a time behind it. Settle waits for
	 * them, so only Frame may run the looper until Open.
	 */
	public static class TaskGate {
		/**
		 * reached is released when the gate's own job starts on the serial executor, that is,
		 * after every serial task queued before it.
		 */
		private final CountDownLatch reached = new CountDownLatch(1);
		private final CountDownLatch open = new CountDownLatch(1);

		public TaskGate() {
			// The serial executor runs one job at a time, so every serial task queued after this
			// job waits while it blocks on open. Meanwhile the pool's active count stays above
			// zero, so Settle would spin until its deadline.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				reached.countDown();
				try {
					open.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			});
		}

		/** Waits until the tasks started before the gate have run. */
		public void Reached() throws InterruptedException {
			reached.await();
		}

		public void Open() {
			open.countDown();
		}
	}

	/** Runs the main looper through one frame, and what it lets through, without waiting for tasks. */
	public static void Frame() {
		// Moves the clock by exactly one frame delay, with no sleep and no check of the pool.
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	public static void Click(View view) {
		view.performClick();
		Settle();
	}

	public static void ClickRow(ListView list, int row) {
		// getView builds a fresh row view for the click, so the row need not be laid out on
		// screen.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		Settle();
	}

	public static void Menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		Settle();
	}

	public static Intent NextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The browser's part of signing in: opens the page that the app started and hands back the redirect. */
	public static void Browse(ActivityController<MainActivity> controller, Intent started) throws IOException {
		HttpURLConnection page = (HttpURLConnection) new URL(started.getData().toString()).openConnection();
		// Redirects are not followed, so the Location header can be read instead of fetched.
		page.setInstanceFollowRedirects(false);
		page.getResponseCode();
		Open(controller, page.getHeaderField("Location"));
	}

	public static String Toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** What the window shows: each visible text in layout order, list rows included. */
	public static String Screen(Activity activity) {
		StringBuilder s = new StringBuilder();
		texts(activity.getWindow().getDecorView(), s);
		// Only the latest dialog is appended, and only while it is showing, after a "[dialog]"
		// marker.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			s.append("[dialog]\n");
			texts(dialog.getWindow().getDecorView(), s);
		}
		if (Popup() != null) {
			s.append("[popup]\n");
			texts(Popup().getContentView(), s);
		}
		return s.toString();
	}

	private static void texts(View view, StringBuilder s) {
		// Hidden views are skipped together with their children, and so are views laid out at zero
		// width. A view not yet laid out is still read.
		if (view.getVisibility() != View.VISIBLE || view.isLaidOut() && view.getWidth() == 0) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty text adds no line.
			if (text.length() > 0) {
				s.append(text).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), s);
			}
		}
	}

	/** The showing popup window, such as the search bar, or null. */
	public static PopupWindow Popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A popup that has been dismissed counts as none.
		return popup != null && popup.isShowing() ? popup : null;
	}

	public static AlertDialog LatestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A direct draw keeps the drawing time of the last frame, so a fade-in would stay transparent. */
	private static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Draws the window into a PNG; real pixels need @GraphicsMode(NATIVE). */
	public static void Picture(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Each side is at least 1 pixel, because Bitmap.createBitmap rejects a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		endAnimations(root);
		// Measuring and laying out at the bitmap's size lets a window that was never laid out
		// still draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (Popup() != null) {
			View top = Popup().getContentView().getRootView();
			WindowManager.LayoutParams at = (WindowManager.LayoutParams) top.getLayoutParams();
			// The popup is drawn after the window, shifted by its layout params' x and y, so it
			// lands on top.
			canvas.translate(at.x, at.y);
			top.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
