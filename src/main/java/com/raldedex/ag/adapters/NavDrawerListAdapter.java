/*
 * Feeds a navigation drawer's expandable list from a flat list of NavDrawerItem entries, one per
 * top-level group, with child rows taken from a map of GroupObject lists keyed by the parent
 * item's id. The item type picks both the group layout and how it is filled. Regular rows show an
 * icon, a title and an optional counter; button rows pass clicks to the registered
 * onListButtonClickListener; title rows show text; parent-group rows show an expand arrow when
 * they have children. Child rows show the child group's name with its unseen-message count from
 * ModelLogic. Every row is inflated fresh on each call.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.model.NavDrawerItem;
import com.raldedex.ag.utils.LoggingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavDrawerListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;
	/**
	 * Keyed by a NavDrawerItem id; only PARENT_GROUP items are looked up, and a missing key gives
	 * zero children in getChildrenCount.
	 */
	private HashMap<String, List<GroupObject>> mListChildData;

	public interface onListButtonClickListener {
		public void OnListButtonClicked(View view);
	}

	private onListButtonClickListener mButtonClickListener = null;

	/**
	 * Only button-type group rows register this adapter as their listener, so v is the drawer
	 * button; a listener must be set before such a button can be tapped.
	 */
	@Override
	public void onClick(View v) {
		mButtonClickListener.OnListButtonClicked(v);
	}

	public void setOnListButtonClickListener(onListButtonClickListener aListener) {
		mButtonClickListener = aListener;
	}

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> aNavDrawerItems, 	HashMap<String, List<GroupObject>> aListChildData){
		this.context = context;
		this.navDrawerItems = aNavDrawerItems;
		mListChildData = aListChildData;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return navDrawerItems.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Non-parent items and parents with an empty id report zero children; a parent id with no map
	 * entry also reports zero, through the caught NullPointerException.
	 */
	@Override
	public int getChildrenCount(int groupPosition) { 
		int childrenCount = 0;

		if (navDrawerItems.get(groupPosition).getListItemType().equals(NavDrawerItem.ItemType.PARENT_GROUP)) {
			String parentId = navDrawerItems.get(groupPosition).getID();
			if (!parentId.isEmpty()) {
				try {
					childrenCount = mListChildData.get(parentId).size();
				}
				catch (NullPointerException ex) {
					ex.printStackTrace();
				}
			}
		}
		return childrenCount;
	}


	@Override
	public Object getGroup(int groupPosition) {
		LoggingUtils.getSingletonObject().logD("");
		
		return null;
	}

	@Override
	public int getGroupCount() {

		return navDrawerItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) { 

		// The child list is looked up again by parent id and child index. The icon stays invisible
		// and the counter hidden, so the unseen count is added to the title instead: a group named
		// Team with 3 unseen messages shows "Team (3)", and a null entry shows "No Name".
		int layoutToUse = R.layout.drawer_list_item_child;

		LayoutInflater mInflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with a null parent and ignoring convertView creates a new view on every bind.
		View view = mInflater.inflate(layoutToUse, null);

		ImageView imgIcon = (ImageView) view.findViewById(R.id.icon); 
		TextView txtTitle = (TextView) view.findViewById(R.id.title);
		TextView txtCount = (TextView) view.findViewById(R.id.counter); 

		imgIcon.setVisibility(View.INVISIBLE);
		
		txtCount.setVisibility(View.GONE);
		String parentGroupId = navDrawerItems.get(groupPosition).getID();
		List<GroupObject> theListOfChildGroups = mListChildData.get(parentGroupId);
		GroupObject currentChildGroup = theListOfChildGroups.get(childPosition);

		String name = "No Name";

		if (currentChildGroup != null)
			name = currentChildGroup.getGroupName();

		int newMessagesNum = 0;
		if (currentChildGroup != null)
			newMessagesNum = ModelLogic.getInstance().getNumOfGroupUnseenMessages(currentChildGroup.getGroupId());

		if (newMessagesNum > 0)
			name += " (" + newMessagesNum +")";

		txtTitle.setText(name);


		return view;
	}

	@Override
	public View getGroupView(int position, boolean isExpanded, View convertView,
			ViewGroup parent) {

		// Starts with the regular layout, which PARENT_GROUP also uses; a type that matches none
		// of the branches keeps this default.
		int layoutToUse = R.layout.drawer_list_item;

		if (navDrawerItems.get(position).getListItemType() == NavDrawerItem.ItemType.REGULAR)
			layoutToUse = R.layout.drawer_list_item;
		else if (navDrawerItems.get(position).getListItemType() == NavDrawerItem.ItemType.BUTTON)
			layoutToUse = R.layout.drawer_button_item;
		else if (navDrawerItems.get(position).getListItemType() == NavDrawerItem.ItemType.TITLE)
			layoutToUse = R.layout.drawer_list_title;
		else if (navDrawerItems.get(position).getListItemType() == NavDrawerItem.ItemType.PARENT_GROUP)
			layoutToUse = R.layout.drawer_list_item;

		LayoutInflater mInflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = mInflater.inflate(layoutToUse, null);

		if (navDrawerItems.get(position).getListItemType() == NavDrawerItem.ItemType.REGULAR) {
			ImageView imgIcon = (ImageView) view.findViewById(R.id.icon); 
			TextView txtTitle = (TextView) view.findViewById(R.id.title);
			TextView txtCount = (TextView) view.findViewById(R.id.counter); 

			imgIcon.setImageResource(navDrawerItems.get(position).getIcon());        
			txtTitle.setText(navDrawerItems.get(position).getTitle());


			// displaying count
			// check whether it set visible or not
			if(navDrawerItems.get(position).getCounterVisibility()){
				txtCount.setText(navDrawerItems.get(position).getCount());
			} else {
				// hide the counter view
				txtCount.setVisibility(View.GONE);
			}
		}
		else if (navDrawerItems.get(position).getListItemType() == NavDrawerItem.ItemType.BUTTON){
			Button button = (Button) view.findViewById(R.id.b_button);
			button.setText(navDrawerItems.get(position).getButtonTitle());			
			// The adapter itself receives the click and hands the button view to
			// onListButtonClickListener.
			button.setOnClickListener(this);
		}
		else if (navDrawerItems.get(position).getListItemType() == NavDrawerItem.ItemType.TITLE){
			TextView txtTheTitle = (TextView) view.findViewById(R.id.title);
			txtTheTitle.setText(navDrawerItems.get(position).getTitle());
		}
		else if (navDrawerItems.get(position).getListItemType() == NavDrawerItem.ItemType.PARENT_GROUP)  {
			ImageView imgIcon = (ImageView) view.findViewById(R.id.icon); 
			TextView txtTitle = (TextView) view.findViewById(R.id.title);
			TextView txtCount = (TextView) view.findViewById(R.id.counter); 

			// The icon slot starts hidden and may be reused as the expand arrow below.
			imgIcon.setVisibility(View.INVISIBLE);
			txtTitle.setText(navDrawerItems.get(position).getTitle());

			// displaying count
			// check whether it set visible or not
			if(navDrawerItems.get(position).getCounterVisibility()){
				// When the counter is shown, the arrow stays hidden even if the group has
				// children.
				txtCount.setText(navDrawerItems.get(position).getCount());
			} else {
				// hide the counter view
				txtCount.setVisibility(View.GONE);
				// The expand arrow shows only when the counter is hidden and the parent has
				// children. Its direction follows isExpanded.
				if (getChildrenCount(position) == 0)
					imgIcon.setVisibility(View.INVISIBLE);
				else {
					imgIcon.setVisibility(View.VISIBLE);
					imgIcon.setImageResource(isExpanded ? R.drawable.arrow_down_light : R.drawable.arrow_right_light);
				}
			}
		}
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every child row can be selected.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) { 
		LoggingUtils.getSingletonObject().logD("");
		
		return true;
	}
}
