/*
 * Shows action items as a vertical popup list. initRootView builds the window from the vertical
 * layout and finds the row container and arrow views. AddItem turns each item into a text row with
 * its icon, appended in call order. A click on a row passes the item to the listener and then
 * closes the popup unless the item is sticky. UpdateItemViewIcon uses the item's position in
 * mItems as the row's child index.
 */
package com.norsafen.QuickActionWnd;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VQuickActionWindow extends QuickActionWindow {
	public VQuickActionWindow(Context context) {
		super(context);
	}
	@Override
	protected void initRootView() {
		// Inflating with no parent drops the layout root's own size params, so WRAP_CONTENT is set
		// explicitly below.
		mRootView = mInflater.inflate(R.layout.v_wnd, null);
		mItemViewGroup = (LinearLayout) mRootView.findViewById(R.id.tracks);
		mArrowDownView = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUpView = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mPopWnd.setContentView(mRootView);
	}
	@Override
	public void AddItem(final ActionItem item) {
		super.AddItem(item);
		TextView itemRootView = (TextView) mInflater.inflate(R.layout.v_item, null);
		setItemViewIcon(itemRootView , item);
		itemRootView.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, null, null, null);
		itemRootView.setText(item.mTitle);
		// A negative gravity means no horizontal alignment was requested. Otherwise a value such
		// as Gravity.RIGHT is combined with vertical centering.
		if(item.mGravity < 0) {
			itemRootView.setGravity(Gravity.CENTER_VERTICAL);
		} else {
			itemRootView.setGravity(item.mGravity | Gravity.CENTER_VERTICAL);
		}
		itemRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mItemClickListener != null) {
					mItemClickListener.onItemClick(item);
				}
				// Sticky items leave the popup open after the listener has run.
				if(item.mSticky) {
					return;
				}
				mPopWnd.dismiss();
			}
		});
		mItemViewGroup.addView(itemRootView);
	}
	private void setItemViewIcon(TextView itemRootView , ActionItem item) {
		itemRootView.setCompoundDrawablesWithIntrinsicBounds(item.mIcon,null, null, null);
	}
	@Override
	public void UpdateItemViewIcon(ActionItem item) {
		int id = mItems.indexOf(item);
		// The index is -1 for an item that was never added, so no row is touched.
		if(id != -1) {
			TextView itemRootView = (TextView) mItemViewGroup.getChildAt(id);
			setItemViewIcon(itemRootView , item);
		}
	}
}
