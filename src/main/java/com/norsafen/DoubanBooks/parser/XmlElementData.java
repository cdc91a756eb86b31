/*
 * Holds the name, text and attributes of the child element being captured, and answers rule
 * queries against it. A query format is "tag ?k=v ... attr ...": the first word is skipped, each
 * leading ?k=v must match an attribute exactly, and the remaining words name attributes to return.
 * If no names remain, the text content is returned. preProcess checks the conditions and reports
 * where the attribute names begin, so both query methods share that logic. XmlParser reuses one
 * instance and overwrites it as each captured element starts.
 */
package com.norsafen.DoubanBooks.parser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class XmlElementData
{

	/**
	 * 保存当前节点的名称
	 */
	public String mTag;

	/**
	 * 保存节点中的文字或字符串内容
	 */
	public String mChars;

	/**
	 * 设置本节点的属性列表
	 */
	public void SetAttributes(Attributes att)
	{
		// Cleared so attributes of the previous element cannot match this one's rules.
		mAttributes.clear();
		for(int id = 0; id < att.getLength(); id++)
			mAttributes.put(att.getLocalName(id), att.getValue(id));
	}

	/**
	 * 获取本节点的值。 format的形式为"标签名 ?key=value ... 属性名"：
	 * 每个?key=value表示本节点必须含有该属性且值相等，否则返回null；
	 * 其后如果还有属性名，则返回该属性的值，否则返回节点的文字内容。
	 */
	public String QueryValue(String format)
	{
		String result = null;

		FormatStringPreProcessor preProcessResult = preProcess(format);
		if(!preProcessResult.mOK)
			return null;

		// 执行转化工作
		int traverseID = preProcessResult.mTraverseID;
		if(-1 == traverseID)// 没有要查询的属性，直接返回节点的内容
		{
			result = mChars;
		}
		else
		{
			// Everything after that space is taken as one attribute name; e.g. "a ?x=1 href" gives
			// key "href".
			String key = format.substring(traverseID + 1);
			result = mAttributes.get(key);
		}
		return result;
	}

	/**
	 * 和QueryValue一样，但是适用于查询多个属性名（以空格分隔）的情况。 成功返回
	 * <code>ArrayList&lt;String&gt;</code>，条件不匹配或者不拥有相应属性时返回
	 * <code>null</code>。
	 */
	public ArrayList<String> QueryValues(String format)
	{
		ArrayList<String> result = null;

		FormatStringPreProcessor preProcessResult = preProcess(format);
		if(!preProcessResult.mOK)
			return null;

		result = new ArrayList<String>();

		// 执行转化工作
		int traverseID = preProcessResult.mTraverseID;
		if(-1 == traverseID)// 没有要查询的属性，直接返回节点的内容
		{
			result.add(mChars);
		}
		else
		{
			String key;
			// Example: "link href title" starts at 4, reads "href" up to the space at 9, then
			// "title" to the end of the string.
			while(-1 != traverseID)
			{
				int beg = traverseID + 1;
				traverseID = format.indexOf(' ', beg + 1);
				if(-1 == traverseID)// 已经到达format尾巴了
				{
					key = format.substring(beg);
				}
				else
				{
					key = format.substring(beg, traverseID);
				}
				String resultItem = mAttributes.get(key);
				if(resultItem != null)
				{
					result.add(resultItem);
				}
				else
				{
					// One missing attribute discards the whole list, rather than returning only
					// the ones found.
					return null;
				}
			}
		}
		return result;
	}

	/**
	 * 处理所有的?key=value条件，如果遇到本节点没有的key，或者属性值对不上，结果的mOK为false。
	 * 结果中的mTraverseID为最后处理到的空格位置，==-1时表示没有要查询的属性名。
	 */
	private FormatStringPreProcessor preProcess(String format)
	{
		FormatStringPreProcessor result = new FormatStringPreProcessor();

		// The space after the tag name; -1 means the format is a bare tag, so the text content is
		// returned.
		int end = format.indexOf(' ');

		// 循环处理所有的?key=value字段
		while(end != -1 && format.codePointAt(end + 1) == COND)
		{
			int beg = end + 2;
			int equalPos = format.indexOf(EQUAL, beg + 1);
			// Trace "link ?rel=alternate href": beg 6 and '=' at 9 give key "rel", then the value
			// runs to the space at 19, giving "alternate"; the loop stops because 'h' follows.
			String key = format.substring(beg, equalPos);
			if(!mAttributes.containsKey(key))
			{
				result.mOK = false;
				return result;
			}
			end = format.indexOf(' ', equalPos + 1);
			String val = format.substring(equalPos + 1, end == -1 ? format.length() : end);
			if(!mAttributes.get(key).equals(val))
			{
				result.mOK = false;
				return result;
			}
		}

		// The space before the first attribute name, or -1 if no names follow the conditions.
		result.mTraverseID = end;
		return result;
	}

	private HashMap<String, String> mAttributes = new HashMap<String, String>();

	private static final char DELIM = ' ';
	private static final char COND = '?';
	private static final char EQUAL = '=';

	class FormatStringPreProcessor
	{
		/**
		 * mOK stays true unless a condition fails; mTraverseID is always set before a successful
		 * return.
		 */
		public boolean mOK = true;
		public int mTraverseID = 0;
	}
}
