package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.raldedex.ag.R;
import com.raldedex.ag.model.SegmentObject;

import java.util.ArrayList;

/**
 * System segments to pick from. The list is the model's own segment list; tapping a row toggles
 * the segment's selected flag, which the segments screen reads back.
 */
public class SegmentListAdapter extends ArrayAdapter<SegmentObject> {

	// Ids still to be marked selected; segments that arrive later from the server are marked on
	// the next notifyDataSetChanged.
	private ArrayList<String> mPendingSelectedIds;

	private View.OnClickListener onRowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.string.TAG_ITEM_POSITION);
			SegmentObject segment = getItem(position);
			segment.setSelected(!segment.isSelected());
			notifyDataSetChanged();
		}
	};

	public SegmentListAdapter(Context aContext, ArrayList<SegmentObject> aSegments) {
		super(aContext, android.R.layout.simple_list_item_multiple_choice, aSegments);
	}

	/**
	 * Marks the segments whose id is in the list as selected; null marks none.
	 */
	public void setSelectedObjectId(ArrayList<String> aSelectedIds) {
		mPendingSelectedIds = (aSelectedIds == null) ? null : new ArrayList<String>(aSelectedIds);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		if (mPendingSelectedIds != null) {
			for (int currentIndex = 0; currentIndex < getCount(); currentIndex++) {
				SegmentObject segment = getItem(currentIndex);
				// Each id is marked once, so a later tap can still unselect it.
				if (mPendingSelectedIds.remove(segment.getSegmentID()))
					segment.setSelected(true);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView rowView = (CheckedTextView) super.getView(position, convertView, parent);
		if (convertView == null)
			rowView.setOnClickListener(onRowClick);

		// Recycled rows move to new positions, so the position is tagged on every bind.
		rowView.setTag(R.string.TAG_ITEM_POSITION, position);
		rowView.setText(getItem(position).getSegmentName());
		rowView.setChecked(getItem(position).isSelected());
		return rowView;
	}
}
