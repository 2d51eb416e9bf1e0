/*
 * Row for one child in a profile form, holding a "Child N" label, an age spinner and a tappable
 * area. Clicks on the area go to an optional onChildClick callback, and setSelectedColor switches
 * the row background between the app orange and the default answer color.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldedex.ag.R;

public class ProfileChildrenRowComponent extends RelativeLayout implements View.OnClickListener {

	private RelativeLayout rl_answer_conteiner;
	private RelativeLayout rl_textAndImage;
	private ProfileChildrenRowComponent.onChildClick mOnChildClick = null;
	private boolean isSelected;
	private TextView tv_childCountTxt;
	private Spinner spinner_childAge;
	private int currentIndex;

	public ProfileChildrenRowComponent(Context context) {
		super(context);
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_children_row_layout, this);
		InitViews();
		InitListeners();
		isSelected = false;
	}
	
	/**
	 * isSelected is not set here and keeps Java's default of false.
	 */
	public ProfileChildrenRowComponent(Context context, int aIndex) {
		super(context);
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_children_row_layout, this);
		currentIndex = aIndex;
		InitViews();
		InitListeners();
		// The label is 1-based: index 0 shows "Child 1".
		setAnswerTxt(currentIndex+1);
	}
	
	public ProfileChildrenRowComponent(Context context, int aIndex, int aSelection) {
		super(context);
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_children_row_layout, this);
		currentIndex = aIndex;
		InitViews();
		InitListeners();
		setAnswerTxt(currentIndex+1);
		// aSelection is a spinner position, the same kind of value getSelectedPos returns, so a
		// saved age can be restored.
		spinner_childAge.setSelection(aSelection);
	}

	public ProfileChildrenRowComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_children_row_layout, this);
		InitViews();
		InitListeners();
	}

	public ProfileChildrenRowComponent(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void InitViews() {
		rl_answer_conteiner = (RelativeLayout) findViewById(R.id.rl_answer_conteiner);
		tv_childCountTxt = (TextView) findViewById(R.id.tv_childCount);
		spinner_childAge = (Spinner) findViewById(R.id.spinner_childAge);
		rl_textAndImage = (RelativeLayout) findViewById(R.id.rl_textAndImage);
	}
	
	private void InitListeners() {
		rl_answer_conteiner.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The callback receives the whole row rather than the tapped container, and a click is
		// ignored when no callback is set.
		if (v.getId() == R.id.rl_answer_conteiner) {
			if(mOnChildClick!=null)
				mOnChildClick.onChildClicked(ProfileChildrenRowComponent.this);
		}
	}

	public void setOnChildClick(onChildClick aOnChildClick) {
		mOnChildClick = aOnChildClick;
	}
	public interface onChildClick {
		void onChildClicked(View v);
	}

	public int getSelectedPos() {
	
		return spinner_childAge.getSelectedItemPosition();
	}

	public void setAnswerTxt(int childCount) {
		tv_childCountTxt.setText("Child " + childCount);
	}
	
	public void setSelectedColor(boolean aIsSelected) {
		isSelected = aIsSelected;
		
		// A selected row gets R.color.app_orange and an unselected one gets
		// R.color.component_dialog_segment_answer_bg, both read from resources on each call.
		rl_textAndImage.setBackgroundColor(isSelected ? this.getResources().getColor(R.color.app_orange) : this.getResources().getColor(R.color.component_dialog_segment_answer_bg));
		
	}



}
