/*
 * One selectable background option: a RelativeLayout that inflates the background_list_item layout
 * into itself, shows a background drawable and reports its index when tapped. The tap is caught on
 * the inflated root container and passed to the onBackgroundClicked listener. The component never
 * changes its own highlight; the listener's owner calls setSelectedBackground to paint it orange
 * or dark. Constructors that take a Context inflate before looking up views, and look up views
 * before setting data and listeners.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.raldedex.ag.R;

public class BackgroundOptionsItemComponent extends RelativeLayout implements
		View.OnClickListener {

	public interface onBackgroundClicked {
		public void backgroundClicked(int backgroundIndex);
	}

	private RelativeLayout rl_mConteiner;
	private boolean isSelected;
	private int selectedColor, unselectedColor;
	private onBackgroundClicked mBackgroundClicked;
	/**
	 * mIndex is the value reported to the listener; mBackgroundres is a drawable resource id
	 * applied to the image view.
	 */
	private int mIndex, mBackgroundres;
	private View iv_background_image;

	public BackgroundOptionsItemComponent(Context context) {
		super(context);
		InflateView();
		InitViews();
		InitData();
		InitListeners();
		isSelected = false;
	}

	/**
	 * Both fields are assigned before inflation because InitBackgroundRes needs the resource id as
	 * well as the view that InitViews finds.
	 */
	public BackgroundOptionsItemComponent(Context context, int aBackgroundRes,
			int aIndex) {
		super(context);
		this.mIndex = aIndex;
		this.mBackgroundres = aBackgroundRes;
		InflateView();
		InitViews();
		InitData();
		InitBackgroundRes();
		InitListeners();
	}

	private void InitBackgroundRes() {
		iv_background_image.setBackgroundResource(mBackgroundres);
	}

	/**
	 * These constructors only call super; no layout is inflated and no child views are looked up.
	 */
	public BackgroundOptionsItemComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackgroundOptionsItemComponent(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private void InflateView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.background_list_item, this);

	}

	private void InitViews() {
		rl_mConteiner = (RelativeLayout) findViewById(R.id.rl_backgroundItem__root);
		iv_background_image = findViewById(R.id.iv_backgroundItem__itemImage);
	}

	private void InitData() {
		this.isSelected = false;
		this.selectedColor = getContext().getResources().getColor(
				R.color.app_orange);
		this.unselectedColor = getContext().getResources().getColor(
				android.R.color.background_dark);
	}

	private void InitListeners() {
		rl_mConteiner.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, a tap does nothing.
		if (mBackgroundClicked != null) {
			mBackgroundClicked.backgroundClicked(this.mIndex);
		}

	}

	public void setSelectedBackground(boolean isSelected) {
		rl_mConteiner
				.setBackgroundColor(isSelected ? selectedColor
						: unselectedColor);
		this.isSelected = isSelected;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setOnBackgroundClickListener(
			onBackgroundClicked aBackgroundClicked) {
		this.mBackgroundClicked = aBackgroundClicked;
	}

	public int getBackgroundIndex() {
		return mIndex;
	}

}
