/*
 * Shows open groups in a grid, coloured in bands by group size, with a filter row that narrows the
 * grid by name and a dialog for joining a tapped group. Two addGroupsToView overloads rebuild
 * listOfGroups, which is the list handed to the OpenGroupsAdapter and the list onItemClick reads,
 * so grid positions map to its entries. The filter text watcher chooses between them: empty text
 * rebuilds the full list from the model data, and other text shows the model logic's name matches.
 * Joins and group refreshes run through the model logic and report back through onDataChange,
 * which navigates, shows errors or reapplies the filter.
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
import com.raldedex.ag.components.DlgInfo;
import com.raldedex.ag.components.GroupBoxComponent;
import com.raldedex.ag.components.GroupBoxOptionsComponent;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.utils.IUIUpdateInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ExploreFragment extends BaseFragment implements
		IUIUpdateInterface, AdapterView.OnItemClickListener {

	public static GroupBoxOptionsComponent optionsGroupBox; // global group box
															// object to be
															// shared accross
															// the code
	private View rootView;

	private RelativeLayout rl_publicGroups__filter;
	private TextView tv_publicGroups_noGroups;
	private ArrayList<GroupObject> listOfGroups;

	private EditText et_publicGroups_filter;
	private ImageButton ib_filter_clear;
	private OpenGroupsAdapter mAdapter;
	private GridView gv_container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_my_groups, container,
				false);

		((MainActivity) getActivity()).showTopNavigationBar(true);
		((MainActivity) getActivity()).setupRightDrawer();

		InitViews();
		InitListeners();
		InitData();

		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onResume() {
		mLoggingUtils.logI("");
		getActivity().getActionBar().setTitle("Suggested Groups");
		// Closing the filter clears its text, and the text watcher then rebuilds the full group
		// list, so every resume starts unfiltered with the filter row hidden.
		clearFilterClickListener.onClick(ib_filter_clear);

		super.onResume();
		// refetch all groups if the last fetch is older than 5 minutes
		if(mPreferenceUtils.getLastAllGroupsFetchTimeMs() < new Date().getTime() - 300000L) {
			// The refresh result comes back as uiaAllGroupsRefreshed in onDataChange.
			mModelLogic.getAllGroupsFromParse();
		}
	}

	
	@Override
	public void onPause() {
		// Turns off the preloader that a join switches on, so it is not left showing when the
		// fragment pauses.
		enablePreloader(false);
		super.onPause();
	}
	
	private void InitViews() {

		gv_container = (GridView) rootView.findViewById(R.id.gv_container);

		tv_publicGroups_noGroups = (TextView) rootView
				.findViewById(R.id.tv_publicGroups_noGroups);
		et_publicGroups_filter = (EditText) rootView
				.findViewById(R.id.et_publicGroups_filter);
		ib_filter_clear = (ImageButton) rootView
				.findViewById(R.id.iv_publicGroups__filter_clear);
		rl_publicGroups__filter = (RelativeLayout) rootView
				.findViewById(R.id.rl_publicGroups__filter);

	}

	private void InitListeners() {
		gv_container.setOnItemClickListener(this);
		et_publicGroups_filter.addTextChangedListener(filterGroupsTextWatcher);
		ib_filter_clear.setOnClickListener(clearFilterClickListener);
	}

	private void InitData() {

		// On the first view mAdapter is still null, so nothing is attached here and
		// addGroupsToView creates and attaches the adapter. If the fragment keeps its fields when
		// a new view is built, the existing adapter is reattached.
		gv_container.setAdapter(mAdapter);
		addGroupsToView();

	}

private void addGroupsToView() {
		
		// An existing list is cleared and refilled in place rather than replaced.
		if (listOfGroups == null) {
			listOfGroups = new ArrayList<GroupObject>();
		} else {
			listOfGroups.clear();
		}

		int size = mModelData.getAllGroupsObjects().size();
		for (int myGroupsIndex = 0; myGroupsIndex < size; myGroupsIndex++) {

			GroupObject groupObject = mModelData.getAllGroupsObjects().get(
					myGroupsIndex);

			// skip closed groups
			if (groupObject.isClosedGroup()) {
				continue;
			}
			
			listOfGroups.add(groupObject);
		}

		if (listOfGroups.size() > 0) {
			tv_publicGroups_noGroups.setVisibility(View.GONE);

			try {
				// The first element serves as the Comparator, so GroupObject must implement
				// Comparator and its compare method sets the grid order. If the list changes
				// during the sort, the error is logged and the list keeps whatever order it has.
				Collections.sort(listOfGroups, listOfGroups.get(0));
			} catch (ConcurrentModificationException e) {
				mLoggingUtils
						.logE("Someone is changing the list while it is sorted..");
			}

			// Integer division gives the band width. With 12 groups and 5 colours stepSize is 2,
			// so ranks 0-1 get FIRST, 2-3 SECOND and so on up to 8-9 FIFTH, and ranks 10-11 reach
			// the default case. With fewer groups than colours stepSize is 0, and the branch below
			// gives every group FIRST without dividing by zero.
			int stepSize = listOfGroups.size()
					/ appConf.numOfGroupColors;
			mLoggingUtils.logI("Step size " + stepSize);

			// A copy is sorted so the bands follow group size, largest first, without disturbing
			// the display order of listOfGroups. Both lists hold the same GroupObject instances,
			// so colours set through the copy show in the grid.
			ArrayList<GroupObject> sortedListByHotness = new ArrayList<GroupObject>(); 
			sortedListByHotness.addAll(listOfGroups);
			Collections.sort(sortedListByHotness, sortListByNumOfUsers);
			
			for (int currentGroupIndex = 0; currentGroupIndex < sortedListByHotness.size(); currentGroupIndex++) {
				GroupObject currentGroup = sortedListByHotness
						.get(currentGroupIndex);

				int colorIndx;
				if (stepSize == 0)
					colorIndx = 0;
				else
					colorIndx = currentGroupIndex / stepSize;
				switch (colorIndx) {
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
				default:
					// Leftover groups beyond the fifth band get FIFTH, the last band's colour.
					currentGroup.setGroupColor(GroupBoxComponent.Color.FIFTH);
					break;
				}
			}

			// The first build creates and attaches the adapter; later builds pass the new list
			// into it.
			if (mAdapter == null) {
				mAdapter = new OpenGroupsAdapter(mSelfContext, listOfGroups);
				gv_container
						.setAdapter(mAdapter);
			} else {
				mAdapter.updateContent(listOfGroups);
			}
		} else {
			mLoggingUtils
					.logW("No groups to show in EXPLORE !, maybe we need to try and get the groups again");
			tv_publicGroups_noGroups.setVisibility(View.VISIBLE);
			tv_publicGroups_noGroups
					.setText(getString(R.string.suggestedgroups_no_groups_message));
		}
	}
	
	/**
	 * Builds the filtered view from the given search results and replaces listOfGroups with a new
	 * list. Unlike the full rebuild, it neither sorts nor assigns colours, and an empty result
	 * goes to the adapter without showing the no-groups text.
	 */
	private void addGroupsToView(ArrayList<GroupObject> listOfGroupsToShow) {
		
		ArrayList<GroupObject> listOfGroupsToAdd = new ArrayList<GroupObject>();
		
		int size = listOfGroupsToShow.size();
		for (int myGroupsIndex = 0; myGroupsIndex < size; myGroupsIndex++) {

			GroupObject groupObject = listOfGroupsToShow.get(myGroupsIndex);

			// skip closed groups, private groups and the excluded group
			if (groupObject.isClosedGroup() || groupObject.isPrivate() || groupObject.getGroupId().equals("tyhlO1qDSS")) {
				continue;
			}
			listOfGroupsToAdd.add(groupObject);
		}
		
		listOfGroups = listOfGroupsToAdd;

		
		if (mAdapter == null) {
			mAdapter = new OpenGroupsAdapter(mSelfContext, listOfGroups);
			gv_container
			.setAdapter(mAdapter);
		} else {
			mAdapter.updateContent(listOfGroups);
		}
	}
	
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 192 triggers a refresh of the user's own groups; every result still
		// reaches the base class.
		if (requestCode == 192) {
			// refresh the list of my groups
			mModelLogic.getMyGroupsFromParse();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {

		// Ends a join started from the group dialog. The preloader goes off in both cases, and on
		// success the returned group id and name take the user into that group; a success without
		// data does nothing further.
		if (action.equals(Constants.UIActions.uiaJoiningGroupFinished)) {
			enablePreloader(false);
			if (bSuccess) {
				if (data != null) {
					String groupId = data.getStringExtra("joinGroupId");
					String groupName = data.getStringExtra("joinGroupName");
					((MainActivity) getActivity()).goBackToGroup(groupId, groupName);
				}
			} else {
				showErrorMessage();
			}
		} else if (action.equals(Constants.UIActions.uiaAllGroupsRefreshed)) {
			// Calling the watcher directly reruns whichever overload matches the current text.
			if (bSuccess) {
				// A filter still typed in keeps applying to the refreshed groups.
				filterGroupsTextWatcher.afterTextChanged(et_publicGroups_filter.getText());
			} else {
				Toast.makeText(mSelfContext, 
						getResources().getString(R.string.ag_general__error_notRefreshed), 
						Toast.LENGTH_SHORT).show();
			}
		}
		super.onDataChange(action, bSuccess, data);
	}

	// Filter and search options

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dashboard_fragment_menu_filter, menu);
	}

	/**
	 * The search item toggles the right slider. The filter item opens the filter row when it is
	 * hidden and otherwise closes it the same way the clear button does. The base result is
	 * returned in every case.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		if (item.getItemId() == R.id.dashboard_fragment__search) {
			((MainActivity) getActivity()).toggleRightSlider();
		} else if (item.getItemId() == R.id.dashboard_fragment__filter) {
			if (rl_publicGroups__filter.isShown() == false) {
				showFilter();
			} else {
				clearFilterClickListener.onClick(ib_filter_clear);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void showFilter() {
		rl_publicGroups__filter.setVisibility(View.VISIBLE);
		showKeyboard(et_publicGroups_filter);
		et_publicGroups_filter.requestFocus();
	}

	/**
	 * v is the view to hide, and every call shown here passes the clear button. Clearing the text
	 * fires the watcher, which rebuilds the full list, and focus moves to the grid so the emptied
	 * box no longer holds it.
	 */
	private void closeFilter(View v) {
		hideKeyboard(et_publicGroups_filter);
		gv_container.requestFocus();
		et_publicGroups_filter.setText("");
		v.setVisibility(View.GONE);
		rl_publicGroups__filter.setVisibility(View.GONE);

	}

	// filter text change listener
	TextWatcher filterGroupsTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// each time the query is changed and there is still some text left
			if (s.length() > 0) {
				// Name matches come from the model logic and go through the filtering overload;
				// the clear button stays visible while any text remains.
				addGroupsToView(mModelLogic.getSuggestedGroupsByName(s.toString()));
				ib_filter_clear.setVisibility(View.VISIBLE);

			} else {
				addGroupsToView();
				ib_filter_clear.setVisibility(View.GONE);
			}
		}
	};

	// CLEAR FILTER CLICK
	View.OnClickListener clearFilterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			closeFilter(v);
		}
	};

	
	// SORT THE LIST HOTTNESS 
	Comparator<GroupObject> sortListByHotness = new Comparator<GroupObject>() {

		// Orders higher hotness first: when s1 has the smaller hotness the method returns 1, so s1
		// sorts after s2, and equal values return 0.
		@Override
		public int compare(GroupObject s1, GroupObject s2) {
			double s1Hotness = s1.getMessageHotness();
			double s2Hotness = s2.getMessageHotness();
			int returnValue;
			if (s1Hotness < s2Hotness) {
				returnValue = 1;
			} else if (s1Hotness == s2Hotness) {
				returnValue = 0;
			} else {
				returnValue = -1;
			}

			return returnValue;
		}
	};
	
	// SORT THE LIST BY NUMBER OF USERS
		Comparator<GroupObject> sortListByNumOfUsers = new Comparator<GroupObject>() {

			// Uses the same descending scheme on group size; for example, sizes 3 and 10 return 1,
			// which puts the group of 10 first.
			@Override
			public int compare(GroupObject s1, GroupObject s2) {
				double s1Size = s1.getGroupSize();
				double s2Size = s2.getGroupSize();
				int returnValue;
				if (s1Size < s2Size) {
					returnValue = 1;
				} else if (s1Size == s2Size) {
					returnValue = 0;
				} else {
					returnValue = -1;
				}

				return returnValue;
			}
		};
		/**
		 * GROUP CLICK - shows an info box about the group and gives the user
		 * an option to join it
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// position indexes listOfGroups, the list last handed to the adapter, so the tapped
			// box and the selected group match.
			final GroupObject selectedGroup = listOfGroups.get(position);

			// create new dialog to open group options
			final DlgInfo mDlg = new DlgInfo(mSelfContext,
					selectedGroup, false);

			mDlg.setOnGroupInfoDlgClickListener(new DlgInfo.onGroupInfoDlgConfirm() {
				
				@Override
				public void onJoinClicked(String groupId) {
					// The dialog closes and the preloader shows before the join request goes out;
					// onDataChange turns the preloader off when uiaJoiningGroupFinished arrives.
					mDlg.cancel();
					enablePreloader(true);
					mModelLogic.joinGroup(groupId);
				}
				
				@Override
				public void onEnterClicked(String groupId, String groupName) {
				}
			});
			
			mDlg.show();
		}

}
