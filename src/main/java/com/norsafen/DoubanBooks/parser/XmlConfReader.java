/*
 * Reads a line-based rule file that maps XML element names to the fields to extract. A line
 * starting with "@" names an entry element, and the lines after it are rules for that element.
 * Each rule begins with a child element name, followed by the query format that XmlElementData
 * evaluates. XmlParser asks it whether an element starts an entry, whether a child has rules, and
 * to apply those rules to a child's captured data.
 */
package com.norsafen.DoubanBooks.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class XmlConfReader
{

	public XmlConfReader(InputStream isConf) throws IOException
	{
		readConf(isConf);
	}

	/**
	 * 读取配置解析规则
	 */
	private void readConf(InputStream isConf) throws IOException
	{
		// Reading again clears the previous rules instead of adding to them.
		if(mElemMap == null)
		{
			mElemMap = new HashMap<String, ArrayList<ConfItem>>();
		}
		else
		{
			mElemMap.clear();
		}
		// No charset is given, so the platform default is used to decode the file.
		InputStreamReader fReader = new InputStreamReader(isConf);
		BufferedReader reader = new BufferedReader(fReader);
		String majorElement = "";// 当前的major element是谁
		for(String line = reader.readLine(); line != null; line = reader.readLine())
		{
			if(line.length() == 0)
				continue;

			if(line.startsWith("@"))
			{
				// Later rule lines go to this element; a repeated "@" line for the same name
				// replaces its earlier rules.
				mElemMap.put((majorElement = line.substring(1)), new ArrayList<ConfItem>());
			}
			else
			{
				// A rule line before the first "@" line finds no list under "", which throws a
				// NullPointerException out of the constructor.
				mElemMap.get(majorElement).add(new ConfItem(line));
			}
		}

		reader.close();
		fReader.close();
	}

	/**
	 * 该元素是否代表一个词条（即entity Element）
	 */
	public boolean HasMajorElement(String majorElem)
	{
		return mElemMap.containsKey(majorElem);
	}

	/**
	 * 该元素及其belongTo对应的entity中是否有一个sub Element等于给定的subElem
	 */
	public boolean HasSubElement(String subElem, String majorElem)
	{
		// An unknown entry element simply gives false.
		ArrayList<ConfItem> confItem = mElemMap.get(majorElem);
		if(confItem != null)
		{
			for(int id = 0; id < confItem.size(); id++)
				if(confItem.get(id).mTag.equals(subElem))
					return true;
		}
		return false;
	}

	/**
	 * 根据已有规则访问elemData，解析出一个词条数据域
	 */
	public HashMap<String, String> ParseElementData(String subElem, String majorElem, XmlElementData elemData)
	{
		HashMap<String, String> result = new HashMap<String, String>();

		// The entry element must be known; XmlParser calls this only after HasSubElement returned
		// true.
		for(Iterator<ConfItem> itor = mElemMap.get(majorElem).iterator(); itor.hasNext();)
		{
			ConfItem item = itor.next();
			if(item.mTag.equals(subElem))
			{
				ArrayList<String> values = elemData.QueryValues(item.mFormatString);
				// The whole rule line is the output key, so two rules for the same child with
				// different conditions stay under separate keys.
				KeyResults.AppendKeyValues(result, item.mFormatString, values);
			}
		}
		return result;
	}

	/**
	 * 存储一个元素的配置数据
	 */
	class ConfItem
	{
		/**
		 * 标签名，即格式串中第一个空格之前的部分
		 */
		public String mTag;
		/**
		 * 输出键规则，即配置文件中的整行
		 */
		public String mFormatString;

		public ConfItem(String format)
		{
			mFormatString = format;
			mTag = getTag(format);
		}

		private String getTag(String format)
		{
			// Example: "link ?rel=alternate href" gives the tag "link".
			int delimID = format.indexOf(' ');
			if(delimID == -1)
				delimID = format.length();
			return format.substring(0, delimID);
		}
	}

	/**
	 * key是element名称，value是这个element中的需要解析的数据
	 */
	private HashMap<String, ArrayList<ConfItem>> mElemMap;
}
