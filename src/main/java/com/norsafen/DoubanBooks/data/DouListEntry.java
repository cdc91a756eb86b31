/*
 * Plain holder for one list's id, owner, title, intro and counts.
 */
package com.norsafen.DoubanBooks.data;

public class DouListEntry {
	
	public String mID;
	public ReaderEntry mReader;
	public String mTitle;
	public CharSequence mIntroduction;
	public int mRecommend;
	public int mBooksNum;

}
