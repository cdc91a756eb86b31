/*
 * Base class for each page of the app. It inflates the page's layout, finds the optional title
 * view, and offers hooks that are empty by default: Resume, called by ScreenManager when the page
 * is shown, Recycle when it is removed, and hooks for auth, refresh and links. Only Searchable
 * must be overridden. OnPrepareOptionsMenu sets which menu items show for the page and how the log
 * item reads.
 */
package com.norsafen.DoubanBooks.screen;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.R;

public abstract class Screen
{
	protected MainActivity mActivity;
	protected View mContentView;
	protected TextView mTitleView;

	public Screen(MainActivity act, int contentViewResId)
	{
		mActivity = act;

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Inflated with no parent; ScreenManager later sets this view as the activity's content.
		mContentView = inflater.inflate(contentViewResId, null);

		mTitleView = (TextView) mContentView.findViewById(R.id.title);

		// Not every layout has a view with the title ID, hence the null check.
		if (mTitleView != null)
			mTitleView.setSelected(true);
	}

	public MainActivity GetActivity()
	{
		return mActivity;
	}

	public View GetContentView()
	{
		return mContentView;
	}

	public void OnPrepareOptionsMenu(Menu menu) 
	{
		for (int i = 0; i < menu.size(); ++i)
		{
			MenuItem item = menu.getItem(i);

			switch (item.getItemId())
			{
			case R.id.refresh:
				// Refresh follows isRefreshMenuVisible, and the log item reads as home or login
				// depending on the login state. Every other item is shown, which undoes an earlier
				// hideMenu.
				item.setVisible(isRefreshMenuVisible());

				break;

			case R.id.log:
				item.setVisible(true);

				if (mActivity.LoggedIn())
				{
					item.setTitle("我的读书主页");
					item.setIcon(R.drawable.home);
				}
				else
				{
					item.setTitle("登录豆瓣");
					item.setIcon(R.drawable.log);
				}

				break;

			default:
				item.setVisible(true);
				break;
			}
		}
	}

	protected boolean isRefreshMenuVisible()
	{
		return true;
	}

	protected static void hideMenu(Menu menu)
	{
		for (int i = 0; i < menu.size(); ++i)
			menu.getItem(i).setVisible(false);
	}

	public void OnPreAuth() 
	{
	}

	public void OnPostAuth() 
	{
	}

	public void Refresh()
	{
	}

	public void Resume()
	{
	}

	public void Recycle()
	{
	}

	public void onNewIntent(Uri uri) 
	{
	}

	public abstract boolean Searchable();
}
