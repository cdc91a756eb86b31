/*
 * Lists newly published books. On the first prepareAdapter call it downloads the latest-books
 * page, extracts fields with the tag configuration read from the new_books raw resource, and
 * shuffles the list once. Later calls reuse the cached mAllNewBooks and only slice out one page,
 * so paging keeps the same random order for the life of the screen.
 */
package com.norsafen.DoubanBooks.screen;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.parser.HtmlParser;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;
import com.norsafen.DoubanBooks.screen.adapter.BooksAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class NewBooksScreen extends BooksScreen
{
	public NewBooksScreen(MainActivity activity, int layout_id)
	{
		super(activity, layout_id, "新书速递");
	}

	protected Misc.PrepareAdapterTaskResult prepareAdapter(int start_index)
	{
		Misc.PrepareAdapterTaskResult result = new Misc.PrepareAdapterTaskResult();
		result.mStartIndex = start_index;
		try
		{
			// The download and shuffle happen only while the cache is empty.
			if(mAllNewBooks == null)
			{
				mAllNewBooks = getNewBooks(mActivity.getResources()
						.openRawResource(R.raw.new_books));
				Collections.shuffle(mAllNewBooks);
			}
		}
		catch (IOException e)
		{
			// Any IOException, from the resource or the download, is reported as an unreachable
			// network. The cache stays null, so the next call tries again.
			result.mEmptyContentsReason = ItemsScreen.EmptyContentsReason.UnreachableNetwork;
			return result;
		}
		if(mAdapterTask.isCancelled())
			result.mEmptyContentsReason = ItemsScreen.EmptyContentsReason.Cancelled;
		else
		{
			result.mTotalResults = mAllNewBooks.size();
			// start_index is 1-based. With 45 books and 20 per page, start 21 gives index 20 and
			// num min(20, 25) = 20, while start 41 gives index 40 and num 5.
			int index = start_index - 1;
			final int num = Math.min(Misc.GetItemsNumPerPage(), mAllNewBooks.size()-index);
			result.mAdapter = new BooksAdapter(this, mListView, mAllNewBooks, index, num);
		}
		return result;
	}
	
	private static ArrayList<BookEntry> getNewBooks(InputStream isConf) throws IOException
	{
		final String url = "http://book.douban.com/latest";
		String contents = HtmlParser.GetHtmlContents(url,
				"<div id=\"content\">", "<div id=");
		ArrayList<String> values = HtmlTagsParser.ParseHtmlTags(contents, 0, HtmlTagsParser.ReadConfStructure(isConf));
		return parseTags(values);
	}
	
	private static ArrayList<BookEntry> parseTags(ArrayList<String> values)
	{
		ArrayList<BookEntry> all = new ArrayList<BookEntry>();
		// Each book takes five consecutive values, in the order title, misc, summary, ID, image
		// URL.
		for(int id = 0; id < values.size(); id += 5)
		{
			BookEntry book = new BookEntry();
			book.mTitle = values.get(id);
			book.mMisc = values.get(id+1);
			book.mSummary = values.get(id+2);
			book.mID = values.get(id+3);
			book.mImageUrl = values.get(id+4);
			all.add(book);
		}
		return all;
	}
	
	protected String getEmptyContentsSearchingTip()
	{
		return "正在加载新书，请稍候 ……";
	}

	protected String getEmptyContentsTip()
	{
		return "很抱歉！没有检索到新书。";
	}
	
	private ArrayList<BookEntry> mAllNewBooks;
}
