/*
 * Provides string helpers for joining, splitting, trimming custom character sets, checking whether
 * every character of a string falls in a given set, taking URL tails and rendering HTML. The
 * helpers mostly return null for null or empty input rather than throwing.
 */
package com.norsafen.DoubanBooks.common;

import android.text.Html;

import java.util.ArrayList;

public class StringWrapper {
	
	/**
	 * These sets include the full-width space alongside the ASCII space, for use as strip
	 * character sets.
	 */
	static final public String Spaces = " " + "　";
	static final public String ExtraSpaces = "\t\n\r";
	static final public String AllSpaces = " " + ExtraSpaces + "　";
	
	static public boolean HasContents(CharSequence s) {
		return s != null && s.length() > 0;
	}
	
	/**
	 * Returns null for a null or empty list. For ["a","b"] with "," it returns "a,b", with no
	 * delimiter after the last item.
	 */
	static public String Join(ArrayList<String> sList, String delim) {
		String result;
		if (sList == null || sList.isEmpty()) {
			result = null;
		} else {
			result = "";
			final int len = sList.size();
			for (int id = 0; id < len; id++) {
				result += sList.get(id);
				if (id != len - 1) {
					result += delim;
				}
			}
		}
		return result;
	}
	
	/**
	 * Trims each piece and drops empty ones, so "a, ,b" split on "," gives ["a","b"]. Null or
	 * empty input returns null, not an empty list.
	 */
	static public ArrayList<String> Split(String values, String delim) {
		if (HasContents(values)) {
			ArrayList<String> result = new ArrayList<String>();
			int beg = 0;
			int delimPos = values.indexOf(delim, beg);
			while (-1 != delimPos) {
				if (delimPos > beg) {
					String candidate = values.substring(beg, delimPos);
					candidate = candidate.trim();
					if (candidate.length() > 0) {
						result.add(candidate);
					}
				}
				beg = delimPos + delim.length();
				delimPos = values.indexOf(delim, beg);
			}
			String candidate = values.substring(beg);
			candidate = candidate.trim();
			if (candidate.length() > 0) {
				result.add(candidate);
			}
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Removes leading characters found in begChars and trailing characters found in endChars. If
	 * every character is stripped, the result is "". A null or empty str is returned unchanged.
	 */
	static public String strip(String str, String begChars, String endChars) {
		if (HasContents(str)) {
			int beg = GetFirstNot(str, 0, begChars);
			if (beg == -1) {
				str = "";
			} else {
				int end = GetLastFirstNot(str, endChars);
				if (end >= beg) {
					str = str.substring(beg, end + 1);
				} else {
					str = "";
				}
			}
		}
		return str;
	}
	
	static public int GetFirstNot(String str, int start, String chars) {
		int id = start;
		while (id < str.length()) {
			if (chars.indexOf(str.charAt(id)) == -1) {
				return id;
			} else {
				++id;
			}
		}
		return -1;
	}
	
	/**
	 * Scans backward from the end and returns the index of the last character not in chars, or -1
	 * if there is none.
	 */
	static public int GetLastFirstNot(String str, String chars) {
		assert str != null && StringWrapper.HasContents(chars);
		int id = str.length() - 1;
		while (id > -1) {
			if (chars.indexOf(str.charAt(id)) == -1) {
				return id;
			} else {
				--id;
			}
		}
		return -1;
	}
	
	static public void AddLine(StringBuffer dst, String src) {
		if (HasContents(src)) {
			dst.append(src + "\n");
		}
	}
	
	/**
	 * Returns false for an empty a. Otherwise each character of a must appear somewhere in b.
	 */
	static public boolean AInB(String a, String b) {
		if (HasContents(a)) {
			for (int id = 0; id < a.length(); ++id) {
				if (b.indexOf(a.codePointAt(id)) == -1) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only checks the character set, not the layout, so "--" counts as a date.
	 */
	static public boolean IsDate(String s) {
		return AInB(s, "1234567890-/年月日");
	}
	
	static public boolean IsNum(String s) {
		return AInB(s, "1234567890");
	}
	static public boolean IsPriceNum(String s) {
		return AInB(s, "1234567890.");
	}
	
	/**
	 * Ignores one trailing slash. For "a/b/", lastIndexOf('/', 2) is 1, giving substring(2, 3) =
	 * "b".
	 */
	static public String GetUrlLastItem(String url) {
		final int len = url.length();
		return '/' == url.charAt(len - 1) ?
				url.substring(url.lastIndexOf('/', len - 2) + 1, len - 1) :
				url.substring(url.lastIndexOf('/') + 1);
	}
	
	static public CharSequence FormatHtmlString(String s) {
		return HasContents(s) ? Html.fromHtml(s) : null;
	}
	
	
}
