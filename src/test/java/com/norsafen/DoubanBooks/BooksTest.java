/*
 * Checks the book features that need no sign-in. These cover search paging by the stored page
 * size, sorting, the empty result and new books. They also cover the book, cover and review pages,
 * and which links the app accepts. Settings are stored before start, since they take effect only
 * then, and each test asserts the titles and rows the screens show.
 */
package com.norsafen.DoubanBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.screen.BookCoverScreen;
import com.norsafen.DoubanBooks.screen.BookScreen;
import com.norsafen.DoubanBooks.screen.BooksScreen;
import com.norsafen.DoubanBooks.screen.MainScreen;
import com.norsafen.DoubanBooks.screen.NewBooksScreen;
import com.norsafen.DoubanBooks.screen.ReaderScreen;
import com.norsafen.DoubanBooks.screen.ReviewScreen;
import com.norsafen.DoubanBooks.screen.ReviewsScreen;

import org.junit.Test;

public class BooksTest extends AppTest {
	@Test
	public void searchIsPagedByTheSetting() {
		// With a page size of 4 and 6 matches, the pages are 1~4 and 5~6. The title reads as key,
		// first~last, then the total.
		setting("items_num_per_page", "4");
		start();
		search("java");
		assertTrue(screen() instanceof BooksScreen);
		assertEquals("java 1~4/6", text(R.id.title));
		assertEquals(4, list().getCount());
		assertEquals("Java编程思想", rowText(0, R.id.book_title));

		AppDriver.Click(view(R.id.next_page));
		assertEquals("java 5~6/6", text(R.id.title));
		assertEquals("Head First Java", rowText(0, R.id.book_title));
		AppDriver.Click(view(R.id.next_page));
		// Paging past either end keeps the current page and only shows a toast.
		assertEquals("已经是最后一页了！", AppDriver.Toast());

		AppDriver.Click(view(R.id.prev_page));
		assertEquals("java 1~4/6", text(R.id.title));
		AppDriver.Click(view(R.id.prev_page));
		assertEquals("已经是第一页了！", AppDriver.Toast());
	}

	@Test
	public void searchWithoutMatchShowsTheEmptyTip() {
		start();
		search("没有这本书");
		// No hits hide the list and show the empty tip rather than the network tip, and no paging
		// controls appear.
		assertEquals(View.GONE, list().getVisibility());
		assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());
		assertEquals("很抱歉！没有检索到\"没有这本书\"相关的书籍。", text(R.id.empty_message));
		assertEquals(View.GONE, view(R.id.network).getVisibility());
		assertFalse(shown().contains("上页"));
	}

	@Test
	public void searchFollowsTheBooksSort() {
		setting("books_sort_criteria", "RatersNum");
		start();
		search("java");
		assertEquals("深入理解Java虚拟机", rowText(2, R.id.book_title));
		assertEquals("2456人评分", rowText(0, R.id.raters_num));
	}

	@Test
	public void emptyKeyShowsTheNewBooks() {
		start();
		// A key of only spaces counts as empty and opens the new books instead of searching.
		search("  ");
		assertTrue(screen() instanceof NewBooksScreen);
		assertEquals("新书速递 1~8/8", text(R.id.title));
		BookEntry book = (BookEntry) list().getAdapter().getItem(0);
		assertNotNull(book.mID);
		assertTrue(book.mImageUrl.startsWith("http://img3.douban.com/"));
	}

	@Test
	public void newBooksArePagedFromOneFetch() {
		// A page size of 3 over 8 new books gives the pages 1~3, 4~6 and 7~8, so two nexts reach
		// the last page.
		setting("items_num_per_page", "3");
		start();
		search("");
		assertEquals("新书速递 1~3/8", text(R.id.title));
		BookEntry first = (BookEntry) list().getAdapter().getItem(0);
		AppDriver.Click(view(R.id.next_page));
		AppDriver.Click(view(R.id.next_page));
		assertEquals("新书速递 7~8/8", text(R.id.title));
		AppDriver.Click(view(R.id.prev_page));
		AppDriver.Click(view(R.id.prev_page));
		// Two prevs return to page one, and its first entry must equal the one seen before, since
		// all pages are cut from one fetch.
		assertEquals(first, list().getAdapter().getItem(0));
	}

	@Test
	public void bookPageFromTheList() {
		start();
		search("java");
		row(0);
		assertTrue(screen() instanceof BookScreen);
		assertEquals("Java编程思想", text(R.id.title));
		assertEquals("第4版", text(R.id.book_subtitle));
		assertEquals("Bruce Eckel / 陈昊鹏 / 机械工业出版社 / 2007-6 / 108.00元 / 880页", text(R.id.book_info));
		assertEquals(9.1f, this.<StarsView>view(R.id.book_rating).GetRating(), 0.001);
		assertEquals("2456人评分", text(R.id.raters_num));
		// Summary paragraphs are expected to be indented by eight spaces, the later ones after a
		// line break.
		assertTrue(text(R.id.book_summary).startsWith("        本书赢得了"));
		assertTrue(text(R.id.book_summary).contains("\n        从Java的基础语法"));
		assertEquals("        Bruce Eckel是MindView公司的总裁。", text(R.id.author_summary));
		assertEquals(View.GONE, view(R.id.user_op_group).getVisibility());
	}

	@Test
	public void bookPageFromALinkAndAnAuthorLink() {
		start(AppDriver.View("http://book.douban.com/subject/1008"));
		assertTrue(screen() instanceof BookScreen);
		assertEquals("红楼梦", text(R.id.title));
		// A book with no subtitle hides that line.
		assertEquals(View.GONE, view(R.id.book_subtitle).getVisibility());
		assertEquals("9000人评分", text(R.id.raters_num));

		// Author names in the info line are links; following one searches by that name, here a
		// single page titled 1/1.
		followLink(this.<TextView>view(R.id.book_info), "高鹗");
		assertTrue(screen() instanceof BooksScreen);
		assertEquals("高鹗 1/1", text(R.id.title));
		assertEquals("红楼梦", rowText(0, R.id.book_title));
	}

	@Test
	public void bookPageFromAnIsbn() {
		start();
		open("shuban://isbn?q=9787536692930");
		assertEquals("三体", text(R.id.title));
		assertEquals("刘慈欣 / 重庆出版社 / 2008-1 / 23.00元 / 302页", text(R.id.book_info));
	}

	@Test
	public void fewRatersAreNotCounted() {
		start();
		open("shuban://isbn?q=9787000000015");
		// Below ten raters, the count is replaced by the fewer-than-ten text. With no author
		// summary, its heading is hidden as well.
		assertEquals("少于10人评分", text(R.id.raters_num));
		assertEquals("林小书 / 书伴出版社 / 2012-9", text(R.id.book_info));
		assertEquals(View.GONE, view(R.id.author_summary_head).getVisibility());
	}

	@Test
	public void coverTapShowsTheLargeCover() {
		start(AppDriver.View("http://book.douban.com/subject/1001/"));
		AppDriver.Click(view(R.id.book_cover));
		assertTrue(screen() instanceof BookCoverScreen);
		BitmapDrawable cover = (BitmapDrawable) this.<ImageView>view(R.id.full_screen_image).getDrawable();
		// The large cover must be fully loaded at a height of 400, with the loading view hidden.
		assertEquals(400, cover.getBitmap().getHeight());
		assertEquals(View.GONE, view(R.id.loading).getVisibility());
		activity.onBackPressed();
		assertTrue(screen() instanceof BookScreen);

		// Back while a large cover that the site lacks is still loading leaves the book's page.
		BookEntry missing = new BookEntry();
		// The screen is pushed directly and back is pressed before its load can finish; after
		// settling, the book page must be on top.
		missing.mImageUrl = "http://img3.douban.com/spic/s9999.jpg";
		activity.mScreenMgr.AddScreen(new BookCoverScreen(activity, R.layout.book_cover, missing));
		activity.onBackPressed();
		AppDriver.Settle();
		assertTrue(screen() instanceof BookScreen);
	}

	@Test
	public void bookReviewsWithTheirReviewers() {
		start(AppDriver.View("http://book.douban.com/subject/1001"));
		AppDriver.Click(view(R.id.book_reviews));
		assertTrue(screen() instanceof ReviewsScreen);
		// Only the prefix is checked, since the page range depends on the page size.
		assertTrue(text(R.id.title).startsWith("《Java编程思想》的书评 1~"));
		assertEquals("书虫", rowText(0, R.id.name));
		assertEquals("值得反复阅读的经典", rowText(0, R.id.review_title));
		assertEquals(5f, ((StarsView) list().getChildAt(0).findViewById(R.id.review_rating)).GetRating(), 0);
	}

	@Test
	public void bookReviewsFollowTheReviewsSort() {
		// Sorting by reviewer reverses the order of the first two reviewers seen under the default
		// sort.
		setting("reviews_sort_criteria", "Reviewer");
		start(AppDriver.View("http://book.douban.com/subject/1001"));
		AppDriver.Click(view(R.id.book_reviews));
		assertEquals("老张", rowText(0, R.id.name));
		assertEquals("书虫", rowText(1, R.id.name));
	}

	@Test
	public void reviewPageFromTheList() {
		start(AppDriver.View("http://book.douban.com/subject/1001"));
		AppDriver.Click(view(R.id.book_reviews));
		row(0);
		assertTrue(screen() instanceof ReviewScreen);
		assertEquals("值得反复阅读的经典", text(R.id.title));
		assertEquals("这本书我读了三遍。\n每一遍都有新的收获。", text(R.id.review_full_text));
		assertEquals("书虫评论《Java编程思想》", text(R.id.reader_reviews_book));
		assertEquals(5f, this.<StarsView>view(R.id.review_rating).GetRating(), 0);
		assertEquals(View.GONE, view(R.id.review_op_group).getVisibility());
	}

	@Test
	public void reviewPageFromALinkLeadsToItsReaderAndBook() {
		start(AppDriver.View("http://book.douban.com/review/5006/"));
		assertTrue(screen() instanceof ReviewScreen);
		assertEquals("宏大的想象", text(R.id.title));
		// A review without a rating hides its stars.
		assertEquals(View.GONE, view(R.id.review_rating).getVisibility());
		assertEquals("默默评论《三体》", text(R.id.reader_reviews_book));

		followLink(this.<TextView>view(R.id.reader_reviews_book), "三体");
		assertTrue(screen() instanceof BookScreen);
		assertEquals("三体", text(R.id.title));
		// Back from the book returns to the review, so its second link can be followed.
		activity.onBackPressed();

		followLink(this.<TextView>view(R.id.reader_reviews_book), "默默");
		assertTrue(screen() instanceof ReaderScreen);
		assertEquals("默默的读书主页", text(R.id.title));
	}

	@Test
	public void linksReachARunningApp() {
		start();
		open("http://book.douban.com/review/5004/");
		assertEquals("红楼梦读后", text(R.id.title));
		open("http://book.douban.com/subject/1009/");
		assertEquals("围城", text(R.id.title));
	}

	@Test
	public void linksWithAQueryOrMoreSegmentsDoNothing() {
		// A link with a query, an extra segment or no id opens nothing. The app stays on the main
		// screen, and the screen stack holds only that one screen.
		start(AppDriver.View("http://book.douban.com/subject/1001/?from=mail"));
		assertTrue(screen() instanceof MainScreen);
		open("http://book.douban.com/subject/1001/comments");
		open("http://book.douban.com/subject/");
		assertTrue(screen() instanceof MainScreen);
		assertEquals(1, activity.mScreenMgr.GetScreens().size());
	}
}
