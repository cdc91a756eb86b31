/*
 * Shows a window of BookEntry items as list rows with title, detail, average-rating stars, rater
 * count, cover and the reader's short message. Cover bitmaps come from the image hooks that
 * ImagesAdapter's background loader calls: getImageUrls gives one URL per row, getImage(String)
 * loads one off the UI thread, and setImage stores it on the entry. When the adapter is built, the
 * list is sorted by the global books sort setting.
 */
package com.norsafen.DoubanBooks.screen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.GlobalPreference;
import com.norsafen.DoubanBooks.screen.ItemsScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BooksAdapter extends ImagesAdapter<BookEntry>
{
	public BooksAdapter(ItemsScreen itemsScreen, ListView listView, ArrayList<BookEntry> booksInfo)
	{
		super(itemsScreen, listView, booksInfo);
	}

	public BooksAdapter(ItemsScreen itemsScreen, ListView listView, ArrayList<BookEntry> booksInfo, int itemsStartID, int itemsNum)
	{
		super(itemsScreen, listView, booksInfo, itemsStartID, itemsNum);
	}

	/**
	 * Reuses convertView when the list passes one in. Every field and visibility is set on both
	 * branches because a reused row keeps whatever the previous book left in it.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View resultView = convertView;
		if (resultView == null)
		{
			LayoutInflater vi = (LayoutInflater)mItemsScreen.GetActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resultView = vi.inflate(R.layout.book_item, null);
		}

		BookEntry book = getListItem(position);

		TextView title = (TextView)resultView.findViewById(R.id.book_title);
		title.setText(book.mTitle);

		CharSequence detail = book.GetDetail(true, false);
		TextView detailView = (TextView)resultView.findViewById(R.id.book_misc);
		// A detail with no contents is shown as an empty string, which also clears any text left
		// from a reused row.
		if (!StringWrapper.HasContents(detail)) detail = "";
		detailView.setText(detail);

		StarsView rating = (StarsView)resultView.findViewById(R.id.rating);
		float ratingScore = book.mAverageRating;
		// A zero or negative average rating hides the stars instead of drawing an empty rating.
		if (ratingScore > 0)
		{
			rating.setVisibility(View.VISIBLE);
			rating.SetRating(ratingScore);
		}
		else
		{
			rating.setVisibility(View.GONE);
		}

		TextView ratersNum = (TextView)resultView.findViewById(R.id.raters_num);
		if (book.mNumRaters != BookEntry.UnknownNumRaters)
		{
			ratersNum.setVisibility(View.VISIBLE);
			ratersNum.setText(book.getNumRatersDescription());
		}
		else ratersNum.setVisibility(View.GONE);

		ImageView bookImage = (ImageView)resultView.findViewById(R.id.book_cover);
		if (Misc.ShowImages())
		{
			bookImage.setVisibility(View.VISIBLE);
			// Uses the entry's cached bitmap if the loader has already stored one, otherwise the
			// default cover.
			bookImage.setImageBitmap(getImage(position));
		}
		else
		{
			bookImage.setVisibility(View.GONE);
		}

		// Display readerShortMsg
		TextView readerShortMsg = (TextView)resultView.findViewById(R.id.short_msg);
		Misc.SetText(readerShortMsg, book.mReaderShortMsg);

		return resultView;
	}

	@Override
	protected int getImageViewResID()	{ return R.id.book_cover; }

	protected Bitmap getImage(int position)
	{
		Bitmap image = getListItem(position).mImage;
		if (image == null) image = BookEntry.GetDefaultBookImage();
		return image;
	}

	@Override
	protected void setImage(int position, Bitmap image)
	{
		// Stores the loaded bitmap on the entry, so later getView calls for this row show it
		// without loading it again.
		getListItem(position).mImage = image;
	}

	@Override
	protected Bitmap getImage(String imageUrl)
	{
		// Called from the loader's background thread; a failed load also falls back to the default
		// cover.
		Bitmap image = BookEntry.GetImage(imageUrl);
		if (image == null) image = BookEntry.GetDefaultBookImage();
		return image;
	}

	protected String[] getImageUrls()
	{
		// Returns null for an empty window, which makes LoadImageTask finish at once.
		if (mItemsList == null || mItemsNum == 0) return null;
		String[] imageUrls = new String[mItemsNum];
		// URLs are indexed by row position, and getListItem adds the window offset, so URL i
		// belongs to row i.
		for (int position = 0; position < mItemsNum; position++) imageUrls[position] = getListItem(position).mImageUrl;
		return imageUrls;
	}

	@Override
	protected void sortListItems()
	{
		// Runs from the ItemsAdapter constructor, before any row is drawn. It sorts the whole
		// shared list, not only this adapter's window.
		switch (GlobalPreference.GetInstance().mBooksSortCriteria)
		{
		case Rating:
			Collections.sort(mItemsList, new Comparator<BookEntry>()
			{
				public int compare(BookEntry info1, BookEntry info2)
				{
					// Descending: a book rated 8.5 comes before one rated 7.0. Collections.sort is
					// stable, so ties keep their earlier order.
					return info1.mAverageRating > info2.mAverageRating ? -1 : info1.mAverageRating < info2.mAverageRating ? 1 : 0;
				}
			});
			break;
		case RatersNum:
			Collections.sort(mItemsList, new Comparator<BookEntry>()
			{
				public int compare(BookEntry info1, BookEntry info2)
				{
					// Descending by rater count, so the most-rated books come first.
					return info1.mNumRaters > info2.mNumRaters ? -1 : info1.mNumRaters < info2.mNumRaters ? 1 : 0;
				}
			});
			break;
		default:
			break;
		}
	}
}
