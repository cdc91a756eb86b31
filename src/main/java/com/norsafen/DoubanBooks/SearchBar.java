/*
 * Shows a full-width popup search bar just below the status bar, where the user types a key and
 * picks books or readers as the target. The constructor inflates the layout and wires the key
 * field, clear button, type icon and search button back to this object. Show places the popup.
 * onClick sends a non-empty key to the activity's books or readers screen, opens a type picker
 * that is built on first use, or clears the field. The chosen type is kept in mSearchType, and
 * dismissing the bar also hides the picker.
 */
package com.norsafen.DoubanBooks;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.norsafen.QuickActionWnd.HQuickActionWindow;
import com.norsafen.QuickActionWnd.QuickActionWindow;

public class SearchBar implements View.OnClickListener, PopupWindow.OnDismissListener
{	
	private final static int SearchBooks = 0;
	private final static int SearchReaders = 1;
	
	/**
	 * Holds SearchBooks or SearchReaders; the picker's item ids set it and onClick reads it to
	 * choose the target screen.
	 */
	private int mSearchType = SearchBooks;
	
	private MainActivity mActivity;
	private PopupWindow mPopWin;
	
	private EditText mSearchKeyView;
	private View   mClearKeyView;
	private ImageView mSearchTypeView;
	private QuickActionWindow mSearchTypeWnd;
	private View   mSearchView;
	
	public SearchBar(MainActivity activity)
	{		
		mActivity = activity;
		mPopWin = new PopupWindow(activity);
		
		// Focusable so the EditText inside the popup can take keyboard input and key events.
		mPopWin.setFocusable(true);
		mPopWin.setWidth(LayoutParams.FILL_PARENT);
		mPopWin.setHeight(LayoutParams.WRAP_CONTENT);
		mPopWin.setAnimationStyle(R.style.SearchBarAnim);
		mPopWin.setOnDismissListener(this);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View contentView  = inflater.inflate(R.layout.search_bar, null);
		mSearchTypeView = (ImageView) contentView.findViewById(R.id.search_type);
		mSearchTypeView.setOnClickListener(this);
		
		mClearKeyView = contentView.findViewById(R.id.clear_keys);
		mClearKeyView.setOnClickListener(this);
		
		mSearchKeyView = (EditText) contentView.findViewById(R.id.search_keys);		
		mSearchKeyView.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only handled keys return true: Search closes the bar, and Enter on key-down runs
				// the same path as tapping the search button; other keys fall through to default
				// handling.
				boolean ret = true;
				if(keyCode == KeyEvent.KEYCODE_SEARCH)
					mPopWin.dismiss();
				else if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
					onClick(mSearchView);
				else
					ret = false;
				return ret;
			}	
		});
		
		mSearchKeyView.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s) 
			{
				// The clear button is shown only while the field has text, so it disappears again
				// once the field is cleared.
				mClearKeyView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}	
		});
		
		mSearchView = contentView.findViewById(R.id.search);
		mSearchView.setOnClickListener(this);
		
		mPopWin.setContentView(contentView);
		
		setSearchType(SearchBooks);	
	}
	
	private void setSearchType(int searchType)
	{
		mSearchType = searchType;
		// A value other than the two types is still stored but leaves the icon unchanged.
		if(mSearchType == SearchBooks)
			mSearchTypeView.setImageResource(R.drawable.book);
		else if(mSearchType == SearchReaders)
			mSearchTypeView.setImageResource(R.drawable.reader);
	}
	
	public void Show()
	{
		Rect visibleFrame= new Rect();
	    Window window= mActivity.getWindow();
	    window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
	        
	    // The visible frame's top is the height used by the status bar, so a top of 25 places the
	    // bar at y 25, just under it.
	    int statusBarHeight= visibleFrame.top;
	       
		// mSearchView serves only as the parent view for the popup; with no gravity, x and y are
		// absolute screen coordinates.
		mPopWin.showAtLocation(mSearchView, Gravity.NO_GRAVITY, 0, statusBarHeight);
		
	}

	public void onClick(View v) 
	{
		if(v == mSearchView)
		{
			String searchKey = mSearchKeyView.getText().toString();
			// An empty key does nothing and leaves the bar open.
			if(searchKey.length() > 0)
			{
				// The keyboard and popup are closed before navigating, so neither stays over the
				// new screen.
				Misc.HideSoftKeyboard(mSearchKeyView);			
				mPopWin.dismiss();
				if(mSearchType == SearchBooks)
					mActivity.GotoBooksScreen(searchKey);
				else if(mSearchType == SearchReaders)
					mActivity.GotoReadersScreen(searchKey);
			}
		}
		else if(v == mSearchTypeView)
		{
			// The picker is built on the first tap and reused afterwards.
			if(mSearchTypeWnd == null)
				mSearchTypeWnd = createSearchTypeWnd(mActivity);
			mSearchTypeWnd.Show(mSearchTypeView, mActivity.getWindow().getDecorView());
		}
		else if(v == mClearKeyView)
			mSearchKeyView.setText(null);
	}
	
	private QuickActionWindow createSearchTypeWnd(MainActivity activity)
	{
		QuickActionWindow result = new HQuickActionWindow(activity);
		// The action ids reuse the type constants, so onItemClick can pass item.mActionId straight
		// to setSearchType.
		result.AddItem(new QuickActionWindow.ActionItem(SearchBooks, "图书", mActivity.getResources().getDrawable(R.drawable.book)));
		result.AddItem(new QuickActionWindow.ActionItem(SearchReaders, "读者", mActivity.getResources().getDrawable(R.drawable.reader)));
		
		result.SetOnItemClickListener(new QuickActionWindow.OnItemClickListener(){

			public void onItemClick(final QuickActionWindow.ActionItem item)
			{
				setSearchType(item.mActionId);
			}	
		});
		
		return result;
	}

	public void onDismiss() 
	{
		// The picker is null if the type icon was never tapped.
		if(mSearchTypeWnd != null)
			mSearchTypeWnd.Hide();
	}
}
