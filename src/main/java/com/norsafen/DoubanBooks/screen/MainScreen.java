/*
 * Builds the start screen, where the user picks between searching books and searching readers,
 * types keywords, and starts either a search or a login. The constructor runs initViews before
 * initUI because initUI reads the view fields that initViews looks up. mSearchBooks holds the
 * chosen mode. The tab labels, header text and input hint are switched together with it, and
 * searchButtonClicked reads it to pick the book or reader path. The login tab is an ImageView
 * whose image is redrawn from text: OnPreAuth disables it and OnPostAuth enables it again with the
 * reader's name or the default label.
 */
package com.norsafen.DoubanBooks.screen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;
import com.norsafen.DoubanBooks.data.GlobalPreference;

public class MainScreen extends Screen
						implements View.OnClickListener
{
	public MainScreen(MainActivity activity, int layout_id)
	{
		super(activity, layout_id);
		initViews();
		initUI();
	}
	
	private void initViews()
	{
		mHeaderView = (TextView)mContentView.findViewById(R.id.search_header);
		mBooksView = (TextView)mContentView.findViewById(R.id.search_books);
		mBooksView.setOnClickListener(this);
		mReadersView = (TextView)mContentView.findViewById(R.id.search_readers);
		mReadersView.setOnClickListener(this);
		mKeysView = (EditText)mContentView.findViewById(R.id.search_keys);
		mClearView = (Button)mContentView.findViewById(R.id.clear_keys);
		mSearchView = (Button)mContentView.findViewById(R.id.search);
		mLogView = (ImageView)mContentView.findViewById(R.id.log);
		setLogViewText("登录豆瓣");
	}
	
	private void initUI()
	{
		// The saved preference picks the starting mode. Each select method also sets mSearchBooks
		// and plays the header animation, so the header animates once at construction.
		if(GlobalPreference.GetInstance().mSearchBooks)
			selectSearchBooks();
		else
			selectSearchReaders();
		initInputView();
		mClearView.setOnClickListener(this);
		// The text watcher only fires on later edits, so the starting state is set here. With
		// empty text the clear button is GONE.
		updateClearButtonVisibility();
		mSearchView.setOnClickListener(this);
		mLogView.setOnClickListener(this);
	}
	
	private void selectSearchBooks()
	{
		mSearchBooks = true;
		mBooksView.setText(getUnderlineText("读书"));
		mReadersView.setText("读者");
		mHeaderView.setText("豆瓣读书");
		mKeysView.setHint("书名、作者");
		animateHeader();
	}
	
	private void selectSearchReaders()
	{
		mSearchBooks = false;
		mBooksView.setText("读书");
		mReadersView.setText(getUnderlineText("读者"));
		mHeaderView.setText("豆瓣读者");
		mKeysView.setHint("用户名、居住地、email");
		animateHeader();
	}
	
	private void animateHeader()
	{
		mHeaderView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.search_title));
	}
	
	private void initInputView()
	{
		mKeysView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean keyHandled = false;
				// Only the ACTION_DOWN half of Enter starts the search, so one key press searches
				// once. The key-up event and every other key return false and fall through to the
				// default handling.
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if(keyCode == KeyEvent.KEYCODE_ENTER)
					{
						searchButtonClicked();
						keyHandled = true;
					}
				}
				return keyHandled;
			}
		});
		mKeysView.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
				
			}
			
			public void afterTextChanged(Editable s)
			{
				// Keeps the clear button in step with the text, including after the clear button
				// itself empties the field.
				updateClearButtonVisibility();
			}
		});
	}
	
	private void updateClearButtonVisibility()
	{
		mClearView.setVisibility(mKeysView.getText().length() > 0 ? View.VISIBLE : View.GONE);
	}
	
	private void searchButtonClicked()
	{
		// The keyboard is hidden before the search, and mSearchBooks decides whether the book or
		// reader path runs.
		Misc.HideSoftKeyboard(mKeysView);
		if(mSearchBooks)
			searchBooks();
		else
			searchReaders();
	}
	
	private void searchBooks()
	{
		// Trimmed, so keywords of only spaces count as empty.
		String key = mKeysView.getText().toString().trim();
		if(key.length() != 0)
			mActivity.GotoBooksScreen(key);
		else
		{
			// With no keywords the book search falls back to a list of new books. The screen is
			// added to the screen manager before Refresh is called on it.
			NewBooksScreen screen = new NewBooksScreen(mActivity, R.layout.items);
			mActivity.mScreenMgr.AddScreen(screen);
			screen.Refresh();
		}
	}
	
	private void searchReaders()
	{
		String key = mKeysView.getText().toString().trim();
		// A reader search needs a keyword. An empty one only shows a toast and navigates nowhere.
		if(key.length() != 0)
			mActivity.GotoReadersScreen(key);
		else
			ToastWrapper.ShowMessage("请输入有效关键字！", mActivity);
	}
	
	public void Resume()
	{
		// Replays the header animation each time the screen comes back.
		animateHeader();
	}
	
	protected boolean isRefreshMenuVisible()
	{
		return false;
	}
	
	public boolean Searchable()
	{
		return false;
	}
	
	public void onClick(View v)
	{
		// Clearing only empties the text; the watcher then hides the clear button.
		if(v == mClearView)
			mKeysView.setText("");
		else if(v == mSearchView)
			searchButtonClicked();
		else if(v == mBooksView)
			selectSearchBooks();
		else if(v == mReadersView)
			selectSearchReaders();
		else if(v == mLogView)
			logViewClicked();
	}

	private void logViewClicked()
	{
		mActivity.RequestLog();
	}

	public void OnPreAuth()
	{
		// Stays disabled while the login is pending, so further clicks cannot call RequestLog
		// again until OnPostAuth re-enables it.
		mLogView.setEnabled(false);
		setLogViewText("登录中...");
	}

	public void OnPostAuth()
	{
		// A missing reader or a reader with a null title both take the failure branch, which
		// restores the default label.
		String readerName = (mActivity.mAuthReader == null) ? null : mActivity.mAuthReader.mTitle;
		if(readerName != null)
		{
			ToastWrapper.ShowMessage(readerName + "成功登陆!", mActivity);
			setLogViewText(readerName);
		}
		else
		{
			ToastWrapper.ShowMessage("登陆失败!", mActivity);
			setLogViewText("登录豆瓣");
		}
		mLogView.setEnabled(true);
	}

	private void setLogViewText(String name)
	{
		mLogView.setImageBitmap(getBitmap(name, mActivity.getResources()));
	}
	
	// Draws the text on a tab with rounded bottom corners, rotated to stand vertically
	private static Bitmap getBitmap(String text, Resources res)
	{
		// Sizes the tab from a dimension. For example, a width of 90 px gives height 30, width 90,
		// corner radius (int)13.5 = 13 and text size 12.
		float fheight = res.getDimension(R.dimen.book_image_width) / 3;
		float fwidth = fheight * 3;
		int height = (int)fheight, width = (int)fwidth;
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(0xff888800);
		int r = (int)(0.45f * fheight);
		int x0 = r, y0 = height - r;
		// Visits only the bottom-left r by r square, mirroring each cleared pixel to the
		// bottom-right square with width - x - 1, so only the two bottom corners are cut.
		for(int y = (height - r); y < height; ++y)
		{					
			for(int x = 0; x < r; ++x)
			{
				// A pixel is cleared when it lies outside the circle of radius r centred at (r,
				// height - r). With r = 13 and height 30, pixel (0, 29) gives 169 + 144 = 313 >
				// 169 and is cleared.
				if(((x-x0)*(x-x0)+(y-y0)*(y-y0)) > (r*r))
				{
					bmp.setPixel(x, y, Color.TRANSPARENT);
					bmp.setPixel(width - x - 1, y, Color.TRANSPARENT);
				}
			}
		}
		Paint pt = new Paint();
		pt.setTextSize(0.4f * fheight);
		pt.setAntiAlias(true);
		pt.setColor(Color.WHITE);
		pt.setTextAlign(Paint.Align.CENTER);
		float x = width / 2.0f;
		// Centre alignment handles x. Adding the descent to the middle moves the baseline down so
		// the glyphs sit near the vertical centre.
		float y = height / 2.0f + pt.descent();
		canvas.drawText(text, x, y, pt);
		Matrix mat = new Matrix();
		mat.setRotate(-90);
		// The quarter turn makes the returned bitmap height wide and width tall.
		return Bitmap.createBitmap(bmp, 0, 0, width, height, mat, false);
	}

	private static CharSequence getUnderlineText(CharSequence text)
	{
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(getUnderline(), 0, spannable.length(), 0);
		return spannable;
	}
	
	private static UnderlineSpan getUnderline()
	{
		// One UnderlineSpan is created lazily and handed out on every call.
		if(Underline == null)
			Underline = new UnderlineSpan();
		return Underline;
	}

	private ImageView mLogView;
	private TextView mBooksView, mReadersView;
	private Button mClearView, mSearchView;
	private EditText mKeysView;
	private boolean mSearchBooks;
	private TextView mHeaderView;
	private static UnderlineSpan Underline = null;
}
