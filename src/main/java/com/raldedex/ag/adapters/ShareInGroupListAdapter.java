package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldedex.ag.model.GroupObject;

import java.util.ArrayList;

/**
 * Groups the shared content can be sent to; each row shows the group name and getItem gives the
 * GroupObject.
 */
public class ShareInGroupListAdapter extends ArrayAdapter<GroupObject> {

	public ShareInGroupListAdapter(Context aContext, ArrayList<GroupObject> aListOfGroups) {
		super(aContext, android.R.layout.simple_list_item_1, aListOfGroups);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView rowView = (TextView) super.getView(position, convertView, parent);
		rowView.setText(getItem(position).getGroupName());
		return rowView;
	}
}
