/*
 * Merges string values into a map, joining a new value onto an existing value for the same key
 * with " / "; e.g. "A" then "B" gives "A / B". Null or empty values are skipped, so they never add
 * a stray separator. The list and map overloads both feed this single-value merge.
 */
package com.norsafen.DoubanBooks.parser;

import com.norsafen.DoubanBooks.common.StringWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class KeyResults
{
	public static void AppendKeyValues(HashMap<String, String> kvMap, String key, String values)
	{
		if(values == null || (values.length() == 0))
			return;

		// 如果原先已经有结果了
		String existingValues = kvMap.get(key);
		if(existingValues == null)
		{
			kvMap.put(key, values);
		}
		else
		{
			kvMap.put(key, existingValues + " / " + values);
		}
	}

	public static void AppendKeyValues(HashMap<String, String> kvMap, String key, ArrayList<String> values)
	{
		// The list becomes one string before the merge; if that string is null or empty, nothing
		// is stored.
		String str = StringWrapper.Join(values, " / ");
		AppendKeyValues(kvMap, key, str);
	}

	public static void AppendKeyValues(HashMap<String, String> dstMap, HashMap<String, String> srcMap)
	{
		// Each source entry is appended to the destination, so keys present in both end up with
		// both values joined.
		Iterator<Map.Entry<String, String>> iter = srcMap.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			AppendKeyValues(dstMap, entry.getKey(), entry.getValue());
		}
	}
}
