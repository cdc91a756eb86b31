/*
 * Lists reviews in a ListView on top of ImagesAdapter, with a ReviewTag deciding which side of
 * each review a row is about. ReaderReviewTag names and pictures the reviewed book, and
 * BookReviewTag names and pictures the reviewer. The adapter asks the tag for the row layout, the
 * name, the image URL and the stored or fallback image, and hands loaded bitmaps back to the tag
 * to store on the book or reader. sortListItems orders mItemsList by the criterion in
 * GlobalPreference, and getView fills the review title, name, star rating and image for each
 * position.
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
import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.GlobalPreference;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.data.ReviewEntry;
import com.norsafen.DoubanBooks.screen.ItemsScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReviewsAdapter extends ImagesAdapter<ReviewEntry> {

	/**
	 * Every title and image call goes through one tag, so for a given adapter the URLs listed and
	 * the bitmaps stored always concern the same entry, either the book or the reader.
	 */
	public interface ReviewTag {
		public View CreateContentView(Context context);
		public CharSequence GetTitle(final ReviewEntry review);
		public String GetImageUrl(final ReviewEntry review);
		public Bitmap GetImage(final ReviewEntry review);
		public Bitmap GetImage(final String url);
		public void SetImage(final ReviewEntry review, final Bitmap bmp);
	}
	
	/**
	 * Each row names and pictures the reviewed book; the review title in its layout is recolored
	 * with the header color once, when the row view is created.
	 */
	public static class ReaderReviewTag implements ReviewTag {
		public View CreateContentView(Context context) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.reader_review_item, null);
			TextView reviewTitle = (TextView)view.findViewById(R.id.review_title);
			reviewTitle.setTextColor(context.getResources().getColor(R.color.header));
			return view;
		}
		public CharSequence GetTitle(final ReviewEntry review) {
			return review.mBook.mTitle;
		}
		public String GetImageUrl(final ReviewEntry review) {
			return review.mBook.mImageUrl;
		}
		/**
		 * Returns whatever bitmap is currently stored on the book.
		 */
		public Bitmap GetImage(final ReviewEntry review) {
			return review.mBook.mImage;
		}
		public void SetImage(final ReviewEntry review, final Bitmap bmp) {
			review.mBook.mImage = bmp;
		}
		/**
		 * A URL with no image available from BookEntry yields the default book image.
		 */
		public Bitmap GetImage(final String url) {
			Bitmap img = BookEntry.GetImage(url);
			if(null==img) {
				img = BookEntry.GetDefaultBookImage();
			}
			return img;
		}
	}
	
	/**
	 * Each row names and pictures the reviewer. A reader with no stored image, or whose image fails
	 * to load, shows the default reader image.
	 */
	public static class BookReviewTag implements ReviewTag {
		public View CreateContentView(Context context) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.review_item, null);
		}
		public CharSequence GetTitle(final ReviewEntry review) {
			return review.mReader.mTitle;
		}
		public String GetImageUrl(final ReviewEntry review) {
			return review.mReader.mImageUrl;
		}
		public Bitmap GetImage(final ReviewEntry review) {
			Bitmap img = review.mReader.mImage;
			if(null==img) {
				img = ReaderEntry.GetDefaultReaderImage();
			}
			return img;
		}
		public void SetImage(final ReviewEntry review, final Bitmap bmp) {
			review.mReader.mImage = bmp;
		}
		public Bitmap GetImage(final String url) {
			Bitmap img = ReaderEntry.GetImage(url);
			if(null==img) {
				img = ReaderEntry.GetDefaultReaderImage();
			}
			return img;
		}
	}
	
	public ReviewsAdapter(ItemsScreen itemsScreen, ListView itemsView, ArrayList<ReviewEntry> reviewsInfo, ReviewTag tag) {
		super(itemsScreen, itemsView, reviewsInfo);
		// The tag is kept for the adapter's whole life, and every title and image call below
		// delegates to it.
		mTag = tag;
	}
	
	@Override
	protected int getImageViewResID() {
		return R.id.image;
	}
	
	@Override
	protected String[] getImageUrls() {
		// Returns null when there is no list or zero items. Otherwise URL i matches list position
		// i, the index later given to setImage.
		if(null==mItemsList || 0==mItemsNum) {
			return null;
		}
		String[] urls = new String[mItemsNum];
		for(int i=0; i<mItemsNum; ++i) {
			urls[i] = mTag.GetImageUrl(getListItem(i));
		}
		return urls;
	}
	
	@Override
	protected void setImage(int pos, Bitmap img) {
		mTag.SetImage(getListItem(pos), img);
	}
	
	private Bitmap getImage(int pos) {
		return mTag.GetImage(getListItem(pos));
	}
	
	@Override
	protected Bitmap getImage(String url) {
		return mTag.GetImage(url);
	}
	
	@Override
	protected void sortListItems() {
		final GlobalPreference gpref = GlobalPreference.GetInstance();
		// Only Rating and Reviewer reorder the list; any other criterion keeps the current order.
		switch(gpref.mReviewsSortCriteria) {
		case Rating:
			// Sorts highest rating first, so ratings 5, 3, 4 end up 5, 4, 3. Equal ratings compare
			// as 0, and Collections.sort is stable, so tied reviews keep their prior relative
			// order.
			Collections.sort(mItemsList, new Comparator<ReviewEntry>() {
				@Override
				public int compare(ReviewEntry info1, ReviewEntry info2) {
					//评分高的排在前面
					return info1.mRating > info2.mRating ? -1 : (info1.mRating < info2.mRating ? 1 : 0);
				}
			});
			break;
		case Reviewer:
			Collections.sort(mItemsList, new Comparator<ReviewEntry>() {
				@Override
				public int compare(ReviewEntry info1, ReviewEntry info2) {
					// Sorts ascending by the reviewer's mUID using its own compareTo; reviews by
					// the same reviewer keep their prior order because the sort is stable.
					return info1.mReader.mUID.compareTo(info2.mReader.mUID);
				}
			});
			break;
		default: //默认
			break;
		}
	}
	
	@Override
	public View getView(int pos, View views, ViewGroup parent) {
		View view = views;
		// A fresh row comes from the tag, so its layout matches the tag; recycled rows are
		// refilled field by field below.
		if(null==view) {
			view = mTag.CreateContentView(mItemsScreen.GetActivity());
		}
		final ReviewEntry review = getListItem(pos);
		
		TextView reviewTitle = (TextView)view.findViewById(R.id.review_title);
		reviewTitle.setText(review.mTitle);
		
		TextView name = (TextView)view.findViewById(R.id.name);
		name.setText(mTag.GetTitle(review));
		
		StarsView reviewRating = (StarsView)view.findViewById(R.id.review_rating);
		// A rating of zero or less hides the stars entirely instead of showing an empty rating.
		if(review.mRating>0) {
			reviewRating.SetRating(review.mRating);
			reviewRating.setVisibility(View.VISIBLE);
		}
		else {
			reviewRating.setVisibility(View.GONE);
		}
		
		ImageView image = (ImageView)view.findViewById(R.id.image);
		// With images off the image view is GONE and the tag is not asked for a bitmap.
		if(Misc.ShowImages()) {
			image.setVisibility(View.VISIBLE);
			image.setImageBitmap(getImage(pos));
		}
		else {
			image.setVisibility(View.GONE);
		}
		return view;
	}
	
	/**
	 * Used without a null check by every title and image method, so the constructor must be given
	 * a tag.
	 */
	private ReviewTag mTag;
}
