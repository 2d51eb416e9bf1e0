package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldedex.ag.model.GroupObject;

import java.util.ArrayList;

/**
 * Private groups found for the right drawer. The list is the model's live search-result list, so
 * a notifyDataSetChanged after it is refilled shows the new results.
 */
public class PrivateGroupsSearchResultsListAdapter extends ArrayAdapter<GroupObject> {

	public PrivateGroupsSearchResultsListAdapter(Context aContext, ArrayList<GroupObject> aListOfGroups) {
		super(aContext, android.R.layout.simple_list_item_1, aListOfGroups);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView rowView = (TextView) super.getView(position, convertView, parent);
		rowView.setText(getItem(position).getGroupName());
		return rowView;
	}
}
