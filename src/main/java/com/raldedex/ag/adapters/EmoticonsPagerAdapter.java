/*
 * Supplies the emoji picker's pages to a ViewPager. When the pager asks for a page,
 * instantiateItem inflates a grid, gives it a grid adapter over that position's Emojicon array and
 * the shared key listener, and adds it to the container. destroyItem removes that same view later,
 * and isViewFromObject matches by identity because the inflated grid is also the page key.
 */
package com.raldedex.ag.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.raldedex.ag.R;
import com.raldedex.ag.components.emoji.Emojicon;

import java.util.List;

/**
 * Pages of the emoji picker: one grid per Emojicon array, in the order of the list, so page i
 * matches tab i of the EmoticonsComponent.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

	private Activity mActivity;
	private List<Emojicon[]> mEmojiPages;
	/**
	 * The one listener is passed to every page's grid adapter, so a key press on any page reaches
	 * the same handler.
	 */
	private EmoticonsGridAdapter.KeyClickListener mListener;

	public EmoticonsPagerAdapter(Activity aActivity, List<Emojicon[]> aEmojiPages, EmoticonsGridAdapter.KeyClickListener aListener) {
		mActivity = aActivity;
		mEmojiPages = aEmojiPages;
		mListener = aListener;
	}

	@Override
	public int getCount() {
		// The page count follows the list size, so an empty list gives a pager with no pages.
		return mEmojiPages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false so the container only supplies layout params; adding the view here
		// as well as on the next line would throw, since a view may have only one parent.
		GridView gridView = (GridView) inflater.inflate(R.layout.emoticons_pager_page, container, false);
		gridView.setAdapter(new EmoticonsGridAdapter(mActivity, mEmojiPages.get(position), mListener));
		container.addView(gridView);
		// This returned view is the key the pager hands back to destroyItem and isViewFromObject.
		return gridView;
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
