/*
 * A clickable icon tile. Its content constructor inflates the item layout, binds the container and
 * image, loads the selected and unselected colors, and makes the container clickable. It stores
 * the index that clicks report to the one registered listener. The selected flag and the container
 * color change together, only through setSelectedBackground. The AttributeSet constructors skip
 * all of this setup, so their fields stay unset.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldedex.ag.R;

/**
 * Clicks report the index given at construction; selection only changes the background color when
 * setSelectedBackground is called.
 */
public class UserIconItemComponent extends RelativeLayout implements View.OnClickListener {
	private RelativeLayout rl_mConteiner;
	private ImageView iv_icon_image;
	private int mIndex;
	private onUserOptionsClick mUserClicked;
	private boolean isSelected;
	private int selectedColor;
	private int unselectedColor;
	private int mIconRes;

	public interface onUserOptionsClick {
		public void userClicked(int index);
	}

	/**
	 * This constructor leaves mIndex at 0, so its clicks report index 0.
	 */
	public UserIconItemComponent(Context aContext) {
		super(aContext);
		this.InflateView();
		this.InitViews();
		this.InitData();
		this.InitListeners();
		this.isSelected = false;
	}

	public UserIconItemComponent(Context aContext, int aBackgroundRes, int aIndex) {
		super(aContext);
		this.mIndex = aIndex;
		this.mIconRes = aBackgroundRes;
		this.InflateView();
		this.InitViews();
		this.InitData();
		this.InitBackgroundRes();
		this.InitListeners();

	}

	private void InitBackgroundRes() {
	}

	public UserIconItemComponent(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
	}

	public UserIconItemComponent(Context aContext, AttributeSet attrs, int defStyle) {
		super(aContext, attrs, defStyle);
	}

	private void InflateView() {
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.user_icon_list_item, this);
	}

	private void InitViews() {
		this.rl_mConteiner = (RelativeLayout) findViewById(R.id.rl_backgroundItem__root);
		this.iv_icon_image = (ImageView) findViewById(R.id.iv_backgroundItem__itemImage);
	}

	private void InitData() {
		this.isSelected = false;
		this.selectedColor = this.getContext().getResources().getColor(R.color.app_orange);
		this.unselectedColor = this.getContext().getResources().getInteger(R.color.login_textbox_gray);
	}

	private void InitListeners() {
		this.rl_mConteiner.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no listener registered, a click does nothing.
		if (this.mUserClicked != null)
			this.mUserClicked.userClicked(this.mIndex);
	}

	/**
	 * Sets the color first and then the flag, so getIsSelected returns the value from the last
	 * call here, or false before any call.
	 */
	public void setSelectedBackground(boolean isSelected) {
		this.rl_mConteiner.setBackgroundColor(isSelected ? this.selectedColor : this.unselectedColor);
		this.isSelected = isSelected;
	}

	public boolean getIsSelected() {
		return this.isSelected;
	}

	public void setOnUserOptionClickListener(onUserOptionsClick aUserClick) {
		this.mUserClicked = aUserClick;
	}

	public int getUserIndex() {
		return this.mIndex;
	}
}
