/*
 * Shows a dialog in which a magnifier image circles over a background image for as long as it is
 * shown. Calling show starts a looping animation built from two translations, and cancel stops it.
 * An optional cancel listener is shared by the negative button and the back key, so both paths
 * report BUTTON_NEGATIVE.
 */
package com.norsafen.DoubanBooks.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.norsafen.DoubanBooks.R;

public class SearchingDialog extends AlertDialog {
	/**
	 * Length in milliseconds of one full circle.
	 */
	static private long AnimDuration = 3000;
	
	public SearchingDialog(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.searching_dialog, null);
        mBackground = (ImageView)layout.findViewById(R.id.bg);
        mMagnifier = (ImageView)layout.findViewById(R.id.magnifier);
        
        setView(layout);
	}
	
	public void SetBackground(Drawable image) {
		mBackground.setImageDrawable(image);
	}
	
	public void SetBackground(Bitmap image) {
		mBackground.setImageBitmap(image);
	}
	
	public void SetBackground(int imageResId) {
		mBackground.setImageResource(imageResId);
	}
	
	public void SetSearchingImage(Drawable image) {
		mMagnifier.setImageDrawable(image);
	}
	
	public void SetSearchingImage(int imageResId) {
		mMagnifier.setImageResource(imageResId);
	}
	
	/**
	 * Keeps the listener so onBackPressed can report the same BUTTON_NEGATIVE click as the button.
	 */
	public void EnableCancelButton(DialogInterface.OnClickListener listener) {
		mCancelListener = listener;
		setButton(BUTTON_NEGATIVE, "取消", listener);
	}
	
	
	/**
	 * Stops the looping animation before the dialog goes away.
	 */
	@Override
	public void cancel() {
		mMagnifier.clearAnimation();
		super.cancel();
	}

	/**
	 * Notifies the listener first, then lets the default back handling close the dialog.
	 */
	@Override
	public void onBackPressed() {
		if (mCancelListener != null) {
			mCancelListener.onClick(this, BUTTON_NEGATIVE);
		}
		super.onBackPressed();
	}

	/**
	 * Builds a fresh animation on each show, so a dialog shown again restarts from the start of
	 * the circle.
	 */
	@Override
	public void show() {
		mMagnifier.startAnimation(createCircularSearchAnimation());
		super.show();
	}

	// Moves the magnifier along a circle by combining cosine and sine translations
	private static Animation createCircularSearchAnimation() {
		// The interpolator returns 0.3 cos(2πt), so the x offset is 0.5 × 0.3 cos = 0.15 cos(2πt)
		// of the parent width. It ranges from -0.15 to 0.15 and starts at 0.15.
		TranslateAnimation horizTrans = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		horizTrans.setInterpolator(new CosInterpolator(0.3f));
		horizTrans.setDuration(AnimDuration);
		horizTrans.setRepeatCount(Animation.INFINITE);
		
		// The y offset is 0.25 + 0.5 × 0.3 sin(2πt). It ranges from 0.10 to 0.40 of the parent
		// height, so together with x it traces a circle, or an ellipse if the parent is not
		// square.
		TranslateAnimation versTrans = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0.25f, Animation.RELATIVE_TO_PARENT, 0.75f);
		versTrans.setInterpolator(new SinInterpolator(0.3f));
		versTrans.setDuration(AnimDuration);
		versTrans.setRepeatCount(Animation.INFINITE);
		
		// Passing false lets each child keep its own cosine or sine interpolator instead of one
		// shared interpolator.
		AnimationSet anim = new AnimationSet(false);
		anim.setFillEnabled(true);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		anim.addAnimation(horizTrans);
		anim.addAnimation(versTrans);
		
		return anim;
	}
	
	private ImageView mBackground;
	private ImageView mMagnifier;
	private OnClickListener mCancelListener;
	
	/**
	 * Returns values from -radius to radius rather than 0 to 1, so the translation swings both
	 * ways around its start point.
	 */
	static class CosInterpolator implements Interpolator {
		private float mRadius;
		
		public CosInterpolator(float radius) {
			mRadius = radius;
		}
		
		@Override
		public float getInterpolation(float input) {
			return (float)Math.cos(2 * Math.PI * input) * mRadius;
		}
	}

	static class SinInterpolator implements Interpolator {
		private float mRadius;
		
		public SinInterpolator(float r) {
			mRadius = r;
		}
		
		@Override
		public float getInterpolation(float input) {
			return (float)Math.sin(2 * Math.PI * input) * mRadius;
		}
	}
}
