/*
 * Navigation bar entry that inflates an icon with an unread counter badge. Both code constructors
 * register the root as a click target whose handler does nothing, while the XML constructor
 * registers no listener.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.R;

public class NavigationBarItem extends RelativeLayout implements View.OnClickListener {

	private ImageView iv_navigation_bar__icon;
	private RelativeLayout rl_navigation_bar_item__root;
	private TextView tv_navigation_item__counter;

	public NavigationBarItem(Context context) {
		super(context);
		InflateView();
		InitViews();
		InitListeners();
	}

	/**
	 * Views must be looked up before the icon and count are applied, since both setters write to
	 * them.
	 */
	public NavigationBarItem(Context context, int iconSrc, int count) {
		super(context);
		InflateView();
		InitViews();
		InitListeners();
		setIconSrc(iconSrc);
		setCounter(count);
	}


	public NavigationBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		InflateView();
		InitViews();
	}

	private void InitViews() {
		
		rl_navigation_bar_item__root = (RelativeLayout) findViewById(R.id.rl_navigation_bar_item__root);
		iv_navigation_bar__icon = (ImageView) findViewById(R.id.iv_navigation_bar__icon);
		tv_navigation_item__counter = (TextView) findViewById(R.id.tv_navigation_item__counter);
		
	}
	
	private void InitListeners() {
		rl_navigation_bar_item__root.setOnClickListener(this);
	}
	
	private void InflateView(){
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.navigation_bar_item_view, this);
	}

	@Override
	public void onClick(View v) {
	}
	
	public void setCounter(int aCount){
		// Zero or a negative count hides the badge; positive counts show it.
		if (aCount > 0) {
			tv_navigation_item__counter.setVisibility(View.VISIBLE);
			// Counts above 99 are capped in the text, e.g. 100 shows "99+" while 99 shows "99".
			if (aCount > 99)
				tv_navigation_item__counter.setText("99+");
			else
				tv_navigation_item__counter.setText(Integer.toString(aCount));
		} else
			tv_navigation_item__counter.setVisibility(View.GONE);
	}
	public void setIconSrc(int src){
		iv_navigation_bar__icon.setImageResource(src);
	}
}
