package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Private chats grouped under their parent group. Parents are the given items, children are looked
 * up in the map by the parent's id. Each child row carries its group id and name as tags.
 */
public class PrivateChatsListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private ArrayList<NavDrawerItem> mParentItems;
	private HashMap<String, List<GroupObject>> mListChildData;

	public PrivateChatsListAdapter(Context aContext, ArrayList<NavDrawerItem> aParentItems, HashMap<String, List<GroupObject>> aListChildData) {
		mContext = aContext;
		mParentItems = aParentItems;
		mListChildData = aListChildData;
	}

	/**
	 * Shows new parents and children and redraws the list.
	 */
	public void replaceContent(ArrayList<NavDrawerItem> aParentItems, HashMap<String, List<GroupObject>> aListChildData) {
		mParentItems = aParentItems;
		mListChildData = aListChildData;
		notifyDataSetChanged();
	}

	/**
	 * A parent whose id is missing from the map has no children.
	 */
	private List<GroupObject> getChildren(int groupPosition) {
		List<GroupObject> children = mListChildData.get(mParentItems.get(groupPosition).getID());
		if (children == null)
			children = new ArrayList<GroupObject>();
		return children;
	}

	@Override
	public int getGroupCount() {
		return mParentItems.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getChildren(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mParentItems.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildren(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.private_chats_list_parent, parent, false);
		}

		// The parent title already holds the unseen count of its children.
		TextView txtTitle = (TextView) view.findViewById(R.id.tv_privateChatsList__parentTitle);
		txtTitle.setText(mParentItems.get(groupPosition).getTitle());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.private_chats_list_child, parent, false);
		}

		GroupObject currentChildGroup = getChildren(groupPosition).get(childPosition);
		String name = currentChildGroup.getGroupName();

		// Unseen messages are added to the name, for example "Team (3)".
		int newMessagesNum = ModelLogic.getInstance().getNumOfGroupUnseenMessages(currentChildGroup.getGroupId());
		if (newMessagesNum > 0)
			name += " (" + newMessagesNum + ")";

		TextView txtTitle = (TextView) view.findViewById(R.id.tv_privateChatsList__childTitle);
		txtTitle.setText(name);

		// Read back by the chats screen when the child is clicked.
		view.setTag(R.string.tag__privateChatAdapter__groupId, currentChildGroup.getGroupId());
		view.setTag(R.string.tag__privateChatAdapter__groupName, currentChildGroup.getGroupName());
		return view;
	}
}
