/*
 * Extracts an ordered list of values from HTML text by following begin/end marker rules read from
 * a line-based config stream. In that stream a line holds "beg, end" or just "beg", a tab-prefixed
 * line adds a pair to the previous group, "#" starts a comment and a "*" prefix marks a pair
 * optional. ParseHtmlTags walks the groups in order and moves one cursor forward through the text.
 * A one-pair group yields a single value; a larger group repeats once per entry, with its first
 * pair locating the entry. Optional pairs are queued and resolved only when the next required pair
 * is found, and a missing one yields null, so result positions stay aligned with the config.
 */
package com.norsafen.DoubanBooks.parser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

// 提供一系列对网页内容的解析方法
public class HtmlTagsParser
{
	/**
	 * One config line: a begin marker, an end marker that may be null, and the optional flag.
	 */
	private static class HtmlTagPair
	{
		public String mBegTag;
		public String mEndTag;
		public boolean mOptional;// 标志该TagPair是否是可选的

		public HtmlTagPair(String beg, String end, boolean optional)
		{
			mBegTag = beg;
			mEndTag = end;
			mOptional = optional;
		}
	}

	/**
	 * Optional pairs waiting to be resolved, plus the index where their search span starts; this
	 * state carries across groups and entries.
	 */
	private static class OptionalTags
	{
		public String mContents;
		public ArrayList<HtmlTagPair> mOptionalTags = new ArrayList<HtmlTagPair>();
		public int mBegID;
	}

	/**
	 * 根据给定的获取顺序conf，提取htmlContents中的特定内容，返回提取结果。 nums的值依次指明每个含有多个HtmlTagPair的conf项
	 * 重复提取的次数。 如果nums的长度是0，则每个这样的conf项都一直向下提取直到找不到为止。
	 */
	public static ArrayList<String> ParseHtmlTags(String htmlContents, int begID, ArrayList<ArrayList<HtmlTagPair>> conf, int ... nums)
	{
		// With no nums, every multi-pair group repeats until its first begin marker is no longer
		// found.
		boolean ParseAll = false;
		if(nums.length == 0)
			ParseAll = true;

		OptionalTags optionalTags = new OptionalTags();
		optionalTags.mContents = htmlContents;
		int nextItemID = begID;
		ArrayList<String> result = new ArrayList<String>();
		// numsID advances only for multi-pair groups, so nums[k] is the count for the k-th such
		// group.
		for(int i = 0, numsID = 0; i < conf.size(); i++)
		{
			ArrayList<HtmlTagPair> nodes = conf.get(i);
			{
				int subLen = nodes.size();
				assert subLen >= 1;
				HtmlTagPair subNode0 = nodes.get(0);
				if(subNode0.mOptional)// 出现可选的Tag的话直接标记开始位置（后来一次处理）
				{
					// The cursor does not move while optional pairs are queued, so consecutive
					// optional pairs share this start.
					optionalTags.mBegID = nextItemID;
					optionalTags.mOptionalTags.add(subNode0);
					continue;
				}

				if(subLen == 1)// 普通情况
				{
					// Passing true moves the cursor past the end marker, so the next pair cannot
					// match the same text again.
					HtmlParser.TagContents tc = HtmlParser.GetTagContents(htmlContents, nextItemID, subNode0.mBegTag, subNode0.mEndTag, true);
					// A required tag missing from the page ends the parse with the values found so far.
					if(tc == null)
						return result;
					// Queued optional values are added before this required value, keeping results
					// in config order; their span runs from the queued start to just past this
					// match.
					if(optionalTags.mOptionalTags.size() > 0)
						processOptionalTags(optionalTags, tc.mNextSearchStart, result);
					result.add(tc.mTagContents);
					nextItemID = tc.mNextSearchStart;
					continue;
				}
			}

			// 逐条处理词条
			int itemNum = 0;
			while(ParseAll || itemNum < nums[numsID])
			{// 处理nums[numsID]个词条
				// subNode0肯定是非可选的
				HtmlTagPair subNode0 = nodes.get(0);
				// 找到词条
				int entryStartPos = htmlContents.indexOf(subNode0.mBegTag, nextItemID);
				if(entryStartPos == -1)// 找到尾部了
					break;
				nextItemID = entryStartPos + subNode0.mBegTag.length();

				// 提取词条中的内容
				for(int subID = 1; subID < nodes.size(); subID++)
				{
					HtmlTagPair subNode = nodes.get(subID);
					if(subNode.mOptional)// 关于可选词条的处理
					{
						optionalTags.mBegID = nextItemID;
						optionalTags.mOptionalTags.add(subNode);
						continue;
					}

					HtmlParser.TagContents subtc = HtmlParser.GetTagContents(htmlContents, nextItemID, subNode.mBegTag, subNode.mEndTag, true);
					// A missing sub-value ends the whole parse, even in mid-entry, and returns the
					// values found so far.
					if(subtc == null)
						return result;
					if(optionalTags.mOptionalTags.size() > 0)
						processOptionalTags(optionalTags, subtc.mNextSearchStart, result);
					result.add(subtc.mTagContents);
					nextItemID = subtc.mNextSearchStart;
				}
				itemNum++;

			}
			// In ParseAll mode nums is empty, so numsID stays 0 and is never read.
			if(!ParseAll)
			{
				numsID++;
			}
		}
		// Optional pairs still queued here had no later required match and are not added.
		return result;
	}

	/**
	 * 在mBegID到endID之间依次提取各个可选标签的内容放入result中，找不到的放入null。
	 */
	private static void processOptionalTags(OptionalTags optionalTags, int endID, ArrayList<String> result)
	{
		// Searches run inside this span only, so contentsID is relative to the span, not to the
		// full text.
		String contents = optionalTags.mContents.substring(optionalTags.mBegID, endID);
		int contentsID = 0;
		for(int id = 0; id < optionalTags.mOptionalTags.size(); id++)
		{
			HtmlTagPair tag = optionalTags.mOptionalTags.get(id);
			HtmlParser.TagContents tc = HtmlParser.GetTagContents(contents, contentsID, tag.mBegTag, tag.mEndTag, true);
			if(tc != null)
			{
				result.add(tc.mTagContents);
				// A miss leaves contentsID unchanged, so the next optional pair is searched from
				// the same point.
				contentsID = tc.mNextSearchStart;
			}
			else
				result.add(null);

		}
		// Emptied so the next batch starts fresh; mBegID is reset when the next optional pair is
		// queued.
		optionalTags.mOptionalTags.clear();
	}

	public static ArrayList<String> ParseHtmlTags(String htmlContents, String begString, String endString, InputStream isConf)
	{
		ArrayList<String> result = null;

		// Only the first beg..end section of the page is parsed.
		String subContents = HtmlParser.GetTagContents(htmlContents, 0, begString, endString);
		if(subContents != null)
		{
			try{
				// No nums are passed, so each multi-pair group repeats until exhausted; any
				// exception here is logged and the method returns null.
				result = ParseHtmlTags(subContents, 0, ReadConfStructure(isConf));
			}
			catch(Exception e)
			{
				Log.e("HtmlTagsParser", String.valueOf(e.getMessage()));
			}
		}

		return result;
	}

	/**
	 * 从文件中读取conf，返回conf
	 */
	public static ArrayList<ArrayList<HtmlTagPair>> ReadConfStructure(InputStream isConf)
	{
		try
		{
			InputStreamReader fReader = new InputStreamReader(isConf, Encoding);
			BufferedReader reader = new BufferedReader(fReader);
			final int delimLen = DelimKey.length();
			ArrayList<ArrayList<HtmlTagPair>> result = new ArrayList<ArrayList<HtmlTagPair>>();
			for(String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Blank lines and lines starting with "#" are skipped.
				if(line.length() == 0 || line.startsWith(CommentKey))
					continue;

				// 格式有两种，要么是beg +delim+ end，要么只有beg
				String begHtmlTag = null;
				String endHtmlTag = null;
				boolean sub = false;
				boolean optional = false;

				{// 取得sub信息，beg信息、end信息
					int delimID = 0;
					if(line.startsWith(SubKey))
					{
						sub = true;
						delimID++;
					}
					// The search starts after the tab of a sub line; e.g. "\t<a>, </a>" puts the
					// delimiter at 4, giving beg "<a>" and end "</a>".
					delimID = line.indexOf(DelimKey, delimID);

					if(delimID != -1)
					{// beg +delim+ end都有
						begHtmlTag = line.substring(sub ? 1 : 0, delimID);
						// The "*" prefix is recognised only on lines that have a delimiter; on a
						// begin-only line it stays part of the marker.
						optional = begHtmlTag.startsWith(OptionalKey);
						if(optional)
						{
							begHtmlTag = begHtmlTag.substring(OptionalKey.length());// 去掉星号标识
						}
						endHtmlTag = line.substring(delimID + delimLen);
					}
					else
					{// 只有beg
						// End stays null here; for a group's first pair only the begin marker is
						// used anyway.
						begHtmlTag = line.substring(sub ? 1 : 0);// 连end都没有，所以end就不管了
					}
				}

				if(sub)
				{
					// A tab line before any group line has no group to join, so get(-1) throws and
					// the method returns null.
					result.get(result.size() - 1).add(new HtmlTagPair(begHtmlTag, endHtmlTag, optional));
				}
				else
				{
					ArrayList<HtmlTagPair> nodes = new ArrayList<HtmlTagPair>();
					nodes.add(new HtmlTagPair(begHtmlTag, endHtmlTag, optional));
					result.add(nodes);
				}
			}

			reader.close();
			fReader.close();

			return result;
		}
		catch(Exception e)
		{
			// On any read or format error the error is printed and null is returned, so callers
			// get no partial config.
			e.printStackTrace();
			return null;
		}
	}

	// conf文件中用到的标记
	private static final String CommentKey = "#";
	/**
	 * A single tab, which is why the parsing above strips exactly one char from sub lines.
	 */
	private static final String SubKey = "\t";
	private static final String DelimKey = ", ";
	private static final String OptionalKey = "*";

	// 规定读取conf文件的编码
	private static final String Encoding = "UTF-8";
}
