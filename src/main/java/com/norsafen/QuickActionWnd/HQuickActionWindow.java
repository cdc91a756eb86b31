/*
 * Builds a horizontal quick-action popup: it supplies the QuickActionWindow root layout and, for
 * each added item, inflates an icon-and-title view into mItemViewGroup. Each item view is appended
 * in the same call that appends the item to mItems, so child index and list index match.
 * UpdateItemViewIcon relies on that match to find an item's view.
 */
package com.norsafen.QuickActionWnd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HQuickActionWindow extends QuickActionWindow {

	public HQuickActionWindow(Context context) {
		super(context);
	}

	@Override
	protected void initRootView() {
		mRootView = mInflater.inflate(R.layout.h_wnd, null);
		mItemViewGroup = (LinearLayout)(mRootView.findViewById(R.id.tracks));
		mArrowDownView = (ImageView)(mRootView.findViewById(R.id.arrow_down));
		mArrowUpView = (ImageView)(mRootView.findViewById(R.id.arrow_up));
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mPopWnd.setContentView(mRootView);
	}

	@Override
	public void AddItem(final ActionItem item) {
		super.AddItem(item);
		
		View itemRootView = mInflater.inflate(R.layout.h_item, null);
		
		setItemViewIcon(itemRootView, item);
		
		TextView itemTitleView = (TextView) itemRootView.findViewById(R.id.item_title);
		// A null title hides the text view, leaving an icon-only item.
		if (item.mTitle != null) {
			itemTitleView.setText(item.mTitle);
		} else {
			itemTitleView.setVisibility(View.GONE);
		}
		
		itemRootView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click listener is told first; the popup then closes unless the item is
				// sticky.
				if (null!=mItemClickListener) {
					mItemClickListener.onItemClick(item);
				}
				if (!item.mSticky) {
					mPopWnd.dismiss();
				}
			}
		});
		mItemViewGroup.addView(itemRootView);
	}
	
	private void setItemViewIcon(View itemRootView, ActionItem item) {
		ImageView itemIconView = (ImageView) itemRootView.findViewById(R.id.item_icon);
		// Clearing the drawable when there is no icon matters when UpdateItemViewIcon refreshes a
		// view that showed one before.
		if (item.mIcon != null) {
			itemIconView.setVisibility(View.VISIBLE);
			itemIconView.setImageDrawable(item.mIcon);
		} else {
			itemIconView.setVisibility(View.GONE);
			itemIconView.setImageDrawable(null);
		}
	}

	@Override
	public void UpdateItemViewIcon(ActionItem item) {
		// indexOf matches by equals, which ActionItem does not override, so the same instance that
		// was added must be passed; an unknown item is ignored.
		int pos = mItems.indexOf(item);
		if( -1 != pos ) {
			setItemViewIcon(mItemViewGroup.getChildAt(pos), item);
		}
	}
}
