/*
 * Base for screens that load a detail record in the background and then, optionally, an image.
 * Refresh starts LoadDetailTask, which cancels any image load, shows the loading view and calls
 * loadDetail off the UI thread. On success it calls postLoadDetail and then refreshUI before it
 * starts LoadImageTask. Subclasses supply the loading, display and image hooks, and Recycle
 * cancels whichever tasks are still running.
 */
package com.norsafen.DoubanBooks.screen;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;

import java.io.IOException;

public abstract class DetailScreen<DetailInfo> extends Screen {
	
	class LoadDetailTask extends AsyncTask<Void, Void, DetailInfo> {
		
		private boolean mNetworkError;
		
		@Override
		protected void onPreExecute() {
			// A running image load is cancelled so an older image result is not applied over the
			// reloaded detail.
			if (mImageTask != null) {
				mImageTask.cancel(true);
			}
			
			mNetworkError = false;
			setLoadingViewVisibility(true);
		}
		
		@Override
		protected DetailInfo doInBackground(Void... params) {
			DetailInfo result = null;
			try {
				result = loadDetail();
			} catch (IOException e) {
				// Only IOException is caught. The flag, not a null result, marks failure, so a
				// subclass may return null on success.
				mNetworkError = true;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(DetailInfo result) {
			// Cleared first so a later Refresh can start a new load.
			mTask = null;
			setLoadingViewVisibility(false);
			if (!mNetworkError) {
				postLoadDetail(result);
				refreshUI();
				
				// An image load starts only when images are enabled, SetLoadImageIfPossible(true)
				// was called and the subclass reports an image.
				if (Misc.ShowImages() && mLoadImageIfPossible && hasImage()) {
					mImageTask = new LoadImageTask();
					mImageTask.execute();
				}
			} else {
				ToastWrapper.ShowMessage(mActivity.getResources().getString(R.string.network_error),
						mActivity);
			}
		}
	}
	
	class LoadImageTask extends AsyncTask<Void,Void,Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadImage();
		}
		
		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (!isCancelled()) {
				mImageTask = null;
				postLoadImage(bmp);
			}
		}
	}
	
	private DetailScreen<DetailInfo>.LoadDetailTask mTask;
	private DetailScreen<DetailInfo>.LoadImageTask mImageTask;
	
	/**
	 * False by default, so no image loads until SetLoadImageIfPossible(true) is called.
	 */
	private boolean mLoadImageIfPossible;
	
	public DetailScreen(MainActivity activity, int layout_id) {
		super(activity, layout_id);
	}
	
	@Override
	public void Refresh() {
		// A call made while a detail load is running is ignored.
		if (mTask == null) {
			mTask = new LoadDetailTask();
			mTask.execute();
		}
	}
	
	protected void setLoadingViewVisibility(boolean v) {
		mContentView.findViewById(getLoadingViewResID()).setVisibility(
				v ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean Searchable() {
		return true;
	}
	
	/**
	 * Whether to load the image after the detail, if possible.
	 * @param loadImg
	 */
	public void SetLoadImageIfPossible(boolean loadImg) {
		mLoadImageIfPossible = loadImg;
	}
	
	protected abstract DetailInfo loadDetail() throws IOException;
	protected abstract void postLoadDetail(DetailInfo result);
	protected abstract void refreshUI();
	protected abstract int getLoadingViewResID();
	protected abstract boolean hasImage();
	protected abstract Bitmap loadImage();
	protected abstract void postLoadImage(Bitmap b);

	@Override
	public void Recycle() {
		if (mTask != null) {
			mTask.cancel(true);
		}
		if (mImageTask != null) {
			mImageTask.cancel(true);
		}
	}
}
