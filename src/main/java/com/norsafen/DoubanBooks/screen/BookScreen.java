/*
 * Shows one book's details and lets a logged-in user file it as wished, reading or read, with a
 * rating and a short note. DetailScreen drives the loading: loadDetail fills mBook in place from
 * the XML reply, refreshUI copies its fields into the views, and loadImage and postLoadImage fetch
 * the cover afterwards. The highlight on the three collection buttons follows mBook.mMyReadType. A
 * submitted dialog runs AddCollectionTask, which writes its input back into mBook only when the
 * update call reports success.
 */
package com.norsafen.DoubanBooks.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.api.Query;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.common.misc;
import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.parser.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class BookScreen extends DetailScreen<Void> implements View.OnClickListener {

	private BookEntry mBook;

	private ImageView mBookImage;

	/**
	 * Non-null only while a collection update runs, so Recycle knows whether there is a task to
	 * cancel.
	 */
	private BookScreen.AddCollectionTask mAddCollectionTask;
	private View mWish;
	private View mReading;
	private View mRead;
	private View mReviews;
	private View mWriteReview;
	private View mUserOpGroup;

	public BookScreen(MainActivity activity, int layout_id, BookEntry be) {
		super(activity, layout_id);
		initViews();
		Reset(be);
	}
	
	private void initViews() {
		mBookImage = (ImageView) mContentView.findViewById(R.id.book_cover);
		
		mReviews = mContentView.findViewById(R.id.book_reviews);
		mReviews.setOnClickListener(this);
		
		mWish = mContentView.findViewById(R.id.wish);
		mWish.setOnClickListener(this);
		
		mReading = mContentView.findViewById(R.id.reading);
		mReading.setOnClickListener(this);
		
		mRead = mContentView.findViewById(R.id.read);
		mRead.setOnClickListener(this);
		
		mWriteReview = mContentView.findViewById(R.id.write_review);
		mWriteReview.setOnClickListener(this);
		
		mUserOpGroup = mContentView.findViewById(R.id.user_op_group);
		// Set again in OnPostAuth so the group follows the login state after authorization.
		updateUserOpViewsVisibility();
	}
	
	private void updateUserOpViewsVisibility() {
		mUserOpGroup.setVisibility(
				mActivity.LoggedIn() ? View.VISIBLE : View.GONE);
	}

	public void Reset(BookEntry be) {
		mBook = be;
		mTitleView.setText(mBook.mTitle);
		// The cover takes taps only when the book has an image URL; postLoadImage attaches the
		// listener again once a bitmap arrives.
		mBookImage.setOnClickListener(BookEntry.HasNoImage(mBook.mImageUrl) ? null : this);
		
		selectReadType(mBook.mMyReadType);

		refreshUI();
	}
	
	private void selectReadType(int readState) {
		// Without login the buttons sit in the hidden group, so their backgrounds are left alone.
		if (!mActivity.LoggedIn()) {
			return;
		}
		
		// All three are reset first so at most one ends up marked; a read state matching none of
		// Reading, Wish or Read leaves all three unmarked.
		mReading.setBackgroundResource(R.drawable.collection_bg);
		mWish.setBackgroundResource(R.drawable.collection_bg);
		mRead.setBackgroundResource(R.drawable.collection_bg);
		
		View view = getCollectionView(readState);
		if (view != null) {
			view.setBackgroundResource(R.drawable.collection_mark);
		}
	}

	private View getCollectionView(int readState) {
		return (readState == BookEntry.Reading) ? mReading :
			(readState == BookEntry.Wish) ? mWish :
			(readState == BookEntry.Read) ? mRead : null;
	}
	
	@Override
	protected void refreshUI() {
		mTitleView.setText(mBook.mTitle);

		TextView subtitleView = (TextView) mContentView.findViewById(R.id.book_subtitle);
		Misc.SetText(subtitleView, mBook.mSubtitle);

		Misc.UpdateImage(mBookImage, mBook.mImage, true);
		
		TextView infoView = (TextView) mContentView.findViewById(R.id.book_info);
		Misc.SetText(infoView, mBook.GetDetail(false, true));
		infoView.setMovementMethod(LinkMovementMethod.getInstance());
		
		StarsView starView = (StarsView) mContentView.findViewById(R.id.book_rating);
		float rate = mBook.mAverageRating;
		starView.SetRating(rate);
		// The rating text shows only for a positive average, so an unrated book (0) shows bare
		// stars.
		starView.SetTextVisible(rate > 0);
		TextView ratersView = (TextView) mContentView.findViewById(R.id.raters_num);
		ratersView.setText(mBook.getNumRatersDescription());
		
		updateSummaryViews(mContentView.findViewById(R.id.book_summary_head),
				(TextView) mContentView.findViewById(R.id.book_summary),
				mBook.mSummary);
		
		updateSummaryViews(mContentView.findViewById(R.id.author_summary_head),
				(TextView) mContentView.findViewById(R.id.author_summary),
				mBook.mAuthorIntro);
	}
	
	/**
	 * Shows the heading and the body together when the text has contents and hides both otherwise,
	 * so an empty section leaves no heading behind.
	 */
	private static void updateSummaryViews(View headView, TextView summaryView, String text) {
		if (StringWrapper.HasContents(text)) {
			headView.setVisibility(View.VISIBLE);
			summaryView.setVisibility(View.VISIBLE);
			summaryView.setText(text);
		} else {
			headView.setVisibility(View.GONE);
			summaryView.setVisibility(View.GONE);
		}
	}

	@Override
	protected Void loadDetail() throws IOException {
		// The raw book resource is handed to XmlParser with the query URL, and only the first
		// "entry" element is used. GetInstance_Detail writes it into the existing mBook, so the
		// method returns null and refreshUI reads the filled object.
		InputStream is = mActivity.getResources().openRawResource(R.raw.book);
		String url = Query.GetBookQuery(mBook);
		ArrayList<HashMap<String, String>> books = XmlParser.ParseXml(url, is).get("entry");
		HashMap<String, String> bookEntry = books.get(0);
		BookEntry.GetInstance_Detail(bookEntry, mBook);
		return null;
	}

	@Override
	public void onClick(View v)
	{
		// Views are matched by identity, and a click from any other view does nothing.
		if (v == mReviews) {
			mActivity.GotoReviewsScreen(mBook);
		} else if (v == mBookImage) {
			mActivity.mScreenMgr.AddScreen(new BookCoverScreen(mActivity, R.layout.book_cover, mBook));
		} else if (v == mWriteReview) {
			mActivity.mScreenMgr.AddScreen(new WriteReviewScreen(
					mActivity, R.layout.write_review, mBook));
		} else if (v == mWish) {
			showAddCollectionDialog(BookEntry.Wish);
		} else if (v == mReading) {
			showAddCollectionDialog(BookEntry.Reading);
		} else if (v == mRead) {
			showAddCollectionDialog(BookEntry.Read);
		}
	}
	
	private void showAddCollectionDialog(final int readOption){
		View view = mActivity.getLayoutInflater().inflate(R.layout.add_collection, null);
		final StarsView stars = (StarsView)view.findViewById(R.id.rating);
		// The dialog starts from the book's saved rating and note.
		stars.SetRating(mBook.mMyRating);
		// no rating for wish list
		if (readOption == BookEntry.Wish) {
			// The stars are only hidden, so a wish submission still sends the rating they hold.
			stars.setVisibility(View.GONE);
		}
		final EditText msg = (EditText)view.findViewById(R.id.short_msg);
		if (mBook.mMyShortMsg != null) {
			msg.setText(mBook.mMyShortMsg);
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
		// The title joins the read state's label with the book title in book-title brackets.
		dlg.setTitle(String.format("%s《%s》", BookEntry.MapReadState(readOption),
				mBook.mTitle));
		dlg.setView(view);
		dlg.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAddCollectionTask = new AddCollectionTask();
				// The rating is cast to int, which drops any fraction: a 3.5 star rating is sent
				// as 3.
				mAddCollectionTask.execute(new BookScreen.BookCollectionInput(
						mBook.mID,
						readOption,
						msg.getText().toString(), (int) stars.GetRating()));
			}
		});
		dlg.setNegativeButton("取消", null);
		dlg.show();
	}

	@Override
	public void OnPostAuth() {
		updateUserOpViewsVisibility();
		// The highlight is refreshed only after login, because selectReadType returns early
		// without it.
		if (mActivity.LoggedIn()) {
			selectReadType(mBook.mMyReadType);
		}
	}

	/**
	 * Carries one submission's values through execute to the background thread, and they are read
	 * again on success.
	 */
	class BookCollectionInput {
		String mBookID;
		int mReadType;
		String mShortMsg;
		int mRate;

		public BookCollectionInput(String id, int readType, String shortMsg, int rate) {
			mBookID = id;
			mReadType = readType;
			mShortMsg = shortMsg;
			mRate = rate;
		}

	}

	class AddCollectionTask extends AsyncTask<BookCollectionInput, Void, Boolean> {
		
		/**
		 * Set in doInBackground and read in onPostExecute, where it becomes the book's new
		 * collection state.
		 */
		private BookCollectionInput mInput;

		@Override
		protected void onPreExecute() {
			// Disabling the three buttons keeps a second submission from starting while this one
			// runs; onPostExecute enables them again whatever the result.
			mReading.setEnabled(false);
			mWish.setEnabled(false);
			mRead.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(BookCollectionInput... params) {
			mInput = params[0];
			// The read type goes through ReaderBooksScreen.MapReadStateV2 before the call, and the
			// returned flag decides whether the local state changes.
			return mActivity.UpdateBookCollection(mInput.mBookID,
					ReaderBooksScreen.MapReadStateV2(mInput.mReadType), mInput.mShortMsg,
					mInput.mRate);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mAddCollectionTask = null;
			
			mReading.setEnabled(true);
			mWish.setEnabled(true);
			mRead.setEnabled(true);

			// mBook changes only on success, so a failed update keeps the old highlight and the
			// old dialog defaults.
			if (result) {
				selectReadType(mInput.mReadType);
				
				mBook.mMyShortMsg = mInput.mShortMsg;
				mBook.mMyReadType = mInput.mReadType;
				mBook.mMyRating = mInput.mRate;
			} else {
				ToastWrapper.ShowMessage("收藏失败", mActivity);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Clears the reference on cancel, since onPostExecute does not run then.
			mAddCollectionTask = null;
		}

		
	}
	
	@Override
	protected void postLoadDetail(Void result) {
	}
	
	@Override
	protected int getLoadingViewResID() {
		return R.id.loading;
	}

	@Override
	public void Recycle() {
		// Cancels the collection update first, then DetailScreen cancels its detail and image
		// loads.
		if (mAddCollectionTask != null) {
			mAddCollectionTask.cancel(true);
		}
		super.Recycle();
	}
	
	@Override
	protected boolean hasImage() {
		return !BookEntry.HasNoImage(mBook.mImageUrl);
	}
	
	@Override
	protected Bitmap loadImage() {
		return misc.ReadImage(mBook.mImageUrl);
	}

	@Override
	protected void postLoadImage(Bitmap b) {
		// A null bitmap from a failed read is ignored, and the current cover and its click state
		// stay as they are.
		if (b != null) {
			mBook.mImage = b;
			Misc.UpdateImage(mBookImage, mBook.mImage, true);
			mBookImage.setOnClickListener(this);
		}
	}
}
