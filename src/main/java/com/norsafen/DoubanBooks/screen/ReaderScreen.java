/*
 * Shows a reader's book home page: Refresh downloads the reader's page on a background task,
 * splits it into six string lists, and parseTaskDone turns those lists into the reading, wish,
 * read, review and doulist sections. Book covers are then fetched by up to four LoadImagesTask
 * instances, one per list. Each publishes every image with its index so the UI thread can place
 * it. The shared counter mRunningTaskNum counts the parse task plus the image tasks, and the
 * loading view is hidden when it drops to zero. Reset sets the title and introduction, and Refresh
 * and Recycle cancel all stored tasks first so results from an earlier load cannot reach the
 * views.
 */
package com.norsafen.DoubanBooks.screen;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appbrain.AppBrainBanner;
import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.DouListEntry;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.data.ReviewEntry;
import com.norsafen.DoubanBooks.parser.HtmlParser;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One screen per reader. Header taps are handled by onClick; covers, reviews and doulists get
 * their own listeners.
 */
public class ReaderScreen extends Screen implements View.OnClickListener {

	private View mLoadingView;

	private ParseLoadDataTask mLoadDataTask;

	private TextView mReadingText;
	private TextView mWishText;
	private TextView mReadText;
	private TextView mReviewText;
	private TextView mDouListView;

	private LinearLayout mReadingImagesGroup;
	private LinearLayout mWishImagesGroup;
	private LinearLayout mReadImagesGroup;

	private LinearLayout mReadingRoot;
	private LinearLayout mWishRoot;
	private LinearLayout mReadRoot;
	private LinearLayout mReviewsRoot;
	private LinearLayout mDouListRoot;

	private View.OnClickListener mBookImageClickListener;

	/**
	 * The reader being shown; its mTitle may be filled in later from the downloaded page title.
	 */
	private ReaderEntry mReader;

	TextView mReaderIntroView;

	public ReaderScreen(MainActivity activity, int viewResId, ReaderEntry reader) {

		super(activity, viewResId);
		initViews();
		Reset(reader);
	}

	/**
	 * Looks up the fixed views once; the list contents are rebuilt on every Refresh.
	 */
	private void initViews() {

		mLoadingView = mContentView.findViewById(R.id.loading);

		mReaderIntroView = (TextView)mContentView.findViewById(R.id.reader_intro);

		mReadingRoot = (LinearLayout)mContentView.findViewById(R.id.reading_group);
		mReadingText = (TextView)mContentView.findViewById(R.id.reading_tip);
		mReadingImagesGroup = (LinearLayout)mContentView.findViewById(R.id.reading_books_list);
		mReadingText.setOnClickListener(this);

		mWishRoot = (LinearLayout)mContentView.findViewById(R.id.to_read_group);
		mWishText = (TextView)mContentView.findViewById(R.id.to_read_tip);
		mWishImagesGroup = (LinearLayout)mContentView.findViewById(R.id.to_read_books_list);
		mWishText.setOnClickListener(this);

		mReadRoot = (LinearLayout)mContentView.findViewById(R.id.read_group);
		mReadText = (TextView)mContentView.findViewById(R.id.read_tip);
		mReadImagesGroup = (LinearLayout)mContentView.findViewById(R.id.read_books_list);
		mReadText.setOnClickListener(this);

		mReviewText = (TextView)mContentView.findViewById(R.id.reviews_tip);
		mReviewsRoot = (LinearLayout)mContentView.findViewById(R.id.reviews_group);
		mReviewText.setOnClickListener(this);

		mDouListView = (TextView)mContentView.findViewById(R.id.dou_lists_tip);
		mDouListRoot = (LinearLayout)mContentView.findViewById(R.id.dou_lists_group);

		// Maps a tapped cover back to its book by its position in its group. This works because
		// addBookImageView appends covers in the order the images are published, which is the list
		// order. If images are turned off, no covers are added and this never fires.
		mBookImageClickListener = new View.OnClickListener() {

			public void onClick(View view) {

				int index = mReadingImagesGroup.indexOfChild(view);
				if (index != -1) {
					mActivity.GotoBookScreen(mReadingBooks.get(index), false);

				} else if ((index = mWishImagesGroup.indexOfChild(view)) != -1) {
					mActivity.GotoBookScreen(mWishBooks.get(index), false);

				} else if ((index = mReadImagesGroup.indexOfChild(view)) != -1) {
					mActivity.GotoBookScreen(mReadBooks.get(index), false);
				}
			}
		};
	}

	/**
	 * Can be called again to reuse the screen for another reader. It does not reload data, so
	 * Refresh must follow to replace the old sections.
	 */
	public void Reset(ReaderEntry reader) {

		Misc.ResetBanner((AppBrainBanner)mContentView.findViewById(R.id.banner));

		mReader = reader;
		// Title choice: the logged-in reader gets the "my" title, a known name gets "<name>" plus
		// the suffix, and otherwise a generic title is shown until parseTaskDone reads the name
		// from the page.
		if (mActivity.IsLoggedReader(mReader)) {
			mTitleView.setText("我的读书主页");
		} else if (mReader.mTitle != null) {
			mTitleView.setText(mReader.mTitle + "的读书主页");
		} else {
			mTitleView.setText("读书主页");
		}

		if (StringWrapper.HasContents(mReader.mIntroduction)) {
			mReaderIntroView.setVisibility(View.VISIBLE);
			// Newlines become <br/> because Html.fromHtml treats plain newlines as ordinary
			// whitespace and would join the lines.
			mReaderIntroView.setText(Html.fromHtml(String.format("<font color=\"#6bb800\"><b>读者简介 … </b></font><br />%s", mReader.mIntroduction.replace("\n", "<br/>"))));
		} else {
			mReaderIntroView.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels first, so tasks from a previous load stop and their field references are cleared.
	 * Their callbacks then match no field and cannot add covers to the groups emptied below.
	 */
	public void Refresh() {

		cancelAllTask();

		Misc.UpdateImage((ImageView)mContentView.findViewById(R.id.reader_image), mReader.mImage, false);

		// remove old
		mReadingImagesGroup.removeAllViews();
		mWishImagesGroup.removeAllViews();
		mReadImagesGroup.removeAllViews();
		// Child 0 of the reviews and doulist roots is the section header, so everything after it
		// is removed and the header is kept.
		mReviewsRoot.removeViews(1, mReviewsRoot.getChildCount() - 1);
		mDouListRoot.removeViews(1, mDouListRoot.getChildCount() - 1);

		// add new
		mRunningTaskNum += 1;
		mLoadDataTask = new ParseLoadDataTask();
		mLoadDataTask.execute(new String[] {mReader.mUID});
	}

	private void cancelAllTask() {

		if (mLoadDataTask != null) {
			mLoadDataTask.cancel(true);
			mLoadDataTask = null;
		}

		cancelImagesTask();

		// cancelled tasks never reach onPostExecute, so they can't lower the count themselves
		mRunningTaskNum = 0;
	}

	private void cancelImagesTask() {

		if (mLoadReadingImagesTask != null) {
			mLoadReadingImagesTask.cancel(true);
			mLoadReadingImagesTask = null;
		}

		if (mLoadWishImagesTask != null) {
			mLoadWishImagesTask.cancel(true);
			mLoadWishImagesTask = null;
		}

		if (mLoadReadImagesTask != null) {
			mLoadReadImagesTask.cancel(true);
			mLoadReadImagesTask = null;
		}

		if (mLoadReviewBooksImagesTask != null) {
			mLoadReviewBooksImagesTask.cancel(true);
			mLoadReviewBooksImagesTask = null;
		}
	}

	/**
	 * Takes the text between "<title>" and the home-page suffix, searching from offset 0. The
	 * result is a one-element list, or null when the pair is not found, so parseTaskDone can read
	 * it as data index 5.
	 */
	private ArrayList<String> getTitle(String pageHtml) {

		HtmlParser.TagContents title = HtmlParser.GetTagContents(pageHtml, 0, "<title>", "的读书主页</title>", false);
		if (title == null) {
			return null;
		}

		ArrayList<String> result = new ArrayList<String>();
		result.add(title.mTagContents);
		return result;
	}

	// ////////////////// Add Contents To UI ///////////////////

	private void parseTaskDone(ArrayList<ArrayList<String>> datas) {

		// Null means the download threw IOException. The onPostExecute that follows still lowers
		// the counter, which then reaches 0.
		if (datas == null) {
			mLoadingView.setVisibility(View.GONE);

			ToastWrapper.ShowMessage(mActivity.getResources().getString(R.string.network_error), mActivity);
			return;
		}

		// The indexes follow the order in which doInBackground adds the lists: 0 reading, 1 wish,
		// 2 read, 3 reviews, 4 doulists, 5 title.
		mReadingBooks = parseBooks(datas.get(0), mReadingText, "在读", mReadingRoot);
		mWishBooks = parseBooks(datas.get(1), mWishText, "想读", mWishRoot);
		mReadBooks = parseBooks(datas.get(2), mReadText, "读过", mReadRoot);
		updateBooksReadStates();

		parseReviews(datas.get(3));

		parseDouLists(datas.get(4));

		// add task number
		boolean isShowImages = Misc.ShowImages();
		if (isShowImages) {
			if (mReadingBooks != null) {
				mRunningTaskNum += 1;
			}
			if (mWishBooks != null) {
				mRunningTaskNum += 1;
			}
			if (mReadBooks != null) {
				mRunningTaskNum += 1;
			}
			if (mReviews != null) {
				mRunningTaskNum += 1;
			}
		}

		// load book images
		if (mReadingBooks != null) {
			mReadingImagesGroup.setVisibility(View.VISIBLE);
			if (isShowImages) {
				mLoadReadingImagesTask = new LoadImagesTask();
				mLoadReadingImagesTask.execute(getBookImageUrls(mReadingBooks));
			}
		}
		if (mWishBooks != null) {
			mWishImagesGroup.setVisibility(View.VISIBLE);
			if (isShowImages) {
				mLoadWishImagesTask = new LoadImagesTask();
				mLoadWishImagesTask.execute(getBookImageUrls(mWishBooks));
			}
		}
		if (mReadBooks != null) {
			mReadImagesGroup.setVisibility(View.VISIBLE);
			if (isShowImages) {
				mLoadReadImagesTask = new LoadImagesTask();
				mLoadReadImagesTask.execute(getBookImageUrls(mReadBooks));
			}
		}

		if (mReviews != null) {
			mReviewsRoot.setVisibility(View.VISIBLE);
			if (Misc.ShowImages()) {
				mLoadReviewBooksImagesTask = new LoadImagesTask();
				mLoadReviewBooksImagesTask.execute(getReviewBookImageUrls(mReviews));
			}
		}

		// update reader title
		if (mReader.mTitle == null) {
			ArrayList<String> title = datas.get(5);
			if (title != null) {
				mReader.mTitle = title.get(0);

				mTitleView.setText(mReader.mTitle + "的读书主页");
			}
		}
	}

	/**
	 * Expects element 0 to be the count shown in the header, followed by triples of book id, title
	 * and image URL. The length must be 1 plus a multiple of 3, for example 7 gives two books.
	 * Returns null, leaving the section hidden, when the list is absent.
	 */
	private ArrayList<BookEntry> parseBooks(ArrayList<String> books, TextView titleView, String tip, View root) {

		if (books == null) {
			return null;
		}

		root.setVisibility(View.VISIBLE);

		// title
		titleView.setText(String.format("%s … (%s)", tip, books.get(0)));

		// items
		ArrayList<BookEntry> result = new ArrayList<BookEntry>();
		// Each triple becomes one BookEntry. Covers are not created here; they arrive from
		// LoadImagesTask.
		for (int i = 1; i < books.size(); i += 3) {
			BookEntry entry = new BookEntry();

			entry.mID = books.get(i);
			entry.mTitle = StringWrapper.FormatHtmlString(books.get(i + 1));
			entry.mImageUrl = books.get(i + 2);

			result.add(entry);
		}
		return result;
	}

	private void updateBooksReadStates() {

		// Read types are set only on the logged-in reader's own page. The codes are the same ones
		// onClick passes to GotoReaderBooksScreen.
		if (!mActivity.IsLoggedReader(mReader)) {
			return;
		}

		if (mReadingBooks != null) {
			for (BookEntry entry : mReadingBooks) {
				entry.mMyReadType = BookEntry.Reading;
			}
		}

		if (mWishBooks != null) {
			for (BookEntry entry : mWishBooks) {
				entry.mMyReadType = BookEntry.Wish;
			}
		}

		if (mReadBooks != null) {
			for (BookEntry entry : mReadBooks) {
				entry.mMyReadType = BookEntry.Read;
			}
		}
	}

	/**
	 * Expects the count followed by groups of six: book id, book title, book image URL, review
	 * title, review id and summary. For example, a length of 13 gives two reviews. Null clears
	 * mReviews so parseTaskDone starts no image task for it.
	 */
	private void parseReviews(ArrayList<String> reviews) {

		if (reviews == null) {
			mReviews = null;
			return;
		}

		mReviewsRoot.setVisibility(View.VISIBLE);

		// title
		mReviewText.setText(String.format("书评 … (%s)", reviews.get(0)));

		// items
		mReviews = new ArrayList<ReviewEntry>();
		for (int i = 1; i < reviews.size(); i += 6) {
			ReviewEntry entry = new ReviewEntry();
			BookEntry newBook = new BookEntry();

			newBook.mID = reviews.get(i);
			newBook.mTitle = StringWrapper.FormatHtmlString(reviews.get(i + 1));
			newBook.mImageUrl = reviews.get(i + 2);

			entry.mBook = newBook;
			entry.mReader = mReader;
			entry.mTitle = StringWrapper.FormatHtmlString(reviews.get(i + 3));
			entry.mID = reviews.get(i + 4);
			entry.mSummary = StringWrapper.FormatHtmlString(reviews.get(i + 5));

			mReviews.add(entry);

			// A separator goes before each review view, and one more comes after the last. This
			// fixes review i at child (i+1)*2, which updateReviewBookImageView relies on.
			mReviewsRoot.addView(createEdgeFrame());
			mReviewsRoot.addView(createReviewView(entry));
		}
		mReviewsRoot.addView(createEdgeFrame());
		return;
	}

	private View createEdgeFrame() {

		View frame = new View(mActivity);
		frame.setBackgroundColor(mActivity.getResources().getColor(R.color.separator));
		// A full-width separator 1 px high.
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		return frame;
	}

	/**
	 * The image slot starts with the book's current bitmap, which is normally still empty. The
	 * cover is set later by updateReviewBookImageView.
	 */
	private View createReviewView(final ReviewEntry review) {

		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.reader_review_item, null);

		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mActivity.GotoReviewScreen(review, false);
			}
		});

		// title
		TextView titleView = (TextView)view.findViewById(R.id.review_title);
		titleView.setText(review.mTitle);

		// book name
		TextView bookName = (TextView)view.findViewById(R.id.name);
		bookName.setText(review.mBook.mTitle);

		// book image
		ImageView bookImage = (ImageView)view.findViewById(R.id.image);
		if (Misc.ShowImages()) {
			bookImage.setVisibility(View.VISIBLE);
			bookImage.setImageBitmap(review.mBook.mImage);

		} else {
			bookImage.setVisibility(View.GONE);
		}

		// Reviews listed on the home page carry no rating, so the rating view is hidden.
		view.findViewById(R.id.review_rating).setVisibility(View.GONE);
		return view;
	}

	/**
	 * Expects the count followed by triples of doulist id, HTML title and recommend count. The
	 * title is reduced to plain text, and each item is separated as in the reviews section.
	 */
	private void parseDouLists(ArrayList<String> doulists) {

		if (doulists == null) {
			return;
		}

		mDouListRoot.setVisibility(View.VISIBLE);

		mDouListView.setOnClickListener(this);

		// title
		mDouListView.setText(String.format("图书豆列 … (%s)", doulists.get(0)));

		// items
		ArrayList<DouListEntry> result = new ArrayList<DouListEntry>();
		for (int i = 1; i < doulists.size(); i += 3) {
			DouListEntry entry = new DouListEntry();

			entry.mReader = mReader;
			entry.mID = doulists.get(i);
			entry.mTitle = Html.fromHtml(doulists.get(i + 1)).toString();
			entry.mRecommend = Misc.GetInteger(doulists.get(i + 2));

			result.add(entry);

			mDouListRoot.addView(createEdgeFrame());
			mDouListRoot.addView(createDouListItemView(entry));
		}
		mDouListRoot.addView(createEdgeFrame());
	}

	/**
	 * The title and the recommend count share one listener, so tapping either one opens the
	 * doulist.
	 */
	private View createDouListItemView(final DouListEntry entry) {

		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.reader_doulist_item, null);

		View.OnClickListener listener = new View.OnClickListener() {

			public void onClick(View v) {
				mActivity.GotoDouListScreen(entry);
			}
		};

		// title
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText(entry.mTitle);
		title.setOnClickListener(listener);

		// recommend
		TextView recommend = (TextView)view.findViewById(R.id.recommend);
		recommend.setText(entry.mRecommend + "人推荐");
		recommend.setOnClickListener(listener);

		return view;
	}

	// ////////////////// Load Book Images ///////////////////

	class LoadImagesTask extends AsyncTask<String, IndexedImage, Void> {

		@Override
		protected Void doInBackground(String... urls) {

			int i = 0;
			IndexedImage imageAndIndex = null;

			for (; i < urls.length; i++) {
				imageAndIndex = new IndexedImage();
				imageAndIndex.mIndex = i;
				// Cancellation is checked after the fetch, so an image fetched after cancel is
				// dropped rather than published.
				imageAndIndex.mImage = BookEntry.GetImage(urls[i]);

				if (isCancelled()) {
					break;
				}

				publishProgress(imageAndIndex);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(IndexedImage... values) {

			// Routing by identity means only the task currently stored in a field can touch the
			// views. Once cancelAllTask nulls the fields, a task from an earlier load matches none
			// of them and its image is ignored.
			if (this == mLoadReadingImagesTask) {
				addBookImageView(values[0], mReadingBooks, mReadingImagesGroup);

			} else if (this == mLoadWishImagesTask) {
				addBookImageView(values[0], mWishBooks, mWishImagesGroup);

			} else if (this == mLoadReadImagesTask) {
				addBookImageView(values[0], mReadBooks, mReadImagesGroup);

			} else if (this == mLoadReviewBooksImagesTask) {
				updateReviewBookImageView(values[0]);
			}
		}

		private void addBookImageView(IndexedImage image, ArrayList<BookEntry> books, LinearLayout imageGroup) {

			// keep the image in the book entry
			books.get(image.mIndex).mImage = image.mImage;

			ImageView imageView = new ImageView(mActivity);
			// A failed download (null bitmap) shows the default cover, while the book keeps null.
			imageView.setImageBitmap(image.mImage != null ? image.mImage : BookEntry.GetDefaultBookImage());
			imageView.setScaleType(ImageView.ScaleType.FIT_END);
			imageView.setOnClickListener(mBookImageClickListener);
			imageView.setPadding(1, 1, 1, 1);

			float bookHeight = mActivity.getResources().getDimension(R.dimen.book_image_height);
			// The width is 3/4 of the configured height. For example, a height of 120 px gives a
			// 90 px wide cover.
			imageView.setLayoutParams(new ViewGroup.LayoutParams((int)(bookHeight * 0.75F), (int)bookHeight));

			imageGroup.addView(imageView);
		}

		private void updateReviewBookImageView(IndexedImage image) {

			// Skips the header at child 0 and the separators. Review 0 is child 2 and review 1 is
			// child 4.
			View view = mReviewsRoot.getChildAt((image.mIndex + 1) * 2);
			ImageView imageView = (ImageView)view.findViewById(R.id.image);
			imageView.setImageBitmap(image.mImage != null ? image.mImage : BookEntry.GetDefaultBookImage());

			mReviews.get(image.mIndex).mBook.mImage = image.mImage;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (this == mLoadReadingImagesTask) {
				mLoadReadingImagesTask = null;

			} else if (this == mLoadWishImagesTask) {
				mLoadWishImagesTask = null;

			} else if (this == mLoadReadImagesTask) {
				mLoadReadImagesTask = null;

			} else if (this == mLoadReviewBooksImagesTask) {
				mLoadReviewBooksImagesTask = null;
			}

			// lower task number
			mRunningTaskNum -= 1;
			if (mRunningTaskNum == 0) {
				mLoadingView.setVisibility(View.GONE);
			}
		}
	}

	private LoadImagesTask mLoadReadingImagesTask;
	private LoadImagesTask mLoadWishImagesTask;
	private LoadImagesTask mLoadReadImagesTask;
	private LoadImagesTask mLoadReviewBooksImagesTask;

	/**
	 * The number of started tasks that have not yet finished, counting the parse task and each
	 * image task. It is reset to 0 by cancelAllTask.
	 */
	private int mRunningTaskNum;
	private ArrayList<BookEntry> mReadingBooks;
	private ArrayList<BookEntry> mWishBooks;
	private ArrayList<BookEntry> mReadBooks;
	private ArrayList<ReviewEntry> mReviews;

	/**
	 * Builds the URL array in list order, so the indexes the task publishes line up with the book
	 * list.
	 */
	private static String[] getBookImageUrls(ArrayList<BookEntry> books) {

		String[] result = new String[books.size()];
		for (int i = 0; i < books.size(); i++) {
			result[i] = books.get(i).mImageUrl;
		}

		return result;
	}

	private static String[] getReviewBookImageUrls(ArrayList<ReviewEntry> reviews) {

		String[] result = new String[reviews.size()];
		for (int i = 0; i < reviews.size(); i++) {
			result[i] = reviews.get(i).mBook.mImageUrl;
		}

		return result;
	}

	/**
	 * Fetches and splits the reader's page off the UI thread, and hands parseTaskDone a
	 * six-element list or null.
	 */
	class ParseLoadDataTask extends AsyncTask<String, IndexedImage, ArrayList<ArrayList<String>>> {

		@Override
		protected void onPreExecute() {

			// All sections are hidden while loading; parseTaskDone shows only the ones the page
			// contains.
			mLoadingView.setVisibility(View.VISIBLE);
			mReadingRoot.setVisibility(View.GONE);
			mWishRoot.setVisibility(View.GONE);
			mReadRoot.setVisibility(View.GONE);
			mReviewsRoot.setVisibility(View.GONE);
			mDouListRoot.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<ArrayList<String>> doInBackground(String... readerIDs) {

			ArrayList<ArrayList<String>> result = null;

			try {
				String pageHtml = HtmlParser.ReadAll("http://book.douban.com/people/" + readerIDs[0]);
				result = new ArrayList<ArrayList<String>>();

				// reading books
				String startTag = String.format("http://book.douban.com/people/%s/do\"", readerIDs[0]);
				// A section whose link is absent from the page adds null, which keeps the later
				// sections at their fixed indexes.
				if (pageHtml.indexOf(startTag) != -1) {
					result.add(HtmlTagsParser.ParseHtmlTags(pageHtml, startTag, "</div>", mActivity.getResources()
							.openRawResource(R.raw.reader_home_page_books)));
				} else {
					result.add(null);
				}

				// wish books
				startTag = String.format("http://book.douban.com/people/%s/wish", readerIDs[0]);
				if (pageHtml.indexOf(startTag) != -1) {
					result.add(HtmlTagsParser.ParseHtmlTags(pageHtml, startTag, "</div>", mActivity.getResources()
							.openRawResource(R.raw.reader_home_page_books)));
				} else {
					result.add(null);
				}

				// read books
				startTag = String.format("http://book.douban.com/people/%s/collect", readerIDs[0]);
				if (pageHtml.indexOf(startTag) != -1) {
					result.add(HtmlTagsParser.ParseHtmlTags(pageHtml, startTag, "</div>", mActivity.getResources()
							.openRawResource(R.raw.reader_home_page_books)));
				} else {
					result.add(null);
				}

				// reviews
				result.add(HtmlTagsParser.ParseHtmlTags(pageHtml, "的书评", null, mActivity.getResources()
						.openRawResource(R.raw.reader_home_page_reviews)));

				// doulists
				result.add(HtmlTagsParser.ParseHtmlTags(pageHtml, "的图书豆列", "</div>", mActivity.getResources()
						.openRawResource(R.raw.reader_home_page_doulists)));

				// title
				result.add(getTitle(pageHtml));

			} catch (IOException e) {
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<ArrayList<String>> result) {

			// The counter is lowered only after parseTaskDone has added the image tasks; see the
			// sequence in parseTaskDone.
			parseTaskDone(result);

			mLoadDataTask = null;

			// lower task number
			mRunningTaskNum -= 1;
			if (mRunningTaskNum == 0) {
				mLoadingView.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {

			// Only this task's own reference is cleared; a newer task may already be stored.
			if (mLoadDataTask == this) {
				mLoadDataTask = null;
			}
		}
	}

	/**
	 * Section headers open the full list for this reader. The book codes match the read types that
	 * updateBooksReadStates assigns.
	 */
	public void onClick(View v) {

		if (v == mReadingText) {
			mActivity.GotoReaderBooksScreen(BookEntry.Reading, mReader);

		} else if (v == mWishText) {
			mActivity.GotoReaderBooksScreen(BookEntry.Wish, mReader);

		} else if (v == mReadText) {
			mActivity.GotoReaderBooksScreen(BookEntry.Read, mReader);

		} else if (v == mReviewText) {
			mActivity.GotoReaderReviewsScreen(mReader);

		} else if (v == mDouListView) {
			mActivity.GotoDouListsScreen(mReader);
		}
	}

	@Override
	public boolean Searchable() {

		return true;
	}

	/**
	 * Tasks are cancelled before the base class recycles the screen, so none of them keeps
	 * updating its views.
	 */
	@Override
	public void Recycle() {

		cancelAllTask();
		super.Recycle();
	}
}
