/*
 * Adds a postOnAnimation to the ICE_CREAM_SANDWICH helper that hands the runnable straight to the
 * wrapped view, so it runs on the next animation frame.
 */
package com.raldedex.ag.utils.horizontalListView.v16;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.raldedex.ag.utils.horizontalListView.v14.ViewHelper14;

public class ViewHelper16 extends ViewHelper14 {

	public ViewHelper16(View view) {
		super(view);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void postOnAnimation(Runnable action) {
		view.postOnAnimation(action);
	}
}
