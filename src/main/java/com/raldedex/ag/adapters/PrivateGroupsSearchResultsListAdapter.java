package com.raldedex.ag.adapters;

import android.content.Context;

import com.raldedex.ag.model.GroupObject;

import java.util.ArrayList;

/**
 * Private groups found for the right drawer, shown by name like the share-in list. The list is the
 * model's live search-result list, so a notifyDataSetChanged after it is refilled shows the new
 * results.
 */
public class PrivateGroupsSearchResultsListAdapter extends ShareInGroupListAdapter {

	public PrivateGroupsSearchResultsListAdapter(Context aContext, ArrayList<GroupObject> aListOfGroups) {
		super(aContext, aListOfGroups);
	}
}
