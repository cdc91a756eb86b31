/*
 * Lists books found for a search string one page at a time, built on ItemsScreen. prepareAdapter
 * runs the search for one page, parses the XML reply and wraps the entries in a BooksAdapter. When
 * it can't, it returns a result that carries an empty-contents reason. The list title and tips
 * come from the search string and the paging counters, and tapping a book row opens its detail
 * screen.
 */
package com.norsafen.DoubanBooks.screen;

import android.view.View;
import android.widget.AdapterView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.api.Query;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.parser.XmlParser;
import com.norsafen.DoubanBooks.screen.adapter.BooksAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class BooksScreen extends ItemsScreen {

	protected String mBooksKeys;
	
	public BooksScreen(MainActivity activity, int layout_id, String keys) {
		super(activity, layout_id);
		mBooksKeys = keys;
	}
	
	public void Reset(String keys) {
		mBooksKeys = keys;
		// The new keys are stored before reset() so the reload searches with them.
		reset();
	}

	@Override
	protected Misc.PrepareAdapterTaskResult prepareAdapter(int startIndex) {
		InputStream istream = mActivity.getResources().openRawResource(R.raw.books);
		
		Misc.PrepareAdapterTaskResult r = new Misc.PrepareAdapterTaskResult();
		
		HashMap<String,ArrayList<HashMap<String,String>>> allEntry;
		r.mStartIndex = startIndex;
		try {
			String url = Query.GetSearchBooksQuery(mBooksKeys, startIndex, Misc.GetItemsNumPerPage());
			allEntry = XmlParser.ParseXml(url, istream);
		} catch (IOException e) {
			// A network failure returns a result with no adapter and the UnreachableNetwork
			// reason.
			r.mEmptyContentsReason = ItemsScreen.EmptyContentsReason.UnreachableNetwork;
			return r;
		}
		// Checked after the slow fetch, so a cancelled load ends without building an adapter.
		if (mAdapterTask.isCancelled()) {
			r.mEmptyContentsReason = ItemsScreen.EmptyContentsReason.Cancelled;
			return r;
		}

		r.mTotalResults = getTotalResults(allEntry, "feed", "totalResults");
		ArrayList<HashMap<String,String>> bookEntryVec = allEntry.get("entry");
		// With no entries, mAdapter stays unset while the total count is still reported.
		if (bookEntryVec == null || bookEntryVec.isEmpty()) {
			return r;
		}
		
		ArrayList<BookEntry> booksInfo = new ArrayList<BookEntry>(bookEntryVec.size());
		for(int id = 0; id < bookEntryVec.size(); ++id) {
    		BookEntry be = new BookEntry();
    		BookEntry.GetInstance_Search(bookEntryVec.get(id),be);
    		booksInfo.add(be);
		}

	    r.mAdapter = new BooksAdapter(this, mListView, booksInfo);
	    return r;
	}	
	
	@Override
	protected String getListTitle() {
		// With search string java, start index 21, 10 results on the page and 53 in total, the
		// title is "java 21~30/53". One result gives "java 21/53", and none gives just "java".
		return (mCurrentPageResults > 1) ? String.format("%s %d~%d/%d", mBooksKeys, mStartIndex, mStartIndex
				+ mCurrentPageResults - 1, mTotalResults) : 
					(mCurrentPageResults == 1) ? String.format("%s %d/%d", 
							mBooksKeys, mStartIndex, mTotalResults) : mBooksKeys;
	}
	
	@Override
	protected String getEmptyContentsSearchingTip() {
		return String.format("正在检索\"%s\"相关的书籍，请稍候 ……", mBooksKeys);
	}
	
	@Override
	protected String getEmptyContentsTip() {
		return String.format("很抱歉！没有检索到\"%s\"相关的书籍。", mBooksKeys);
	}
	
	@Override
	protected void updateSearchingDialog() {
		mSearchingDialog.setTitle(mBooksKeys);
		mSearchingDialog.SetBackground(R.drawable.books);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows come before the adapter items, so taps on them are ignored.
		if (position >= mListView.getHeaderViewsCount()) {
			BookEntry book = (BookEntry) mListView.getAdapter().getItem(position); 
			mActivity.GotoBookScreen(book, false);
		}
	}
}
