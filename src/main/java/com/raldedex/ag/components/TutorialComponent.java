/*
 * A tutorial pager that walks through a list of images chosen by page type. The constructor marks
 * the shared model as in-tutorial, then inflates, binds views, wires listeners, loads the images
 * and offsets the root below the status bar. That order matters: InitData needs the mPager bound
 * by InitViews, and setPagination reads the adapter that InitData sets. Each click on the next
 * button advances one page. On the last page the click clears the model's tutorial flag and fires
 * a finish event. Page changes update the button label and the dots.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldedex.ag.R;
import com.raldedex.ag.adapters.TutorialAdapter;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.LoggingUtils;

import java.util.ArrayList;
import java.util.List;

public class TutorialComponent extends RelativeLayout implements View.OnClickListener, ViewPager.OnPageChangeListener {
	public static enum TUTORIAL_PAGE {
		DASHBOARD, CREATE_GROUP, LOBBY, GROUP, FILTER, LEFT_SLIDER
	};

	private TUTORIAL_PAGE		mCurrentPage;
	private Context				ctx;
	private LinearLayout		ll_pagination;
	private RelativeLayout		rl_tutorial__root;
	private Button				b_next;
	public ViewPager			mPager;

	private List<Integer>		dataImages;

	public TutorialComponent(Context context, TUTORIAL_PAGE whichPage) {
		super(context);
		ctx = context;
		mCurrentPage = whichPage;
		// Set before any view is built. Only the finishing click in onClick sets it back to false.
		ModelData.getInstance().setInTutorial(true);
		InflateView();
		InitViews();
		InitListeners();
		InitData();
		setTopMargin();
	}

	private void InitData() {
		dataImages = new ArrayList<Integer>();
		// DASHBOARD has no branch and gets an empty list. The pager then shows no pages, and the
		// first button click ends the tutorial.
		if (mCurrentPage.equals(TUTORIAL_PAGE.CREATE_GROUP)) {
			dataImages.add(R.drawable.tutorial_creategroup1);
			dataImages.add(R.drawable.tutorial_creategroup2);
			dataImages.add(R.drawable.tutorial_creategroup3);
			dataImages.add(R.drawable.tutorial_creategroup4);
		} else if (mCurrentPage.equals(TUTORIAL_PAGE.LOBBY)) {
			dataImages.add(R.drawable.tutorial_lobby1);
			dataImages.add(R.drawable.tutorial_lobby2);
			dataImages.add(R.drawable.tutorial_lobby3);
			dataImages.add(R.drawable.tutorial_lobby4);
			dataImages.add(R.drawable.tutorial_lobby5);
			dataImages.add(R.drawable.tutorial_lobby6);
			dataImages.add(R.drawable.tutorial_lobby7);
			dataImages.add(R.drawable.tutorial_lobby8);
			dataImages.add(R.drawable.tutorial_lobby9);
		} else if (mCurrentPage.equals(TUTORIAL_PAGE.GROUP)) {
			dataImages.add(R.drawable.tutorial_group1);
			dataImages.add(R.drawable.tutorial_group2);
			dataImages.add(R.drawable.tutorial_group3);
			dataImages.add(R.drawable.tutorial_group4);
		} else if (mCurrentPage.equals(TUTORIAL_PAGE.FILTER)) {
			dataImages.add(R.drawable.tutorial_filter1);
			dataImages.add(R.drawable.tutorial_filter2);
		} else if(mCurrentPage.equals(TUTORIAL_PAGE.LEFT_SLIDER))
		{
			dataImages.add(R.drawable.tutorial_left_slider);
		}

		TutorialAdapter mPagerAdapter = new TutorialAdapter(ctx, dataImages);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		// Must follow setAdapter, because the number of dots comes from the adapter's count.
		setPagination();
	}

	/**
	 * Adds one dot per page with 10 px side margins, and fills the first dot because the pager
	 * starts at index 0. For example, a 4-page tutorial gets one full dot and three empty ones.
	 */
	private void setPagination() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 0, 10, 0);
		for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
			ImageView iv = new ImageView(ctx);
			if (i == 0) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pagination_full));
			} else {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pagination_empty));
			}
			ll_pagination.addView(iv, layoutParams);
		}
	}

	/**
	 * Relies on ll_pagination holding exactly one ImageView per page in page order, as
	 * setPagination built them.
	 */
	private void updatePagination() {
		for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
			ImageView iv = (ImageView) ll_pagination.getChildAt(i);
			if (i == mPager.getCurrentItem()) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pagination_full));
			} else {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pagination_empty));
			}
		}
	}

	private void InitListeners() {
		mPager.setOnPageChangeListener(this);
		b_next.setOnClickListener(this);
	}

	private void InitViews() {
		mPager = (ViewPager) findViewById(R.id.tutorial_pager);
		b_next = (Button) findViewById(R.id.b_tutorial__next);
		ll_pagination = (LinearLayout) findViewById(R.id.ll_tutorial__pagination);
		rl_tutorial__root = (RelativeLayout) findViewById(R.id.rl_tutorial__root);
	}

	private void InflateView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.tutorial_component, this);
	}

	@Override
	public void onClick(View v) {
		// With 4 images, a click on page index 3 gives 3+1 == 4, ending the tutorial; a tutorial
		// with no images ends on the first click. The button is disabled so a second click cannot
		// fire the finish event again.
		if (getItem(1) >= dataImages.size()) {
			// that's the last tutorial image, this click finishes the tutorial.
			v.setEnabled(false);
			ModelData.getInstance().setInTutorial(false);
			ModelData.getInstance().fireUpdateChange(Constants.UIActions.uiaTutorialFinished);
		} else {
			// getItem(+1) is the current index plus one. For example, page 1 of 4 smooth-scrolls
			// to page 2.
			mPager.setCurrentItem(getItem(+1), true);
		}
	}

	private int getItem(int i) {
		return mPager.getCurrentItem() + i;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		LoggingUtils.getSingletonObject().logD("");
	}

	@Override
	public void onPageSelected(int currentIndex) {
		LoggingUtils.getSingletonObject().logD("");
		// Shows "Got it!" on index size-1, such as index 3 of 4 images. This matches the page
		// where the next click finishes the tutorial.
		if (currentIndex + 1 == dataImages.size()) {
			b_next.setText("Got it!");
		} else {
			b_next.setText("Next");
		}
		updatePagination();
	}

    /**
     * Looks up the platform's status_bar_height dimen by name. An identifier of 0 means it was not
     * found, and the height stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void setTopMargin() {
        // The cast requires the root's layout params to be RelativeLayout.LayoutParams. The top
        // margin moves the content below the status bar.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_tutorial__root.getLayoutParams();
        params.setMargins(0, getStatusBarHeight(), 0, 0);
        rl_tutorial__root.setLayoutParams(params);
    }

	public TUTORIAL_PAGE getWhichActivity() {
		return mCurrentPage;
	}
}
