/*
 * Shows the user icon resources held by ModelData as clickable rows and highlights one selected
 * row. getCount and getView both read ModelData's icon list, so items added to this ArrayAdapter
 * are not what gets displayed. A row click reads the position stored on that row, makes it the
 * selection and calls notifyDataSetChanged. That redraws the visible rows so only the new index
 * gets the orange background. Callers read or change the selection through getSelectedIcon and
 * setSelectedIcon.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.raldedex.ag.R;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.LoggingUtils;

public class UserIconListAdapter extends ArrayAdapter<Integer> {

	private Context context;
	/**
	 * Index into ModelData's icon list; the one-argument constructor leaves it at Java's default
	 * of 0, so the first icon starts highlighted.
	 */
	private int mSelectedIconIndex;

	private View.OnClickListener onRowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// mark the clicked user icon as selected and redraw the list
			int position = (Integer) v.getTag(R.string.TAG_ITEM_POSITION);
			mSelectedIconIndex = position;
			UserIconListAdapter.this.notifyDataSetChanged();
		}
	};

	public UserIconListAdapter(Context context) {
		super(context, R.layout.user_icon_list_item);
		this.context = context;
	}

	public UserIconListAdapter(Context context, int aSelectedIcon) {
		super(context, R.layout.user_icon_list_item);
		this.context = context;
		mSelectedIconIndex = aSelectedIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuse the recycled row if there is one
		View rowView = convertView;
		ImageView iv_iconImage = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.user_icon_list_item, parent,
					false);

			iv_iconImage = (ImageView) rowView
					.findViewById(R.id.iv_backgroundItem__itemImage);

			// set a tag to the row
			rowView.setTag(iv_iconImage);

			// set user click callback
			rowView.setOnClickListener(onRowClick);

		} else {
			iv_iconImage = (ImageView) rowView.getTag();
		}

		rowView.setTag(R.string.TAG_ITEM_POSITION, position);
		// Decoding a large icon can exhaust memory; the error is logged and the row is still
		// returned with its background set.
		try {
			iv_iconImage.setImageResource(ModelData.getInstance()
					.getListOfUserIcons().get(position));
		} catch (OutOfMemoryError ex) {
			LoggingUtils.getSingletonObject().logE("OutOfMemoryError");
			ex.printStackTrace();
		}

		// change the background of selected icon
		if (position == mSelectedIconIndex) {
			rowView.setBackgroundColor(context.getResources().getColor(
					R.color.app_orange));
		} else {
			rowView.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
		}
		return rowView;
	}

	@Override
	public int getCount() {
		// The row count follows ModelData, not the items held by this adapter.
		return ModelData.getInstance().getListOfUserIcons().size();
	}

	/*********************************************************************************************/
	// Public methods
	/*********************************************************************************************/

	public int getSelectedIcon() {
		return mSelectedIconIndex;
	}

	public void setSelectedIcon(int aSelected) {
		mSelectedIconIndex = aSelected;
		notifyDataSetChanged();
	}

}
