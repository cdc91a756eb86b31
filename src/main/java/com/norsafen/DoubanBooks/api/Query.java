/*
 * Builds GET URLs for Douban's book and people API endpoints. Every public method ends in the
 * varargs getQuery, which joins parameter strings with "&" after a "?". Only search keywords are
 * URL-encoded; ids and ISBNs are concatenated as given.
 */
package com.norsafen.DoubanBooks.api;

import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Query {
	private static final String Keys = "q";
	private static final String StartID = "start-index";
	private static final String MaxResults = "max-results";
	
	public static String GetSearchBooksQuery(String keys, int startID, int maxResults) {
		return getQuery("http://api.douban.com/book/subjects", keys, startID, maxResults);
	}
	
	/**
	 * Prefers mID over mIsbn and throws RuntimeException when both are null; no paging parameters
	 * are added.
	 */
	public static String GetBookQuery(BookEntry book) {
		String query;
		
		if (book.mID!=null) {
			query = getQuery("http://api.douban.com/book/subject/" + book.mID);
		}
		else if (book.mIsbn!=null) {
			query = getQuery("http://api.douban.com/book/subject/isbn/" + book.mIsbn);
		}
		else {
			throw new RuntimeException();
		}
		
		return query;
	}

	public static String GetSearchBookReviewsQuery(String bookID, int startID, int maxResults) {
		return getQuery(String.format("http://api.douban.com/book/subject/%s/reviews", bookID), 
	                    startID, maxResults);
	}

	public static String GetSearchReadersQuery(String keys, int startID, int maxResults) {
		return getQuery("http://api.douban.com/people", keys, startID, maxResults);
	}

	public static String GetReaderQuery(String readerID) {
		return getQuery("http://api.douban.com/people/" + readerID);
	}
	
	/**
	 * UTF-8 is always available to URLEncoder, so the catch is treated as unreachable; if it ever
	 * ran, the result would be null.
	 */
	private static String getQuery(String prefix, String keys, int startID, int maxResults) {
		String query;
		try {
			query = getQuery(prefix, 
                             Keys + "=" + URLEncoder.encode(keys, "UTF-8"), 
                             StartID + "=" + startID, 
                             MaxResults + "=" + maxResults);
		}
		catch (UnsupportedEncodingException e) {
			assert(false);
			query = null;
		}
		
		return query;
	}

	private static String getQuery(String prefix, int startID, int maxResults) {
		return getQuery(prefix, StartID + "=" + startID, MaxResults + "=" + maxResults);
	}
	
	/**
	 * Parameters keep their argument order in the joined string.
	 */
	private static String getQuery(String prefix, String... values) {
		ArrayList<String> sList = new ArrayList<String>();
		for(String v : values)
			sList.add(v);
		String postfix =  StringWrapper.Join(sList, "&");
		
		return prefix + "?" + postfix;
	}

}
