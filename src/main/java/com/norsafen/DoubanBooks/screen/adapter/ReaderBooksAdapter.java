/*
 * Shows a reader's books using BooksAdapter's cover loading, but with the reader's own rating on a
 * 5-star scale instead of the average. The rater count is always hidden. Sorting uses only the
 * reader's rating.
 */
package com.norsafen.DoubanBooks.screen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.GlobalPreference;
import com.norsafen.DoubanBooks.screen.ItemsScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReaderBooksAdapter extends BooksAdapter
{
	public ReaderBooksAdapter(ItemsScreen itemsScreen, ListView listView, ArrayList<BookEntry> booksInfo)
	{
		super(itemsScreen, listView, booksInfo);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View resultView = convertView;
		if (resultView == null)
		{
			LayoutInflater vi = (LayoutInflater)mItemsScreen.GetActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The star setup is done only when a row is inflated, because reused rows keep it.
			resultView = vi.inflate(R.layout.book_item, null);
			// Reader style StarsView
			StarsView rating = (StarsView)resultView.findViewById(R.id.rating);
			rating.SetMaxRating(5.0F);
			rating.SetTextVisible(false);
		}

		BookEntry book = getListItem(position);

		TextView title = (TextView)resultView.findViewById(R.id.book_title);
		title.setText(book.mTitle);

		CharSequence detail = book.GetDetail(true, false);
		TextView detailView = (TextView)resultView.findViewById(R.id.book_misc);
		// Misc.SetText takes the detail as is, where the parent blanks a detail that has no
		// contents.
		Misc.SetText(detailView, detail);

		StarsView rating = (StarsView)resultView.findViewById(R.id.rating);
		// The reader's integer rating; zero or below means no rating, and the stars are hidden.
		int ratingScore = book.mReaderRating;
		if (ratingScore > 0)
		{
			rating.setVisibility(View.VISIBLE);
			rating.SetRating(ratingScore);
		}
		else rating.setVisibility(View.GONE);

		// Hide the amount of raters information
		resultView.findViewById(R.id.raters_num).setVisibility(View.GONE);

		ImageView bookImage = (ImageView)resultView.findViewById(R.id.book_cover);
		if (Misc.ShowImages())
		{
			bookImage.setVisibility(View.VISIBLE);
			bookImage.setImageBitmap(getImage(position));
		}
		else bookImage.setVisibility(View.GONE);

		// Display readerShortMsg
		TextView readerShortMsg = (TextView)resultView.findViewById(R.id.short_msg);
		Misc.SetText(readerShortMsg, book.mReaderShortMsg);

		return resultView;
	}

	@Override
	protected void sortListItems()
	{
		// Replaces the parent's sort entirely: the RatersNum setting falls to default here and
		// leaves the list unsorted.
		switch (GlobalPreference.GetInstance().mBooksSortCriteria)
		{
		case Rating:
			Collections.sort(mItemsList, new Comparator<BookEntry>()
			{
				public int compare(BookEntry info1, BookEntry info2)
				{
					// Descending by the reader's rating; Collections.sort is stable, so equal
					// ratings keep their order.
					return info1.mReaderRating > info2.mReaderRating ? -1 : info1.mReaderRating < info2.mReaderRating ? 1 : 0;
				}
			});
			break;
		default:
			break;
		}
	}
}
