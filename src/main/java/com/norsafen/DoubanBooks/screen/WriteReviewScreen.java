/*
 * Lets the user write a new review for a book or edit an existing one, then commits it in the
 * background. Each constructor sets mBook and mReview, and initUI fills the form from them.
 * onClick packs the form into a WriteReviewTaskInput and runs CommitReviewTask. That task creates
 * a review when there is no review ID and updates one otherwise. On success it pops this screen if
 * it is still on top and refreshes a ReviewScreen left underneath; on failure it re-enables
 * Commit.
 */
package com.norsafen.DoubanBooks.screen;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.ReviewEntry;

public class WriteReviewScreen extends Screen implements View.OnClickListener
{
	private BookEntry mBook;
	private ReviewEntry mReview;
	private EditText mReviewTitleView;
	private EditText mReviewContentsView;
	private StarsView mRateView;
	private Button mCommitView;
	private Button mCancelView;

	public WriteReviewScreen(MainActivity activity, int contentResID, BookEntry book)
	{
		super(activity, contentResID);
		mBook = book;
		mReview = null;
		initUI();
	}

	/**
	 * Edit mode: the book comes from the review, and the non-null mReview later makes the commit
	 * an update.
	 */
	public WriteReviewScreen(MainActivity activity, int contentResID, ReviewEntry review)
	{
		super(activity, contentResID);
		mBook = review.mBook;
		mReview = review;
		initUI();
	}

	/**
	 * Expects the layout in contentResID to hold the review_title, review_contents, commit, cancel
	 * and rating views. When editing, it pre-fills title, rating and text from the review; a new
	 * review starts from the book's own rating (mMyRating).
	 */
	private void initUI()
	{
		mTitleView.setText(String.format("我评《%s》", mBook.mTitle));
		mReviewTitleView = (EditText)mContentView.findViewById(R.id.review_title);
		mReviewContentsView = (EditText)mContentView.findViewById(R.id.review_contents);
		mCommitView = (Button)mContentView.findViewById(R.id.commit);
		mCancelView = (Button)mContentView.findViewById(R.id.cancel);
		mRateView = (StarsView)mContentView.findViewById(R.id.rating);

		mCommitView.setOnClickListener(this);
		mCancelView.setOnClickListener(this);
		if (mReview != null)
		{
			mReviewTitleView.setText(mReview.mTitle);
			mRateView.SetRating(mReview.mRating);
			mReviewContentsView.setText(mReview.mSummary);
		}
		else mRateView.SetRating(mBook.mMyRating);
	}

	@Override
	public void onClick(View view)
	{
		// Runs for both buttons, so the keyboard is gone whether the user commits or cancels.
		Misc.HideSoftKeyboard(mReviewContentsView);
		if (view == mCommitView)
		{
			WriteReviewTaskInput input = new WriteReviewTaskInput();
			input.mReviewID = mReview != null ? mReview.mID : null; // Null for new review
			input.mBookID = mBook.mID;
			input.mReviewTitle = mReviewTitleView.getText().toString();
			input.mReviewContents = removeParagraphStartSpaces(mReviewContentsView.getText().toString());
			// The cast truncates the star value, so 3.5 stars is sent as 3.
			input.mRating = (int)mRateView.GetRating();

			new CommitReviewTask().execute(input);
		}
		else if (view == mCancelView)
		{
			mActivity.mScreenMgr.DelScreen();
		}
	}

	private static String removeParagraphStartSpaces(String text)
	{
		if (text == null) return null;
		int idBeg = StringWrapper.GetFirstNot(text, 0, "　");
		if (idBeg == -1) return text;

		StringBuffer sbText = new StringBuffer("");
		while (true)
		{
			final String PARAGRAPH = "\n　";
			int idEnd = text.indexOf(PARAGRAPH, idBeg);
			if (idEnd == -1)
			{
				sbText.append(text.substring(idBeg));
				break;
			}
			else
			{
				// One paragraph extracted
				sbText.append(text.substring(idBeg, idEnd + 1));
				// Skips past the "\n" and the first indent character, then past any further ones.
				// If only indents remain, the loop ends and they are dropped.
				idBeg = StringWrapper.GetFirstNot(text, idEnd + PARAGRAPH.length(), "　");
				if (idBeg == -1) break;
			}
		}

		return sbText.toString();
	}

	@Override
	public boolean Searchable()
	{
		return false;
	}

	@Override
	public void OnPrepareOptionsMenu(Menu menu)
	{
		hideMenu(menu);
	}

	class WriteReviewTaskInput
	{
		String mReviewID;		// Null if it is to create a new review
		String mBookID;			// Necessary when it is to create a new review
		String mReviewTitle;
		String mReviewContents;
		int mRating;
	}

	class CommitReviewTask extends AsyncTask<WriteReviewTaskInput, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// Disabling Commit keeps a second tap from starting another request while this one
			// runs.
			mCommitView.setEnabled(false);
			mCommitView.setText("提交中……");
		}

		@Override
		protected Boolean doInBackground(WriteReviewTaskInput... params)
		{
			WriteReviewTaskInput input = params[0];
			// Runs off the UI thread; a null review ID means no review exists yet, so the book ID
			// is used to create one.
			if (input.mReviewID == null) return mActivity.NewBookReview(	input.mBookID, input.mReviewTitle,
																			input.mReviewContents, input.mRating);
			else return mActivity.UpdateBookReview(	input.mReviewID, input.mReviewTitle,
													input.mReviewContents, input.mRating);
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			ToastWrapper.ShowMessage(formatMessage(success), mActivity);
			if (success)
			{
				// Keep the book's own rating in sync with the committed one
				mBook.mMyRating = (int)mRateView.GetRating();
				// Only this screen is popped, as Cancel may have popped it while the request ran.
				// After DelScreen, the active screen is the one underneath this one.
				if (mActivity.mScreenMgr.GetActiveScreen() == WriteReviewScreen.this)
					mActivity.mScreenMgr.DelScreen();
				Screen screen = mActivity.mScreenMgr.GetActiveScreen();
				// Test whether the screen to show is ReviewScreen, if so, refresh the screen
				if (screen instanceof ReviewScreen)
				{
					screen.Refresh();
				}
			}
			else
			{
				// Important: change text to Commit!
				mCommitView.setText("提交");
				mCommitView.setEnabled(true);
			}
		}

		private String formatMessage(boolean success)
		{
			// The message says "add" or "modify" depending on whether a review was passed in, and
			// "success" or "failure" from the result.
			return String.format("%s书评%s！", mReview == null ? "添加" : "修改", success ? "成功" : "失败");
		}
	}

}
