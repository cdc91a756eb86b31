/*
 * Shows a popup menu of ActionItems anchored to a view. The constructor sets up a transparent,
 * focusable PopupWindow that closes on outside touches, then calls the subclass's initRootView to
 * build the root view, item container and both arrows. Show measures that root, places the popup
 * above or below the anchor and clamps it to the screen edges. It then points the matching arrow
 * at the anchor's center and picks an animation style from the side and alignment. Item clicks and
 * dismissal are forwarded to listeners set by the caller.
 */
package com.norsafen.QuickActionWnd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickActionWindow {
	
	private Context mContext;
	protected PopupWindow mPopWnd;
	protected View mRootView;
	protected ImageView mArrowDownView;
	protected ImageView mArrowUpView;
	protected LayoutInflater mInflater;
	protected LinearLayout mItemViewGroup;

	protected OnItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	protected List<ActionItem> mItems = new ArrayList<ActionItem>();

	public QuickActionWindow(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		mPopWnd = new PopupWindow(context);
		mPopWnd.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopWnd.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//背景设为透明，点击窗口外部时才能关闭
		mPopWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopWnd.setOutsideTouchable(true);
		//需要设为true才能响应控制键（如返回键）
		mPopWnd.setFocusable(true);
		// Called last so subclasses can rely on mInflater and mPopWnd, but it runs before any
		// subclass field initializers or constructor body.
		initRootView();
	}

	protected abstract void initRootView();
	
	public static class ActionItem {
		public int mActionId;
		public String mTitle;
		public Drawable mIcon;
		public boolean mSticky;
		/**
		 * Stays -1 unless the five-argument constructor supplies a gravity.
		 */
		public int mGravity = -1;
		
		public ActionItem(int actionId, String title, Drawable icon) {
			this(actionId, title, icon, false);
		}
		
		public ActionItem(int actionId, String title) {
			this(actionId, title, null, false);
		}
		
		public ActionItem(int actionId, String title, Drawable icon, boolean sticky) {
			this(actionId, title, icon, sticky, -1);
		}
		
		public ActionItem(int actionId, String title, Drawable icon, boolean sticky, int gravity) {
			mActionId = actionId;
			mTitle = title;
			mIcon = icon;
			mSticky = sticky;
			mGravity = gravity;
		}
	}

	public void AddItem(ActionItem action) {
		// Only records the item; building and adding its view is left to the subclass override.
		mItems.add(action);
	}
	
	public ActionItem GetItem(int index) {
		return mItems.get(index);
	}
	
	public List<ActionItem> GetItems() {
		// Returns the live list itself, so changes made through it change the window's items.
		return mItems;
	}
	
	public void SetOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void SetOnDismissListener(OnDismissListener listener) {
		this.mDismissListener = listener;
		// The PopupWindow listener is installed only here, so before the first call dismissals are
		// not forwarded; later calls just replace mDismissListener.
		mPopWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (null!=mDismissListener) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	public interface OnItemClickListener {
		public abstract void onItemClick(ActionItem item);
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	public void Show(View anchor) {
		Show(anchor, anchor);
	}
	
	public void Show(View anchor, View mainWndView) {
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// The root is measured first because its height and width decide placement, and the arrow
		// widths used in showArrow come from this same pass.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = mRootView.getMeasuredHeight();
		int rootWidth = mRootView.getMeasuredWidth();
		
		Rect anchorRect = getViewRect(anchor);
		
		//上下哪边空间大，就放哪边(如果都一样，则放上面)
		boolean onTop = (anchorRect.top - rootHeight) >= (screenHeight - anchorRect.bottom - rootHeight);
		//水平居中显示
	    int xpos = anchorRect.centerX() - rootWidth / 2;
	    //居中已越界，则左对齐或右对齐
	    PopWndAlignment alignment = PopWndAlignment.Center;
	    // For example, with screen width 480, anchor center 40 and a popup 200 wide, centering
	    // gives 40-100=-60. The popup is pinned to x 0 with Left alignment.
	    if(xpos<0) {
	    	xpos = 0;
	    	alignment = PopWndAlignment.Left;
	    }
	    else if(xpos+rootWidth>screenWidth) {
	    	xpos = screenWidth-rootWidth;
	    	alignment = PopWndAlignment.Right;
	    }
	    
	    int ypos = onTop ? (anchorRect.top - rootHeight) : anchorRect.bottom;
	    
	    showArrow(onTop, xpos, anchorRect.centerX());
	    setAnimStyle(onTop, alignment);
	    // The coordinates are screen positions derived from getLocationOnScreen; mainWndView
	    // serves as the parent view the popup is shown over.
	    mPopWnd.showAtLocation(mainWndView, Gravity.NO_GRAVITY, xpos, ypos);
	}
	
	//获取当前view所占的矩形区域
	private static Rect getViewRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Uses screen coordinates, so the rect compares directly with the display size in Show.
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

    //弹窗在anchor上方时显示向下的箭头，否则显示向上的箭头；箭头水平对准anchor中心
    private void showArrow(boolean onTop, int xpos, int anchorCenterX) {
    	View showArrow = (onTop) ? mArrowDownView : mArrowUpView;
    	View hideArrow = (onTop) ? mArrowUpView : mArrowDownView;
    	showArrow.setVisibility(View.VISIBLE);
    	ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
    	// Places the arrow's center under the anchor's center, measured from the popup's left
    	// edge. With the anchor center at 40, xpos 0 and a 20-wide arrow, the margin is 30.
    	param.leftMargin = anchorCenterX-xpos-showArrow.getMeasuredWidth()/2;
    	// INVISIBLE rather than GONE keeps the hidden arrow's space, so the popup's layout height
    	// is the same whichever side it opens on.
    	hideArrow.setVisibility(View.INVISIBLE);
    }
    
    //弹窗的水平对齐方式
    private enum PopWndAlignment {
    	Left,
    	Center,
    	Right
    }
    
    //根据alignment来设置动画风格
	private void setAnimStyle(boolean onTop, PopWndAlignment alignment) {
		// Each alignment has its own pair of styles; onTop picks the pop-up variant, otherwise the
		// pop-down one.
		if (alignment == PopWndAlignment.Left) {
			mPopWnd.setAnimationStyle(onTop ? R.style.PopUpMenuAnimLeft : R.style.PopDownMenuAnimLeft);
		} else if (alignment == PopWndAlignment.Center) {
			mPopWnd.setAnimationStyle(onTop ? R.style.PopUpMenuAnimCenter : R.style.PopDownMenuAnimCenter);
		} else if (alignment == PopWndAlignment.Right) {
			mPopWnd.setAnimationStyle(onTop ? R.style.PopUpMenuAnimRight : R.style.PopDownMenuAnimRight);
		}
	}

	public void Hide() {
		// Dismissing through the PopupWindow also fires any listener set with
		// SetOnDismissListener.
		mPopWnd.dismiss();
	}

	public abstract void UpdateItemViewIcon(ActionItem item);
}
