/*
 * Lists readers that match a search string, one page at a time, on top of ItemsScreen.
 * prepareAdapter builds a query from the keys, the start index and the per-page count, then parses
 * the feed with the bundled readers config. It turns each "entry" map into a ReaderEntry for a
 * ReadersAdapter; a read failure or a cancelled task comes back as an empty-contents reason
 * instead. The keys also feed the list title, the empty-list tips and the searching dialog, so
 * Reset changes them before calling reset. Tapping a row opens that reader's screen.
 */
package com.norsafen.DoubanBooks.screen;

import android.view.View;
import android.widget.AdapterView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.api.Query;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.parser.XmlParser;
import com.norsafen.DoubanBooks.screen.adapter.ReadersAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ReadersScreen extends ItemsScreen
{
	protected String mMembersKeys;

	public ReadersScreen(MainActivity act, int contentViewResID, String keys)
	{
		super(act, contentViewResID);

		mMembersKeys = keys;
	}

	public void Reset(String keys)
	{
		mMembersKeys = keys;
		reset();
	}

	@Override
	protected Misc.PrepareAdapterTaskResult prepareAdapter(int sindex)
	{
		String url = Query.GetSearchReadersQuery(mMembersKeys,
				sindex, Misc.GetItemsNumPerPage());

		InputStream istream = mActivity.getResources().openRawResource(R.raw.readers);

		Misc.PrepareAdapterTaskResult result = new Misc.PrepareAdapterTaskResult();
		result.mStartIndex = sindex;

		HashMap<String, ArrayList<HashMap<String, String>>> allEntry = null;
		try 
		{
			allEntry = XmlParser.ParseXml(url, istream);
		} 
		catch (IOException e)
		{
			// An IOException from fetching or parsing yields a result with no adapter and the
			// UnreachableNetwork reason.
			result.mEmptyContentsReason = EmptyContentsReason.UnreachableNetwork;
			return result;
		} 

		// begin parsing

		if (mAdapterTask.isCancelled())
		{
			// This cancel check comes after the network call, so a task cancelled during the fetch
			// returns before building any entries.
			result.mEmptyContentsReason = EmptyContentsReason.Cancelled;
			return result;
		}

		result.mTotalResults = getTotalResults(allEntry, "feed", "totalResults");

		ArrayList<HashMap<String, String>> members = allEntry.get("entry");

		// A feed with no "entry" list returns the result with its total but no adapter, and sets
		// no reason here.
		if (members == null || members.isEmpty())
			return result;

		ArrayList<ReaderEntry> entryVec = new ArrayList<ReaderEntry>(members.size());
		for (int i = 0; i < members.size(); ++i)
			entryVec.add(ReaderEntry.GetInstance(members.get(i)));

		result.mAdapter = new ReadersAdapter(ReadersScreen.this, mListView, entryVec);

		return result;
	}

	@Override
	protected String getListTitle()
	{
		// For example, start 11 with 10 results and 42 in all gives "keys 11~20/42". A single
		// result shows "keys 11/42", and an empty page shows only the keys.
		if (mCurrentPageResults > 1)
		{
			return String.format("%s %d~%d/%d", 
					mMembersKeys,
					mStartIndex,
					mStartIndex + mCurrentPageResults - 1, 
					mTotalResults);
		}

		if (mCurrentPageResults == 1)
		{
			return String.format("%s %d/%d", 
					mMembersKeys,
					mStartIndex, 
					mTotalResults);
		}

		return mMembersKeys;
	}

	@Override
	protected String getEmptyContentsSearchingTip() 
	{
		return String.format("正在检索\"%s\"相关的读者，请稍候 ……", mMembersKeys);

	}

	@Override
	protected String getEmptyContentsTip() 
	{
		return String.format("很抱歉！没有检索到\"%s\"相关的读者。", mMembersKeys);
	}

	@Override
	protected void updateSearchingDialog()
	{
		mSearchingDialog.SetBackground(ReaderEntry.GetDefaultReaderImage());

		mSearchingDialog.setTitle(mMembersKeys);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
	{
		ReaderEntry entry = (ReaderEntry) mListView.getAdapter().getItem(pos);

		mActivity.GotoReaderScreen(entry);
	}
}
