/*
 * Lists the books one reader has marked as reading, wished or read, one page per prepareAdapter
 * call. The screen title comes from getBookKeys, which uses a first-person label when the reader
 * is the logged-in user; Reset rebuilds it along with the stored state and reader. Each page is
 * fetched from the reader's collection page for the path segment given by mapReadState, parsed
 * with the reader_books tag configuration, and turned into BookEntry objects.
 */
package com.norsafen.DoubanBooks.screen;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.parser.HtmlParser;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;
import com.norsafen.DoubanBooks.screen.adapter.ReaderBooksAdapter;

import java.util.ArrayList;

public class ReaderBooksScreen extends BooksScreen
{
	public ReaderBooksScreen(MainActivity activity, int readState, ReaderEntry reader)
	{
		// getBookKeys is static because it runs inside the super call, before any field of this
		// object is set.
		super(activity, R.layout.items, getBookKeys(activity, reader, readState));
		mReadState = readState;
		mReader = reader;
	}
	
	public void Reset(int readState, ReaderEntry reader)
	{
		mReadState = readState;
		mReader = reader;
		reset();
		// The title is rebuilt after reset(), using the new reader and state.
		mBooksKeys = getBookKeys(mActivity, reader, readState);
	}
	
	private static String getBookKeys(MainActivity activity, ReaderEntry reader, int readState)
	{
		String title = activity.IsLoggedReader(reader) ? "我" : reader.mTitle;
		return String.format("%s%s的书", title, BookEntry.MapReadState(readState));
	}
	
	protected Misc.PrepareAdapterTaskResult prepareAdapter(int start_index)
	{
		// A cancelled task yields null rather than a result carrying a Cancelled reason.
		if(mAdapterTask.isCancelled()) return null;
		boolean me = mActivity.IsLoggedReader(mReader);
		Misc.PrepareAdapterTaskResult result = new Misc.PrepareAdapterTaskResult();
		result.mStartIndex = start_index;
		try
		{
			String url = String
					.format("http://book.douban.com/people/%s/%s?start=%d&sort=time&rating=all&filter=all&mode=grid",
							mReader.mUID, mapReadState(mReadState),
							start_index - 1);
			String contents = HtmlParser.GetHtmlContents(url, null,
					"<div class=\"aside\">");
			ArrayList<String> svalues = HtmlTagsParser
					.ParseHtmlTags(contents,
							0,
							HtmlTagsParser.ReadConfStructure(mActivity
									.getResources().openRawResource(
											R.raw.reader_books)),
							Misc.GetItemsNumPerPage());
			ArrayList<BookEntry> books = new ArrayList<BookEntry>();
			// Value 0 is the total count, and each book then takes six values starting at index 1.
			// For example, 13 values give two books, at 1..6 and 7..12.
			for (int id = 1; id < svalues.size(); id += 6)
			{
				BookEntry book = new BookEntry();
				book.mImageUrl = svalues.get(id);
				book.mID = svalues.get(id + 1);
				book.mTitle = StringWrapper.FormatHtmlString(svalues.get(id + 2));
				book.mMisc = svalues.get(id + 3);
				book.mReaderRating = Misc.GetInteger(svalues.get(id + 4));
				book.mReaderShortMsg = StringWrapper.FormatHtmlString(svalues
						.get(id + 5));
				// For the logged-in reader, the reader's rating, note and the screen's read state
				// are also stored as the user's own.
				if (me)
				{
					book.mMyRating = book.mReaderRating;
					book.mMyShortMsg = book.mReaderShortMsg;
					book.mMyReadType = mReadState;
				}
				books.add(book);
			}
			result.mTotalResults = Misc.GetInteger(svalues.get(0));
			result.mAdapter = new ReaderBooksAdapter(this, mListView, books);
		}
		catch (Exception e)
		{
			result.mEmptyContentsReason = ItemsScreen.EmptyContentsReason.UnreachableNetwork;
		}
		return result;
	}
	
	/**
	 * Maps the read states to URL path segments. Any other value throws.
	 */
	private static String mapReadState(int readState)
	{
		String state = null;
		if(readState == BookEntry.Reading)
			state = "do";
		else if(readState == BookEntry.Wish)
			state = "wish";
		else if(readState == BookEntry.Read)
			state = "collect";
		else
			throw new RuntimeException("Read state error!");
		return state;
	}
	
	/**
	 * Maps the same three states to a second set of names and throws for any other value.
	 */
	public static String MapReadStateV2(int readState)
	{
		String state = null;
		if(readState == BookEntry.Reading)
			state = "reading";
		else if(readState == BookEntry.Wish)
			state = "wish";
		else if(readState == BookEntry.Read)
			state = "read";
		else
			throw new RuntimeException("Read state error!");
		return state;
	}
	
	protected String getEmptyContentsSearchingTip()
	{
		return String.format("正在加载%s，请稍候 ……", mBooksKeys);
	}

	protected String getEmptyContentsTip()
	{
		return String.format("很抱歉！没有检索到%s。", mBooksKeys);
	}
	
	private int mReadState;
	private ReaderEntry mReader;
}
