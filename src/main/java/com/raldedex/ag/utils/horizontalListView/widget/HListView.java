package com.raldedex.ag.utils.horizontalListView.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Horizontal list: a scroll view holding one row with a view for every adapter item. The row is
 * rebound when the adapter's data changes. Item clicks are left to the item views.
 */
public class HListView extends HorizontalScrollView {

	private LinearLayout mItemsLayout;
	private ListAdapter mAdapter;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}

		@Override
		public void onInvalidated() {
			fillItems();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mItemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// Views of a previous adapter are not offered to the new one.
		mItemsLayout.removeAllViews();
		fillItems();
	}

	/** Scrolls at once so the item at position is at the left edge. */
	public void setSelectionInt(int position) {
		scrollToItem(position, false);
	}

	public void smoothScrollToPosition(int position) {
		scrollToItem(position, true);
	}

	/** Binds every item, passing the view already at its place for reuse. */
	private void fillItems() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View oldView = mItemsLayout.getChildAt(i);
			View view = mAdapter.getView(i, oldView, mItemsLayout);
			if (view != oldView) {
				if (oldView != null) {
					mItemsLayout.removeViewAt(i);
				}
				mItemsLayout.addView(view, i);
			}
		}
		while (mItemsLayout.getChildCount() > count) {
			mItemsLayout.removeViewAt(count);
		}
	}

	/** Posted, so the items are laid out before their position is read. */
	private void scrollToItem(final int position, final boolean smooth) {
		post(new Runnable() {
			@Override
			public void run() {
				View item = mItemsLayout.getChildAt(position);
				if (item == null) {
					return;
				}
				if (smooth) {
					smoothScrollTo(item.getLeft(), 0);
				} else {
					scrollTo(item.getLeft(), 0);
				}
			}
		});
	}
}
