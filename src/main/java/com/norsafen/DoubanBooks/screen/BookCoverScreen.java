/*
 * Displays a book's cover full screen. The constructor starts a background load of the large image
 * at once, and the book's already held bitmap shows until it arrives. A successful load hides the
 * spinner and swaps in the large image. A failed one shows a network error and removes this
 * screen. The options menu is hidden and search is off here.
 */
package com.norsafen.DoubanBooks.screen;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.misc;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;

public class BookCoverScreen extends Screen {
	private BookEntry mBook;
	private ImageView mImageView;
	private ProgressBar mLoadingView;
	/**
	 * Kept so Recycle can cancel the load that the constructor starts.
	 */
	private LoadImageTask mLoadImageTask;

	public BookCoverScreen(MainActivity activity, int layout_id, BookEntry be) {
		super(activity, layout_id);
		mBook = be;
		mImageView = (ImageView) mContentView.findViewById(R.id.full_screen_image);
		mLoadingView = (ProgressBar) mContentView.findViewById(R.id.loading); 
		mLoadImageTask = new LoadImageTask();
		mLoadImageTask.execute(mBook.GetLargeImageUrl());
	}
	
	@Override
	public void Recycle() {
		// A load still running when the screen is popped stops here, so its failure can't pop the
		// screen below.
		mLoadImageTask.cancel(true);
	}
	
	@Override
	public void OnPrepareOptionsMenu(Menu menu) {
		hideMenu(menu);
	}
	
	@Override
	public boolean Searchable() {
		return false;
	}
	
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the cached smaller cover shows as a
			// placeholder while the large one downloads.
			mImageView.setImageBitmap(mBook.mImage);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return misc.ReadImage(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			if (b != null) {
				mLoadingView.setVisibility(View.GONE);
				mImageView.setImageBitmap(b);
			} else {
				ToastWrapper.ShowMessage(
						mActivity.getResources().getString(R.string.network_error),
						mActivity);
				mActivity.mScreenMgr.DelScreen();
			}
			super.onPostExecute(b);
		}
	}
}
