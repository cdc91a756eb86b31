/*
 * A list adapter that shows a window of a shared list. getCount is the window size, and positions
 * are shifted by the window start before indexing the list. Subclasses may sort the list in the
 * constructor and may run secondary work through the StartSecondaryTask and CancelSecondaryTask
 * hooks, which do nothing here.
 */
package com.norsafen.DoubanBooks.screen.adapter;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.norsafen.DoubanBooks.screen.ItemsScreen;

import java.util.ArrayList;

public abstract class ItemsAdapter<T> extends BaseAdapter
{
	protected ArrayList<T> mItemsList;
	protected int mItemsStartID; // Records the start id of the total list
	protected int mItemsNum;
	protected ItemsScreen mItemsScreen;
	protected ListView mListView;

	public ItemsAdapter(ItemsScreen itemsScreen, ListView listView, ArrayList<T> infoList)
	{
		// The three-argument form makes the window cover the whole list, as it stood when the
		// adapter was built.
		this(itemsScreen, listView, infoList, 0, infoList.size());
	}

	public ItemsAdapter(ItemsScreen itemsScreen, ListView listView, ArrayList<T> infoList, int itemsStartID, int itemsNum)
	{
		mItemsScreen = itemsScreen;
		mListView = listView;
		mItemsList = infoList;
		mItemsStartID = itemsStartID;
		mItemsNum = itemsNum;
		// Called before any subclass constructor body runs, so an override must not rely on
		// subclass fields.
		sortListItems();
	}

	protected void sortListItems()
	{
	}

	public int getCount()
	{
		return mItemsNum;
	}

	public boolean isEmpty()
	{
		return mItemsNum == 0;
	}

	public Object getItem(int id)
	{
		return getListItem(id);
	}

	protected T getListItem(int id)
	{
		return mItemsList.get((int)getItemId(id));
	}

	public long getItemId(int id)
	{
		// Maps a row position to a list index: with start 20, row 3 is list item 23.
		return id + mItemsStartID;
	}

	public void StartSecondaryTask()
	{
	}

	public void CancelSecondaryTask()
	{
	}

}
