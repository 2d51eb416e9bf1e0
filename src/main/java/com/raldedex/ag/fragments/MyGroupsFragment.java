/*
 * Shows the user's subscribed groups in a grid, keeping only groups that are neither closed nor
 * private and whose id differs from one fixed literal id. The full list comes from mModelData.
 * addGroupsToView orders it with the first group as comparator, ranks a copy by member count to
 * give each group one of five colors, and hands the list to one OpenGroupsAdapter. The name filter
 * asks mModelLogic for matches and shows them through an overload that keeps whatever colors the
 * objects already carry. A long press lays a GroupBoxOptionsComponent over the root view, kept in
 * a static field; swiping it up leaves the group and swiping down opens a send-message view. Model
 * results return through onDataChange, which refreshes the grid or shows errors.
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
public class MyGroupsFragment extends BaseFragment implements IUIUpdateInterface {

	private GridView gv_container;
	
	
	private EditText et_publicGroups_filter;
	private TextView tv_publicGroups_noGroups;

	private View rootView;
	/**
	 * Static, so at most one options box exists across instances; removeFloatingBox detaches it
	 * and sets it back to null, and every new long press calls that first.
	 */
	public static GroupBoxOptionsComponent optionsGroupBox;
	/**
	 * Created lazily by whichever addGroupsToView overload runs first; later calls only push new
	 * content into it.
	 */
	private OpenGroupsAdapter mAdapter;

	/**
	 * Set on every long press, to null when the pressed box holds no group; the swipe handlers do
	 * nothing while it is null.
	 */
	private GroupObject mCurrentFloatingGroup = null;
	private RelativeLayout rl_publicGroups__filter;
	private ImageButton ib_filter_clear;
	
	View.OnClickListener clearFilterClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			closeFilter(v);
		}
	};
	
	TextWatcher filterGroupsTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Model matches by name are filtered again with the same open, public,
			// not-the-fixed-id rule before display. Clearing the text restores the full, recolored
			// list.
			if (s.length() > 0)	{//at least one char is entered
				addGroupsToView(mModelLogic.getMyGroupsByName(s.toString()));
				ib_filter_clear.setVisibility(View.VISIBLE);
			} 
			else{//the filter is empty
				addGroupsToView();
				ib_filter_clear.setVisibility(View.GONE);
			}
		}
	};
	
	private OnSwipeTouchListener touchListener = new OnSwipeTouchListener() {


		public void onSwipeTop() {
			mLoggingUtils.logI("onSwipeTop");
			if (mCurrentFloatingGroup != null) {
				// For the fixed-id group no dialog appears; a failed uiaUnsubscribeFromGroup
				// update with leaveGroupResult 0 is fired instead, which onDataChange turns into
				// its matching error message.
				if (!mCurrentFloatingGroup.getGroupId().equals("tyhlO1qDSS")) {
					unSubscribeFromGroupDlg(mCurrentFloatingGroup);
				}
				else {
					Intent intentResult = new Intent();
					intentResult.putExtra("leaveGroupResult", 0);
					mModelData.fireUpdateChange(Constants.UIActions.uiaUnsubscribeFromGroup , false, intentResult );
				}
			}
			
		}

		public void onSwipeBottom() {
			mLoggingUtils.logI("onSwipeBottom");
			if (mCurrentFloatingGroup != null) {
				// The static box may already be gone, for example after a finished unsubscribe
				// removed it.
				if (optionsGroupBox != null) {
					optionsGroupBox.showSendMessageView();					
				}
			}
		}
	};

	/**
	 * Sorts descending: a group with hotness 0.9 against one with 0.3 yields -1, so 0.9 comes
	 * first; equal values yield 0.
	 */
	Comparator<GroupObject> sortListByHotness = new Comparator<GroupObject>() {
		public int compare(GroupObject s1, GroupObject s2) {

			double s1Hotness = s1.getMessageHotness();
			double s2Hotness = s2.getMessageHotness();
			int returnValue;

			if (s1Hotness < s2Hotness) 		returnValue =1;

			else if (s1Hotness == s2Hotness)returnValue = 0;

			else							returnValue = -1;	

			return returnValue;
		}
	};
	/**
	 * Same descending rule on group size, compared as doubles: sizes 40 and 7 yield -1, so the
	 * 40-member group ranks first.
	 */
	Comparator<GroupObject> sortListByNumOfUsers = new Comparator<GroupObject>() {
		public int compare(GroupObject s1, GroupObject s2) {

			double s1Size= s1.getGroupSize();
			double s2Size = s2.getGroupSize();
			int returnValue;

			if (s1Size < s2Size) 		returnValue =1;

			else if (s1Size == s2Size)	returnValue = 0;

			else						returnValue = -1;	

			return returnValue;
		}
	};

	private AdapterView.OnItemClickListener myGroupItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(
				AdapterView<?> parent, View view, int position, long id) {		
			mLoggingUtils.logI("clicked on group in position " + position);  			
			// Each grid cell is a GroupBoxComponent, so the group id and name are read from the
			// view itself rather than from a list position.
			GroupBoxComponent currentGroupBox = (GroupBoxComponent) view;
			String groupId = currentGroupBox.getGroupObject().getGroupId();
			String groupName = currentGroupBox.getGroupObject().getGroupName();
			((MainActivity) getActivity()).goBackToGroup(groupId, groupName);
		}
	};


	private AdapterView.OnItemLongClickListener myGroupsItemLongClicked = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			GroupObject object = mModelData.getMyGroupsObjects().get(position);
			mLoggingUtils.logI("");
			// Two-element arrays, {x, y} on screen and {width, height}, let the options box be
			// drawn exactly over the pressed cell.
			int[] groupBoxLocation = new int[2];
			int[] groupBoxSizeOnScreen = new int[2];
			view.getLocationOnScreen(groupBoxLocation);
			groupBoxSizeOnScreen[0] = view.getWidth();
			groupBoxSizeOnScreen[1] = view.getHeight();


			//this might be null if the user touched the empty block or the displayed number
			GroupObject groupObject = ((GroupBoxComponent) view).getGroupObject();
			mCurrentFloatingGroup = groupObject;

			if(groupObject != null) {
				// Only one box is tracked; an earlier one is taken off the screen first.
				removeFloatingBox();
				// The overlay is added to rootView, so rootView must be a ViewGroup; the swipe
				// listener is attached only after it is on screen.
				optionsGroupBox = new GroupBoxOptionsComponent(mSelfContext, (GroupBoxComponent) view, groupBoxLocation, groupBoxSizeOnScreen, MyGroupsFragment.this.getActivity());
				((ViewGroup) rootView).addView(optionsGroupBox);
				optionsGroupBox.setOnTouchListener(touchListener);

			} else {
				mLoggingUtils.logE("selected group is null!");
			}
			// Returning true consumes the long press, so the plain click listener does not also
			// fire.
			return true;
		}
	};




	@Override
	public void onResume() {

		mLoggingUtils.logI("");
		setActionBarTitle();
		((MainActivity) getActivity()).updateMyGroupsCounter();
		// Closing the filter on resume clears its text, and the watcher then reloads the full,
		// recolored list.
		clearFilterClickListener.onClick(ib_filter_clear);
		super.onResume();

	}


	@Override
	public void onPause() {
		// Hides any loading indicator left showing, such as one started by the unsubscribe dialog.
		enablePreloader(false);


		super.onPause();
	}






	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mLoggingUtils.logI("");

		rootView = inflater.inflate(R.layout.fragment_my_groups, container, false);


		((MainActivity)this.getActivity()).showTopNavigationBar(true);
		((MainActivity)this.getActivity()).setupRightDrawer();

		setHasOptionsMenu(true);
		// Order matters: views must be found before listeners are attached to them and before data
		// is bound to the grid.
		InitViews();
		InitListeners();
		InitData();

		return rootView;
	}

	private void InitData() {
		// On the first view mAdapter is still null here, so addGroupsToView creates it and
		// attaches it; on a recreated view the existing adapter is reattached to the new grid.
		gv_container.setAdapter(mAdapter);

		addGroupsToView();
	}


	private void InitViews() {
		gv_container = (GridView) rootView.findViewById(R.id.gv_container);
		
		tv_publicGroups_noGroups = (TextView) rootView.findViewById(R.id.tv_publicGroups_noGroups);
		et_publicGroups_filter = (EditText) rootView.findViewById(R.id.et_publicGroups_filter);
		ib_filter_clear = (ImageButton) rootView.findViewById(R.id.iv_publicGroups__filter_clear);	
		rl_publicGroups__filter = (RelativeLayout) rootView.findViewById(R.id.rl_publicGroups__filter);
	}



	private void InitListeners() {
		gv_container.setOnItemClickListener(myGroupItemClickListener);
		gv_container.setOnItemLongClickListener(myGroupsItemLongClicked);
		et_publicGroups_filter.addTextChangedListener(filterGroupsTextWatcher);
		ib_filter_clear.setOnClickListener(clearFilterClickListener);
	}


	private void addGroupsToView() {		
		ArrayList<GroupObject> listOfGroups = new ArrayList<GroupObject>();

		for (int myGroupsIndex = 0; myGroupsIndex < mModelData.getMyGroupsObjects().size(); myGroupsIndex++) {
			GroupObject groupObject = mModelData.getMyGroupsObjects().get(myGroupsIndex);
			// Only open, public groups other than the fixed-id one are displayed.
			if (groupObject.isClosedGroup() == false && groupObject.isPrivate() == false && !groupObject.getGroupId().equals("tyhlO1qDSS")) {
				listOfGroups.add(groupObject);
			}
		}

		mLoggingUtils.logD("num of groups: " + listOfGroups.size());

		if (listOfGroups.size() > 0) {

			tv_publicGroups_noGroups.setVisibility(View.GONE);
			gv_container.setVisibility(View.VISIBLE);

			try {
				// GroupObject itself implements Comparator, so the ordering is whatever its
				// compare defines. If the list changes mid-sort the exception is logged and the
				// list keeps whatever order it reached.
				Collections.sort(listOfGroups, listOfGroups.get(0));//the group object serves as the comparator
			} catch (ConcurrentModificationException e) {
				mLoggingUtils.logE("Someone is changing the list while it is sorted..");
			}
			// Integer division: 12 groups and 5 colors give a step of 2, so ranks 0-1 get FIRST,
			// 2-3 SECOND and so on. With 3 groups the step is 0, and every group gets FIRST.
			int stepSize = listOfGroups.size() / appConf.numOfGroupColors;
			mLoggingUtils.logI("Step size " + stepSize);


			//For sorting by size we need to build a new sorted list and update the attribute in the original object list.
			ArrayList<GroupObject> sortedListBySize = new ArrayList<GroupObject>();
			// The copy holds the same objects, so sorting it by size leaves the displayed order
			// alone while the colors set below still show in listOfGroups.
			sortedListBySize.addAll(listOfGroups);
			Collections.sort(sortedListBySize, sortListByNumOfUsers);

			
			
			//assign colors according to the rank by size.
			for (int currentGroupIndex = 0; currentGroupIndex < sortedListBySize.size(); currentGroupIndex++) {
				GroupObject currentGroup = sortedListBySize.get(currentGroupIndex);
				int colorIndx;
				if (stepSize == 0) {
					colorIndx = 0;
				} else {
					colorIndx = currentGroupIndex / stepSize;
				}
				switch(colorIndx) {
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
				// Ranks past the fifth band, such as indexes 10-11 in the 12-group example, also
				// fall to FIFTH.
				default:
					currentGroup.setGroupColor(GroupBoxComponent.Color.FIFTH);
					break;
				}
			}

			if (mAdapter == null) {
				mAdapter = new OpenGroupsAdapter(mSelfContext, listOfGroups);
				gv_container.setAdapter(mAdapter);
			} else {
				mAdapter.updateContent(listOfGroups);
			}


		} else {
			// An empty result hides the grid and shows the no-groups message in its place.
			mLoggingUtils.logW("list is empty");
			gv_container.setVisibility(View.GONE);
			tv_publicGroups_noGroups.setText(getString(R.string.mygroups_no_groups_message));
			tv_publicGroups_noGroups.setVisibility(View.VISIBLE);
		}


	}

	/**
	 * Filter path: the same open, public, not-the-fixed-id rule, but no sorting, no recoloring and
	 * no switching between grid and empty message.
	 */
	private void addGroupsToView(ArrayList<GroupObject> listOfGroupsToShow) {		
		ArrayList<GroupObject> listOfGroups = new ArrayList<GroupObject>();

		int size = listOfGroupsToShow.size();
		for (int myGroupsIndex = 0; myGroupsIndex < size; myGroupsIndex++) {
			GroupObject groupObject = listOfGroupsToShow.get(myGroupsIndex);
			if (groupObject.isClosedGroup() == false && groupObject.isPrivate() == false && !groupObject.getGroupId().equals("tyhlO1qDSS")) {
				listOfGroups.add(groupObject);
			}
		}

		if (mAdapter == null) {
			mAdapter = new OpenGroupsAdapter(mSelfContext, listOfGroups);
			gv_container.setAdapter(mAdapter);
		} else {
			mAdapter.updateContent(listOfGroups);
		}

	}

	public void unSubscribeFromGroupDlg(GroupObject groupObject) {
		final DlgAlert dlgAlert = new DlgAlert(mSelfContext);
		// Captured as final so the Yes handler can still use it once this method has returned.
		final String groupID = groupObject.getGroupId();
		String msg = getString(R.string.dashboard__unsubscribe_dlg, groupObject.getGroupName());
		// if button is clicked, close the custom dialog
		dlgAlert.setMessage(msg);
		dlgAlert.getBtnYes().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The indicator stays up until the model answers with uiaUnsubscribeFromGroup,
				// where onDataChange hides it.
				enablePreloader(true, getResources().getString(R.string.dashboard__delete_group));
				mModelLogic.unsubscribeFromGroupAndPrivateGroups(groupID,false);
				dlgAlert.dismiss();
			}
		});

		dlgAlert.show();

	}



	/**
	 * The box is detached from the root view and the static reference is dropped, so it keeps no
	 * view or activity alive.
	 */
	public void removeFloatingBox() {
		if(optionsGroupBox!=null){
			optionsGroupBox.setOnTouchListener(null);
			((ViewGroup) rootView).removeView(optionsGroupBox);
			optionsGroupBox.destroyDrawingCache();
			optionsGroupBox = null;
		}
	}

	@Override
	public void onDestroyView() {
		// The box is static, so it must be detached before this view goes away or it would keep
		// the old view alive.
		removeFloatingBox();
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		// Only request code 192 triggers a reload of the user's groups; every result is still
		// passed on to super.
		if (requestCode == 192) {
			mModelLogic.getMyGroupsFromParse();	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {



		if (action.equals(Constants.UIActions.uiaUnsubscribeFromGroup)) {
			// The indicator and the options box are cleared whatever the outcome.
			enablePreloader(false);
			removeFloatingBox();
			if (bSuccess) {

				Toast.makeText(mSelfContext, "Unsubscribed from group successfuly", Toast.LENGTH_LONG).show();
				mLoggingUtils.logI("Unsubscribed from group successfuly");
				addGroupsToView();
			} else {
				if (data != null) {
					// leaveGroupResult 0 and 666 each map to their own message; any other code
					// with data shows nothing, and missing data shows the general error.
					if (data.getIntExtra("leaveGroupResult", -1) == 0) {
						showErrorMessage(getResources().getString(R.string.Dashboard__error_leave_group_dafault_group));
					}
					else if (data.getIntExtra("leaveGroupResult", -1) == 666) {
						showErrorMessage(getResources().getString(R.string.ag_general__error_no_network));
					}
				} else {		
					showErrorMessage(getResources().getString(R.string.ag_general__msgError));
				}
			}
		}


		// Not joined to the else-if chain below, so this check runs on its own before the chain
		// that begins with uiaMyGroupsRefreshed.
		if (action.equals(Constants.UIActions.uiaAllGroupsRefreshed)) {
			if (bSuccess == false) {
				Toast.makeText(mSelfContext, getResources().getString(R.string.ag_general__error_notRefreshed), Toast.LENGTH_SHORT).show();
			}
		}

		if (action.equals(Constants.UIActions.uiaMyGroupsRefreshed)) {
			if (bSuccess == true) {		
				addGroupsToView();	
			} else {
				Toast.makeText(mSelfContext, getResources().getString(R.string.ag_general__error_notRefreshed), Toast.LENGTH_SHORT).show();
			}
		} 	
		else if (action.equals(Constants.UIActions.uiaAllMessagesSent)) {
			if (bSuccess) {
				// A successful send reloads the user's groups from the model.
				mModelLogic.getMyGroupsFromParse();	
			} else {
				Toast.makeText(mSelfContext, getResources().getString(R.string.ag_general__error_notRefreshed), Toast.LENGTH_SHORT).show();
			}
		}else if (action.equals(Constants.UIActions.uiaGotMessages)) {
			if (bSuccess) {
				addGroupsToView();	
				updateNumOfPrivateMessages();
			}
		} else if (action.equals(Constants.UIActions.uiaGotStats)) {
			mLoggingUtils.logI("stats");
			if (bSuccess) {
				if (data != null) {
					// The values are read only when all three extras are present; with no data the
					// model's stored counters are used through setStatsFromModel.
					if (data.hasExtra("numOfUsers") == true && data.hasExtra("numOfGroups") == true   && data.hasExtra("numOfGroupsNearby") == true ) {
						int numberOfUsers = data.getIntExtra("numOfUsers", 0);
						int numberOfGroups = data.getIntExtra("numOfGroups", 0);
						int numberOfGroupsNearby = data.getIntExtra("numOfGroupsNearby", 0);


						String dashboardStatStringForNearbyGroups = null;
						String dashboardStatString = getResources().getString(R.string.my_profile); 

						dashboardStatStringForNearbyGroups = getString(R.string.dashboard__stats__chats_nearby, numberOfGroupsNearby);						

					}

				}
				else{
					setStatsFromModel();
				}
			} 
		} 

		// The base class sees every action after the handling above.
		super.onDataChange(action, bSuccess, data);
	}

	private void updateNumOfPrivateMessages() {
		int numOfUnseenMessages = mModelLogic.getNumOfPrivateGroupsUnseenMessages();	
		String dashboardStatStringPrivateGroups;

		// Zero unseen messages picks the plain label; otherwise the count is formatted into the
		// label, for example 3 into the numbered form.
		if (numOfUnseenMessages == 0) {
			dashboardStatStringPrivateGroups = getResources().getString(R.string.dashboard__private_groups);
		}
		else {
			dashboardStatStringPrivateGroups = getResources().getString(R.string.dashboard__private_groups_with_number, numOfUnseenMessages);
		}
	}

	private void setStatsFromModel() {

		// Builds the statistics texts from the counters kept in mModelData instead of from extras.
		String dashboardStatString = getString(R.string.dashboard__stats__users, mModelData.getmNumOfUsers()) +  "\n" + 
				getString(R.string.dashboard__stats__chats, mModelData.getmNumOfChats());
		dashboardStatString = getResources().getString(R.string.my_profile); 
		String dashboardStatStringPrivateGroups = getResources().getString(R.string.dashboard__private_groups);
		String dashboardStatStringForNearbyGroups = getString(R.string.dashboard__stats__chats_nearby, mModelData.getmNumOfChatsNearby());		


	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dashboard_fragment_menu_filter, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search item toggles the activity's right slider; the filter item opens the filter
		// bar or, if it is shown, closes and clears it.
		if (item.getItemId() == R.id.dashboard_fragment__search) {
			((MainActivity) getActivity()).toggleRightSlider();
		}
		else if (item.getItemId() == R.id.dashboard_fragment__filter) {
			if(!rl_publicGroups__filter.isShown()){
				showFilter();
			}
			else{
				clearFilterClickListener.onClick(ib_filter_clear);
			}


		}
		return super.onOptionsItemSelected(item);
	}



	private void showFilter() {
		rl_publicGroups__filter.setVisibility(View.VISIBLE);
		// The keyboard is shown for the filter field before the field takes focus.
		showKeyboard(et_publicGroups_filter);
		et_publicGroups_filter.requestFocus();

	}

	private void closeFilter(View v) {	


		hideKeyboard(et_publicGroups_filter);
		gv_container.requestFocus();
		// Emptying the text fires the watcher, which reloads the full list and hides the clear
		// button.
		et_publicGroups_filter.setText("");
		v.setVisibility(View.GONE);
		rl_publicGroups__filter.setVisibility(View.GONE);

	}



	private void setActionBarTitle() {
		// The action bar gets a fixed literal title and the launcher icon as its logo.
		getActivity().getActionBar().setTitle("Public Groups");		
		getActivity().getActionBar().setLogo(getResources().getDrawable(R.drawable.ic_launcher));
	}
}
