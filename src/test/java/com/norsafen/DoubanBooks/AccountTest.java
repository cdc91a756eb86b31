/*
 * Exercises the signed-in features end to end through MainActivity, against the local site
 * process. logIn drives the login tab, fetches the authorisation page outside the app and feeds
 * its redirect back in. Each test then collects a book, writes, edits or deletes a review, or
 * checks how refused, unknown and stale sign-ins are handled. AppDriver's Click, Menu and Open
 * settle the main looper and the background tasks before returning, so every assertion reads a
 * finished state. The scanner tests build BarcodeScannerActivity from the intent the menu started,
 * and register or leave out the scanner app in the package manager.
 */
package com.norsafen.DoubanBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsafen.DoubanBooks.api.OAuth2Service;
import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.screen.BookScreen;
import com.norsafen.DoubanBooks.screen.ReaderBooksScreen;
import com.norsafen.DoubanBooks.screen.ReaderScreen;
import com.norsafen.DoubanBooks.screen.ReviewScreen;
import com.norsafen.DoubanBooks.screen.ReviewsScreen;
import com.norsafen.DoubanBooks.screen.WriteReviewScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AccountTest extends AppTest {
	/** Signs in from the main screen's login tab, doing the browser's part. */
	private void logIn() throws Exception {
		// start must run first, so that controller and activity exist for view() and for Browse.
		start();
		AppDriver.Click(view(R.id.log));
		Intent page = AppDriver.NextStarted();
		// The login item starts an outside browsing intent rather than a screen; its URL is
		// checked to be the authorisation page before it is fetched.
		assertTrue(page.getDataString().startsWith("https://www.douban.com/service/auth2/auth?client_id="));
		// Browse fetches the page without following redirects and hands the Location link back
		// through the controller, as the system would once the user agrees.
		AppDriver.Browse(controller, page);
	}

	private int background(int id) {
		// Returns the drawable resource a view's background was created from; the collection
		// buttons show their marked state this way.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void logInFromTheLoginTab() throws Exception {
		logIn();
		assertTrue(activity.LoggedIn());
		assertEquals("老张", activity.mAuthReader.mTitle);
		assertEquals("老张成功登陆!", AppDriver.Toast());
		assertNotNull(Pref.GetString(activity, "access_token", null));
		assertEquals("1000003", Pref.GetString(activity, "douban_user_id", null));
		assertEquals("我的读书主页", preparedMenu().findItem(R.id.log).getTitle().toString());
	}

	@Test
	public void aRefusedSignInToasts() {
		start();
		// A refusal and a redirect with no code must both fail. The toast count of 2 shows that
		// the second link raised its own toast instead of leaving the first one showing.
		open("shuban://auth?error=access_denied");
		assertEquals("登录失败", AppDriver.Toast());
		open("shuban://auth");
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
		assertEquals("登录失败", AppDriver.Toast());
		assertFalse(activity.LoggedIn());
	}

	@Test
	public void anUnknownCodeLogsNobodyIn() {
		start();
		// A code the site does not know must leave no token stored.
		open("shuban://auth?code=0123456789");
		assertEquals("登陆失败!", AppDriver.Toast());
		assertFalse(activity.LoggedIn());
		assertNull(Pref.GetString(activity, "access_token", null));
	}

	@Test
	public void theSavedTokenLogsInAgainAtStart() throws Exception {
		logIn();
		// Tears the first activity down completely, so the second start can learn of the user only
		// from the stored preferences.
		controller.pause().stop().destroy();
		start();
		assertTrue(activity.LoggedIn());
		assertEquals("laozhang", activity.mAuthReader.mUID);
		assertNotNull(activity.mAuthReader.mImage);
	}

	@Test
	public void aSavedTokenWhoseUserIsGoneIsCleared() {
		// The stored id names no user on the site, so the sign-in at start-up must fail and clear
		// the token.
		setting("access_token", "0123456789");
		setting("douban_user_id", "999");
		start();
		assertFalse(activity.LoggedIn());
		assertEquals("登陆失败!", AppDriver.Toast());
		assertNull(Pref.GetString(activity, "access_token", null));
	}

	/**
	 * Clicks one of the book page's collection buttons and returns the dialog that click opened.
	 */
	private AlertDialog collectionDialog(int id) {
		AppDriver.Click(view(id));
		return AppDriver.LatestAlert();
	}

	@Test
	public void collectABook() throws Exception {
		logIn();
		open("http://book.douban.com/subject/1010");
		assertEquals(View.VISIBLE, view(R.id.user_op_group).getVisibility());

		AlertDialog wish = collectionDialog(R.id.wish);
		// The wish dialog hides the rating stars, and its negative button closes it without
		// collecting anything.
		assertEquals(View.GONE, wish.findViewById(R.id.rating).getVisibility());
		AppDriver.Click(wish.getButton(AlertDialog.BUTTON_NEGATIVE));

		AlertDialog reading = collectionDialog(R.id.reading);
		assertTrue(shadowOf(reading).getTitle().toString().equals("在读《活着》"));
		((StarsView) reading.findViewById(R.id.rating)).SetRating(4);
		((EditText) reading.findViewById(R.id.short_msg)).setText("读到一半");
		AppDriver.Click(reading.getButton(AlertDialog.BUTTON_POSITIVE));
		// After marking the book as reading, only that button carries the mark. Marking it read
		// later must swap the two marks, so a book sits in one collection at a time.
		assertEquals(R.drawable.collection_mark, background(R.id.reading));
		assertEquals(R.drawable.collection_bg, background(R.id.read));

		AlertDialog read = collectionDialog(R.id.read);
		// The read dialog comes prefilled with the comment saved under reading.
		assertEquals("读到一半", ((EditText) read.findViewById(R.id.short_msg)).getText().toString());
		AppDriver.Click(read.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(R.drawable.collection_mark, background(R.id.read));
		assertEquals(R.drawable.collection_bg, background(R.id.reading));

		AppDriver.Menu(activity, R.id.log);
		// While signed in, the log menu item opens the reader's home page. That page must count
		// two read books, list the one just marked among them and show its comment.
		assertEquals("读过 … (2)", text(R.id.read_tip));
		AppDriver.Click(view(R.id.read_tip));
		assertTrue(screen() instanceof ReaderBooksScreen);
		assertEquals("我读过的书 1~2/2", text(R.id.title));
		assertTrue(shown().contains("活着\n余华 / 南海出版公司 / 1998-5 / 12.00元\n读到一半"));
	}

	@Test
	public void writeAReview() throws Exception {
		logIn();
		open("http://book.douban.com/subject/1011");
		AppDriver.Click(view(R.id.write_review));
		assertTrue(screen() instanceof WriteReviewScreen);
		assertEquals("我评《百年孤独》", text(R.id.title));
		this.<EditText>view(R.id.review_title).setText("孤独的家族");
		this.<EditText>view(R.id.review_contents).setText("　　七代人的故事。\n　　读完很久不能平静。");
		StarsView stars = view(R.id.rating);
		// One star is 32 dp wide, so touch positions are scaled by the display density. A down at
		// 3.5 star widths, inside the fourth star, gives a rating of 4. A move to 9 widths, past
		// the fifth star, stops at the top rating of 5.
		float starWidth = stars.getResources().getDisplayMetrics().density * 32;
		stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, starWidth * 3.5f, 5, 0));
		assertEquals(4f, stars.GetRating(), 0);
		stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, starWidth * 9, 5, 0));
		assertEquals(5f, stars.GetRating(), 0);
		AppDriver.Click(view(R.id.commit));
		assertEquals("添加书评成功！", AppDriver.Toast());
		assertTrue(screen() instanceof BookScreen);

		AppDriver.Click(view(R.id.book_reviews));
		assertTrue(screen() instanceof ReviewsScreen);
		assertTrue(shown().contains("孤独的家族\n老张"));
		// Opening the first row must show the review text without the leading full-width spaces
		// that were typed.
		row(0);
		assertEquals("七代人的故事。\n读完很久不能平静。", text(R.id.review_full_text));
	}

	/** Opens one of the signed-in reader's reviews from the home page. */
	private void myReview(String title) {
		AppDriver.Menu(activity, R.id.log);
		assertTrue(screen() instanceof ReaderScreen);
		assertEquals("我的读书主页", text(R.id.title));
		LinearLayout reviews = view(R.id.reviews_group);
		// Only the children at even indexes from 2 onward are checked against the title. The
		// AssertionError names the title when none of them matches.
		for (int i = 2; i < reviews.getChildCount(); i += 2) {
			if (title.contentEquals(((TextView) reviews.getChildAt(i).findViewById(R.id.review_title)).getText())) {
				AppDriver.Click(reviews.getChildAt(i));
				assertTrue(screen() instanceof ReviewScreen);
				// A visible review_op_group is what marks the review as the signed-in reader's
				// own.
				assertEquals(View.VISIBLE, view(R.id.review_op_group).getVisibility());
				return;
			}
		}
		throw new AssertionError("no review " + title);
	}

	@Test
	public void editOnesReview() throws Exception {
		logIn();
		myReview("给孩子读的小王子");
		AppDriver.Click(view(R.id.modify));
		assertTrue(screen() instanceof WriteReviewScreen);
		assertEquals("给孩子读的小王子", this.<EditText>view(R.id.review_title).getText().toString());
		this.<EditText>view(R.id.review_contents).setText("晚上给孩子读完了。");
		AppDriver.Click(view(R.id.commit));
		assertEquals("修改书评成功！", AppDriver.Toast());
		assertTrue(screen() instanceof ReviewScreen);
		assertEquals("晚上给孩子读完了。", text(R.id.review_full_text));

		// Cancel while the commit runs: the commit still lands, and the review stays on top.
		AppDriver.Click(view(R.id.modify));
		this.<EditText>view(R.id.review_contents).setText("又读了一遍。");
		// performClick without Settle starts the commit but leaves it pending, so the cancel lands
		// while it is still running; Settle then finishes both.
		view(R.id.commit).performClick();
		view(R.id.cancel).performClick();
		AppDriver.Settle();
		assertEquals("修改书评成功！", AppDriver.Toast());
		assertTrue(screen() instanceof ReviewScreen);
		assertEquals("又读了一遍。", text(R.id.review_full_text));
	}

	@Test
	public void deleteOnesReviewWithTwoTaps() throws Exception {
		logIn();
		// NewBookReview is called directly and must return true, so the review exists before the
		// home page is read.
		assertTrue(activity.NewBookReview("1015", "待删的书评", "写错了。", 2));
		myReview("待删的书评");
		AppDriver.Click(view(R.id.delete));
		// The first tap only arms the delete: a toast asks for a second tap, and the icon switches
		// to the sure drawable.
		assertEquals("再次点击确认删除", AppDriver.Toast());
		assertEquals(R.drawable.sure, shadowOf(this.<ImageView>view(R.id.delete).getDrawable()).getCreatedFromResId());
		// A touch anywhere else on the review disarms it again, restoring the delete icon.
		view(R.id.review_full_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(R.drawable.delete, shadowOf(this.<ImageView>view(R.id.delete).getDrawable()).getCreatedFromResId());
		// tapTheWordOn dispatches through the root view, so the tap reaches whatever lies on top
		// at the control's centre. Here the first tap re-arms the delete and the second one
		// confirms it.
		tapTheWordOn(view(R.id.delete));
		assertTrue(screen() instanceof ReviewScreen);
		tapTheWordOn(view(R.id.delete));
		assertEquals("删除书评成功！", AppDriver.Toast());
		assertTrue(screen() instanceof ReaderScreen);
		// Refreshing the home page by hand and settling shows that the review is gone from the
		// site, not just from the screen.
		activity.mScreenMgr.GetActiveScreen().Refresh();
		AppDriver.Settle();
		assertFalse(shown().contains("待删的书评"));

		// Back while the delete runs: the delete lands, and the home page stays.
		assertTrue(activity.NewBookReview("1015", "又一条待删的", "也写错了。", 2));
		myReview("又一条待删的");
		AppDriver.Click(view(R.id.delete));
		// A second direct performClick confirms without settling, so back is pressed while the
		// delete is still pending.
		view(R.id.delete).performClick();
		activity.onBackPressed();
		AppDriver.Settle();
		assertEquals("删除书评成功！", AppDriver.Toast());
		assertTrue(screen() instanceof ReaderScreen);
	}

	/** A tap through the window at the control's centre, where its word lies over it. */
	private static void tapTheWordOn(View control) {
		int[] at = new int[2];
		control.getLocationInWindow(at);
		// Location in the window plus half the size gives the centre. For example, a 100×40
		// control at (20, 300) is tapped at (70, 320).
		float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
		control.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event, at event time 10 after the down, completes a tap rather than leaving a
		// press.
		control.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.Settle();
	}

	@Test
	public void aStaleTokenLogsOut() throws Exception {
		logIn();
		open("http://book.douban.com/subject/1012");
		// Replacing the token held in memory with one the site rejects makes the next authorised
		// call fail.
		OAuth2Service.DoubanAccessToken.access_token = "stale";
		AlertDialog wish = collectionDialog(R.id.wish);
		AppDriver.Click(wish.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(activity.LoggedIn());
		assertNull(OAuth2Service.DoubanAccessToken);
		assertNull(Pref.GetString(activity, "access_token", null));
		// Besides the sign-in toast, at least one more toast must have been shown for the rejected
		// call.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > 1);
	}

	@Test
	public void myLinksWhileLoggedIn() throws Exception {
		logIn();
		open("http://book.douban.com/review/5002/");
		assertEquals("入门不太适合", text(R.id.title));
		assertEquals(View.GONE, view(R.id.review_op_group).getVisibility());
		open("http://book.douban.com/review/5008/");
		assertEquals("给孩子读的小王子", text(R.id.title));
		assertEquals(View.VISIBLE, view(R.id.review_op_group).getVisibility());
		open("http://book.douban.com/doulist/7003/");
		assertEquals("小雨的豆列", ((TextView) list().findViewById(R.id.dou_header)).getText().toString());
	}

	private ActivityController<BarcodeScannerActivity> scanner() {
		// Starts the app and picks the scanner menu item. Robolectric only records the started
		// intent, so the activity is then built by hand from that same intent.
		start();
		AppDriver.Menu(activity, R.id.barcode_scanner);
		Intent intent = AppDriver.NextStarted();
		assertEquals(BarcodeScannerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup();
	}

	@Test
	public void scanWithoutAScannerOffersToInstallIt() {
		ActivityController<BarcodeScannerActivity> scan = scanner();
		// With no scanner app known to the package manager, the activity offers to install one.
		// Yes opens the scanner's market page; either answer finishes the activity.
		AlertDialog dialog = AppDriver.LatestAlert();
		assertEquals("还没有安装条码扫描器。现在安装吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		AppDriver.Click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(scan.get()).getNextStartedActivity().getDataString());
		assertTrue(scan.get().isFinishing());

		scan = scanner();
		AppDriver.Click(AppDriver.LatestAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(scan.get().isFinishing());
		assertNull(shadowOf(scan.get()).getNextStartedActivity());
	}

	@Test
	public void scanResultOpensTheBook() {
		ComponentName zxing = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		// Registering the scanner's activity with a launcher filter makes it look installed, so
		// the activity asks it to scan instead of offering an install.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(zxing);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(zxing,
				new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		ActivityController<BarcodeScannerActivity> scan = scanner();
		ShadowActivity shadow = shadowOf(scan.get());
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		// The result is fed back as the scanner would return it. The activity finishes and starts
		// a link, which is then handed to MainActivity like any outside link.
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9787020090006"));
		assertTrue(scan.get().isFinishing());
		open(shadow.getNextStartedActivity().getDataString());
		assertTrue(screen() instanceof BookScreen);
		assertEquals("围城", text(R.id.title));
	}
}
