package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseObject;
import com.raldedex.ag.model.ModelData;

/**
 * Group search results among my groups. Rows read the model's result list of Groups, not items
 * added to this ArrayAdapter, so getCount, getItem and getView all read that shared list.
 */
public class SearchResultsListAdapterMyGroups extends ArrayAdapter<ParseObject> {

	public SearchResultsListAdapterMyGroups(Context aContext) {
		super(aContext, android.R.layout.simple_list_item_1);
	}

	@Override
	public int getCount() {
		return ModelData.getInstance().getSearchResultsMyGroups().size();
	}

	@Override
	public ParseObject getItem(int position) {
		return ModelData.getInstance().getSearchResultsMyGroups().get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView rowView = (TextView) super.getView(position, convertView, parent);
		rowView.setText(getItem(position).getString("groupName"));
		return rowView;
	}
}
