/*
 * Drives the app through its reader features: reader search, a reader's home page and the paged
 * lists behind its tips, review and dou list screens, links that open reader or dou list pages,
 * and the search bar's type picker. Each test starts the app through the AppTest helpers (start,
 * search, row, open), acts with AppDriver clicks, then checks the active screen's class and the
 * texts it shows. Titles of paged lists read "key first~last/total", so "北京 1~2/2" means both of
 * two hits are on the first page, and "4/4" is a page that holds only the fourth item. Two tests
 * wrap refreshes in an AppDriver.TaskGate to check the outcome when a screen is refreshed,
 * cancelled or left while it loads.
 */
package com.norsafen.DoubanBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.screen.BookScreen;
import com.norsafen.DoubanBooks.screen.BooksScreen;
import com.norsafen.DoubanBooks.screen.DouListScreen;
import com.norsafen.DoubanBooks.screen.DouListsScreen;
import com.norsafen.DoubanBooks.screen.MainScreen;
import com.norsafen.DoubanBooks.screen.ReaderBooksScreen;
import com.norsafen.DoubanBooks.screen.ReaderReviewsScreen;
import com.norsafen.DoubanBooks.screen.ReaderScreen;
import com.norsafen.DoubanBooks.screen.ReadersScreen;
import com.norsafen.DoubanBooks.screen.ReviewScreen;
import com.norsafen.DoubanBooks.screen.Screen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReadersTest extends AppTest {
	/**
	 * Starts from the main screen and switches it to reader search with the readers tab before
	 * searching, so every caller lands on the screen that search opens.
	 */
	private void searchReaders(String key) {
		start();
		AppDriver.Click(view(R.id.search_readers));
		search(key);
	}

	@Test
	public void searchReadersByLocation() {
		searchReaders("北京");
		assertTrue(screen() instanceof ReadersScreen);
		assertEquals("北京 1~2/2", text(R.id.title));
		assertEquals("书虫 @北京", rowText(0, R.id.member_name));
		assertEquals("喜欢读计算机和文学书。\n住在北京。", rowText(0, R.id.member_introduction));
		assertEquals("默默 @北京", rowText(1, R.id.member_name));
	}

	@Test
	public void emptyReaderKeyOnlyToasts() {
		// A key of one space counts as empty: the app only toasts and stays on MainScreen without
		// opening a ReadersScreen.
		searchReaders(" ");
		assertEquals("请输入有效关键字！", AppDriver.Toast());
		assertTrue(screen() instanceof MainScreen);
	}

	private void shuchongsPage() {
		// The tests below expect the first hit to be 书虫's ReaderScreen, with two reading, two
		// to-read, four read, three reviews and two dou lists.
		searchReaders("shuchong");
		row(0);
		assertTrue(screen() instanceof ReaderScreen);
	}

	@Test
	public void readersHomePage() {
		shuchongsPage();
		assertEquals("书虫的读书主页", text(R.id.title));
		assertTrue(text(R.id.reader_intro).startsWith("读者简介 … \n喜欢读计算机和文学书。"));
		assertEquals("在读 … (2)", text(R.id.reading_tip));
		assertEquals("想读 … (2)", text(R.id.to_read_tip));
		assertEquals("读过 … (4)", text(R.id.read_tip));
		// The read list holds one child per read book, four here, which matches the "(4)" of its
		// tip.
		assertEquals(4, this.<LinearLayout>view(R.id.read_books_list).getChildCount());
		assertEquals("书评 … (3)", text(R.id.reviews_tip));
		assertEquals("图书豆列 … (2)", text(R.id.dou_lists_tip));
		// shown() gives the screen's texts line by line, so each dou list appears as its title
		// followed by its recommend count.
		assertTrue(shown().contains("程序员必读\n12人推荐\n文学经典\n30人推荐"));
		assertEquals(View.GONE, view(R.id.loading).getVisibility());

		AppDriver.Click(this.<LinearLayout>view(R.id.reading_books_list).getChildAt(1));
		assertTrue(screen() instanceof BookScreen);
		assertEquals("深入理解Java虚拟机", text(R.id.title));
		// Back returns to the reader page so that its reviews group can be read again.
		activity.onBackPressed();

		LinearLayout reviews = view(R.id.reviews_group);
		// Index 4 is clicked although there are three reviews, so the group holds views besides
		// the review rows and its indices do not map one to one onto reviews.
		AppDriver.Click(reviews.getChildAt(4));
		assertTrue(screen() instanceof ReviewScreen);
		assertEquals("围城内外", text(R.id.title));
	}

	@Test
	public void backAfterTwoQuickRefreshesStopsTheLaterLoad() {
		shuchongsPage();
		// The page is kept here because after back screen() no longer returns it.
		Screen page = screen();
		// The gate exists before both refreshes and is opened only after one frame and back have
		// run, so whatever it holds is let go after the page has been left.
		AppDriver.TaskGate gate = new AppDriver.TaskGate();
		page.Refresh();
		page.Refresh();
		AppDriver.Frame();
		activity.onBackPressed();
		gate.Open();
		AppDriver.Settle();
		// One child is far fewer than the five or more the group holds once loaded (see
		// readersHomePage), so no later load filled the page that was left.
		assertEquals(1, ((LinearLayout) page.GetContentView().findViewById(R.id.reviews_group)).getChildCount());
	}

	@Test
	public void aReaderWithNothingShowsNoSection() {
		start();
		// open sends the link to the app that is already running; this reader has no books,
		// reviews or dou lists.
		open("http://book.douban.com/people/kongkong");
		assertEquals("空空的读书主页", text(R.id.title));
		for (int id : new int[] {R.id.reading_group, R.id.to_read_group, R.id.read_group, R.id.reviews_group, R.id.dou_lists_group}) {
			assertEquals(View.GONE, view(id).getVisibility());
		}
	}

	@Test
	public void readersBooksPaged() {
		// With three items per page the four read books take two pages: the first shows 1~3/4, and
		// the second shows only the fourth, as 4/4.
		setting("items_num_per_page", "3");
		shuchongsPage();
		AppDriver.Click(view(R.id.read_tip));
		assertTrue(screen() instanceof ReaderBooksScreen);
		assertEquals("书虫读过的书 1~3/4", text(R.id.title));
		assertEquals("Java编程思想", rowText(0, R.id.book_title));
		assertEquals("经典", rowText(0, R.id.short_msg));
		// The first row's stars must read exactly 5, since the delta is 0.
		assertEquals(5f, ((StarsView) list().getChildAt(0).findViewById(R.id.rating)).GetRating(), 0);
		AppDriver.Click(view(R.id.next_page));
		assertEquals("书虫读过的书 4/4", text(R.id.title));
		assertEquals("代码大全", rowText(0, R.id.book_title));
	}

	@Test
	public void readersReviews() {
		shuchongsPage();
		AppDriver.Click(view(R.id.reviews_tip));
		assertTrue(screen() instanceof ReaderReviewsScreen);
		assertEquals("书虫的书评 1~3/3", text(R.id.title));
		assertEquals("值得反复阅读的经典", rowText(0, R.id.review_title));
		assertEquals("Java编程思想", rowText(0, R.id.name));
		// Row 2 is the third and last review on the single page of three.
		row(2);
		assertTrue(screen() instanceof ReviewScreen);
		assertEquals("并发必读", text(R.id.title));
	}

	@Test
	public void readersDouListsAndOneDouList() throws Exception {
		setting("items_num_per_page", "3");
		shuchongsPage();
		AppDriver.Click(view(R.id.dou_lists_tip));
		assertTrue(screen() instanceof DouListsScreen);
		assertEquals("书虫的图书豆列 1~2/2", text(R.id.title));
		assertEquals("30人推荐", rowText(1, R.id.recommend));

		// A load cancelled in the searching dialog while it runs on (it waits for its conf, as the
		// resources are held), then another one, which runs without a crash.
		AppDriver.TaskGate gate;
		synchronized (activity.getAssets()) {
			screen().Refresh();
			AppDriver.LatestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			AppDriver.Frame();
			// The gate is made only after the first load is cancelled and a frame has run, so only
			// the second refresh can meet it.
			gate = new AppDriver.TaskGate();
			screen().Refresh();
		}
		// Reached comes after the synchronized block ends, because while the assets' monitor is
		// held the load waits for its conf and gets no further.
		gate.Reached();
		AppDriver.Frame();
		gate.Open();
		AppDriver.Settle();
		assertEquals("书虫的图书豆列 1~2/2", text(R.id.title));

		row(0);
		assertTrue(screen() instanceof DouListScreen);
		// With three per page, the five books of 程序员必读 take two pages: 1~3/5, then 4~5/5.
		assertEquals("程序员必读 1~3/5", text(R.id.title));
		assertTrue(shown().contains("书虫的豆列\n工作以后反复翻的几本书。"));
		assertEquals("经典中的经典", rowText(1, R.id.short_msg));
		AppDriver.Click(view(R.id.next_page));
		assertEquals("程序员必读 4~5/5", text(R.id.title));
		assertEquals("条条实用", rowText(1, R.id.short_msg));
	}

	@Test
	public void douListLinkAndItsOwner() {
		// Starts from a VIEW intent for a dou list link rather than from the launcher, so the
		// first screen is that DouListScreen.
		start(AppDriver.View("http://book.douban.com/doulist/7003/"));
		assertTrue(screen() instanceof DouListScreen);
		assertEquals("睡前读物 1~2/2", text(R.id.title));
		TextView header = list().findViewById(R.id.dou_header);
		assertEquals("小雨的豆列", header.getText().toString());
		// Clicks the owner's name inside the header text, which must open that reader's page.
		followLink(header, "小雨");
		assertTrue(screen() instanceof ReaderScreen);
		assertEquals("小雨的读书主页", text(R.id.title));
		assertEquals("读过 … (2)", text(R.id.read_tip));
	}

	@Test
	public void peopleLinkReachesARunningApp() {
		start();
		// This link ends in a slash, unlike the one in aReaderWithNothingShowsNoSection; both
		// forms must reach the reader page.
		open("http://book.douban.com/people/momo/");
		assertTrue(screen() instanceof ReaderScreen);
		assertEquals("默默的读书主页", text(R.id.title));
		assertEquals(View.GONE, view(R.id.dou_lists_group).getVisibility());
		assertEquals("书评 … (1)", text(R.id.reviews_tip));
	}

	@Test
	public void readerByIdOrUid() {
		start();
		// GetInstance is given a numeric id here and a uid below, and both must resolve to the
		// same reader, whose name is in mTitle.
		ReaderEntry reader = ReaderEntry.GetInstance("1000002");
		assertEquals("xiaoyu", reader.mUID);
		assertEquals("小雨", reader.mTitle);
		assertEquals("上海", reader.mLocation);
		assertEquals("http://img3.douban.com/icon/u1000002.jpg", reader.mImageUrl);
		assertEquals("雨天适合读书", ReaderEntry.GetInstance("xiaoyu").mSignature);
	}

	@Test
	public void searchBarSearchesBooksOrReaders() {
		start();
		// On the main screen onSearchRequested returns false; once a search has opened a result
		// screen, it returns true and shows the search bar popup.
		assertFalse(activity.onSearchRequested());
		search("java");
		assertTrue(activity.onSearchRequested());
		AppDriver.Settle();
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(bar.isShowing());
		View content = bar.getContentView();

		// With no keys typed, search leaves the bar showing.
		AppDriver.Click(content.findViewById(R.id.search));
		assertTrue(bar.isShowing());

		AppDriver.Click(content.findViewById(R.id.search_type));
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		LinearLayout items = picker.getContentView().findViewById(R.id.tracks);
		// The picker lists readers at index 1; index 0 is the books entry, as the later switch
		// back to BooksScreen shows.
		assertEquals("读者", ((TextView) items.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
		AppDriver.Click(items.getChildAt(1));
		ImageView type = content.findViewById(R.id.search_type);
		assertEquals(R.drawable.reader, shadowOf(type.getDrawable()).getCreatedFromResId());

		((EditText) content.findViewById(R.id.search_keys)).setText("小雨");
		AppDriver.Click(content.findViewById(R.id.search));
		assertFalse(bar.isShowing());
		assertTrue(screen() instanceof ReadersScreen);
		assertEquals("小雨 1/1", text(R.id.title));

		// The content and items views from the first opening are used again, so this passes only
		// while the bar and its picker keep the same views between showings.
		assertTrue(activity.onSearchRequested());
		AppDriver.Click(content.findViewById(R.id.search_type));
		AppDriver.Click(items.getChildAt(0));
		((EditText) content.findViewById(R.id.search_keys)).setText("三体");
		AppDriver.Click(content.findViewById(R.id.search));
		assertTrue(screen() instanceof BooksScreen);
		assertEquals("三体 1/1", text(R.id.title));
	}
}
