/*
 * Lists readers in a ListView, one row per reader, built on ImagesAdapter. Each row shows the
 * reader's title with an optional " @location", an introduction that collapses when empty, and a
 * portrait. The overrides below give the base class four things: the portrait view id, one image
 * URL per listed item, a way to store a loaded bitmap on its entry, and a URL lookup that falls
 * back to a default image. getView then reads the stored bitmap back for each row.
 */
package com.norsafen.DoubanBooks.screen.adapter;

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
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.screen.ItemsScreen;

import java.util.ArrayList;

public class ReadersAdapter extends ImagesAdapter<ReaderEntry> {

	public ReadersAdapter(ItemsScreen itemsScreen, ListView itemsView, ArrayList<ReaderEntry> readersInfo) {
		super(itemsScreen, itemsView, readersInfo);
	}

	public ReadersAdapter(ItemsScreen itemsScreen, ListView itemsView, ArrayList<ReaderEntry> readersInfo, int start, int num) {
		super(itemsScreen, itemsView, readersInfo, start, num);
	}
	
	@Override
	protected int getImageViewResID() {
		return R.id.member_image;
	}
	
	@Override
	protected String[] getImageUrls() {
		// Returns null rather than an empty array when there is no list or no items. Otherwise URL
		// i belongs to list position i, the same index setImage later receives.
		if(null==mItemsList || 0==mItemsNum) {
			return null;
		}
		String[] urls = new String[mItemsNum];
		for(int i=0; i<mItemsNum; ++i) {
			urls[i] = getListItem(i).mImageUrl;
		}
		return urls;
	}
	
	@Override
	protected void setImage(int pos, Bitmap img) {
		ReaderEntry reader = getListItem(pos);
		// Storing the bitmap on the entry is what getImage(pos) reads back when getView redraws
		// that row.
		reader.mImage = img;
	}
	
	private Bitmap getImage(int pos) {
		ReaderEntry reader = getListItem(pos);
		Bitmap img = reader.mImage;
		// A reader with no stored image gets the shared default reader image, so the portrait is
		// not left without a bitmap.
		if(null==img) {
			img = ReaderEntry.GetDefaultReaderImage();
		}
		return img;
	}
	
	@Override
	protected Bitmap getImage(String url) {
		Bitmap img = ReaderEntry.GetImage(url);
		if(null==img) {
			img = ReaderEntry.GetDefaultReaderImage();
		}
		return img;
	}

	@Override
	public View getView(int pos, View views, ViewGroup parent) {
		View view = views;
		// Inflate only when the ListView passes no recycled row; a recycled row still holds an
		// earlier reader's contents, so every field below is set on each call.
		if(null==view) {
			LayoutInflater inflater = (LayoutInflater)mItemsScreen.GetActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.reader_item, null);
		}
		ReaderEntry member = getListItem(pos);
		TextView memberNameView = (TextView) view.findViewById(R.id.member_name);
		String memberName = member.mTitle;
		// For example, title "X" with location "Y" shows "X @Y"; an empty location leaves just the
		// title.
		if(StringWrapper.HasContents(member.mLocation)) {
			memberName += " @" + member.mLocation; 
		}
		memberNameView.setText(memberName);
		final TextView introduction = (TextView) view.findViewById(R.id.member_introduction);
		if(StringWrapper.HasContents(member.mIntroduction)) {
			introduction.setVisibility(View.VISIBLE);
			introduction.setText(member.mIntroduction);
		}
		else {
			introduction.setVisibility(View.GONE);
		}
		ImageView memberPortrait = (ImageView)view.findViewById(R.id.member_image);
		// With images turned off the portrait is GONE and no bitmap is looked up for the row.
		if(Misc.ShowImages()) {
			memberPortrait.setVisibility(View.VISIBLE);
			memberPortrait.setImageBitmap(getImage(pos));
		}
		else {
			memberPortrait.setVisibility(View.GONE);
		}
		return view;
	}
	
}
