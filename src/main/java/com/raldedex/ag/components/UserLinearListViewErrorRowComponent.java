/*
 * A row view for a user list that inflates an error-and-retry layout and binds its root container.
 * Only the one-argument constructor inflates anything, so the AttributeSet constructors produce an
 * empty RelativeLayout.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.raldedex.ag.R;

public class UserLinearListViewErrorRowComponent extends RelativeLayout{
	private RelativeLayout rl_mConteiner;

	public UserLinearListViewErrorRowComponent(Context aContext) {
		super(aContext);
		this.InflateView();
		this.InitViews();
		this.InitListeners();
	}

	public UserLinearListViewErrorRowComponent(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
	}

	public UserLinearListViewErrorRowComponent(Context aContext, AttributeSet attrs, int defStyle) {
		super(aContext, attrs, defStyle);
	}

	private void InflateView() {
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the root attaches the layout's views directly under this
		// component, which lets InitViews find the container.
		layoutInflater.inflate(R.layout.component_users_list_error_retry_view, this);
	}

	private void InitViews() {
		this.rl_mConteiner = (RelativeLayout) findViewById(R.id.rl_users_list_comp__root);
	}
	private void InitListeners() {
	}

}
