/*
 * Lists one reader's book lists a page at a time and opens the screen for the list that is tapped.
 * Each page is parsed into entries that all share the same ReaderEntry. Reset switches to another
 * reader and clears the paging state, and loading runs through the inherited startTask. The title
 * and dialog text name the reader, and once a page has loaded the title also shows the item range
 * against the total.
 */
package com.norsafen.DoubanBooks.screen;

import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.Misc.PrepareAdapterTaskResult;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.data.DouListEntry;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.parser.HtmlParser;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;
import com.norsafen.DoubanBooks.screen.adapter.DouListsAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DouListsScreen extends ItemsScreen {
	private ReaderEntry mReader;

	public DouListsScreen(MainActivity activity, int layoutID, ReaderEntry readerData) {
		super(activity, layoutID);
		mReader = readerData;
	}
	
	public void Reset(ReaderEntry reader){
		mReader = reader;
		reset();
	}

	@Override
	protected PrepareAdapterTaskResult prepareAdapter(int startIndex) {
		String url = String.format(
			"http://book.douban.com/people/%s/doulists?start=%d"
			, mReader.mUID
			, startIndex - 1);
		// When the task has already been cancelled, the method returns before fetching anything.
		// AsyncTask calls onCancelled rather than onPostExecute in that case, so the null result
		// is never read.
		if(mAdapterTask.isCancelled()){
			return null;
		}
		else{
			PrepareAdapterTaskResult result = new PrepareAdapterTaskResult();
			result.mStartIndex = startIndex;
			try {
				String contents = HtmlParser.GetHtmlContents(url, "<div class=\"article\">", "</table>");
				InputStream istream = mActivity.getResources().openRawResource(R.raw.doulists);
				ArrayList<String> sDouLists = HtmlTagsParser.ParseHtmlTags(
						contents, 0, HtmlTagsParser.ReadConfStructure(istream), Misc.GetItemsNumPerPage());
				result.mTotalResults = Integer.parseInt(sDouLists.get(0));
				// Index 0 holds the total and each list takes five values, so a size of 11 gives
				// two lists, at offsets 1 and 6. Offsets +2 and +3 are not read.
				int doulistsNum = (sDouLists.size() - 1) / 5;
				ArrayList<DouListEntry> douLists = new ArrayList<DouListEntry>(doulistsNum);
				DouListEntry doulist;
				for(int id = 0; id < doulistsNum; ++id){
					int offset = id * 5 + 1;
					doulist = new DouListEntry();
					doulist.mID = sDouLists.get(offset);
					doulist.mTitle = Html.fromHtml(sDouLists.get(offset + 1)).toString();
					doulist.mRecommend = Misc.GetInteger(sDouLists.get(offset + 4));
					// Every entry refers to this screen's reader object, so DouListScreen keeps it
					// instead of building an owner from the page.
					doulist.mReader = mReader;
					douLists.add(doulist);
				}
				result.mAdapter = new DouListsAdapter(this, mListView, douLists);
			} 
			catch (IOException e) {
				result.mEmptyContentsReason = EmptyContentsReason.UnreachableNetwork;
			}
			return result;
		}
	}

	@Override
	protected String getListTitle() {
		// With 10 results starting at 21 out of a total of 57, the title ends in "21~30/57". With
		// a single result it shows just the index, and with none it shows just the reader's name.
		return mCurrentPageResults > 1 ? String.format("%s的图书豆列 %d~%d/%d", mReader.mTitle, mStartIndex, mStartIndex + mCurrentPageResults - 1, mTotalResults) 
				: (mCurrentPageResults == 1 ? String.format("%s的图书豆列 %d/%d", mReader.mTitle, mStartIndex, mTotalResults) : String.format("%s的图书豆列", mReader.mTitle)) ;
	}

	@Override
	protected String getEmptyContentsSearchingTip() {
		return String.format("正在检索\"%s\"的图书豆列，请稍候 ……", mReader.mTitle);
	}

	@Override
	protected String getEmptyContentsTip() {
		// Normal means the reader has no lists. Any other reason means the retrieval failed.
		return mEmptyContentsReason == EmptyContentsReason.Normal ? String.format("%s没有图书豆列！", mReader.mTitle)
				: String.format("很抱歉！没有检索到%s的图书豆列。", mReader.mTitle);
	}

	@Override
	protected void updateSearchingDialog() {
		// When the reader has no image or only the default one, a bundled drawable is used as the
		// background instead.
		if(mReader.mImage == null || mReader.mImage == ReaderEntry.GetDefaultReaderImage()){
			mSearchingDialog.SetBackground(R.drawable.books);
		}
		else{
			mSearchingDialog.SetBackground(mReader.mImage);
		}
		mSearchingDialog.setTitle(String.format("%s的图书豆列", mReader.mTitle));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// No header is added on this screen, so the tapped position maps straight to an adapter
		// item.
		mActivity.GotoDouListScreen((DouListEntry)mListView.getAdapter().getItem(position));
	}
}
