/*
 * Shows the books of one list in the paged list that BooksScreen provides, with a header above the
 * rows that names the list's owner and shows the owner's image and the list's introduction. The
 * constructor and Reset store the entry and redraw the header. prepareAdapter, running in the
 * background, fills the entry's title, owner and introduction from the fetched page while it
 * builds the books adapter, and onPost then redraws the header from those values. Tapping the
 * owner image calls GotoReaderScreen, and onNewIntent does the same for a URI whose host is
 * view_reader, which is the host the header link uses.
 */
package com.norsafen.DoubanBooks.screen;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.Misc.PrepareAdapterTaskResult;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.DouListEntry;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.parser.HtmlParser;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;
import com.norsafen.DoubanBooks.screen.adapter.BooksAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DouListScreen extends BooksScreen{
	private DouListEntry mDouList;
	private TextView mDouHeaderView;
	private TextView mIntroductionView;
	private ImageView mImageView;


    public DouListScreen(MainActivity activity, DouListEntry doulist) {
        super(activity, R.layout.items, doulist.mTitle);

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.doulist_header, null);
        // The header is not selectable, so it never acts as a list item. Because a header is
        // present, ListView wraps the adapter in a HeaderViewListAdapter, which is why
        // ItemsScreen.cancelLoadImage unwraps it.
        mListView.addHeaderView(headerView, null, false);
        mIntroductionView = (TextView)headerView.findViewById(R.id.introduction);
        mDouHeaderView = (TextView)headerView.findViewById(R.id.dou_header);
        mDouHeaderView.setMovementMethod(LinkMovementMethod.getInstance());
        mImageView = (ImageView)headerView.findViewById(R.id.reader_image);
        mImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The listener is attached before mDouList is assigned below, so it checks for
				// null.
				if(mDouList != null && mDouList.mReader != null){
					mActivity.GotoReaderScreen(mDouList.mReader);
				}
			}
        });

        // The entry is assigned only after every header view is found, because updateUI writes to
        // all of them.
        mDouList = doulist;
        updateUI();
    }
    
    private void updateUI(){
    	// When the list has no title, a generic label is used for both mBooksKeys and the screen
    	// title.
    	mBooksKeys = mDouList.mTitle != null ? mDouList.mTitle : "豆列";
		mTitleView.setText(mBooksKeys);
		updateDouHeaderView();
		// With no owner a null image is passed, and the image is left for Misc.UpdateImage to
		// decide.
		Misc.UpdateImage(mImageView, mDouList.mReader != null ? mDouList.mReader.mImage : null, false);
		Misc.SetText(mIntroductionView, mDouList.mIntroduction);
    }
    
    private void updateDouHeaderView(){
    	// The logged-in reader sees a first-person link. Other owners see their name as the link,
    	// and when no owner or name is known the label is plain text with no link.
    	if(mActivity.IsLoggedReader(mDouList.mReader)){
    		mDouHeaderView.setText(Html.fromHtml("<a href=\"shuban://view_reader\">我</a>的豆列"));
    	}
    	else{
	    	if(mDouList.mReader != null && mDouList.mReader.mTitle != null){
	    		mDouHeaderView.setText(Html.fromHtml(String.format("<a href=\"shuban://view_reader\">%s</a>的豆列", mDouList.mReader.mTitle)));
	    	}
	    	else{
	    		mDouHeaderView.setText("豆列");
	    	}
    	}
    }
    
    /**
     * reset() clears the list and the paging counters, and updateUI then redraws the header for
     * the new entry. No load is started here.
     */
    public void Reset(DouListEntry doulist){
    	mDouList = doulist;
    	reset();
    	updateUI();
    }

	@Override
	protected PrepareAdapterTaskResult prepareAdapter(int startIndex) {
		// Read once: a Reset while this page loads must not receive this list's title and owner.
		DouListEntry doulist = mDouList;
		PrepareAdapterTaskResult result = new PrepareAdapterTaskResult();
		result.mStartIndex = startIndex;
		try {
			// startIndex is 1-based, but the query's start is 0-based, so startIndex 21 becomes
			// start=20.
			String url = String.format(
				"http://book.douban.com/doulist/%s/?start=%d"
				, doulist.mID
				, startIndex - 1);
			String contents = HtmlParser.GetHtmlContents(url, "<div id=\"content\">", "<div class=\"aside\">");
			InputStream istream = mActivity.getResources().openRawResource(R.raw.doulist_books);
			// Returns a flat list of strings. Index 0 is the title, 1 and 2 are the owner's id and
			// name, 3 is the introduction, 4 is the total count, and the books follow from index
			// 5.
			ArrayList<String> svalues = HtmlTagsParser.ParseHtmlTags(contents, 0, HtmlTagsParser.ReadConfStructure(istream), Misc.GetItemsNumPerPage());
			doulist.mTitle = svalues.get(0);
			// An owner already set on the entry, for example one passed in from DouListsScreen, is
			// kept as it is; one is built from the page only when none is set.
			if(doulist.mReader == null){
				doulist.mReader = new ReaderEntry();
				doulist.mReader.mUID = svalues.get(1);
				doulist.mReader.mTitle = svalues.get(2);
			}
			doulist.mIntroduction = StringWrapper.FormatHtmlString(svalues.get(3));
			ArrayList<BookEntry> books = new ArrayList<BookEntry>();
			// Each book takes seven values, and offsets 2 and 6 are not read. The first book reads
			// 5, 6, 8, 9 and 10, and the next book starts at 12.
			for(int id = 5; id < svalues.size(); id += 7){
				BookEntry book = new BookEntry();
				book.mID = svalues.get(id);
				book.mImageUrl = svalues.get(id + 1);
				book.mTitle = Html.fromHtml(svalues.get(id + 3)).toString();
				book.mMisc = StringWrapper.FormatHtmlString(svalues.get(id + 4));
				book.mReaderShortMsg = StringWrapper.FormatHtmlString(svalues.get(id + 5));
				books.add(book);
			}
			result.mAdapter = new BooksAdapter(this, mListView, books);
			result.mTotalResults = Misc.GetInteger(svalues.get(4));
		} 
		catch (IOException e) {
			// mAdapter stays null, so ItemsScreen shows the empty view together with the
			// network-settings view.
			result.mEmptyContentsReason = EmptyContentsReason.UnreachableNetwork;
		}
		return result;
	}
	
	@Override
	protected void onPost(PrepareAdapterTaskResult result){
		// Runs on the UI thread, after the background step has written the title, owner and
		// introduction into the shared entry.
		updateUI();
	}

	@Override
	protected String getEmptyContentsSearchingTip() {
		return "正在加载豆列图书，请稍候 ……";
	}

	@Override
	protected String getEmptyContentsTip() {
		return "很抱歉！没有检索到豆列图书。";
	}
	
	@Override
	public void onNewIntent(Uri dataURI){
		String host = dataURI.getHost();
		// Hosts other than view_reader are ignored.
		if("view_reader".equals(host)){
			mActivity.GotoReaderScreen(mDouList.mReader);
		}
	}
}
