/*
 * Width follows the parent's spec while height is always zero, and every setter ignores its index.
 */
package com.appbrain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AppBrain banner, which is not rebuilt here: an empty view that takes no room
 * and shows no ad.
 */
public class AppBrainBanner extends View {
	public AppBrainBanner(Context context) {
		super(context);
	}

	public AppBrainBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	public void setButtonTextIndex(int index) {
	}

	public void setColors(int index) {
	}

	public void setDesign(int index) {
	}

	public void setTitleIndex(int index) {
	}

	public void requestAd() {
	}
}
