package com.raldedex.ag.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that can compute the full height of its content and its current scroll offset from
 * the heights of all its items, for a quick-return header above it.
 */
public class QuickReturnListView extends ListView {

	private int mItemCount;
	private int[] mItemOffsetY;
	private int mHeight;
	private boolean mScrollIsComputed = false;

	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Measures every item (headers included) to get each item's top offset and the total height.
	 */
	public void computeScrollY() {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}
		mHeight = 0;
		mItemCount = adapter.getCount();
		mItemOffsetY = new int[mItemCount];
		int widthSpec = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < mItemCount; i++) {
			View view = adapter.getView(i, null, this);
			view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemOffsetY[i] = mHeight;
			mHeight += view.getMeasuredHeight() + getDividerHeight();
		}
		mScrollIsComputed = true;
	}

	public boolean scrollYIsComputed() {
		return mScrollIsComputed;
	}

	/** How far the content is scrolled, from the first visible item's offset and top. */
	public int getComputedScrollY() {
		int pos = getFirstVisiblePosition();
		View view = getChildAt(0);
		if (view == null || pos >= mItemCount) {
			return 0;
		}
		return mItemOffsetY[pos] - view.getTop();
	}

	public int getListHeight() {
		return mHeight;
	}
}
