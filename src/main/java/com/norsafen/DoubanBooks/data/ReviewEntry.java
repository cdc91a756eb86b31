/*
 * Holds one review, building it and its author (as a ReaderEntry) from maps of parsed element
 * paths.
 */
package com.norsafen.DoubanBooks.data;

import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.common.StringWrapper;

import java.util.HashMap;

public class ReviewEntry {
	
	public String mID;
	public BookEntry mBook;
	public ReaderEntry mReader;
	public int mRating;
	public CharSequence mSummary;
	public CharSequence mTitle;
	public String mComments;
	public String mVotes;
	
	/**
	 * The id is the last item of the id URL, and the rating text is converted with
	 * Misc.GetInteger. Comments and votes stay as strings.
	 */
	public static ReviewEntry GetInstance(HashMap<String, String> reviewInfo) {
		ReviewEntry review = new ReviewEntry();
		review.mID = StringWrapper.GetUrlLastItem(reviewInfo.get("id"));
		review.mTitle = reviewInfo.get("title");
		review.mSummary = reviewInfo.get("summary");
		review.mComments = reviewInfo.get("comments value");
		review.mVotes = reviewInfo.get("votes value");
		String szRating = reviewInfo.get("rating value");
		review.mRating = Misc.GetInteger(szRating);
		return review;
	}
	
	/**
	 * The uid comes from the last item of the alternate link, so an author's profile URL reduces
	 * to its id.
	 */
	public static ReaderEntry GetReaderInstance(HashMap<String, String> info) {
		ReaderEntry reader = new ReaderEntry();
		String szReaderUrl = info.get("link ?rel=alternate href");
		reader.mUID = StringWrapper.GetUrlLastItem(szReaderUrl);
		reader.mTitle = info.get("name");
		reader.mImageUrl = info.get("link ?rel=icon href");
		return reader;
	}
	
	/**
	 * Builds the review page address from mID. A null mID puts the text "null" into the path.
	 */
	public String GetHtmlUrl() {
		return String.format("http://book.douban.com/review/%s/", mID);
	}

}
