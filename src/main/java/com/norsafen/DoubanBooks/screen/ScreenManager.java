/*
 * Keeps the stack of screens; the last one is shown as the activity's content. AddScreen pushes a
 * screen and shows it. DelScreen pops and recycles the top one, or finishes the activity when only
 * one is left. MakeActiveScreen moves the first screen of a given class to the top. Recycle tears
 * all of them down.
 */
package com.norsafen.DoubanBooks.screen;

import android.view.View;

import com.norsafen.DoubanBooks.MainActivity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ScreenManager 
{
	private MainActivity mActivity;
	private LinkedList<Screen> mScreens;

	public ScreenManager(MainActivity act) 
	{
		mActivity = act;
		mScreens = new LinkedList<Screen>();
	}

	public List<Screen> GetScreens()
	{
		return mScreens;
	}

	public Screen GetActiveScreen()
	{
		// LinkedList.getLast throws NoSuchElementException when the stack is empty.
		return mScreens.getLast();
	}

	public void AddScreen(Screen screen)
	{
		View current = mActivity.getCurrentFocus();
		// Focus is cleared on the outgoing view before its content is replaced.
		if (current != null)
			current.clearFocus();

		mScreens.add(screen);

		setContentView(screen);
	}

	private void setContentView(Screen screen)
	{
		mActivity.setContentView(screen.GetContentView());

		screen.Resume();
	}

	public void DelScreen()
	{
		if (mScreens.size() <= 1)
		{
			mActivity.finish();
		}
		else
		{
			Screen screen = mScreens.removeLast();
			screen.Recycle();

			setContentView(GetActiveScreen());
		}
	}

	public Screen MakeActiveScreen(Class<?> cls)
	{
		Iterator<Screen> it = mScreens.iterator();

		while (it.hasNext())
		{
			Screen screen = it.next();

			// Class names must match exactly, so a subclass of cls does not count.
			if (screen.getClass().getName().equals(cls.getName()))
			{
				if (screen != mScreens.getLast())
				{
					mScreens.remove(screen);
					// Removing and re-adding moves the screen to the top and shows it; the return
					// right after keeps the iterator from being used once the list has changed.
					AddScreen(screen);
				}

				return screen;
			}
		}

		return null;
	}

	public void Recycle()
	{
		Iterator<Screen> it = mScreens.iterator();
		while (it.hasNext())
		{
			Screen screen = it.next();

			screen.Recycle();
		}

		mScreens.clear();
		// With the list set to null, no other method may be called on this manager afterwards.
		mScreens = null;
	}
}
