/*
 * Pages through the reviews of one book. prepareAdapter queries the book's reviews from the start
 * index and parses the feed with the bundled reviews config. It then pairs each "entry" map with
 * the "author" map at the same position to build ReviewEntry objects tied to this book. A read
 * failure or a cancelled task returns an empty result with a reason. The title, tips and searching
 * dialog all read the book's title, and Reset swaps the book before reloading. Tapping a row opens
 * that review.
 */
package com.norsafen.DoubanBooks.screen;

import android.view.View;
import android.widget.AdapterView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.api.Query;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.ReviewEntry;
import com.norsafen.DoubanBooks.parser.XmlParser;
import com.norsafen.DoubanBooks.screen.adapter.ReviewsAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ReviewsScreen extends ItemsScreen
{
	private BookEntry mBook;

	public ReviewsScreen(MainActivity act, int contentViewResID, BookEntry book)
	{
		super(act, contentViewResID);

		mBook = book;
	}

	public void Reset(BookEntry book)
	{
		mBook = book;
		reset();
	}

	@Override
	protected Misc.PrepareAdapterTaskResult prepareAdapter(int sindex)
	{
		InputStream istream = mActivity.getResources().openRawResource(R.raw.reviews);

		Misc.PrepareAdapterTaskResult result = new Misc.PrepareAdapterTaskResult();
		result.mStartIndex = sindex;

		HashMap<String, ArrayList<HashMap<String, String>>> allEntry = null;
		try 
		{
			String url = Query.GetSearchBookReviewsQuery(mBook.mID, 
					sindex, 
					Misc.GetItemsNumPerPage());

			allEntry = XmlParser.ParseXml(url, istream);
		} 
		catch (IOException e)
		{
			// An IOException from building the query, fetching or parsing gives no adapter and the
			// UnreachableNetwork reason.
			result.mEmptyContentsReason = EmptyContentsReason.UnreachableNetwork;
			return result;
		} 

		// begin parsing

		if (mAdapterTask.isCancelled())
		{
			result.mEmptyContentsReason = EmptyContentsReason.Cancelled;
			return result;
		}

		result.mTotalResults = getTotalResults(allEntry, "feed", "totalResults");

		ArrayList<HashMap<String, String>> reviews = allEntry.get("entry");
		ArrayList<HashMap<String, String>> readers = allEntry.get("author");


		// Entries and authors are matched by index, so when the two lists differ in length the
		// whole page is dropped and no adapter is made.
		if (reviews == null || reviews.isEmpty() || 
				readers == null || reviews.size() != readers.size())
			return result;

		ArrayList<ReviewEntry> reviewsInfo = new ArrayList<ReviewEntry>(reviews.size());
		for (int i = 0; i < reviews.size(); i++)
		{
			ReviewEntry review = ReviewEntry.GetInstance(reviews.get(i));

			review.mReader = ReviewEntry.GetReaderInstance(readers.get(i));
			// Each review shares this screen's BookEntry, so a ReviewScreen opened from a row
			// already has its book and keeps it in postLoadDetail.
			review.mBook = mBook;

			reviewsInfo.add(review);
		}

		result.mAdapter = new ReviewsAdapter(ReviewsScreen.this, 
				mListView, 
				reviewsInfo, 
				new ReviewsAdapter.BookReviewTag());

		return result;
	}

	@Override
	protected String getListTitle()
	{
		// For example, start 1 with 10 results and 57 in all gives "《title》的书评 1~10/57"; one
		// result drops the range, and an empty page shows only the title part.
		if (mCurrentPageResults > 1)
		{
			return String.format("《%s》的书评 %d~%d/%d", 
					mBook.mTitle, 
					mStartIndex, 
					mStartIndex + mCurrentPageResults - 1, 
					mTotalResults);
		}

		if (mCurrentPageResults == 1)
		{
			return String.format("《%s》的书评 %d/%d", 
					mBook.mTitle, 
					mStartIndex, 
					mTotalResults);
		}

		return String.format("《%s》的书评", mBook.mTitle);
	}

	@Override
	protected String getEmptyContentsSearchingTip() 
	{
		return String.format("正在检索《%s》的书评，请稍候 ……", mBook.mTitle);
	}

	@Override
	protected String getEmptyContentsTip() 
	{
		// With the Normal reason the tip says nobody has reviewed the book yet; any other reason
		// gets the not-found apology.
		if (mEmptyContentsReason == EmptyContentsReason.Normal)
			return String.format("还没有人对《%s》发表书评", mBook.mTitle);
		else
			return String.format("很抱歉！没有检索到《%s》的书评。", mBook.mTitle);
	}

	@Override
	protected void updateSearchingDialog()
	{
		// The book's own cover is used only once a real one is loaded; a missing image or the
		// shared default image, compared by identity, falls back to the books drawable.
		if (mBook.mImage == null || mBook.mImage == BookEntry.GetDefaultBookImage())
			mSearchingDialog.SetBackground(R.drawable.books);
		else
			mSearchingDialog.SetBackground(mBook.mImage);

		mSearchingDialog.setTitle(String.format("《%s》的书评", mBook.mTitle));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
	{
		ReviewEntry entry = (ReviewEntry) mListView.getAdapter().getItem(pos);

		mActivity.GotoReviewScreen(entry, false);
	}
}
