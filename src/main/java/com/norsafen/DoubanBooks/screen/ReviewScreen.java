/*
 * Shows one review: its title, the reader's picture, a linked "reader reviewed book" line, the
 * star rating and the full text, plus edit and delete controls shown only to the logged-in reader
 * who wrote it. loadDetail fetches the content block of the review page and parses it with the
 * bundled review tag config. postLoadDetail copies those fields into the ReviewEntry, and
 * loadImage with postLoadImage fetch the reader's picture. Deleting takes two taps: the first arms
 * mTracingDelete and swaps the icon, a touch on any other view disarms it, and the second runs
 * DeleteReviewTask. Taps on the links come back through onNewIntent by host name.
 */
package com.norsafen.DoubanBooks.screen;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.DoubanBooks.MainActivity;
import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.common.misc;
import com.norsafen.DoubanBooks.common.view.StarsView;
import com.norsafen.DoubanBooks.common.view.ToastWrapper;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.ReaderEntry;
import com.norsafen.DoubanBooks.data.ReviewEntry;
import com.norsafen.DoubanBooks.parser.HtmlParser;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ReviewScreen extends DetailScreen<ArrayList<String>> implements View.OnClickListener, View.OnTouchListener
{
	private ReviewEntry    mReview;
	private ImageView      mReaderImage;
	private ImageView      mEditReview;
	private ImageView      mDeleteReview;
	private View           mOpGroupView;
	private TextView       mReaderReviewBook;

	/**
	 * True between the first and second tap on delete; set in onClick, and cleared by a touch
	 * elsewhere or by the confirming tap.
	 */
	private boolean        mTracingDelete;

	public ReviewScreen(MainActivity act, 
			   			int contentResId,
			   			ReviewEntry review)
	{
		super(act, contentResId);

		// The views are looked up before Reset because refreshUI writes into them.
		initViews();

		Reset(review);

		updateReviewOpViewsVisibility();
	}

	private void initViews()
	{
		mReaderImage = (ImageView) mContentView.findViewById(R.id.reader_image);
		mReaderImage.setOnClickListener(this);

		mEditReview = (ImageView) mContentView.findViewById(R.id.modify);
		mEditReview.setOnClickListener(this);

		mDeleteReview = (ImageView) mContentView.findViewById(R.id.delete);
		mDeleteReview.setOnClickListener(this);

		mOpGroupView = mContentView.findViewById(R.id.review_op_group);
		// Registers this screen as the touch listener on every view under the delete button's
		// root, which is how onTouch sees touches outside the button.
		watchTouch(mDeleteReview.getRootView());

		mReaderReviewBook = (TextView) mContentView.findViewById(R.id.reader_reviews_book);
		mReaderReviewBook.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void watchTouch(View view) 
	{
		view.setOnTouchListener(this);

		// The recursion covers nested groups, but only children present at this call get the
		// listener.
		if (view instanceof ViewGroup) 
		{
			ViewGroup vg = (ViewGroup) view;

			for (int i = 0; i < vg.getChildCount(); i++)
				watchTouch(vg.getChildAt(i));
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// a touch anywhere else cancels the pending delete confirmation
		if (v != mDeleteReview)
		{
			if (mTracingDelete)
				mDeleteReview.setImageResource(R.drawable.delete);

			mTracingDelete = false;
		}

		// Returning false leaves the event to the view's own handling, so clicks still fire after
		// the touch is seen.
		return false;
	}

	public void Reset(ReviewEntry review)
	{
		mReview = review;

		setLoadingViewVisibility(false);

		refreshUI();
	}

	@Override
	protected void refreshUI()
	{
		mTitleView.setText(mReview.mTitle);

		Misc.UpdateImage(mReaderImage, mReview.mReader != null ? mReview.mReader.mImage : null, false);

		if (mReview.mReader != null && mReview.mBook != null)
		{
			mReaderReviewBook.setVisibility(View.VISIBLE);
			// Both links use the shuban scheme with hosts view_reader and view_book, and
			// onNewIntent dispatches on those hosts.
			mReaderReviewBook.setText(Html.fromHtml(String.format("<a href=\"shuban://view_reader\">%s</a>评论《<a href=\"shuban://view_book\">%s</a>》", mReview.mReader.mTitle, mReview.mBook.mTitle)));
		}
		else
		{
			mReaderReviewBook.setVisibility(View.GONE);
		}

		StarsView sv = (StarsView) mContentView.findViewById(R.id.review_rating);
		sv.setOnClickListener(this);

		// A rating of 0, including the "none" case from postLoadDetail, hides the stars.
		if (mReview.mRating == 0)
		{
			sv.setVisibility(View.GONE);
		}
		else
		{
			sv.setVisibility(View.VISIBLE);
			sv.SetRating(mReview.mRating);
		}

		TextView fullTextView = (TextView) mContentView.findViewById(R.id.review_full_text);
		fullTextView.setText(mReview.mSummary);
		fullTextView.setOnClickListener(this);

		updateReviewOpViewsVisibility();
	}

	private void updateReviewOpViewsVisibility()
	{
		// Re-evaluated in OnPostAuth and refreshUI, since the logged-in reader and the review's
		// reader (known only once the detail has loaded, for a review opened by a link) can change
		// after the screen is built.
		mOpGroupView.setVisibility(mActivity.IsLoggedReader(mReview.mReader) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void OnPostAuth()
	{
		updateReviewOpViewsVisibility();
	}

	@Override
	protected ArrayList<String> loadDetail() throws IOException 
	{
		String content = HtmlParser.GetHtmlContents(mReview.GetHtmlUrl(),
													"<div id=\"content\">",
													"<div class=\"clear\"></div>");

		// begin parsing...

		InputStream istream = mActivity.getResources().openRawResource(R.raw.review);

		// The parsed list is positional; postLoadDetail reads indexes 0 to 7 from it.
		return HtmlTagsParser.ParseHtmlTags(content, 0,
				HtmlTagsParser.ReadConfStructure(istream));
	}

	@Override
	protected void postLoadDetail(ArrayList<String> details)
	{
		// Fields come from fixed positions: 0 is the title, 1 to 3 the reader's image URL, uid and
		// name, 4 and 5 the book id and title, 6 the rating and 7 the text. Reader and book are
		// filled only when the entry lacks them, so values set by a list screen are kept.
		mReview.mTitle = StringWrapper.FormatHtmlString(details.get(0));

		if (mReview.mReader == null)
		{
			mReview.mReader = new ReaderEntry();

			mReview.mReader.mImageUrl = details.get(1);
			mReview.mReader.mUID = details.get(2);
			mReview.mReader.mTitle = details.get(3);
		}

		if (mReview.mBook == null)
		{
			mReview.mBook = new BookEntry();

			mReview.mBook.mID = details.get(4);
			mReview.mBook.mTitle = details.get(5);
		}

		String rating = details.get(6);
		// The literal "none", in any case, maps to 0; any other text goes through Misc.GetInteger.
		mReview.mRating = rating.equalsIgnoreCase("none") ? 0 : Misc.GetInteger(rating);

		mReview.mSummary = StringWrapper.FormatHtmlString(details.get(7));
	}

	@Override
	public void onClick(View view)
	{
		if (view == mReaderImage)
		{
			mActivity.GotoReaderScreen(mReview.mReader);
		}
		else if (view == mEditReview)
		{
			// Edit pushes a WriteReviewScreen for this same entry onto the screen stack.
			mActivity.mScreenMgr.AddScreen(new WriteReviewScreen(
															mActivity, 
															R.layout.write_review,
															mReview));
		}
		else if (view == mDeleteReview)
		{
			// Second tap: the confirmation is used up before the request starts, so one more tap
			// would arm it again rather than send a second delete.
			if (mTracingDelete)
			{
				mTracingDelete = false;

				new DeleteReviewTask().execute(mReview.mID);
			}
			else
			{
				// First tap only arms the delete and shows the confirm icon with a hint toast.
				mTracingDelete = true;
				mDeleteReview.setImageResource(R.drawable.sure);

				ToastWrapper.ShowMessage("再次点击确认删除", mActivity);
			}
		}
	}

	@Override
	public void onNewIntent(Uri data)
	{
		// The link's host picks the target; any other host is ignored.
		String src = data.getHost();

		if ("view_book".equals(src))
		{
			mActivity.GotoBookScreen(mReview.mBook, false);
		}
		else if ("view_reader".equals(src))
		{
			mActivity.GotoReaderScreen(mReview.mReader);
		}
	}

	@Override
	protected int getLoadingViewResID()
	{
		return R.id.loading;
	}

	@Override
	protected boolean hasImage()
	{
		return !ReaderEntry.HasNoImage(mReview.mReader.mImageUrl);
	}

	@Override
	protected Bitmap loadImage()
	{
		// With no reader known there is nothing to fetch, so null is returned.
		return mReview.mReader != null ? misc.ReadImage(mReview.mReader.mImageUrl) : null;
	}

	@Override
	protected void postLoadImage(Bitmap img)
	{
		// A null bitmap leaves the current picture in place.
		if (img != null)
		{
			mReview.mReader.mImage = img;

			Misc.UpdateImage(mReaderImage, mReview.mReader.mImage, false);
		}
	}

	/**
	 * Sends the delete for one review ID off the UI thread, locking the controls before the
	 * request and restoring them afterwards.
	 */
	class DeleteReviewTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// Ops are disabled during the request, and the icon goes back from "sure" to delete
			// while the delete animation plays. The group's state doesn't reach its buttons.
			mOpGroupView.setEnabled(false);
			mEditReview.setEnabled(false);
			mDeleteReview.setEnabled(false);

			mDeleteReview.setImageResource(R.drawable.delete);
			mDeleteReview.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.delete));
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// The boolean from DeleteBookReview decides both the toast text and whether the screen
			// closes.
			return mActivity.DeleteBookReview(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			ToastWrapper.ShowMessage(String.format("删除书评%s！", result ? "成功" : "失败"), mActivity);

			if (result)
			{
				// On success this screen is popped off the stack, if it is still on top. On
				// failure the animation stops and the ops are re-enabled for a retry.
				if (mActivity.mScreenMgr.GetActiveScreen() == ReviewScreen.this)
					mActivity.mScreenMgr.DelScreen();
			}
			else
			{
				mDeleteReview.clearAnimation();
				mOpGroupView.setEnabled(true);
			}
			// The buttons come back in both cases, as a screen that stays may be reset to another
			// review.
			mEditReview.setEnabled(true);
			mDeleteReview.setEnabled(true);
		}
	}
}
