/*
 * Lists background thumbnails and highlights one selected row. Row images and the row count come
 * from the thumbs list held by the ModelData singleton, not from items stored in the ArrayAdapter
 * itself. The selection is an index into that list. It changes through setSelectedBackground or a
 * row tap, and each change calls notifyDataSetChanged so that every visible row recolors.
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

public class BackgroundOptionsListAdapter extends ArrayAdapter<Integer> {
	private Context context;
	/**
	 * Index into the thumbs list; the one-argument constructor leaves it at 0, so the first row
	 * starts highlighted.
	 */
	private int mSelectedBackgroundIndex;

	public BackgroundOptionsListAdapter(Context context) {

		super(context, R.layout.background_options_list_item);
		this.context = context;
	}

	public BackgroundOptionsListAdapter(Context context, int aSelectedIcon) {

		super(context, R.layout.background_options_list_item);
		this.context = context;
		mSelectedBackgroundIndex = aSelectedIcon;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		ImageView iv_iconImage;
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			rowView = inflater.inflate(R.layout.background_options_list_item, parent, false);
			iv_iconImage = (ImageView) rowView
					.findViewById(R.id.iv_backgroundItem__itemImage);
			// The untagged slot holds the ImageView as a view holder, and the keyed slot below
			// holds the position, so the two do not overwrite each other.
			rowView.setTag(iv_iconImage);
			rowView.setOnClickListener(onRowClick);
		} else {

			rowView = convertView;
			iv_iconImage = (ImageView) rowView.getTag();
		}

		// Rewritten on every bind so that a recycled row reports its current position to
		// onRowClick.
		rowView.setTag(R.string.TAG_ITEM_POSITION, position);
		try {

			iv_iconImage.setImageResource(ModelData
					.getInstance().getListOfBackgroundOptionsThumbs().get(position));
		} catch (OutOfMemoryError error) {

			LoggingUtils.getSingletonObject().logE(
					"Can set image: " + error.getMessage());
		}

		if (position == mSelectedBackgroundIndex) {

			// Both branches set a color because recycled rows would otherwise keep the highlight
			// of an earlier position.
			rowView.setBackgroundColor(context.getResources().getColor(R.color.app_orange));
		} else {

			rowView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		}

		return rowView;
	}

	@Override
	public int getCount() {
		return (ModelData.getInstance()
				.getListOfBackgroundOptionsThumbs().size());
	}

	public int getSelectedBackgroundIndex() {

		return mSelectedBackgroundIndex;
	}

	public void setSelectedBackground(int aSelected) {

		mSelectedBackgroundIndex = aSelected;
		notifyDataSetChanged();
	}

	/**
	 * ======================= On Click Listener Handler ========================
	 */

	private View.OnClickListener onRowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Mark selected item and update listview
			int position = (Integer) v.getTag(R.string.TAG_ITEM_POSITION);
			// The tapped row becomes the selection, and the redraw moves the orange highlight to
			// it.
			mSelectedBackgroundIndex = position;
			notifyDataSetChanged();
		}

	};

}
