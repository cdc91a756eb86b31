/*
 * Hosts every screen of the app in one activity through ScreenManager, and routes incoming links
 * and menu actions to those screens. Links arrive in onCreate and onNewIntent: shuban links for
 * the auth redirect, search and isbn, and book.douban.com links, which processDoubanBookLink maps
 * to a book, review, reader or doulist screen. Login runs in two AsyncTasks that share mAuthReader
 * and the static OAuth2Service.DoubanAccessToken with the rest of the app, and tell every screen
 * through OnPreAuth and OnPostAuth. finish cancels any running task and recycles the screens.
 */
package com.norsafen.DoubanBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.appbrain.AppBrain;
import com.flurry.android.FlurryAgent;
import com.norsafen.DoubanBooks.api.OAuth2Service;
import com.norsafen.DoubanBooks.common.misc;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.DouListEntry;
import com.norsafen.DoubanBooks.data.GlobalPreference;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.data.ReviewEntry;
import com.norsafen.DoubanBooks.screen.BookScreen;
import com.norsafen.DoubanBooks.screen.BooksScreen;
import com.norsafen.DoubanBooks.screen.DouListScreen;
import com.norsafen.DoubanBooks.screen.DouListsScreen;
import com.norsafen.DoubanBooks.screen.MainScreen;
import com.norsafen.DoubanBooks.screen.ReaderBooksScreen;
import com.norsafen.DoubanBooks.screen.ReaderReviewsScreen;
import com.norsafen.DoubanBooks.screen.ReaderScreen;
import com.norsafen.DoubanBooks.screen.ReadersScreen;
import com.norsafen.DoubanBooks.screen.ReviewScreen;
import com.norsafen.DoubanBooks.screen.ReviewsScreen;
import com.norsafen.DoubanBooks.screen.Screen;
import com.norsafen.DoubanBooks.screen.ScreenManager;

public class MainActivity extends Activity {

	public ScreenManager mScreenMgr;
	public SearchBar mSearchBar;

	private AutoLogInTask mAutoLogInTask;
	private EndAuthTask mEndAuthTask;
	/**
	 * The logged-in reader, or null; LoggedIn and IsLoggedReader both read this.
	 */
	public ReaderEntry mAuthReader;

	private AlertDialog mUserParticipateDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else so that code reaching the activity through ShubanApplication
		// finds it while the screens are built.
		ShubanApplication.MainContext = this;

		GlobalPreference pref = GlobalPreference.GetInstance();
		pref.InitPreference();
		// Preferences are loaded before the first screen is built, because helpers such as
		// Misc.ShowImages read them.
		pref.ReadPreferenceSettings();

		mScreenMgr = new ScreenManager(this);
		mScreenMgr.AddScreen(new MainScreen(this, R.layout.main));

		// Auto login starts before the launching link is handled, so the screen opened by that
		// link may be notified of auth while it loads.
		checkAuthOnStart();

		Uri uri = getIntent().getData();
		if (uri != null) {
			String scheme = uri.getScheme();
			if ("http".equals(scheme)) {
				if ("book.douban.com".equals(uri.getHost())) {
					processDoubanBookLink(uri);
				}
			}
		}
	}

	private void checkAuthOnStart() {
		// Without a stored token nothing runs, and the app starts logged out.
		if (OAuth2Service.HasAccessToken(this)) {
			mAutoLogInTask = new AutoLogInTask();
			mAutoLogInTask.execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			String scheme = uri.getScheme();
			if ("shuban".equals(scheme)) {
				String host = uri.getHost();
				if ("auth".equals(host)) {
					String query = uri.getEncodedQuery();
					// The authorization code is everything after "code=". It is passed to
					// EndAuthTask still URL-encoded. A redirect with no query at all fails too.
					if (query != null && query.startsWith("code=")) {
						mEndAuthTask = new EndAuthTask();
						mEndAuthTask.execute(query
								.substring("code=".length()));
					} else {
						ToastWrapper.ShowMessage("登录失败", this);
					}
				} else if ("search_books".equals(host)) {
					GotoBooksScreen(uri
							.getQueryParameter("q"));
				} else if ("isbn".equals(host)) {
					BookEntry book = new BookEntry();
					book.mIsbn = uri.getQueryParameter("q");
					GotoBookScreen(book, true);
				} else {
					// Any other shuban host goes to whichever screen is active, to handle itself.
					mScreenMgr.GetActiveScreen().onNewIntent(uri);
				}
			} else if ("http".equals(scheme)) {
				if ("book.douban.com".equals(uri.getHost())) {
					processDoubanBookLink(uri);
				}
			}
		}

		super.onNewIntent(intent);
	}

	private void processDoubanBookLink(Uri uri) {
		// Only links with no query string are opened; a link carrying one is ignored.
		String query = uri.getEncodedQuery();
		if (query == null) {
			String path = uri.getPath();
			if (path != null) {
				if (path.startsWith("/subject/")) {
					String id = getPathID(path, "/subject/".length());
					if (id != null) {
						BookEntry book = new BookEntry();
						book.mID = id;
						GotoBookScreen(book, true);
					}
				} else if (path.startsWith("/review/")) {
					String id = getPathID(path, "/review/".length());
					if (id != null) {
						ReviewEntry review = new ReviewEntry();
						review.mID = id;
						GotoReviewScreen(review, true);
					}
				} else if (path.startsWith("/people/")) {
					String id = getPathID(path, "/people/".length());
					if (id != null) {
						ReaderEntry reader = new ReaderEntry();
						reader.mUID = id;
						GotoReaderScreen(reader);
					}
				} else if (path.startsWith("/doulist/")) {
					String id = getPathID(path, "/doulist/".length());
					if (id != null) {
						DouListEntry doulist = new DouListEntry();
						doulist.mID = id;
						GotoDouListScreen(doulist);
					}
				}
			}
		}
	}

	/**
	 * get the id of "/path/id/"
	 * 
	 * @param path
	 * @param beg
	 *            beginning index of id
	 * @return the id, or null if the path has more segments after it
	 */
	private static String getPathID(String path, int beg) {
		String ret = null;
		// Example: with beg 9, "/subject/123" and "/subject/123/" both give "123",
		// "/subject/123/x" gives null, and "/subject/" gives null because end equals beg.
		int end = path.indexOf('/', beg);
		if (end == -1) {
			end = path.length();
		}
		if (end != beg && path.length() - 1 <= end) {
			ret = path.substring(beg, end);
		}
		return ret;
	}

	public boolean IsLogging() {
		// Each task field is non-null only while its task is running, so this is true during
		// either auto login or code exchange.
		return mAutoLogInTask != null || mEndAuthTask != null;
	}

	public boolean LoggedIn() {
		return mAuthReader != null;
	}

	private void login() {
		try {
			// The browser shows the authorization page; the code is expected back as a shuban auth
			// link, handled in onNewIntent.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(OAuth2Service
					.GetAuthorizationPageUrl()));
			startActivity(intent);
		} catch (Exception e) {
			ToastWrapper.ShowMessage(
					getResources().getString(R.string.network_error), this);
		}
	}

	/**
	 * This is false when nobody is logged in, and for a reader not yet known, as a review or
	 * doulist opened from a link has. Readers are matched by UID.
	 */
	public boolean IsLoggedReader(ReaderEntry reader) {
		return mAuthReader != null && reader != null
				&& TextUtils.equals(mAuthReader.mUID, reader.mUID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu opens, so the active screen can adjust the items to its own
		// state.
		mScreenMgr.GetActiveScreen().OnPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.log:
			RequestLog();
			break;
		case R.id.barcode_scanner:
			startBarcodeScanner();
			break;
		case R.id.refresh:
			mScreenMgr.GetActiveScreen().Refresh();
			break;
		case R.id.settings:
			startActivity(new Intent(this, ShubanPreferenceActivity.class));
			break;
		case R.id.participate:
			safeGetUserParticipateDialog().show();
			break;
		case R.id.quit:
			finish();
			break;
		}

		// Handled items still fall through to the default handling, and its result is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}

	private void startBarcodeScanner() {
		startActivity(new Intent(this, BarcodeScannerActivity.class));
	}

	public void RequestLog() {
		if (LoggedIn()) {
			GotoReaderScreen(mAuthReader);
		} else {
			login();
		}
	}

	class AutoLogInTask extends AsyncTask<Void, Void, ReaderEntry> {
		private OAuth2Service.AccessToken access_token;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so screens can show a logging-in
			// state.
			for (Screen item : mScreenMgr.GetScreens()) {
				item.OnPreAuth();
			}

			// The stored token is read here, on the UI thread; doInBackground only uses the copy
			// held in the task.
			access_token = OAuth2Service.ReadAccessToken(MainActivity.this);
		}

		@Override
		protected ReaderEntry doInBackground(Void... argv) {
			ReaderEntry me = null;
			if (access_token != null) {
				try {
					me = OAuth2Service.GetUser(access_token.douban_user_id);
					// An exception from the user lookup or from reading the avatar image drops the
					// whole login; me becomes null.
					me.mImage = misc.ReadImage(me.mImageUrl);
				} catch (Exception e) {
					Log.e("wgm", String.valueOf(e.getMessage()));
					me = null;
				}
			}

			return me;
		}

		@Override
		protected void onPostExecute(ReaderEntry me) {
			// The field is cleared only if it still points to this task, so a newer task stored
			// there is kept.
			if (mAutoLogInTask == this) {
				mAutoLogInTask = null;
			}

			// The token is published before screens are notified and withdrawn afterwards if no
			// reader was loaded, so a failed auto login also clears the stored token.
			OAuth2Service.DoubanAccessToken = access_token;
			mAuthReader = me;

			for (Screen item : mScreenMgr.GetScreens()) {
				item.OnPostAuth();
			}

			if (me == null) {
				OAuth2Service.ClearAccessToken(MainActivity.this);
				OAuth2Service.DoubanAccessToken = null;
			}
		}

		@Override
		protected void onCancelled() {
			if (mAutoLogInTask == this) {
				mAutoLogInTask = null;
			}
		}
	}

	class EndAuthTask extends
			AsyncTask<String, Void, OAuth2Service.AccessToken> {
		private ReaderEntry me;

		@Override
		protected void onPreExecute() {
			for (Screen item : mScreenMgr.GetScreens()) {
				item.OnPreAuth();
			}
		}

		@Override
		protected OAuth2Service.AccessToken doInBackground(String... argv) {
			OAuth2Service.AccessToken access_token = null;
			try {
				access_token = OAuth2Service.GetAccessToken(argv[0]);
				// A token is returned only when both calls succeed. The reader is kept in the task
				// and handed to mAuthReader on the UI thread, in onPostExecute.
				me = OAuth2Service.GetUser(access_token.douban_user_id);
			} catch (Exception e) {
				Log.e("wgm", String.valueOf(e.getMessage()));
				access_token = null;
			}

			return access_token;
		}

		@Override
		protected void onPostExecute(OAuth2Service.AccessToken v) {
			OAuth2Service.DoubanAccessToken = v;
			mAuthReader = me;

			// Cleared unconditionally, unlike AutoLogInTask, so IsLogging turns false before the
			// screens are notified.
			mEndAuthTask = null;

			for (Screen item : mScreenMgr.GetScreens()) {
				item.OnPostAuth();
			}

			// The token is saved only when the reader was fetched too, so a failed exchange leaves
			// nothing stored for the next start.
			if (mAuthReader == null) {
				OAuth2Service.ClearAccessToken(MainActivity.this);
				OAuth2Service.DoubanAccessToken = null;
			} else {
				OAuth2Service.SaveAccessToken(MainActivity.this, v);
			}
		}

		@Override
		protected void onCancelled() {
			mEndAuthTask = null;
		}
	}

	public boolean NewBookReview(String book_id, String title, String content,
			int rating) {
		// Any exception from the service becomes false after being logged, so callers only see
		// success or failure.
		boolean r;
		try {
			r = OAuth2Service.NewBookReview(book_id, title, content, rating);
		} catch (Exception e) {
			Log.e("wgm", String.valueOf(e.getMessage()));
			r = false;
		}

		return r;
	}

	public boolean UpdateBookReview(String review_id, String title,
			String content, int rating) {
		boolean r;
		try {
			r = OAuth2Service
					.UpdateBookReview(review_id, title, content, rating);
		} catch (Exception e) {
			Log.e("wgm", String.valueOf(e.getMessage()));
			r = false;
		}

		return r;
	}

	public boolean DeleteBookReview(String review_id) {
		// Exceptions are swallowed without logging and give false.
		boolean r = false;
		try {
			r = OAuth2Service.DeleteBookReview(review_id);
		} catch (Exception e) {
		}

		return r;
	}

	public boolean UpdateBookCollection(String book_id, String status,
			String tags, int rating) {
		boolean r = false;
		try {
			r = OAuth2Service.UpdateBookCollection(book_id, status, tags,
					rating);
		} catch (Exception e) {
		}

		return r;
	}

	public void NotifyAccessTokenExpired() {
		// Clears the stored token, the in-memory token and the reader together, so LoggedIn turns
		// false at once.
		ToastWrapper.ShowMessage("请重新登录豆瓣！", this);
		OAuth2Service.ClearAccessToken(this);
		OAuth2Service.DoubanAccessToken = null;
		mAuthReader = null;
	}

	public void GotoBookScreen(BookEntry book, boolean loadPic) {
		// MakeActiveScreen returning null means no BookScreen exists yet, so one is created and
		// added; otherwise the existing one is reset to the new book. Every Goto method below
		// follows this pattern, and each ends with Refresh to load the content.
		Screen s = mScreenMgr.MakeActiveScreen(BookScreen.class);
		if (s == null) {
			s = new BookScreen(this, R.layout.book, book);
			mScreenMgr.AddScreen(s);
		} else {
			((BookScreen) s).Reset(book);
		}
		((BookScreen) s).SetLoadImageIfPossible(loadPic);
		s.Refresh();
	}

	public void GotoBooksScreen(String keyword) {
		Screen s = mScreenMgr.MakeActiveScreen(BooksScreen.class);
		if (s == null) {
			s = new BooksScreen(this, R.layout.items, keyword);
			mScreenMgr.AddScreen(s);
		} else {
			((BooksScreen) s).Reset(keyword);
		}
		s.Refresh();
	}

	public void GotoReaderBooksScreen(int collection_type, ReaderEntry reader) {
		Screen s = mScreenMgr.MakeActiveScreen(ReaderBooksScreen.class);
		if (s == null) {
			s = new ReaderBooksScreen(this, collection_type, reader);
			mScreenMgr.AddScreen(s);
		} else {
			((ReaderBooksScreen) s).Reset(collection_type, reader);
		}
		s.Refresh();
	}

	public void GotoDouListScreen(DouListEntry list) {
		Screen s = mScreenMgr.MakeActiveScreen(DouListScreen.class);
		if (s == null) {
			s = new DouListScreen(this, list);
			mScreenMgr.AddScreen(s);
		} else {
			((DouListScreen) s).Reset(list);
		}
		s.Refresh();
	}

	public void GotoDouListsScreen(ReaderEntry reader) {
		Screen s = mScreenMgr.MakeActiveScreen(DouListsScreen.class);
		if (s == null) {
			s = new DouListsScreen(this, R.layout.items, reader);
			mScreenMgr.AddScreen(s);
		} else {
			((DouListsScreen) s).Reset(reader);
		}
		s.Refresh();
	}

	public void GotoReviewScreen(ReviewEntry review, boolean loadPic) {
		Screen s = mScreenMgr.MakeActiveScreen(ReviewScreen.class);
		if (s == null) {
			s = new ReviewScreen(this, R.layout.review, review);
			mScreenMgr.AddScreen(s);
		} else {
			((ReviewScreen) s).Reset(review);
		}
		((ReviewScreen) s).SetLoadImageIfPossible(loadPic);
		s.Refresh();
	}

	public void GotoReviewsScreen(BookEntry book) {
		Screen s = mScreenMgr.MakeActiveScreen(ReviewsScreen.class);
		if (s == null) {
			s = new ReviewsScreen(this, R.layout.items, book);
			mScreenMgr.AddScreen(s);
		} else {
			((ReviewsScreen) s).Reset(book);
		}
		s.Refresh();
	}

	public void GotoReaderReviewsScreen(ReaderEntry reader) {
		Screen s = mScreenMgr.MakeActiveScreen(ReaderReviewsScreen.class);
		if (s == null) {
			s = new ReaderReviewsScreen(this, R.layout.items, reader);
			mScreenMgr.AddScreen(s);
		} else {
			((ReaderReviewsScreen) s).Reset(reader);
		}
		s.Refresh();
	}

	public void GotoReaderScreen(ReaderEntry reader) {
		Screen s = mScreenMgr.MakeActiveScreen(ReaderScreen.class);
		if (s == null) {
			s = new ReaderScreen(this, R.layout.reader, reader);
			mScreenMgr.AddScreen(s);
		} else {
			((ReaderScreen) s).Reset(reader);
		}
		s.Refresh();
	}

	public void GotoReadersScreen(String keyword) {
		Screen s = mScreenMgr.MakeActiveScreen(ReadersScreen.class);
		if (s == null) {
			s = new ReadersScreen(this, R.layout.items, keyword);
			mScreenMgr.AddScreen(s);
		} else {
			((ReadersScreen) s).Reset(keyword);
		}
		s.Refresh();
	}

	public boolean onSearchRequested() {
		// Returning false makes no search UI appear on screens that are not searchable; the
		// SearchBar is created once and reused after that.
		if (!mScreenMgr.GetActiveScreen().Searchable()) {
			return false;
		} else {
			if (mSearchBar == null) {
				mSearchBar = new SearchBar(this);
			}

			mSearchBar.Show();

			return true;
		}
	}

	@Override
	protected void onStart() {
		// Each Flurry session started here is ended in onStop, following the activity's visible
		// lifetime.
		FlurryAgent.onStartSession(
				this,
				this.getResources().getString(R.string.flurry_key));

		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// The default handling is not called, so Back only pops a screen through DelScreen.
		mScreenMgr.DelScreen();
	}

	public void finish() {
		// The quit menu item and any other finish call show a possible interstitial and release
		// the tasks and screens before the activity ends.
		AppBrain.getAds().maybeShowInterstitial(this);
		recycle();
		super.finish();
	}

	private void recycle() {
		if (mAutoLogInTask != null) {
			// Cancelling with interrupt runs onCancelled instead of onPostExecute, so screens get
			// no OnPostAuth after finish.
			mAutoLogInTask.cancel(true);
		}
		if (mEndAuthTask != null) {
			mEndAuthTask.cancel(true);
		}

		mScreenMgr.Recycle();
	}

	private AlertDialog safeGetUserParticipateDialog() {
		// Built on first use and reused for the rest of the activity's life.
		if (mUserParticipateDialog == null) {
			mUserParticipateDialog = AppCommon
					.CreateUserParticipateDialog(this);
		}
		return mUserParticipateDialog;
	}
}
