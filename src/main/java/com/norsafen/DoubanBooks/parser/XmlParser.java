/*
 * A SAX handler that turns an XML document into entries by following XmlConfReader rules. Each
 * element named by an "@" rule opens a new, empty entry map. Each direct child of that element
 * that has rules is captured, attributes and text, into the shared XmlElementData. On the child's
 * end tag, the rules turn it into key/value pairs merged into the latest entry of that kind. A
 * stack of ElemInfo records, for each open element, whether it is an entry element or a captured
 * child. ParseXml sets up a namespace-aware reader and returns a map from entry name to its list
 * of entries.
 */
package com.norsafen.DoubanBooks.parser;

import com.norsafen.DoubanBooks.common.StringWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser extends DefaultHandler
{
	/**
	 * Flags for one open element, pushed at its start tag and popped at its end tag.
	 */
	class ElemInfo
	{
		public ElemInfo(String tag)
		{
			mTag = tag;
		}

		public String mTag;
		public boolean mInMajorElem = false;// 本元素是否位于一个词条的内部
		public boolean mInSubElem = false;

		public void SetInSubElem(boolean inSub)
		{
			// Marking a captured child also marks it as inside an entry; clearing the flag leaves
			// mInMajorElem unchanged.
			if(inSub)
			{
				mInSubElem = true;
				mInMajorElem = true;
			}
			else
			{
				mInSubElem = false;
			}
		}
	}

	/**
	 * @param isConf xml词条格式配置文件
	 */
	public XmlParser(InputStream isConf) throws IOException
	{
		mConf = new XmlConfReader(isConf);
		mElemStack = new Stack<ElemInfo>();
		mElemData = new XmlElementData();
		mAllEntry = new HashMap<String, ArrayList<HashMap<String, String>>>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Both flags start false, so an unmatched child of an entry is not inside an entry, and
		// its own children are ignored.
		ElemInfo elemInfo = new ElemInfo(localName);
		if(inMajorElement())
		{
			if(inSubElement())
			{// 只处理major element的直接子元素
				// A child nested inside a captured child aborts the parse, so ParseXml returns
				// null.
				throw new SAXException("只能处理major element的直接sub element！" + localName);
			}

			// The top of the stack here is the entry element itself, since a captured child would
			// already have thrown above.
			if(mConf.HasSubElement(localName, mElemStack.peek().mTag))
			{
				elemInfo.SetInSubElem(true);
				mElemData.mTag = localName;
				mElemData.SetAttributes(attributes);
				// The text is reset so only this child's characters are collected.
				mElemData.mChars = "";
			}
		}
		// Checked at any depth, so an element can be a captured child and also start a new entry.
		if(mConf.HasMajorElement(localName))
		{
			elemInfo.mInMajorElem = true;
			startEntry(localName);
		}

		// Pushed only after the checks, so inMajorElement and inSubElement look at the parent.
		mElemStack.add(elemInfo);
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if(inSubElement())
		{
			// SAX may deliver one text node in several calls, so the pieces are appended.
			mElemData.mChars += new String(ch, start, length);
		}
		super.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		ElemInfo topElemInfo = mElemStack.pop();
		if(topElemInfo.mTag != localName)
			throw new SAXException("Element stack不匹配！");

		if(topElemInfo.mInSubElem)
		{
			// After the pop, the top of the stack is the entry element that owns this child.
			String majorElem = mElemStack.peek().mTag;
			HashMap<String, String> entryItems = mConf.ParseElementData(localName, majorElem, mElemData);
			addEntryItems(entryItems, majorElem);
		}
		super.endElement(uri, localName, qName);
	}

	private void startEntry(String majorElem)
	{
		// Lists are created on first use, and every entry start adds an empty map, even if no
		// child values are found later.
		if(mAllEntry.get(majorElem) == null)
		{
			mAllEntry.put(majorElem, new ArrayList<HashMap<String, String>>());
		}
		ArrayList<HashMap<String, String>> majorElemVec = mAllEntry.get(majorElem);
		majorElemVec.add(new HashMap<String, String>());
	}

	private void addEntryItems(HashMap<String, String> entryItems, String majorElem)
	{
		ArrayList<HashMap<String, String>> oldEntryItems = mAllEntry.get(majorElem);
		// Values from repeated children under the same rule key are joined with " / " in the
		// latest entry.
		KeyResults.AppendKeyValues(oldEntryItems.get(oldEntryItems.size() - 1), entryItems);
	}

	private boolean inMajorElement()
	{
		return !mElemStack.empty() ? mElemStack.peek().mInMajorElem : false;
	}

	private boolean inSubElement()
	{
		return !mElemStack.empty() ? mElemStack.peek().mInSubElem : false;
	}

	public HashMap<String, ArrayList<HashMap<String, String>>> GetParseResult()
	{
		// The same map the handler fills, not a copy.
		return mAllEntry;
	}

	public static HashMap<String, ArrayList<HashMap<String, String>>> ParseXml(String xmlUrl, InputStream isConf) throws IOException
	{
		URL url = new URL(xmlUrl);
		InputStream xmlStream = url.openStream();
		try
		{
			return ParseXml(xmlStream, isConf);
		}
		finally
		{
			// The XML stream is closed here even when parsing fails.
			xmlStream.close();
		}
	}

	public static HashMap<String, ArrayList<HashMap<String, String>>> ParseXml(InputStream xmlStream, InputStream isConf) throws IOException
	{
		try{
			// A new handler per call, so the element stack and results are never shared between
			// parses.
			XmlParser xmlParser = new XmlParser(isConf);
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// The parse rules match local names, which a reader reports only when namespace aware
			xr.setFeature("http://xml.org/sax/features/namespaces", true);
			// 不解析外部实体
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(SAXException e)
			{
				// 解析器不支持这些特性时沿用其默认设置
			}
			xr.setContentHandler(xmlParser);
			// IOException from parse is not caught and reaches the caller.
			xr.parse(new InputSource(xmlStream));
			return xmlParser.GetParseResult();
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		// Reached only after a SAX or parser configuration error.
		return null;
	}

	/**
	 * Writes each entry element name, then each entry's index and its "key -> value" lines, with a
	 * blank line after each name; the order follows HashMap iteration.
	 */
	public static StringBuffer GetString(HashMap<String, ArrayList<HashMap<String, String>>> allEntry)
	{
		StringBuffer result = new StringBuffer("");
		for(Iterator<Map.Entry<String, ArrayList<HashMap<String, String>>>> itorAll = allEntry.entrySet().iterator(); itorAll.hasNext();)
		{
			Map.Entry<String, ArrayList<HashMap<String, String>>> entryAll = itorAll.next();
			String majorElemKey = entryAll.getKey();
			StringWrapper.AddLine(result, majorElemKey);

			ArrayList<HashMap<String, String>> allMajorItems = entryAll.getValue();
			for(int id = 0; id < allMajorItems.size(); id++)
			{
				StringWrapper.AddLine(result, id + "");
				HashMap<String, String> majorItem = allMajorItems.get(id);
				for(Iterator<Map.Entry<String, String>> itorItem = majorItem.entrySet().iterator(); itorItem.hasNext();)
				{
					Map.Entry<String, String> entryItem = itorItem.next();
					String key = entryItem.getKey();
					String val = entryItem.getValue();
					StringWrapper.AddLine(result, key + " -> " + val);
				}
			}
			StringWrapper.AddLine(result, "");
		}
		return result;
	}

	/**
	 * 记录elements的status
	 */
	private Stack<ElemInfo> mElemStack;

	/**
	 * key是major element名称，value中每个词条是一个HashMap，其key是解析规则，value是"value1 / value2 / value3"。
	 * mAllEntry是所有结果。
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> mAllEntry;

	/**
	 * 保存当前节点的信息
	 */
	private XmlElementData mElemData;

	/**
	 * 词条配置文件
	 */
	private XmlConfReader mConf;
}
