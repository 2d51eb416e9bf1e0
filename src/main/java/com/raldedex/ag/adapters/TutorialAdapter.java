/*
 * Shows tutorial images in a ViewPager. For each requested position, instantiateItem creates a new
 * ImageView for the drawable id at that index and adds it to the container at full size.
 * destroyItem removes the view when the pager lets go of the page. The ImageView itself is the
 * page key, so isViewFromObject compares by identity.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldedex.ag.utils.LoggingUtils;

import java.util.List;

/**
 * Tutorial pages: one full-size image per drawable id, in list order.
 */
public class TutorialAdapter extends PagerAdapter {

	private Context mContext;
	private List<Integer> mDrawableIds;

	public TutorialAdapter(Context aContext, List<Integer> aDrawableIds) {
		mContext = aContext;
		mDrawableIds = aDrawableIds;
	}

	@Override
	public int getCount() {
		return mDrawableIds.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		// FIT_CENTER scales the image to fit inside the view while keeping its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A page that is too large to decode stays empty instead of closing the tutorial.
		try {
			imageView.setImageResource(mDrawableIds.get(position));
		} catch (OutOfMemoryError error) {
			LoggingUtils.getSingletonObject().logE("Can't set tutorial image: " + error.getMessage());
		}
		// The view is added even when decoding failed, so the pager still has a page for this
		// position.
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
