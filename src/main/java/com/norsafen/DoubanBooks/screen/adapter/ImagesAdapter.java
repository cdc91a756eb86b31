/*
 * Adds background image loading to ItemsAdapter. StartSecondaryTask runs a LoadImageTask over the
 * subclass's getImageUrls. Each image is loaded off the UI thread and published in URL order. On
 * the UI thread it is stored with setImage and drawn into the row if that row is visible.
 * CancelSecondaryTask stops the task.
 */
package com.norsafen.DoubanBooks.screen.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;

import com.norsafen.DoubanBooks.screen.ItemsScreen;

import java.util.ArrayList;

public abstract class ImagesAdapter<T> extends ItemsAdapter<T>
{
	// The secondary thread to load images
	private LoadImageTask mImagesTask;

	public ImagesAdapter(ItemsScreen itemsScreen, ListView listView, ArrayList<T> infoList)
	{
		super(itemsScreen, listView, infoList);
	}

	public ImagesAdapter(ItemsScreen itemsScreen, ListView listView, ArrayList<T> infoList, int itemsStartID, int itemsNum)
	{
		super(itemsScreen, listView, infoList, itemsStartID, itemsNum);
	}

	public void StartSecondaryTask()
	{
		mImagesTask = new LoadImageTask();
		mImagesTask.execute(getImageUrls());
	}

	public void CancelSecondaryTask()
	{
		if (mImagesTask != null)
		{
			// Interrupts the task, and the loop also stops at its next isCancelled check. After a
			// cancel onPostExecute does not run, so the reference is cleared here.
			mImagesTask.cancel(true);
			mImagesTask = null;
		}
	}

	class LoadImageTask extends AsyncTask<String, Bitmap, Void>
	{
		/**
		 * Counts the images published so far. Because images arrive in URL order, this count is
		 * the row position of the next image.
		 */
		private int mStepID;

		@Override
		protected void onPreExecute()
		{
			mStepID = 0;
		}

		@Override
		protected Void doInBackground(String... urls)
		{
			if (urls == null || urls.length == 0) return null;
			for (int stepID = 0; stepID < urls.length; stepID++)
			{
				if (isCancelled()) return null;
				publishProgress(getImage(urls[stepID]));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Bitmap... values)
		{
			super.onProgressUpdate(values);
			Bitmap image = values[0];
			setImage(mStepID, image);
			// Only display the current visible images
			int idBeg = mListView.getFirstVisiblePosition();
			int idEnd = mListView.getLastVisiblePosition();
			// Header views come before the first row, so with one header, image 3 is at list
			// position 4. If the first visible position is 2, that row is child 2.
			int imageID = mStepID + mListView.getHeaderViewsCount();
			if (idBeg <= imageID && imageID <= idEnd)
			{
				View itemView = mListView.getChildAt(imageID - idBeg);
				ImageView imageView = (ImageView)itemView.findViewById(getImageViewResID());
				imageView.setImageBitmap(image); // Update the view display
				// Show animation
				imageView.setAnimation(AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in));
			}
			mStepID++;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Clears the finished task so a later StartSecondaryTask creates a fresh one.
			mImagesTask = null;
			mStepID = 0;
		}
	}

	protected abstract int getImageViewResID();
	protected abstract String[] getImageUrls();
	protected abstract Bitmap getImage(String imageUrl);
	protected abstract void setImage(int position, Bitmap image);
}
