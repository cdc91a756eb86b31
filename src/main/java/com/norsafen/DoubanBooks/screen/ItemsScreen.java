/*
 * Base class for screens that show one page of items at a time. A subclass supplies
 * prepareAdapter, which builds the page off the UI thread, along with the title, tips and dialog
 * setup, while this class handles paging, the searching dialog and the empty and network views.
 * startTask refreshes the dialog, stops image loading for the current adapter and runs a new
 * PrepareAdapterTask. That task shows the dialog, calls prepareAdapter in the background, and then
 * calls onPost, copies the result's paging fields, installs the adapter and starts its image task
 * when images are enabled. mStartIndex, mCurrentPageResults and mTotalResults drive the arithmetic
 * for the previous and next pages.
 */
package com.norsafen.DoubanBooks.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.Misc.PrepareAdapterTaskResult;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.view.SearchingDialog;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;
import com.norsafen.DoubanBooks.screen.adapter.ImagesAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ItemsScreen extends Screen implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * UnreachableNetwork is the reason that makes the network-settings view visible while the list
	 * is empty.
	 */
	public static enum EmptyContentsReason{
		Normal,
		UnreachableNetwork,
		Cancelled,
	}
	
	public class PrepareAdapterTask extends AsyncTask<Integer, Void, PrepareAdapterTaskResult>{

		@Override
		protected void onPreExecute() {
			mSearchingDialog.show();
			updateUI(true);
		}

		@Override
		protected PrepareAdapterTaskResult doInBackground(Integer... params) {
			// The only parameter is the 1-based start index that startTask passes in.
			return prepareAdapter(params[0].intValue());
		}

		@Override
		protected void onPostExecute(PrepareAdapterTaskResult result) {
			// onPost runs before the fields below change, so during it they still describe the
			// previous page.
			onPost(result);
			mStartIndex = result.mStartIndex;
			// A null adapter counts as 0 results, which GotoNextPage then uses for its arithmetic.
			mCurrentPageResults = result.mAdapter != null ? result.mAdapter.getCount() : 0;
			mTotalResults = result.mTotalResults;
			mEmptyContentsReason = result.mEmptyContentsReason;
			mListView.setAdapter(result.mAdapter);
			if(Misc.ShowImages() && (result.mAdapter != null)){
				result.mAdapter.StartSecondaryTask();
			}
			updateUI(false);
			mSearchingDialog.hide();
			// A null task means none is running; the dialog's cancel button checks this. A newer
			// task, started while this one ran, stays stored.
			if(mAdapterTask == this){
				mAdapterTask = null;
			}
		}

		@Override
		protected void onCancelled() {
			// A newer task may already be stored; only this task's own reference is cleared.
			if(mAdapterTask == this){
				mAdapterTask = null;
			}
		}
	}

	protected SearchingDialog mSearchingDialog;
	protected ListView mListView;
	/**
	 * The 1-based position of the first item on the current page.
	 */
	protected int mStartIndex;
	protected int mCurrentPageResults;
	protected int mTotalResults;
	/**
	 * Holds the running task, or null when no task is running.
	 */
	protected PrepareAdapterTask mAdapterTask;
	protected EmptyContentsReason mEmptyContentsReason = EmptyContentsReason.Normal;
	
	private ImageView mPrevPageView;
	private ImageView mNextPageView;
	private View mEmptyView;
	private View mNetworkView;
	
	public ItemsScreen(MainActivity activity, int layoutID) {
		super(activity, layoutID);
		initViews();
		// reset needs mListView, so it must run after initViews.
		reset();
	}

	private void initViews() {
		mPrevPageView = (ImageView)mContentView.findViewById(R.id.prev_page);
		mNextPageView = (ImageView)mContentView.findViewById(R.id.next_page);
		mPrevPageView.setOnClickListener(this);
		mNextPageView.setOnClickListener(this);
		mListView = (ListView)mContentView.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mEmptyView = mContentView.findViewById(R.id.empty);
		mNetworkView = mContentView.findViewById(R.id.network);
		mNetworkView.setOnClickListener(this);
	}

	/**
	 * Leaves mEmptyContentsReason unchanged, so the previous reason carries into the next empty
	 * view.
	 */
	protected void reset() {
		mListView.setAdapter(null);
		mStartIndex = 1;
		mCurrentPageResults = 0;
		mTotalResults = 0;
		// The dialog is created once, and later resets reuse it.
		if(mSearchingDialog == null){
			mSearchingDialog = createSearchingDialog();
		}
	}
	
	private SearchingDialog createSearchingDialog(){
		final SearchingDialog result = new SearchingDialog(mActivity);
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
				if(mAdapterTask != null){
					// cancel(true) may interrupt the background fetch, and onCancelled then clears
					// the reference to the task.
					mAdapterTask.cancel(true);
				}
				// Redraws the view with the non-searching tip, because onPostExecute will not run
				// for a cancelled task.
				updateUI(false);
			}
		};
		result.EnableCancelButton(cancelListener);
		return result;
	}
	
    protected void startTask(int startID){
    	// The dialog is updated before the task runs, so onPreExecute shows it with the new title.
    	updateSearchingDialog();
    	// Stops image loading for the old adapter before a new one replaces it.
    	cancelLoadImage();
    	mAdapterTask = new PrepareAdapterTask();
        mAdapterTask.execute(new Integer[]{startID});
    }

	private void cancelLoadImage() {
		try{
	    	ListAdapter adapter = mListView.getAdapter();
	    	if(adapter != null){
	    		// When the list has headers, getAdapter returns a HeaderViewListAdapter, and the
	    		// ImagesAdapter is the one it wraps. Any cast failure is caught below and ignored.
	    		if(mListView.getHeaderViewsCount() == 0){
	    			((ImagesAdapter)adapter).CancelSecondaryTask();
	    		}
	    		else{
	    			((ImagesAdapter)((HeaderViewListAdapter)adapter).getWrappedAdapter()).CancelSecondaryTask();
	    		}
	    	}
		}
		catch(Exception e){
			// do nothing
		}
	}
	
	private void updateUI(boolean searching){
		mTitleView.setText(getListTitle());
		ListAdapter adapter = mListView.getAdapter();
		// The list and the page arrows are shown only when there is at least one item. Otherwise
		// the empty view is shown with a tip.
		if(adapter != null && adapter.getCount() > 0){
	    	mListView.setVisibility(View.VISIBLE);
	    	mPrevPageView.setVisibility(View.VISIBLE);
	    	mNextPageView.setVisibility(View.VISIBLE);
	    	mEmptyView.setVisibility(View.GONE);
		}
		else{
	    	mListView.setVisibility(View.GONE);
	    	mPrevPageView.setVisibility(View.GONE);
	    	mNextPageView.setVisibility(View.GONE);
	    	mEmptyView.setVisibility(View.VISIBLE);
	    	updateEmptyContentsView(searching);
		}    	
	}
	
	private void updateEmptyContentsView(boolean searching){
		TextView emptyMsg = (TextView)mContentView.findViewById(R.id.empty_message);
		// While searching the loading tip is shown, and after a load the result tip is shown.
		emptyMsg.setText(searching ? getEmptyContentsSearchingTip() : getEmptyContentsTip());
		mNetworkView.setVisibility(mEmptyContentsReason == EmptyContentsReason.UnreachableNetwork ? View.VISIBLE : View.GONE);
	}
    
    protected abstract String getListTitle();

	protected abstract PrepareAdapterTaskResult prepareAdapter(int startIndex);
	
	protected void onPost(PrepareAdapterTaskResult result){
		// do nothing
	}
	
	protected abstract String getEmptyContentsSearchingTip();

	protected abstract String getEmptyContentsTip();
	
	protected abstract void updateSearchingDialog();
	
	@Override
	public void Refresh() {
		startTask(mStartIndex);
	}

	@Override
	public void onClick(View v) {
		if(v == mPrevPageView){
			GotoPreviousPage();
		}
		else if(v == mNextPageView){
			GotoNextPage();
		}
		else if(v == mNetworkView){
			mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
	
	public void GotoNextPage(){
		// Starting at 1 with 20 results gives 21. If the total is 20, then 21 > 20, so the user is
		// told this is the last page.
		int nextPageStart = mStartIndex + mCurrentPageResults;
		if(nextPageStart > mTotalResults){
			ToastWrapper.ShowMessage("已经是最后一页了！", mActivity);
		}
		else{
			startTask(nextPageStart);
		}
	}

	public void GotoPreviousPage(){
		// With 20 items per page, a start of 21 goes to 1, and a start of 5 goes to -15, which is
		// clamped to 1. A start of 1 stays at 1, so the user is told this is the first page.
		int previousPageStart = mStartIndex - Misc.GetItemsNumPerPage();
		if(previousPageStart < 1){
			previousPageStart = 1;
		}
		if(previousPageStart == mStartIndex){
			ToastWrapper.ShowMessage("已经是第一页了！", mActivity);
		}
		else{
			startTask(previousPageStart);
		}
	}
	
    protected static int getTotalResults(HashMap<String, ArrayList<HashMap<String, String>>> allEntry, String keys, String key){
    	// Reads the named value from the first map in the list stored under keys and parses it as
    	// an int. A missing entry or a value that is not a number throws.
    	return Integer.parseInt(allEntry.get(keys).get(0).get(key));
    }
    
	@Override
	public boolean Searchable(){
		return true;
	}

	@Override
	public void Recycle(){
		// Stops only the image loading. A running page task is left alone.
		cancelLoadImage();
	}
}
