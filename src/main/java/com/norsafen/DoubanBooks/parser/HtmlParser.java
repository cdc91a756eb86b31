/*
 * Fetches web pages over a URLConnection, decodes them as UTF-8, and pulls out the text between a
 * begin marker and an end marker. The markers can be searched in a string already in memory
 * (GetTagContents) or while the page is still streaming (GetHtmlContents through ReadParser). The
 * streaming path reads 1000-char chunks and stops once the end marker appears, so the rest of the
 * page is never read. TagContents returns a resume position, so callers can walk through
 * successive matches in the same text.
 */
package com.norsafen.DoubanBooks.parser;

import com.norsafen.DoubanBooks.common.StringWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class HtmlParser
{
	/**
	 * Result of one in-memory search: the trimmed text between the markers, plus the index where
	 * the next search may begin.
	 */
	public static class TagContents
	{
		public String mTagContents;// 标签内容。
		public int mNextSearchStart;// 后一个位置，下次找下一个标签内容时可以从此处开始搜索。
	}

	/**
	 * 从给定的开始位置向后寻找beg和end，返回其中间的内容，并将下次搜索的开始位置设为end所在的位置
	 * （greatNextStart为true时设为end之后的位置）。 如果beg为null或空，则从htmlContents的开头出发找end；
	 * 如果end为null或空，则内容一直取到htmlContents末尾。
	 * 如果htmlContents不包含beg或end的话，返回<code>null</code>
	 */
	public static TagContents GetTagContents(String htmlContents, int begin, String beg, String end, boolean greatNextStart)
	{
		// With an empty beg, b stays 0, so the begin argument is ignored and end is searched from
		// the start of the text.
		int b = 0;
		TagContents result = null;
		if(StringWrapper.HasContents(beg))
		{
			b = htmlContents.indexOf(beg, begin);
			if(b == -1)
				return null;
			b += beg.length();
		}

		int e = htmlContents.length();
		if(StringWrapper.HasContents(end))
		{
			// End is searched only after the begin marker, so an earlier copy of end is skipped;
			// e.g. beg "<b>" found at 10 gives b = 13 and the search for end starts at 13.
			e = htmlContents.indexOf(end, b);
			if(e == -1)
				return null;
		}

		result = new TagContents();
		// Only the returned text is trimmed; mNextSearchStart still counts positions in the
		// untrimmed text.
		result.mTagContents = htmlContents.substring(b, e).trim();
		// Moving past end stops the next search from matching the same end again; e.g. end "</b>"
		// at 20 gives 24. Without an end, the content already runs to the end of the text.
		if(greatNextStart && StringWrapper.HasContents(end))
			e += end.length();
		result.mNextSearchStart = e;
		return result;
	}

	/**
	 * 从给定的开始位置向后寻找beg和end，返回其中间的内容。
	 * 如果htmlContents不包含beg或end的话，返回<code>null</code>
	 */
	public static String GetTagContents(String htmlContents, int begin, String beg, String end)
	{
		// The resume position is thrown away here, so it does not matter whether it points past
		// end.
		TagContents tc = GetTagContents(htmlContents, begin, beg, end, false);
		return tc != null ? tc.mTagContents : null;
	}

	// 获取某个网页内容中介于beg和end之间的文本
	public static String GetHtmlContents(String htmlUrl, String beg, String end) throws IOException
	{
		URL url = new URL(htmlUrl);
		URLConnection urlConnection = url.openConnection();
		urlConnection.connect();

		String htmlContent = null;
		{
			InputStream is = urlConnection.getInputStream();
			ReadParser readParser = new ReadParser(is);
			// Parse closes the stream whether or not the markers are found.
			htmlContent = readParser.Parse(beg, end);
		}

		// A page without the markers yields "" rather than null; IO errors still propagate as
		// exceptions.
		htmlContent = htmlContent == null ? "" : htmlContent;
		return htmlContent;
	}

	/**
	 * 读取一个web上的指定文本。如果失败，返回null。
	 */
	public static String GetTagContentsNoException(String htmlUrl, String beg, String end)
	{
		String r = null;
		try
		{
			// Because GetHtmlContents never returns null, a null here only means an exception was
			// caught, such as a bad URL or a failed read.
			r = GetHtmlContents(htmlUrl, beg, end);
		}
		catch(Exception e)
		{
			r = null;
		}
		return r;
	}

	// 从htmlUrl链接读取所有内容
	public static String ReadAll(String htmlUrl) throws IOException
	{
		URL url = new URL(htmlUrl);
		URLConnection urlConnection = url.openConnection();
		urlConnection.connect();
		// The stream is closed by the overload below once it has been fully read.
		return ReadAll(urlConnection.getInputStream());
	}

	// 以UTF-8格式从某个网页的InputStream读取所有内容
	public static String ReadAll(InputStream isHtml) throws IOException
	{
		String result = "";
		InputStreamReader fReader = new InputStreamReader(isHtml, Encoding);

		try
		{
			while(true)
			{
				int readNum = -1;
				char[] buf = new char[ReadParser.BUF_SIZE];
				readNum = fReader.read(buf);
				if(readNum == -1)
					break;
				// Only readNum chars are appended, because read may fill the buffer only partly.
				result += new String(buf, 0, readNum);
			}
		}
		finally
		{
			// Both the reader and the stream are closed, after a read error too, so isHtml cannot
			// be read again afterwards.
			fReader.close();
			isHtml.close();
		}
		return result;
	}

	/**
	 * Reads a single stream for one marker search; Parse closes the stream, so each instance is
	 * used for one Parse call.
	 */
	private static class ReadParser
	{
		private static final int BUF_SIZE = 1000;
		// Each instance reads into its own buffer, so pages read at once on several threads stay apart.
		private char[] mBuffer = new char[BUF_SIZE];

		private InputStream mStream;
		private InputStreamReader mReader;

		public ReadParser(InputStream is)
		{
			try
			{
				mStream = is;
				mReader = new InputStreamReader(is, Encoding);
			}
			catch(UnsupportedEncodingException e)
			{
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw new RuntimeException("Unsupported encoding error!");
			}
		}

		public String Parse(String beg, String end) throws IOException
		{
			// The reader and the stream are closed after a read error too.
			try
			{
				String objStr = parseBeginTag(beg);// 读取文本直到碰到第一个begTag
				String result = parseEndTag(objStr, end);// 继续读取文本直到碰到第一个endTag
				return result;
			}
			finally
			{
				mReader.close();
				mStream.close();
			}
		}

		private String parseBeginTag(String beg) throws IOException
		{
			if(!StringWrapper.HasContents(beg))
			{
				// Nothing is read here; parseEndTag then starts from an empty string, so the
				// content runs from the start of the stream.
				return "";
			}

			String objStr = "";
			for(int readNum = mReader.read(mBuffer); -1 != readNum; readNum = mReader.read(mBuffer))
			{
				objStr += new String(mBuffer, 0, readNum);

				// 如果objStr的内容太少则还不能检查beginTag
				if(objStr.length() < beg.length())
				{
					continue;
				}

				int tagBegID = objStr.indexOf(beg);

				if(-1 == tagBegID)
				{
					// 不知道是否分块的时候把begtag分到两个块里面，所以这里就始终保留最后beg.length() -
					// 1个字节供下一块开头使用
					objStr = objStr.substring(objStr.length() - beg.length() + 1);
					continue;
				}

				// 找到beginTag后objStr也就包含之后的所有内容了
				objStr = objStr.substring(tagBegID + beg.length());
				// Text already read past the marker is kept as the start of the content.
				return objStr;
			}

			// The stream ended without the begin marker; parseEndTag passes this null on.
			return null;
		}

		private String parseEndTag(String begStr, String end) throws IOException
		{
			assert StringWrapper.HasContents(end);
			String objStr = begStr;
			if(begStr == null)
				return null;

			// 读取文本直到找到endTag
			int tagEndID = objStr.indexOf(end);
			if(tagEndID != -1)
			{
				objStr = objStr.substring(0, tagEndID);
				return objStr;
			}

			// Earliest index where end could still begin; e.g. 10 chars and end "</p>" give 7, so
			// the next search rescans only the last 3 chars plus the new chunk.
			tagEndID = objStr.length() - end.length() + 1;
			if(tagEndID < 0)
				tagEndID = 0;

			for(int readNum = mReader.read(mBuffer); -1 != readNum; readNum = mReader.read(mBuffer))
			{
				objStr += new String(mBuffer, 0, readNum);

				// Searching from tagEndID skips text already known to hold no end marker.
				tagEndID = objStr.indexOf(end, tagEndID);
				if(-1 != tagEndID)
				{
					objStr = objStr.substring(0, tagEndID);
					return objStr;
				}
				// 不知道是否分块的时候把endTag分到两个块里面，所以这里保留最后endTag.length() -
				// 1个字节供下一块结尾使用
				tagEndID = objStr.length() - end.length() + 1;
				if(tagEndID < 0)
					tagEndID = 0;
			}

			// The stream ran out before end was found, so the text read so far is dropped.
			return null;
		}
	}

	/**
	 * Charset used by both ReadAll and ReadParser.
	 */
	public static final String Encoding = "UTF-8";

}
