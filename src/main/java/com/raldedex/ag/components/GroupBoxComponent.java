/*
 * Draws a group tile that inflates its own layout into itself. It shows scrolling top and center
 * labels, a message counter, a member count, a location counter and an optional icon over one of
 * five background drawables, chosen through the Color enum. Callers fill each part through
 * setters, and the tile holds a GroupObject for them without reading it.
 */
package com.raldedex.ag.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.model.GroupObject;

public class GroupBoxComponent extends RelativeLayout
{
	/**
	 * Each value maps to one background drawable in setBackgroundColor.
	 */
	public enum Color
	{
		FIRST,
		SECOND,
		THIRD, 
		FOURTH,
		FIFTH  
	};
	
		
	private Context mContext;
	private TextView mTxtTopBar;
	private TextView mTxtCenter;
	private Color mColor;
	private TextView mTxtCounter;
	private TextView mTxtLocationCounter;
	private int mCounter;
	private GroupObject mGroupObject;
	private RelativeLayout mLl_groupbox_conteiner;
	private ImageView 	iv_groupbox_icon;
	private TextView 	tv_group_size;
	private RelativeLayout 		rl_groupbox__location; 


	/**
	 * This constructor is used when the tile is declared in an XML layout; the code-only
	 * constructor below does the same setup.
	 */
	public GroupBoxComponent(Context context , AttributeSet attrs) {
		super(context , attrs);
		initCommon(context);
	}

	public GroupBoxComponent(Context context) {
		super(context);
		initCommon(context);
	}
	
	private void initCommon(Context aContext)
	{
		mContext = aContext;
		initControllers();
	}

	private void initControllers()
	{
		// inflate ui from .xml
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children of the tile, so
		// findViewById below can reach them.
		inflater.inflate(R.layout.group_box_component_view, this);
		// find controllers
		mLl_groupbox_conteiner 	= (RelativeLayout) findViewById(R.id.ll_groupbox_conteiner);
		rl_groupbox__location 	= (RelativeLayout) findViewById(R.id.rl_groupbox__location);
		mTxtTopBar 				= (TextView) findViewById(R.id.tv_top_bar);
		mTxtLocationCounter		= (TextView) findViewById(R.id.tv_groupbox__locationCounter);
		mTxtCenter 				= (TextView) findViewById(R.id.tv_center_box);
		mTxtCounter 			= (TextView) findViewById(R.id.tv_group_counter);
		iv_groupbox_icon 		= (ImageView) findViewById(R.id.iv_groupbox_icon);
		tv_group_size 			= (TextView) findViewById(R.id.tv_group_size);
		// select labels so they can scroll
		mTxtTopBar.setSelected(true);
		mTxtCenter.setSelected(true);
		// -1 marks that no positive count has been set yet.
		mCounter = -1;
	}
	
	public void setColor(Color aColor)
	{
		mColor = aColor;
		setBackgroundColor(); 
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundColor()
	{
		// find res
		int theColor = 0;

		// setColor is the only caller and assigns mColor first. Each of the five values picks its
		// drawable.
		switch (mColor) 
		{
		case FIRST:
		{
			theColor = R.drawable.group_box__color_first;
		}	
			break;
			
		case SECOND:
		{
			theColor = R.drawable.group_box__color_second;
		}	
			break;
			
		case THIRD:
		{
			theColor = R.drawable.group_box__color_third;
		}	
			break;
			
		case FOURTH:
		{
			theColor = R.drawable.group_box__color_fourth;
		}	
			break;
		
		case FIFTH:
		{
			theColor = R.drawable.group_box__color_fifth;
		}	
			break;
			
		default:
			break;
		}
		// set background
		mLl_groupbox_conteiner.setBackgroundResource(theColor);
	}
	
	public TextView getCounter()
	{	
		return mTxtCounter;
	}
	
	/**
	 * Only positive counts are stored and shown. Zero or a negative number hides the view and
	 * keeps the previous mCounter, so after 3 and then 0 the field stays 3 while the counter is
	 * gone.
	 */
	public void setCounter(int numberOfMessages)
	{
		if(numberOfMessages > 0)
		{
			mTxtCounter.setVisibility(View.VISIBLE);
			mCounter = numberOfMessages;
			mTxtCounter.setText(Integer.toString(mCounter));
		}
		else
		{
			mTxtCounter.setVisibility(View.GONE);
		}
	}

	public void setTopBarTxt(String aString)
	{
		mTxtTopBar.setText(aString);
	}
	
	public void setCenterTxt(String aString)
	{
		mTxtCenter.setText(aString);
	}
	
	public GroupObject getGroupObject() {
		return mGroupObject;
	}
	
	public void setGroupObject(GroupObject mGroupObject) {
		this.mGroupObject = mGroupObject;
	}
		
	public void showIcon(boolean show)
	{
		// INVISIBLE keeps the icon's space in the layout, unlike the location row, which collapses
		// with GONE.
		iv_groupbox_icon.setVisibility((show ? View.VISIBLE : View.INVISIBLE));
	}

	public void setIconRes(int res)
	{
		iv_groupbox_icon.setImageResource(res);
	}

	public Color getColor() 
	{
		return mColor;
	}

	public void setNumberOfUsersCounter(int aNumber) 
	{
		// Every value is shown, including 0.
		tv_group_size.setText(Integer.toString(aNumber));
	}

	public void setLocationCounter(int aCounter) 
	{	
		// For counts of 0 or less the whole location row is hidden rather than showing the number.
		if(aCounter > 0)
		{
			mTxtLocationCounter.setText(Integer.toString(aCounter));
			rl_groupbox__location.setVisibility(View.VISIBLE);
		}
		else
		{
			rl_groupbox__location.setVisibility(View.GONE);
		}
	}
}
