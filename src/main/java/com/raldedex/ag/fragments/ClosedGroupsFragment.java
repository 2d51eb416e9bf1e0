/*
 * Shows the user's closed groups from ModelData as a grid of colored boxes, with a filter bar,
 * long-press option boxes and swipe gestures to leave a group or send a message. addGroupsToView
 * builds the full list: it keeps closed groups, orders them, paints each by group-size band and
 * hands the list to the adapter, or shows a no-groups message when none remain. The filter's text
 * watcher swaps in name matches from ModelLogic and goes back to the full list when the text is
 * emptied. Refresh, unsubscribe and message events reach onDataChange from the model and either
 * rebuild the grid or show a toast or dialog.
 */
package com.raldedex.ag.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.OpenGroupsAdapter;
import com.raldedex.ag.components.DlgAlert;
import com.raldedex.ag.components.GroupBoxComponent;
import com.raldedex.ag.components.GroupBoxOptionsComponent;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ClosedGroupsFragment extends BaseFragment implements IUIUpdateInterface
{
	/**
	 * Group of the most recent long-press; the swipe handlers act on it and check it for null
	 * first.
	 */
	private GroupObject mCurrentFloatingGroup = null;
	private OpenGroupsAdapter mAdapter;
	private GridView gv_container;
	/**
	 * Options box laid over the grid for a long-pressed group; a new long-press removes the
	 * previous box before adding its own.
	 */
	public GroupBoxOptionsComponent optionsGroupBox;
	private TextView tv_publicGroups_noGroups;
	private EditText et_publicGroups_filter;
	private ImageButton ib_filter_clear;
	private View rootView;
	private RelativeLayout rl_publicGroups__filter;

	@Override
	public void onResume()
	{
		mLoggingUtils.logI("");
		
		// Set proper title
		getActivity().getActionBar().setTitle("Locked Groups");

		((MainActivity) getActivity()).updateClosedGroupsCounter();
		// Runs the clear-filter path on every resume: the filter bar is hidden and its text
		// emptied, and the emptied text reaches the watcher, which rebuilds the full list.
		clearFilterClickListener.onClick(ib_filter_clear);
		super.onResume();
	}
	
	@Override
	public void onPause()
	{

		enablePreloader(false);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_my_groups, container, false);

		((MainActivity) getActivity()).showTopNavigationBar(true);
		((MainActivity) getActivity()).setupRightDrawer();
		

		InitViews();
		InitListeners();
		// InitData runs after InitViews and InitListeners because it needs the grid; on first
		// creation the adapter is still null, so addGroupsToView creates it.
		InitData();

		setHasOptionsMenu(true);
		return rootView;
	}

	private void InitViews()
	{
		gv_container = (GridView) rootView.findViewById(R.id.gv_container);
		tv_publicGroups_noGroups = (TextView) rootView.findViewById(R.id.tv_publicGroups_noGroups);
		et_publicGroups_filter = (EditText) rootView.findViewById(R.id.et_publicGroups_filter);
		ib_filter_clear = (ImageButton) rootView.findViewById(R.id.iv_publicGroups__filter_clear);
		rl_publicGroups__filter = (RelativeLayout) rootView.findViewById(R.id.rl_publicGroups__filter);
	}

	private void InitListeners()
	{
		gv_container.setOnItemClickListener(myGroupItemClickListener);
		gv_container.setOnItemLongClickListener(myGroupsItemLongClicked);
		et_publicGroups_filter.addTextChangedListener(filterGroupsTextWatcher);
		ib_filter_clear.setOnClickListener(clearFilterClickListener);
	}

	private void InitData()
	{
		gv_container.setAdapter(mAdapter);
		addGroupsToView();
	}

	private void addGroupsToView()
	{
		ArrayList<GroupObject> listOfGroups = new ArrayList<GroupObject>();
		int size = mModelData.getMyGroupsObjects().size();
		for (int myGroupsIndex = 0; myGroupsIndex < size; myGroupsIndex++)
		{
			GroupObject groupObject = mModelData.getMyGroupsObjects().get(myGroupsIndex);
			// Only closed groups pass; unlike the filtered overload, private groups and the fixed
			// group ID are not excluded here.
			if (groupObject.isClosedGroup())
			{
				listOfGroups.add(groupObject);
			}
		}

		// Check if user has any groups.
		if (listOfGroups.size() > 0)
		{
			tv_publicGroups_noGroups.setVisibility(View.GONE);
			gv_container.setVisibility(View.VISIBLE);

			try
			{
				// The first group serves as the Comparator, so GroupObject's own compare sets the
				// order the grid shows; a ConcurrentModificationException during the sort is
				// logged and the list is shown as it stands.
				Collections.sort(listOfGroups, listOfGroups.get(0));
			}
			catch (ConcurrentModificationException e)
			{
				mLoggingUtils.logE("Someone is changing the list while it is sorted..");
			}

			// The number of values in each color
			int stepSize = listOfGroups.size() / appConf.numOfGroupColors;
			mLoggingUtils.logI("Step size " + stepSize);

			// A second list lets the size ordering pick colors without changing the display order;
			// both lists hold the same objects, so colors set here show in the grid.
			ArrayList<GroupObject> sortedListByHotness = new ArrayList<GroupObject>();
			sortedListByHotness.addAll(listOfGroups);

			Collections.sort(sortedListByHotness, sortListByNumOfUsers);
			for (int currentGroupIndex = 0; currentGroupIndex < sortedListByHotness.size(); currentGroupIndex++)
			{
				GroupObject currentGroup = sortedListByHotness.get(currentGroupIndex);
				// Band is the rank by size divided by the step: with a step of 4, ranks 0 to 3 get
				// FIRST and ranks 4 to 7 get SECOND, so the largest groups get FIRST.
				int colorIndx = stepSize == 0 ? 0 : (currentGroupIndex / stepSize);

				switch (colorIndx)
				{
					case 0:
						currentGroup.setGroupColor(GroupBoxComponent.Color.FIRST);
						break;
					case 1:
						currentGroup.setGroupColor(GroupBoxComponent.Color.SECOND);
						break;
					case 2:
						currentGroup.setGroupColor(GroupBoxComponent.Color.THIRD);
						break;
					case 3:
						currentGroup.setGroupColor(GroupBoxComponent.Color.FOURTH);
						break;
					case 4:
						currentGroup.setGroupColor(GroupBoxComponent.Color.FIFTH);
						break;
					// Integer division leaves a remainder past the last full band; those groups
					// fall here and get FIFTH, the last band's color. Example: 12 / 5 = 2, so
					// indexes 10 and 11 give band 5.
					default:
						currentGroup.setGroupColor(GroupBoxComponent.Color.FIFTH);
						break;
				}
			}
			// The adapter is created once and then refreshed with updateContent, so the grid keeps
			// the same adapter across rebuilds.
			if (mAdapter == null)
			{
				mAdapter = new OpenGroupsAdapter(mSelfContext, listOfGroups);
				gv_container.setAdapter(mAdapter);
			}
			else
			{
				mAdapter.updateContent(listOfGroups);
			}
		}
		else
		{
			mLoggingUtils.logI("User have no closed groups.. maybe show a message");
			gv_container.setVisibility(View.GONE);
			tv_publicGroups_noGroups.setText(getString(R.string.closedgroups_no_groups_message));
			tv_publicGroups_noGroups.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Filter results path: keeps groups that are closed, not private and not the one fixed group
	 * ID, then sends them to the adapter. It sets no colors, sorts nothing and leaves the grid and
	 * no-groups text visibility as they were.
	 */
	private void addGroupsToView(ArrayList<GroupObject> listOfGroupsToShow)
	{
		ArrayList<GroupObject> listOfGroups = new ArrayList<GroupObject>();
		int size = listOfGroupsToShow.size();
		for (int myGroupsIndex = 0; myGroupsIndex < size; myGroupsIndex++)
		{
			GroupObject groupObject = listOfGroupsToShow.get(myGroupsIndex);
			if (groupObject.isClosedGroup() && !groupObject.isPrivate()
					&& !groupObject.getGroupId().equals("tyhlO1qDSS"))
			{
				listOfGroups.add(groupObject);
			}
		}

		if (mAdapter == null)
		{
			mAdapter = new OpenGroupsAdapter(mSelfContext, listOfGroups);
			gv_container.setAdapter(mAdapter);
		}
		else
		{
			mAdapter.updateContent(listOfGroups);
		}

	}

	public void unSubscribeFromGroupDlg(GroupObject groupObject)
	{
		final DlgAlert dlgAlert = new DlgAlert(mSelfContext);
		final String groupID = groupObject.getGroupId();
		String msg = getString(R.string.dashboard__unsubscribe_dlg, groupObject.getGroupName());
		dlgAlert.setMessage(msg);
		dlgAlert.getBtnYes().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The overlay stays up until onDataChange receives uiaUnsubscribeFromGroup, which
				// hides it.
				ClosedGroupsFragment.this.enablePreloader(
						true,
						ClosedGroupsFragment.this.getResources().getString(
								R.string.dashboard__delete_group));
				mModelLogic.unsubscribeFromGroupAndPrivateGroups(groupID,false);
				dlgAlert.dismiss();
			}
		});
		dlgAlert.show();
	}

	public void removeFloatingBox()
	{
		if (optionsGroupBox != null)
		{
			optionsGroupBox.setOnTouchListener(null);
			((ViewGroup) rootView).removeView(optionsGroupBox);
			optionsGroupBox.destroyDrawingCache();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 192 carries no result data; any result code triggers a reload of the user's
		// groups from the model.
		if (requestCode == 192)
		{
			// No return data, just refresh my groups
			mModelLogic.getMyGroupsFromParse();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data)
	{
		
		// Leaving a group hides the overlay and the options box whether or not it worked.
		if(action.equals(Constants.UIActions.uiaUnsubscribeFromGroup)){
			enablePreloader(false);
			removeFloatingBox();
			if(bSuccess){
				Toast.makeText(mSelfContext, "Unsubscribed from group successfuly", Toast.LENGTH_LONG).show();
				mLoggingUtils.logI("Unsubscribed from group successfuly");
				addGroupsToView();
			}
			else 
			{
				// Failure codes in leaveGroupResult: 0 shows the default-group error, 666 the
				// no-network error, and any other value shows nothing; a failure without data
				// shows the generic error. The swipe-up handler fires code 0 itself for the fixed
				// group.
				if (data!= null){
					if(data.getIntExtra("leaveGroupResult", -1) == 0){
						showErrorMessage(getResources().getString(R.string.Dashboard__error_leave_group_dafault_group));
					}
					else if(data.getIntExtra("leaveGroupResult", -1) == 666)
					{
						showErrorMessage(getResources().getString(R.string.ag_general__error_no_network));
					}
				}
				
				else{
					showErrorMessage(getResources().getString(R.string.ag_general__msgError));
				}
			}
			
		}
		
		if (action.equals(Constants.UIActions.uiaAllGroupsRefreshed)){
			if (!bSuccess){
				Toast.makeText(mSelfContext, getResources().getString(R.string.ag_general__error_notRefreshed), Toast.LENGTH_SHORT).show();
			}
		}
		
		// This chain is separate from the checks above; at most one of its three branches runs.
		if (action.equals(Constants.UIActions.uiaMyGroupsRefreshed))
		{
			if (bSuccess)
			{
				addGroupsToView();
			}
			else
			{
				Toast.makeText(mSelfContext, getResources().getString(R.string.ag_general__error_notRefreshed), Toast.LENGTH_SHORT).show();
			}
		}

		else if (action.equals(Constants.UIActions.uiaAllMessagesSent))
		{
			if (bSuccess)
			{
				// A successful send only asks the model for fresh groups; the grid is rebuilt when
				// a uiaMyGroupsRefreshed success arrives.
				mModelLogic.getMyGroupsFromParse();
			}
			else
			{
				Toast.makeText(mSelfContext, getResources().getString(R.string.ag_general__error_notRefreshed), Toast.LENGTH_SHORT).show();
			}
		}
		
		else if (action.equals(Constants.UIActions.uiaGotMessages))
		{
			if (bSuccess)
			{
				addGroupsToView();
			}
		}

		super.onDataChange(action, bSuccess, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.dashboard_fragment_menu_filter, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.dashboard_fragment__search)
		{
			((MainActivity) getActivity()).toggleRightSlider();
		}
		
		else if (item.getItemId() == R.id.dashboard_fragment__filter)
		{
			// The filter item toggles: it opens the bar when hidden and otherwise closes it as the
			// clear button does.
			if(!rl_publicGroups__filter.isShown())
				showFilter();
			else
				clearFilterClickListener.onClick(ib_filter_clear);
		}

		return super.onOptionsItemSelected(item);
	}

	private void showFilter()
	{
		rl_publicGroups__filter.setVisibility(View.VISIBLE);
		showKeyboard(et_publicGroups_filter);
		et_publicGroups_filter.requestFocus();
	}

	private void closeFilter(View v)
	{
		hideKeyboard(et_publicGroups_filter);
		gv_container.requestFocus();
		// Emptying the text fires the watcher, which rebuilds the full list and hides the clear
		// button.
		et_publicGroups_filter.setText("");
		// Every caller passes the clear button as v, so this hides that button along with the bar.
		v.setVisibility(View.GONE);
		rl_publicGroups__filter.setVisibility(View.GONE);
	}

	/*
	 * Listeners 
	 * ************************************************************************
	 */
	View.OnClickListener clearFilterClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			closeFilter(v);
		}
	};

	TextWatcher filterGroupsTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Non-empty text asks ModelLogic for closed groups matching the name and shows them
			// through the filtered overload; empty text restores the full, colored list.
			if (s.length() > 0)
			{
				addGroupsToView(mModelLogic.getClosedGroupsByName(s.toString()));
				ib_filter_clear.setVisibility(View.VISIBLE);
			}
			else
			{
				addGroupsToView();
				ib_filter_clear.setVisibility(View.GONE);
			}
		}
	};

	private OnSwipeTouchListener touchListener = new OnSwipeTouchListener()
	{
		@Override
		public void onSwipeTop()
		{
			mLoggingUtils.logI("onSwipeTop");
			if (mCurrentFloatingGroup != null)
			{
				// Swiping up asks to leave the group, except for the fixed group ID, for which a
				// failed unsubscribe event with code 0 is fired so onDataChange shows the
				// default-group error.
				if (!mCurrentFloatingGroup.getGroupId().equals("tyhlO1qDSS"))
				{
					unSubscribeFromGroupDlg(mCurrentFloatingGroup);
				}
				else
				{
					Intent intentResult = new Intent();
					intentResult.putExtra("leaveGroupResult", 0);
					mModelData.fireUpdateChange(Constants.UIActions.uiaUnsubscribeFromGroup, false, intentResult);
				}

			}

		}

		@Override
		public void onSwipeBottom()
		{
			mLoggingUtils.logI("onSwipeBottom");
			// Swiping down opens the send-message view only when both a box and its group are set.
			if (mCurrentFloatingGroup != null && optionsGroupBox != null)
			{
				optionsGroupBox.showSendMessageView();
			}
		}
	};

	/**
	 * Orders by message hotness, highest first; equal values compare as 0.
	 */
	Comparator<GroupObject> sortListByHotness = new Comparator<GroupObject>()
	{
		@Override
		public int compare(GroupObject s1, GroupObject s2)
		{
			double s1Hotness = s1.getMessageHotness();
			double s2Hotness = s2.getMessageHotness();
			int returnValue;

			if (s1Hotness < s2Hotness)
			{
				returnValue = 1;
			}
			else if (s1Hotness == s2Hotness)
			{
				returnValue = 0;
			}
			else
			{
				returnValue = -1;
			}
			return returnValue;
		}
	};

	/**
	 * Orders by group size, largest first: sizes 10 and 3 compare as -1, so the group of 10 goes
	 * first.
	 */
	Comparator<GroupObject> sortListByNumOfUsers = new Comparator<GroupObject>()
	{
		@Override
		public int compare(GroupObject s1, GroupObject s2)
		{
			double s1Size = s1.getGroupSize();
			double s2Size = s2.getGroupSize();
			int returnValue;

			if (s1Size < s2Size)
			{
				returnValue = 1;
			}
			else if (s1Size == s2Size)
			{
				returnValue = 0;
			}
			else
			{
				returnValue = -1;
			}
			return returnValue;
		}
	};

	private AdapterView.OnItemClickListener myGroupItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			mLoggingUtils.logI("clicked on group in position " + position);
			// Each grid cell is a GroupBoxComponent, so the view is cast to reach its group and
			// open it through the activity.
			GroupBoxComponent currentGroupBox = (GroupBoxComponent)view;
			String groupId = currentGroupBox.getGroupObject().getGroupId();
			String groupName = currentGroupBox.getGroupObject().getGroupName();
			((MainActivity) getActivity()).goBackToGroup(groupId, groupName);
		}
	};

	private AdapterView.OnItemLongClickListener myGroupsItemLongClicked = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			mLoggingUtils.logI("");

			// The pressed cell's screen position and its width and height are handed to the
			// options box.
			int groupBoxLocation[] = new int[2];
			int groupBoxSizeOnScreen[] = new int[2];
			view.getLocationOnScreen(groupBoxLocation);
			groupBoxSizeOnScreen[0] = view.getWidth();
			groupBoxSizeOnScreen[1] = view.getHeight();

			GroupObject groupObject = ((GroupBoxComponent) view).getGroupObject();
			// Stored before the null check, so a null group clears the current floating group.
			mCurrentFloatingGroup = groupObject;

			if (groupObject != null)
			{
				// Only one box is tracked; an earlier one is taken off the screen first.
				removeFloatingBox();
				optionsGroupBox = new GroupBoxOptionsComponent(mSelfContext, (GroupBoxComponent) view,
						groupBoxLocation, groupBoxSizeOnScreen, getActivity());
				((ViewGroup) rootView).addView(optionsGroupBox);
				optionsGroupBox.setOnTouchListener(touchListener);

			}
			else
			{
				mLoggingUtils.logE("selected group is null!");
			}
			// Returning true consumes the long-press so no item click follows it.
			return true;
		}
	};

}
