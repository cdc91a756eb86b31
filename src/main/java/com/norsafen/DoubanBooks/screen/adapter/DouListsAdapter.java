/*
 * Shows each DouListEntry as a row with its title in the header color and its recommendation
 * count. It uses only ItemsAdapter's windowing, with no sorting or image loading.
 */
package com.norsafen.DoubanBooks.screen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.data.DouListEntry;
import com.norsafen.DoubanBooks.screen.ItemsScreen;

import java.util.ArrayList;

public class DouListsAdapter extends ItemsAdapter<DouListEntry>
{
	public DouListsAdapter(ItemsScreen itemsScreen, ListView listView, ArrayList<DouListEntry> infoList)
	{
		super(itemsScreen, listView, infoList);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused, and both text views are set again for the new item.
		View resultView = convertView;
		if (resultView == null)
		{
			LayoutInflater vi = (LayoutInflater)mItemsScreen.GetActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resultView = vi.inflate(R.layout.reader_doulist_item, null);
		}

		TextView title = (TextView)resultView.findViewById(R.id.title);
		title.setText(mItemsList.get(position).mTitle);
		title.setTextColor(mListView.getContext().getResources().getColor(R.color.header));
		TextView recommend = (TextView)resultView.findViewById(R.id.recommend);
		// The count is followed by a suffix meaning "people recommend", so 12 shows as "12人推荐".
		recommend.setText(mItemsList.get(position).mRecommend + "人推荐");

		return resultView;
	}
}
