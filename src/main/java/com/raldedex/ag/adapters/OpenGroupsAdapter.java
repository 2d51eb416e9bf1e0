/*
 * Fills a grid with one GroupBoxComponent per group. For each position, getView reuses a recycled
 * box or creates a new one, then writes the group's name, last message, color and counts into it.
 * The unseen count is not part of GroupObject: it is read from the ModelLogic singleton on each
 * bind. updateContent swaps the list reference and calls notifyDataSetChanged, so the grid asks
 * for getCount and getView again.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raldedex.ag.components.GroupBoxComponent;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelLogic;

import java.util.ArrayList;

/**
 * Grid of group tiles. Every cell is a GroupBoxComponent holding the group it shows, since the
 * grid click handlers cast the cell and read its group.
 */
public class OpenGroupsAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<GroupObject> mListOfGroups;

	public OpenGroupsAdapter(Context aContext, ArrayList<GroupObject> aListOfGroups) {
		mContext = aContext;
		mListOfGroups = aListOfGroups;
	}

	/**
	 * Replaces the shown groups and redraws the grid.
	 */
	public void updateContent(ArrayList<GroupObject> aListOfGroups) {
		mListOfGroups = aListOfGroups;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListOfGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return mListOfGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so after updateContent the same id can name a different group.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupBoxComponent groupBox;
		// The cast assumes recycled cells came from this adapter, which only ever creates
		// GroupBoxComponent.
		if (convertView == null)
			groupBox = new GroupBoxComponent(mContext);
		else
			groupBox = (GroupBoxComponent) convertView;

		GroupObject theGroupObject = mListOfGroups.get(position);
		// Every field is set on each bind; a recycled box would otherwise keep showing the
		// previous group's values.
		groupBox.setGroupObject(theGroupObject);
		groupBox.setTopBarTxt(theGroupObject.getGroupName());
		groupBox.setCenterTxt(theGroupObject.getLastMessage());
		groupBox.setColor(theGroupObject.getGroupColor());
		// Because this count is looked up at bind time, a new unseen count appears only after the
		// grid redraws, for example through updateContent.
		groupBox.setCounter(ModelLogic.getInstance().getNumOfGroupUnseenMessages(theGroupObject.getGroupId()));
		groupBox.setNumberOfUsersCounter(theGroupObject.getGroupSize());
		groupBox.setLocationCounter(theGroupObject.getNumOfPeopleInLocation());

		return groupBox;
	}
}
