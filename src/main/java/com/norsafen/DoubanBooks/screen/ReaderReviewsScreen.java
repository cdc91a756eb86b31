/*
 * Lists the book reviews written by one reader, one page per prepareAdapter call. The reader's
 * reviews page is cut between the profile navigation and the aside block before it is parsed. The
 * parsed values are a total count followed by seven values per review, which become a ReviewEntry
 * holding a BookEntry and the screen's reader. Reset swaps the reader and calls reset(). The
 * title, tips and searching dialog all read mReader, and clicking a row opens that review.
 */
package com.norsafen.DoubanBooks.screen;

import android.view.View;
import android.widget.AdapterView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.data.ReviewEntry;
import com.norsafen.DoubanBooks.parser.HtmlParser;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;
import com.norsafen.DoubanBooks.screen.adapter.ReviewsAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ReaderReviewsScreen extends ItemsScreen
{
	public ReaderReviewsScreen(MainActivity activity, int layout_id, ReaderEntry reader)
	{
		super(activity, layout_id);
		mReader = reader;
	}
	
	public void Reset(ReaderEntry reader)
	{
		mReader = reader;
		reset();
	}
	
	protected Misc.PrepareAdapterTaskResult prepareAdapter(int start_index)
	{
		String url = String.format("http://book.douban.com/people/%s/reviews?start=%d", 
		             mReader.mUID, start_index - 1);
		Misc.PrepareAdapterTaskResult result = null;
		// When the task is cancelled, null is returned instead of a result.
		if(!mAdapterTask.isCancelled())
		{
			result = new Misc.PrepareAdapterTaskResult();
			result.mStartIndex = start_index;
			try
			{
				String contents = HtmlParser.GetHtmlContents(url, "<div class=\"user-profile-nav\"", "<div class=\"aside\">");
				final InputStream istream = mActivity.getResources().openRawResource(R.raw.reader_reviews);
				ArrayList<String> sReviews = HtmlTagsParser.ParseHtmlTags(contents, 0, HtmlTagsParser.ReadConfStructure(istream), Misc.GetItemsNumPerPage());
				result.mTotalResults = Integer.parseInt(sReviews.get(0));
				// Value 0 is the total, and the rest are grouped by seven. Integer division drops
				// a partial group: 15 values give 14 / 7 = 2 reviews.
				int reviewsNum = (sReviews.size() - 1) / 7;
				ArrayList<ReviewEntry> reviews = new ArrayList<ReviewEntry>(reviewsNum);
				for(int id = 0; id < reviewsNum; ++id)
				{
					// Within a group, offset is the book image, +1 the review title, +2 the review
					// ID, +3 the book ID, +4 the book title, +5 the rating and +6 the summary.
					int offset = 1 + (id * 7);
					ReviewEntry review = new ReviewEntry();
					review.mTitle = StringWrapper.FormatHtmlString(sReviews.get(offset + 1));
					review.mID = sReviews.get(offset + 2);
					review.mRating = Misc.GetInteger(sReviews.get(offset + 5));
					review.mSummary = StringWrapper.FormatHtmlString(sReviews.get(offset + 6));
					BookEntry book = new BookEntry();
					book.mID = sReviews.get(offset + 3);
					book.mTitle = sReviews.get(offset + 4);
					book.mImageUrl = sReviews.get(offset);
					review.mBook = book;
					review.mReader = mReader;
					reviews.add(review);
				}
				result.mAdapter = new ReviewsAdapter(this, mListView, reviews, new ReviewsAdapter.ReaderReviewTag());
			}
			catch (IOException e)
			{
				result.mEmptyContentsReason = EmptyContentsReason.UnreachableNetwork;
			}
		}
		return result;
	}

	@Override
	protected String getListTitle()
	{
		String title = null;
		// Picks a range, a single index or no numbers. Start 11 with 10 results out of 25 shows
		// 11~20/25, and one result at 7 out of 7 shows 7/7.
		if(mCurrentPageResults > 1)
			title = String.format("%s的书评 %d~%d/%d", mReader.mTitle, mStartIndex, mStartIndex+mCurrentPageResults-1, mTotalResults);
		else if(mCurrentPageResults == 1)
			title = String.format("%s的书评 %d/%d", mReader.mTitle, mStartIndex, mTotalResults);
		else
			title = String.format("%s的书评", mReader.mTitle);
		return title;
	}

	@Override
	protected String getEmptyContentsSearchingTip()
	{
		return String.format("正在检索%s的书评，请稍候 ……", mReader.mTitle);
	}

	@Override
	protected String getEmptyContentsTip()
	{
		// A Normal reason means the page loaded but the reader has no reviews, so a different
		// message is shown than for a failed load.
		return (mEmptyContentsReason == EmptyContentsReason.Normal) ?
				  String.format("%s没有发表任何书评！", mReader.mTitle) :
				  String.format("很抱歉！没有检索到%s的书评。", mReader.mTitle);
	}

	@Override
	protected void updateSearchingDialog()
	{
		// A reader with no image, or with the shared default image, gets the books drawable as the
		// dialog background instead.
		if(mReader.mImage == null || mReader.mImage == ReaderEntry.GetDefaultReaderImage())
			mSearchingDialog.SetBackground(R.drawable.books);
		else
			mSearchingDialog.SetBackground(mReader.mImage);
		mSearchingDialog.setTitle(String.format("%s的书评", mReader.mTitle));
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
	{
		// The clicked row's ReviewEntry is taken from the adapter by position. The false flag is
		// passed through to GotoReviewScreen unchanged.
		ReviewEntry item = (ReviewEntry) mListView.getAdapter().getItem(position);
		mActivity.GotoReviewScreen(item, false);
	}
	
	private ReaderEntry mReader;
}
