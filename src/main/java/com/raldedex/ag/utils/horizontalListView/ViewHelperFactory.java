package com.raldedex.ag.utils.horizontalListView;

import android.view.View;

/**
 * Holds the base view helper that the per-API helpers (v14, v16) extend.
 */
public class ViewHelperFactory {

	/**
	 * Base helper: plain View calls, overridden where a newer API does better.
	 */
	public static class ViewHelperDefault {

		protected View view;

		public ViewHelperDefault(View view) {
			this.view = view;
		}

		public void setScrollX(int value) {
			view.scrollTo(value, view.getScrollY());
		}

		public boolean isHardwareAccelerated() {
			return false;
		}

		public void postOnAnimation(Runnable action) {
			view.post(action);
		}
	}
}
