/*
 * View helper that passes horizontal scroll setting and the hardware acceleration check straight
 * to the wrapped view's own methods, overriding the default helper it extends.
 */
package com.raldedex.ag.utils.horizontalListView.v14;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.raldedex.ag.utils.horizontalListView.ViewHelperFactory;

public class ViewHelper14 extends ViewHelperFactory.ViewHelperDefault {

	public ViewHelper14(View view) {
		super(view);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setScrollX(int value) {
		view.setScrollX(value);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean isHardwareAccelerated() {
		return view.isHardwareAccelerated();
	}
}
