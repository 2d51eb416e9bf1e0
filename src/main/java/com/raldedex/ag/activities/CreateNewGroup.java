/*
 * Lets a user fill in a new group's name, description, type, segments, options and optional place.
 * It checks the name with the "checkGroupName" cloud function and then creates the group with
 * "createNewGroup". Name checks run one at a time: an in-progress flag holds back new checks, and
 * a single pending name is rerun when the running check returns. The create item reuses the name
 * check with a follow-up flag, so a free name goes straight on to creation, and success returns
 * the new group's id and name through the activity result. System and custom segments are each
 * kept as a list plus a layout whose indexes must stay in step, and tapping a segment view marks
 * it in a removal list that drives a contextual action bar.
 */
package com.raldedex.ag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.raldedex.ag.R;
import com.raldedex.ag.components.DlgAlert;
import com.raldedex.ag.components.SegmentComponent;
import com.raldedex.ag.components.TutorialComponent;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.SegmentObject;
import com.raldedex.ag.model.TempSegmentObject;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.placesAPI.AutoCompleteTextViewGooglePlaces;
import com.raldedex.ag.utils.placesAPI.GetLatLngFromReference;
import com.raldedex.ag.utils.placesAPI.OnLatLngExtractedFromReference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The Class CreateNewGroup. 
 * Activity to create new group. User can choose name and description,
 * select segments, set a location and choose the options
 * allowed in the group.
 * 
 */
public class CreateNewGroup extends BaseActivity implements TextWatcher,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, IUIUpdateInterface, RadioGroup.OnCheckedChangeListener {

	private GoogleMap mMap;
	private EditText et_group_name;
	private TextView tv_groupNameResult;
	private ImageView iv_groupNameResult;
	private ProgressBar pb_groupName;
	private Button b_addSegments;
	private Button b_add_custom_segment;
	private LinearLayout seb_segments;
	private LinearLayout seb_custom_segments;
	private EditText et_description;
	private EditText et_segmentsError;
	private Switch callMembers;
	private Switch onlyAdults;
	private Switch switchShareInfo;
	private Switch privateChats;
	private Switch switchMap;
	private DlgAlert dlgAlert;
	private LinearLayout ll_map;
	private RelativeLayout rl_notConnected_msg;
	private TutorialComponent tc;
	private RelativeLayout rlAdultsOnly;
	private RelativeLayout rlSegmentsTitle;
	private RelativeLayout rlLocationTitle;
	private RelativeLayout rlSegments;
	/**
	 * Latest name typed while a check was running. It replaces any earlier waiting name, so only
	 * the newest one is checked once the running call returns; the empty string means nothing
	 * waits.
	 */
	private String pendingGroupNameSearch;
	/**
	 * True from the moment a name check is sent until its callback runs. checkGroupExcistence
	 * reads it to queue a name instead of sending a second call.
	 */
	private boolean checkGroupNameIsInProgress;
	/**
	 * Read as a guard on the create path; a true value sends the user to the no-name error instead
	 * of the server check.
	 */
	private boolean groupNameExist;
	/**
	 * Query cancelled when the name drops below two characters; null means there is nothing to
	 * cancel.
	 */
	private ParseQuery<ParseObject> queryForGroup = null;
	/**
	 * Ids of the chosen system segments, in the same order as the views in seb_segments, so an
	 * id's index is also its view's index. Stays null until the first segment is added.
	 */
	private ArrayList<String> segmentsChosenIDList;
	/**
	 * One map per custom segment, ordered like the views in seb_custom_segments and sent to the
	 * server as is. It never exceeds five entries because onClick refuses to open the creator once
	 * five exist.
	 */
	private ArrayList<HashMap<String, Object>> customSegmentsHashMapList;
	/**
	 * Cleared when the create action starts its name check and set back when that check or the
	 * creation call finishes, so repeated taps in between are only logged.
	 */
	private boolean isCreateGroupButtonEnabled = true;
	/**
	 * Caller's "whichFreg" extra, echoed back unchanged in the result intent.
	 */
	private String mParentFreg;
	/**
	 * Ids of system segments the user has marked for deletion.
	 */
	private ArrayList<String> segmentsToRemove;
	/**
	 * Names of custom segments marked for deletion; custom segment views are tagged with their
	 * name, so names act as ids here.
	 */
	private ArrayList<String> customSegmentsNamesToRemove;
	/**
	 * The open contextual action bar, or null when none is shown; ToggleSelectSegment starts one
	 * only when this is null.
	 */
	private ActionMode mActionMode;
	/**
	 * Saved by onCreateOptionsMenu so the create item can be enabled and disabled later.
	 */
	private Menu mMenu;
	private RadioGroup rgGroupType;
	/**
	 * Views shown only for open groups, hidden together when the closed type is picked.
	 */
	private ArrayList<View> itemsForOpenGroupOnly; 
	
	private AutoCompleteTextViewGooglePlaces mAutoCompleteTextViewWhere;
	/**
	 * Coordinates of the last place resolved from the location field. Both stay 0 until a place is
	 * chosen, and creation sends a location only when both are non-zero.
	 */
	private double mLAT;
	private double mLONG;

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause means network and tutorial updates reach
		// onDataChange only while the activity is in front. The banner is refreshed because the
		// network may have changed while paused.
		mModelData.registerUIUpdateChange(this);
		handleNoConnectionAlert();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mModelData.unRegisterUIUpdateChange(this);
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_new_group);

		setupActionBar();
		setCheckGroupNameIsInProgress(false);
		setPendingGroupNameSearch("");

		// Views must be looked up before listeners are attached to them. InitData then loads the
		// system segments that the picker's returned positions will later index into.
		InitViews();
		InitListeners();
		InitData();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.map);

		mMap = mapFragment.getMap();

		// A missing key counts as true, so the tutorial shows on a first visit until onDataChange
		// stores false after it finishes.
		if (mPreferenceUtils.GetBooleanFromSharedPrefs("showTutorial_CreateGroup1", true)) {
			showTutorial(TutorialComponent.TUTORIAL_PAGE.CREATE_GROUP);
		}
		
		// Counts one "start" event per creation of the activity; the create flow later sends
		// "sendToServer", "groupCreated" or "groupNotCreated" under the same category.
		mApp.getEasyTracker().send(MapBuilder
				.createEvent("createGroup", // Event category (required)
						"createGroup", // Event action (required)
						"start", // Event label
						1L) // Event value
				.build());
	}

	/**
	 * Stores the caller's whichFreg for the result and asks the model logic to load the system
	 * segments. The two removal lists start empty so ToggleSelectSegment and the action mode can
	 * read their sizes without null checks.
	 */
	private void InitData() {
		Intent theIntent = getIntent();
		if (theIntent.hasExtra("whichFreg")) {
			mParentFreg = theIntent.getStringExtra("whichFreg");
		}
		
		mModelLogic.GetSystemSegmentsFromParseToModel();
		customSegmentsNamesToRemove = new ArrayList<String>();
		segmentsToRemove = new ArrayList<String>();
	}
	
	private void InitViews() {
		rl_notConnected_msg = (RelativeLayout) findViewById(R.id.rl_notConnected_msg);
		et_group_name = (EditText) findViewById(R.id.et_group_name);
		// The field shows capitals, but CreateGroupInParse still upper-cases the name itself
		// before sending it.
		et_group_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		tv_groupNameResult = (TextView) findViewById(R.id.tv_groupname_result);
		iv_groupNameResult = (ImageView) findViewById(R.id.iv_groupname_result);
		pb_groupName = (ProgressBar) findViewById(R.id.pb_groupname);
		et_segmentsError = (EditText) findViewById(R.id.et_segmentsError);
		b_addSegments = (Button) findViewById(R.id.ib_add_segment);
		b_add_custom_segment = (Button) findViewById(R.id.ib_add_custom_segment);
		seb_segments = (LinearLayout) findViewById(R.id.ll_creategroup_segments);		
		seb_custom_segments = (LinearLayout) findViewById(R.id.ll_creategroup_customSegments);	
		rgGroupType = (RadioGroup) findViewById(R.id.rg_createnewgroup__group_type);
		seb_segments.bringToFront();
		et_description = (EditText) findViewById(R.id.et_group_description);
		onlyAdults = (Switch) findViewById(R.id.switch_only_adults);
		callMembers = (Switch) findViewById(R.id.switch_call_members);
		privateChats = (Switch) findViewById(R.id.switch_private_chats);
		switchShareInfo = (Switch) findViewById(R.id.switch_createnewgroup__shareinfo);
		switchMap = (Switch) findViewById(R.id.switch_map);
		ll_map = (LinearLayout) findViewById(R.id.ll_create_new_group_map);
		mAutoCompleteTextViewWhere = (AutoCompleteTextViewGooglePlaces) findViewById(R.id.autoCompleteTextViewGooglePlaces1);
		rlSegments = (RelativeLayout) findViewById(R.id.rl_segments);
		rlSegmentsTitle = (RelativeLayout) findViewById(R.id.rl_segments_title);
		rlLocationTitle = (RelativeLayout) findViewById(R.id.rl_map_switch);
		rlAdultsOnly = (RelativeLayout) findViewById(R.id.rl_onlyAdults);
		
		// showItemsForOpenGroup toggles every entry here, then fixes the map's visibility
		// separately because ll_map is one of them.
		itemsForOpenGroupOnly = new ArrayList<View>();
		itemsForOpenGroupOnly.add(rlSegmentsTitle);
		itemsForOpenGroupOnly.add(rlSegments);
		itemsForOpenGroupOnly.add(rlLocationTitle);
		itemsForOpenGroupOnly.add(ll_map);
		itemsForOpenGroupOnly.add(rlAdultsOnly);
	}

	private void InitListeners() {
		et_group_name.addTextChangedListener(this);
		b_addSegments.setOnClickListener(this);
		et_segmentsError.setOnClickListener(this);
		b_add_custom_segment.setOnClickListener(this);
		switchMap.setOnCheckedChangeListener(this);
		mAutoCompleteTextViewWhere.setOnKeyListener(autoCompleteWhereKeyListener);
		mAutoCompleteTextViewWhere.setOnItemClickListener(autoCompleteItemClickListener);
		onlyAdults.setOnCheckedChangeListener(this);
		rgGroupType.setOnCheckedChangeListener(this);
	}
	
	private void setupActionBar() {
		String[] navTitle = getResources().getStringArray(
				R.array.nav_drawer_items);
		// The title is taken from the first nav drawer entry.
		getActionBar().setTitle(navTitle[0]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_new_group, menu);
		mMenu = menu;
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The create item branches on the group type index. Index 0 runs the checks below and then
		// a server name check that creates the group on success. Any other index, including -1
		// when no type is checked, creates at once from a non-empty name. Home asks for
		// confirmation before leaving, and trash removes the marked segments as the contextual bar
		// does.
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			areYouSureBack();
			break;
		case R.id.createGroup:
			if (mModelData.isConnectedToNetwork()) {
				if (getGroupTypeRadio() == 0) {
					if (isCreateGroupButtonEnabled) {				
						// Disabled before validation so a second tap while the check is in flight
						// is ignored; every validation failure below re-enables it.
						isCreateGroupButtonEnabled = false;
						// Needs at least two characters: for example "A" gets the no-name error
						// while "AB" passes on to the segment check.
						if ((et_group_name.length() > 1)
								&& (!groupNameExist)) {
							if (segmentsChosenIDList != null
									&& segmentsChosenIDList.size() > 0) {
								// The true flag makes the check's callback call CreateGroupInParse
								// when the server reports the name as free.
								checkGroupNameInParse(et_group_name.getText().toString(), true);
							} else {							
								isCreateGroupButtonEnabled = true;
								showErrorMessage(getResources()
										.getString(
												R.string.create_new_group__error_no_segment));
								// The error is also put on the segments field so its error icon
								// marks that section.
								et_segmentsError
										.setError(getResources()
												.getString(
														R.string.create_new_group__error_no_segment));
							}
						} else {
							isCreateGroupButtonEnabled = true;
							et_group_name.setError(getResources().getString(
									R.string.create_new_group__error_no_name));
						}
					} else {
						mLoggingUtils.logW("create new group button is disabled");
					}				
				} else {
					if (!et_group_name.getText().toString().isEmpty()) {
						hideKeyboard();
						CreateGroupInParse();
					} else {
						showErrorMessage("Name cannot be empty");
					}
				}
			} else {
				showErrorMessage(getString(R.string.ag_general__error_no_network));
			}
			break;
		case R.id.dashboard_fragment__trash:
			removeSegments();
			removeCustomSegments();
			closeCab();
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	/**
	 * Walks the custom segments from last to first so removing index i does not shift the indexes
	 * still to be visited. Each map and its view share an index because onActivityResult appends
	 * both together. Example: with A, B, C and B and C marked, index 2 (C) goes first, then index
	 * 1 (B), leaving A at index 0 in both list and layout.
	 */
	private void removeCustomSegments() {
		if (customSegmentsNamesToRemove!= null) {
			int numberOfCustomItemsToRemove = customSegmentsNamesToRemove.size();
			if (numberOfCustomItemsToRemove > 0) {
				mLoggingUtils.logI("got some custom segments to remove");
				int numberOfCustomSegments = customSegmentsHashMapList.size();
				for (int currentCustSeg = numberOfCustomSegments- 1; currentCustSeg >= 0; currentCustSeg--) {
					
					String curSegName = (String) customSegmentsHashMapList.get(currentCustSeg).get("segmentName");
					
					int posInList = customSegmentsNamesToRemove.indexOf(curSegName);
					
					if (posInList != -1) {
						mLoggingUtils.logI("found item to remove at index " + currentCustSeg );
						customSegmentsHashMapList.remove(currentCustSeg);
						seb_custom_segments.removeViewAt(currentCustSeg);
					}	
				}
				// The marks are dropped once applied, so a later trash press removes nothing more.
				customSegmentsNamesToRemove.clear();
			}
		}
	}

	/**
	 * Each marked id is looked up in segmentsChosenIDList, and the view at that same index is
	 * removed. This works only because addSegmentToView and addSegmentToList append in the same
	 * order. Looking up the index afresh keeps list and layout aligned as earlier removals shift
	 * positions, and ids no longer present are only logged.
	 */
	private void removeSegments() {
		if (segmentsToRemove!= null) {
			int numberOfItemsToRemove = segmentsToRemove.size();
			if (numberOfItemsToRemove > 0) {
				mLoggingUtils.logI("got some system segments to remove");
				for (int currentSeg = 0; currentSeg < numberOfItemsToRemove ; currentSeg++) {
					String theId = segmentsToRemove.get(currentSeg);
					int itemPos = segmentsChosenIDList.indexOf(theId);
					if (itemPos != -1) {
						mLoggingUtils.logI("found item to remove at index " + itemPos);
						segmentsChosenIDList.remove(itemPos);
						seb_segments.removeViewAt(itemPos);
					} else {
						mLoggingUtils.logW("can't find segmentToRemove...");
					}
				}
				segmentsToRemove.clear();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Clearing the error on each edit removes a stale name error as soon as the user types.
		et_group_name.setError(null);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable et) {
		// For open groups, names of two or more characters go to checkGroupExcistence on every
		// edit, while shorter names cancel any query and hide the result indicators. For other
		// types the name is always shown as acceptable, since no uniqueness check applies.
		String groupName = et_group_name.getText().toString();
		
		if (getGroupTypeRadio() == 0) {		
			if (groupName.length() > 1) {						
				mLoggingUtils.logI("name size is :" + groupName.length() + ", calling checkGroupExcistence");
				checkGroupExcistence(et.toString());
			} else {
				// Cancel old server calls.
				if (queryForGroup != null) {
					try {
						queryForGroup.cancel();
					} catch (NetworkOnMainThreadException e) {
						mLoggingUtils.logE("Error cencel parse");		
						e.printStackTrace();
					}
				}		
				
				tv_groupNameResult.setVisibility(View.INVISIBLE);
				iv_groupNameResult.setVisibility(View.INVISIBLE);
				pb_groupName.setVisibility(View.INVISIBLE);
				
			}			
		} else {
			// Private group
			setGroupNameResultOk (true);
		}
	}

	/**
	 * Only one check runs at a time, and a name typed meanwhile is parked as pending, overwriting
	 * any older pending name. Example: typing "AB", then "ABC", then "ABCD" before the "AB" answer
	 * arrives sends "AB" now and "ABCD" once it returns; "ABC" is never checked.
	 */
	private void checkGroupExcistence(String aGroupName) {
		if (!isCheckGroupNameIsInProgress()) {
			checkGroupNameInParse(aGroupName, false);
		} else {
			setPendingGroupNameSearch (aGroupName);
		}
	}
	
	/**
	 * Shows the searching state, disables the create item and, for a create attempt, a blocking
	 * preloader, then calls the "checkGroupName" cloud function with the name. The callback
	 * receives true when the name is free.
	 */
	private void checkGroupNameInParse(String aGroupName, final boolean aShouldGoToParseAfter) {
		mLoggingUtils.logI("");
		setCheckGroupNameIsInProgress(true);
		
		iv_groupNameResult.setVisibility(View.INVISIBLE);
		tv_groupNameResult.setVisibility(View.VISIBLE);
		tv_groupNameResult.setTextColor(getResources().getColor(R.color.app_green_title));
		tv_groupNameResult.setText(getResources().getString(R.string.create_new_group__group_name_result_searching));
		pb_groupName.setVisibility(View.VISIBLE);
				
		HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("theGroupName", aGroupName);
	    
	    if (aShouldGoToParseAfter) {
	    	enablePreloader(true, getResources().getString(R.string.create_new_group__preloader_check_name));
	    }
	    
	    // disabled Create group button
	    setCreateGroupMenuItemEnabled(false);
		
	    ParseCloud.callFunctionInBackground("checkGroupName", params, new FunctionCallback<Boolean>() {
			
			@Override
			public void done(Boolean isValid, ParseException ex) {		
				mLoggingUtils.logI("");
				// The flag is cleared first so that the pending rerun further down can start a new
				// call instead of being queued again.
				setCheckGroupNameIsInProgress(false);
				
				// Callbacks arriving after finish() skip all view work.
				if (!isFinishing()) {
					pb_groupName.setVisibility(View.INVISIBLE);
					// A check from typing leaves the button and the preloader to a create check still
					// pending (the button is disabled while one is).
					if (aShouldGoToParseAfter || isCreateGroupButtonEnabled) {
						isCreateGroupButtonEnabled = true;
						
						// enable Create New Group menu item
						setCreateGroupMenuItemEnabled(true);					
						enablePreloader(false);
					}
					
					if (ex == null) {
						// got the result - group name exist or not;
						if (isValid) {
							mLoggingUtils.logI("name is good!");
							setGroupNameResultOk (true);
							
							// The name is free and a create was asked for, so creation follows
							// directly.
							if (aShouldGoToParseAfter) {
								CreateGroupInParse();
							}
						} else {							
							mLoggingUtils.logI("name is not good");
							setGroupNameResultOk (false);
							if (aShouldGoToParseAfter) {
								showErrorMessage(getResources().getString(R.string.create_new_group__error_name_exist));
							}
						}
						
						// Pending names are only rerun in this success branch. After a failed call
						// the pending name stays stored until a later check succeeds.
						if (!getPendingGroupNameSearch().isEmpty()) {
							checkGroupExcistence(getPendingGroupNameSearch());
							setPendingGroupNameSearch("");
						}					
					} else {
						mLoggingUtils.logI("Error: " + ex.getMessage());
						// A failed call shows the error state; for a create attempt it also
						// reports the name-exists message.
						setGroupNameResultError();
						if (aShouldGoToParseAfter) {
							showErrorMessage(getResources().getString(R.string.create_new_group__error_name_exist));
						}
					}
				}			
			}
		});
	}
	
	private void setCreateGroupMenuItemEnabled(boolean aValue) {
		// Assumes the create item is the first item in the menu. mMenu is null until
		// onCreateOptionsMenu has run, as when restored text fires the name check.
		if (mMenu != null) {
			MenuItem createNewGroupMenuItem = mMenu.getItem(0);
			createNewGroupMenuItem.setEnabled(aValue);
		}
	}

	/**
	 * Builds the "createNewGroup" parameters from the current form and sends them. On a non-null
	 * result the new group is stored in the model, and its id, name and the caller's whichFreg go
	 * back with RESULT_OK. A null result or an error leaves the activity open with the button
	 * re-enabled.
	 */
	private void CreateGroupInParse() {
		mLoggingUtils.logI("");
		
			HashMap<String, Object> params = new HashMap<String, Object>();
			// Upper-cased with the English locale so the case mapping does not depend on the
			// device language.
			params.put("groupName", et_group_name.getText().toString().toUpperCase(Locale.ENGLISH));
			params.put("groupDescription", et_description.getText().toString());
			params.put("onlyAdults", onlyAdults.isChecked());
			params.put("callMembers",callMembers.isChecked());
			params.put("privateChat", privateChats.isChecked());
			params.put("shareInfo", switchShareInfo.isChecked());
			params.put("segmentsIDs", segmentsChosenIDList);
			// The type is sent as the checked button's index, 0 for the first.
			params.put("groupType", getGroupTypeRadio());
			// Custom segments are added only when there is at least one.
			if (customSegmentsHashMapList != null && !customSegmentsHashMapList.isEmpty()) {
				params.put("customSegmentsList", customSegmentsHashMapList);
			}
			
			// All three conditions are needed. The zero defaults that hold before any place is
			// picked therefore never reach the server.
			if (switchMap.isChecked()
					&& !mAutoCompleteTextViewWhere.getText().toString().isEmpty() &&
					mLAT != 0 && mLONG != 0) {
				mLoggingUtils.logI("we have location");
				ParseGeoPoint theLocation = new ParseGeoPoint(mLAT,mLONG);
				String locationString = mAutoCompleteTextViewWhere.getText().toString();
				params.put("onlyLocation", true);
				params.put("location", theLocation);
				params.put("locationString", locationString);
			}
			
			mApp.getEasyTracker().send(MapBuilder
					.createEvent("createGroup",     // Event category (required)
							"createGroup",  // Event action (required)
							"sendToServer",   // Event label
							1L)             // Event value
					.build());
			
			enablePreloader(true, getResources().getString(R.string.create_new_group__preloader_create_group));

			ParseCloud.callFunctionInBackground("createNewGroup", params, new FunctionCallback<HashMap<String,Object> >() {

				@Override
				public void done(HashMap<String, Object> resultObject, ParseException ex) {
					if (!isFinishing()) {
						enablePreloader(false);
						isCreateGroupButtonEnabled = true;
						if (ex == null) {
							if (resultObject != null) {				
								mApp.getEasyTracker().send(MapBuilder
										.createEvent("createGroup",     // Event category (required)
												"createGroup",  // Event action (required)
												"groupCreated",   // Event label
												1L)             // Event value
										.build());
								
								// The result map must hold "theGroup" and "theUserGroup". The
								// user-specific name and icon index come from the second and are
								// copied onto the group built from the first.
								ParseObject groupParseObject = (ParseObject) resultObject.get("theGroup");						
								ParseObject userGroupObject = (ParseObject) resultObject.get("theUserGroup");
								
								String groupID = groupParseObject.getObjectId();
								String groupName = groupParseObject.getString("groupName");
								GroupObject groupObject = GroupObject.fromParseObject(groupParseObject, GroupObject.GroupType.MY_GROUPS);
								
								// Adding user name and icon index to the group;
								groupObject.setUserName(userGroupObject.getString("userName"));
								groupObject.setIconIndex(userGroupObject.getInt("iconIndex"));
								
								// Add the new object to the BE
								mModelLogic.addGroup(groupObject);
								
								mLoggingUtils.logI("Group created successfully. got group object");
								
								mApp.showCustomToast(CreateNewGroup.this, getResources().getString(R.string.create_new_group__error_create_group_success), R.drawable.ag_v);
								// The launching intent is reused as the result, so its original
								// extras travel back alongside the new ones.
								Intent data = getIntent();
								data.putExtra("newGroupID", groupID);
								data.putExtra("newGroupName", groupName);
								data.putExtra("whichFreg", mParentFreg);
								setResult(RESULT_OK, data);
								finish();
							} else {
								mApp.getEasyTracker().send(MapBuilder
										.createEvent("createGroup",     // Event category (required)
												"createGroup",  // Event action (required)
												"groupNotCreated",   // Event label
												1L)             // Event value
										.build());
								mLoggingUtils.logE("group object returned null");
							}
						} else {
							mApp.getEasyTracker().send(MapBuilder
									.createEvent("createGroup",     // Event category (required)
											"createGroup",  // Event action (required)
											"groupNotCreated",   // Event label
											1L)             // Event value
									.build());
							mLoggingUtils.logE("Error creating group with " + ex.getMessage());
							showErrorMessage(getResources().getString(R.string.create_new_group__error_creating_group_general));
						}
					}
				}
			});
	}	
	
	private void setGroupNameResultError() {
		// Red text and the cross icon mark a check that failed to complete, as opposed to a name
		// that was found taken.
		tv_groupNameResult.setTextColor(getResources().getColor(android.R.color.holo_red_light));
		iv_groupNameResult.setImageDrawable(getResources().getDrawable(
				R.drawable.ag_x));		
		iv_groupNameResult.setVisibility(View.VISIBLE);
		tv_groupNameResult.setText(getResources().getString(R.string.create_new_group__group_name_result_error));
	}
	
	/**
	 * Sets the group name result.
	 *
	 * @param aIsNameAvailable true to show the name as available, false to show it as taken
	 */
	public void setGroupNameResultOk(boolean aIsNameAvailable) {
		
		if (!aIsNameAvailable) {
			tv_groupNameResult.setTextColor(getResources().getColor(R.color.app_orange));
			tv_groupNameResult.setText(getResources().getString(R.string.create_new_group__group_name_result_negative));
			iv_groupNameResult.setImageDrawable(getResources().getDrawable(
					R.drawable.ag_x));
		} else {
			tv_groupNameResult.setTextColor(getResources().getColor(R.color.app_green_title));
			tv_groupNameResult.setText(getResources().getString(R.string.create_new_group__group_name_result_positive));
			iv_groupNameResult.setImageDrawable(getResources().getDrawable(
					R.drawable.ag_v));
		}
		
		// Both indicators are made visible in either case, undoing the hiding done for short
		// names.
		tv_groupNameResult.setVisibility(View.VISIBLE);
		iv_groupNameResult.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Segment area taps open the picker with the current ids under request code 190. Custom
		// segment taps open the creation activity under 191 unless five custom segments exist.
		// onActivityResult matches these two codes.
		if (v.getId() == R.id.ib_add_segment || v.getId() == R.id.ll_creategroup_segments 
				|| v.getId() == R.id.et_segmentsError || v.getId() == R.id.rl_segments) {
			et_segmentsError.setError(null);			
			Intent intent = new Intent(this, SegmentsList.class);

			// The id list may still be null here if no segment was chosen yet.
			intent.putExtra("selectedSegmentsId", segmentsChosenIDList);			
			startActivityForResult(intent, 190);
		} else if (v.getId() == R.id.ib_add_custom_segment || v.getId() == R.id.ll_creategroup_customSegments) {
			if (customSegmentsHashMapList != null && customSegmentsHashMapList.size() == 5) {
				showErrorMessage(getString(
						R.string.create_new_group__alert_custom_segment_limit));
			} else {
				Intent intent = new Intent(this, CreateSegment.class);
				startActivityForResult(intent, 191);
			}
		} 
	}
	
	private void toggleCustomSegment (boolean show) {
		
		// Acts only while no custom segment exists, showing or hiding the add button; after one is
		// added the button's visibility is left as is.
		if (customSegmentsHashMapList == null || customSegmentsHashMapList.isEmpty()) {
			int state = show ? View.VISIBLE : View.GONE;	
			int titleResId = show ? R.string.create_new_group__custom_segments_title_open : R.string.create_new_group__custom_segments_title_closed;
			getResources().getString(titleResId);
			
			b_add_custom_segment.setVisibility(state);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		mLoggingUtils.logI("got back");
		// For 190 the extra "segment" holds positions in the model's system segment list. The
		// current selection is cleared and rebuilt from them, so the picker result replaces the
		// selection rather than extending it. For 191 the bundle describes one custom segment,
		// which is added unless one with the same name, ignoring case, already exists.
		if (requestCode == 190) {
			mLoggingUtils.logI("it's system segment");
			if (resultCode == RESULT_OK) {
				mLoggingUtils.logI("result ok");
				if (data.hasExtra("segment")) {
					mLoggingUtils.logI("we have extra");
					ArrayList<Integer> segmentsPos = data.getIntegerArrayListExtra("segment");				

					if (segmentsPos != null) {
						clearAllSegments();
						int numberOfSegmentsToAdd = segmentsPos.size();
						mLoggingUtils.logI("got " + numberOfSegmentsToAdd + " segments to add");

						for (int currentSegmentToAddIndex = 0; currentSegmentToAddIndex < numberOfSegmentsToAdd; currentSegmentToAddIndex++) {
							int segmentPos = segmentsPos.get(currentSegmentToAddIndex);
							
							// Since the list was just cleared, this only skips positions repeated
							// within the returned list. Example: positions [3, 5, 3] add segments
							// 3 and 5 once each.
							if (segmentsChosenIDList == null || !(segmentsChosenIDList.contains(mModelData.getSegmentsList().get(segmentPos).getSegmentID()))) {
								mLoggingUtils.logI("segment not in list - adding...");
		
								addSegmentToView (mModelData.getSegmentsList().get(segmentPos));
								addSegmentToList (mModelData.getSegmentsList().get(segmentPos));
								
								mLoggingUtils.logI("added segment to view and data list successfully. list now has " + segmentsChosenIDList.size() + " items");
								
							} else {
								mLoggingUtils.logE("segment already exist");
							}	
						}
					}
				}
			}
		} else if (requestCode == 191) {
			mLoggingUtils.logI("it's a custom segment");
			if (resultCode == RESULT_OK) {
				mLoggingUtils.logI("result ok");
				if (data.hasExtra("customSegment")) {
					mLoggingUtils.logI("we have extra");
					Bundle customSegment = data.getBundleExtra("customSegment");
					mLoggingUtils.logI("got bundle");
					
					String name = customSegment.getString("customSegmentQuestion");
					
					if (!checkIfCustomSegmentNameExist(name)) {
						ArrayList<String> answers = customSegment.getStringArrayList("customSegmentAnswers");
						boolean tempSegment = customSegment.getBoolean("customSegmentTempSegment");
						long endDate = customSegment.getLong("customSegmentEndDate");
						TempSegmentObject customSegmentObject = new TempSegmentObject(name, answers, tempSegment, endDate);

						// View first and map second, both appended, so removeCustomSegments can
						// use one index for both.
						addCustomSegmentToView(customSegmentObject);
						addToCustomSegmentsParseObjectArray(customSegmentObject);
					} else {
						mLoggingUtils.logI("custom segment name already exist.. not adding");
						showErrorMessage(getString(R.string.create_new_group__alert_custom_segment_already_exist));
					}					
				}			
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Removes all segments from view and array list.
	 */
	private void clearAllSegments() {
		if (segmentsChosenIDList != null) {
			segmentsChosenIDList.clear();
		}
		
		if (seb_segments.getChildCount() > 0) {
			seb_segments.removeAllViews();
		}		
	}

	/**
	 * Check if custom segment name already exist.
	 *
	 * @param aCustomSegmentName the name of the segment to check.
	 * @return true if exist false otherwise.
	 */
	private boolean checkIfCustomSegmentNameExist(String aCustomSegmentName) {
		boolean result = false;
		
		if (customSegmentsHashMapList != null && !customSegmentsHashMapList.isEmpty()) {
			int numberOfCustomSegments = customSegmentsHashMapList.size();
			
			for (int index = 0; index < numberOfCustomSegments; index++) {
				
				String name = (String) customSegmentsHashMapList.get(index).get("segmentName");
				
				// equalsIgnoreCase makes names such as "Age" and "AGE" count as the same.
				if (name.equalsIgnoreCase(aCustomSegmentName)) {
					result = true;
					break;
				}
			}
		} 
		
		return result;
	}

	/**
	 * Converts the segment into the key-value map form that the create call sends, creating the
	 * list on first use. The end date is stored as a Date built from the millisecond value; the
	 * yyyy-MM-dd string serves only the log line.
	 */
	private void addToCustomSegmentsParseObjectArray(
			TempSegmentObject aCustomSegment) {
		if (customSegmentsHashMapList == null) {
			customSegmentsHashMapList = new ArrayList<HashMap<String,Object>>();
		}		
		String name = aCustomSegment.getSegmentName();
		ArrayList<String> answers = aCustomSegment.getAnswerList();
		boolean tempSegment = aCustomSegment.isTempSegment();
		Date endDate = new Date(aCustomSegment.getEndDate());
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(endDate);
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		String date = dateFormat.format(cal.getTime());
		
		mLoggingUtils.logI("creating temp parse object with params: name: " + name + ", num of answers: " + answers.size() + ", onlyAdults: " + tempSegment + ", endDate: " + date);
		
		HashMap<String, Object> customSegment = new HashMap<String, Object>();
		customSegment.put("segmentName", name);
		customSegment.put("answersArray", answers);
		customSegment.put("isTempSegment", tempSegment);
		customSegment.put("endDate", endDate);
		customSegment.put("isSystemSegment", false);		
		
		customSegmentsHashMapList.add(customSegment);
	}

	private void addSegmentToView(SegmentObject aSegmentObject) {
		
		// The view carries three tags that ToggleSelectSegment and setAllSegmentsUnselected read
		// back: the segment id, a selected flag starting false, and true for a system segment.
		SegmentComponent tmpButton = new SegmentComponent(mSelfContext, aSegmentObject.getSegmentName(), null, false, null, null, false);
		tmpButton.setSegmentObjectId(aSegmentObject.getSegmentID());
		tmpButton.setTag(R.string.TAG_SEGMENT_ID, aSegmentObject.getSegmentID());
		tmpButton.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);
		tmpButton.setTag(R.string.TAG_SYSTEM_SEGMENT, true);

		tmpButton.setOnClickListener(listenerForSegments);	
		seb_segments.addView(tmpButton);	
	}

	private void addSegmentToList(SegmentObject aSegment) {
		if (segmentsChosenIDList == null) {
			segmentsChosenIDList = new ArrayList<String>();
		}
		segmentsChosenIDList.add(aSegment.getSegmentID());
		
		mLoggingUtils.logI("segmentsChosen now contains: " + segmentsChosenIDList.toString());
	}

	private void addCustomSegmentToView(
			TempSegmentObject aCustomSegment) {
		// Only temporary segments pass an end date to the view; others pass null. The name doubles
		// as the id tag, matching the names kept in the removal list.
		Date date = aCustomSegment.isTempSegment() ? new Date(aCustomSegment.getEndDate()) : null;
				
		SegmentComponent tmpButton = new SegmentComponent(mSelfContext, aCustomSegment.getSegmentName(), null, false, null, date, false);
		tmpButton.setTag(R.string.TAG_SEGMENT_ID, aCustomSegment.getSegmentName());
		tmpButton.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);
		tmpButton.setTag(R.string.TAG_SYSTEM_SEGMENT, false);		
		tmpButton.setOnClickListener(listenerForSegments);
		seb_custom_segments.addView(tmpButton);	
	}
	
	/**
	 * Shared by all segment views; the cast holds because only SegmentComponent views get this
	 * listener.
	 */
	View.OnClickListener listenerForSegments = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mLoggingUtils.logD("click");
			ToggleSelectSegment((SegmentComponent) v);
		}
	};
	
	/**
	 * Contextual bar for deleting marked segments. Its title shows the combined count of marked
	 * system and custom segments.
	 */
	ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int numberOfChosenSegments = segmentsToRemove.size() + customSegmentsNamesToRemove.size();
			mode.setTitle(Integer.toString(numberOfChosenSegments));
			
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mLoggingUtils.logI("");
			// The selection lists are replaced and every view is deselected whenever the action
			// mode ends, including when it is closed by the user, and the next selection starts a
			// new one.
			customSegmentsNamesToRemove = new ArrayList<String>();
			segmentsToRemove = new ArrayList<String>();
			
			setAllSegmentsUnselected();
			mActionMode = null;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.create_new_group_trash, menu);
			
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Trash removes the marked segments of both kinds and then ends the mode, which leads
			// to onDestroyActionMode resetting the lists.
			if (item.getItemId() == R.id.dashboard_fragment__trash ) {
				removeSegments();
				removeCustomSegments();
				closeCab();
			}
			
			return true;
		}
	};
	
	/**
	 * Close contextual action bar.
	 */
	private void closeCab() {
		if (mActionMode != null) {
			mLoggingUtils.logI("closing CAB");
			mLoggingUtils.logI("closing CAB");
			// finish() ends the mode and leads to onDestroyActionMode, which also clears
			// mActionMode.
			mActionMode.finish();
			mActionMode = null;
		} else {
			mLoggingUtils.logW("CAB is Null");
		}
	}
	
	/**
	 * Sets the all segments unselected.
	 */
	private void setAllSegmentsUnselected() {
		
		// Resets the tag and color of every marked view in both layouts but leaves the removal
		// lists alone, since the caller replaces them. The cast and the tag read assume every
		// child came from one of the two add methods.
		int numberOfSelectedSegments = seb_segments.getChildCount();
		for (int currentSegmentViewIndex = 0; currentSegmentViewIndex < numberOfSelectedSegments ; currentSegmentViewIndex++) {
			SegmentComponent v = (SegmentComponent)seb_segments.getChildAt(currentSegmentViewIndex);
			
			boolean isSegmentSelected = (Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED);	
			
			if (isSegmentSelected) {
				v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);			
				v.setQuestionColor(false);
			}
		}
		
		int numberOfSelectedCustomSegments = seb_custom_segments.getChildCount();
		for (int currentCustomSegmentViewIndex = 0; currentCustomSegmentViewIndex < numberOfSelectedCustomSegments; currentCustomSegmentViewIndex++) {
			SegmentComponent v = (SegmentComponent)seb_custom_segments.getChildAt(currentCustomSegmentViewIndex);
			
			boolean isSegmentSelected = (Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED);	
			
			if (isSegmentSelected) {
				v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);			
				v.setQuestionColor(false);
			}
		}
	}
	
	/**
	 * Flips the view's selected tag and color and adds or removes its id in the removal list
	 * chosen by the system tag. The combined count then drives the bar: 0 closes it, a first mark
	 * starts it, and later marks update its title. Example: marking two system segments and one
	 * custom segment shows "3"; unmarking all three closes the bar.
	 */
	private void ToggleSelectSegment(SegmentComponent v) {
		mLoggingUtils.logD("");
		
		int indexOfSegment;		
		String theId = (String) v.getTag(R.string.TAG_SEGMENT_ID);
		
		boolean isSystem = (Boolean) v.getTag(R.string.TAG_SYSTEM_SEGMENT);

		if (isSystem) {
			if ((Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED)) {
				// Already selected. removing from view and list
				mLoggingUtils.logI("removing segment " + theId + " from view and data");
				v.setQuestionColor(false);
				if (segmentsToRemove != null) {
					indexOfSegment = segmentsToRemove.indexOf(theId);
					if (indexOfSegment != -1) {
						mLoggingUtils.logI("removing segment at index " + indexOfSegment);
						segmentsToRemove.remove(indexOfSegment);				
					} else {
						mLoggingUtils.logE("segment not in selected list");
					}
				}					
				
				v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);
			} else {
				// add segment to view and list
				mLoggingUtils.logI("adding segment " + theId + " to view and data");
				v.setQuestionColor(true);
				if (segmentsToRemove == null) {
					mLoggingUtils.logI("creating new list for selected segments id's");
					segmentsToRemove = new ArrayList<String>();
				}
				mLoggingUtils.logI("adding segment id: " + theId);
				segmentsToRemove.add(theId);			
				
				v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, true);
			}
		} else {
			if ((Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED)) {
				// Already selected. removing from view and list
				mLoggingUtils.logI("removing custom segment " + theId + " from view and data");
				v.setQuestionColor(false);
				if (customSegmentsNamesToRemove != null) {
					indexOfSegment = customSegmentsNamesToRemove.indexOf(theId);
					if (indexOfSegment != -1) {
						mLoggingUtils.logI("removing custom segment at index " + indexOfSegment);
						customSegmentsNamesToRemove.remove(indexOfSegment);				
					} else {
						mLoggingUtils.logE("custom segment not in selected list");
					}
				}					
				
				v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);
			} else {
				// add segment to view and list
				mLoggingUtils.logI("adding custom segment " + theId + " to view and data");
				v.setQuestionColor(true);
				if (customSegmentsNamesToRemove == null) {
					mLoggingUtils.logI("creating new list for selected custom segments id's");
					customSegmentsNamesToRemove = new ArrayList<String>();
				}
				mLoggingUtils.logI("adding custom segment id: " + theId);
				customSegmentsNamesToRemove.add(theId);			
				
				v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, true);
			}
		}
		
		// Both lists are non-null here, since InitData creates them and onDestroyActionMode
		// replaces them with new ones.
		if ((segmentsToRemove.size() + customSegmentsNamesToRemove.size()) > 0) {
			if (mActionMode == null) {				
				mActionMode = startActionMode(mActionModeCallback);
			} else {
				mActionMode.setTitle(Integer.toString(segmentsToRemove.size() + customSegmentsNamesToRemove.size()));
			}			
		} else {
			closeCab();
		}

	}

	private void areYouSureBack() {
		// One dialog is created lazily and reused. Only its Yes button is wired, and it finishes
		// without setting a result.
		if (dlgAlert == null) {
			dlgAlert = new DlgAlert(mSelfContext);
		}

		dlgAlert.setTitle(getResources().getString(R.string.ag_general__alert_back_title));
		dlgAlert.setMessage(getResources().getString(
				R.string.create_new_group__alert_back_msg));

		dlgAlert.getBtnYes().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		dlgAlert.show();
	}
	
	@Override
	public void onBackPressed() {
		// During the tutorial, back ends it instead of leaving. The finished event reaches
		// onDataChange, which fades the overlay and stores that it was seen.
		if (mModelData.isInTutorial()) {
			ModelData.getInstance().setInTutorial(false);
			mModelData.fireUpdateChange(Constants.UIActions.uiaTutorialFinished);
		} else {
			areYouSureBack();
		}		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The map switch shows or hides the map block. Turning on adults-only needs a stored birth
		// date and an age above 18; otherwise the switch is turned back off and a dialog explains
		// why.
		if (buttonView.getId() == R.id.switch_map) {
			int mapVisibility = isChecked?View.VISIBLE:View.GONE;
			
			ll_map.setVisibility(mapVisibility);
		} else if (buttonView.getId() == R.id.switch_only_adults) {
			// Check if the user age is above 18
			if (isChecked) {
				long theUserBirthDate = mPreferenceUtils
						.GetLongFromSharedPrefs("birthDate_Long");
				
				// Checking if user have birth date, if not, show alert.
				if (theUserBirthDate != 0) {
				
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(theUserBirthDate);
					
					int age = GeneralUtils.getAge(c.get(Calendar.YEAR),
							c.get(Calendar.MONTH),
							c.get(Calendar.DAY_OF_MONTH));
					
					// Only an age of 19 or more keeps the switch on; for example, an age of 18
					// turns it back off.
					if (age > 18) {	
						mLoggingUtils.logI("user is " + age + " - Adult");
					} else {
						mLoggingUtils.logI("user is " + age + " - Just a little baby..");
						// setChecked(false) calls this listener again with isChecked false, which
						// does nothing for this switch.
						onlyAdults.setChecked(false);
						showAgeErrorDlg("You need to be +18 to enable this feature",
								"Please set your age in the profile page");
					}
				} else {
					mLoggingUtils.logI("user don't have age..");
					showAgeErrorDlg("You need to be +18 to enable this feature",
							"Please set your age in the profile page");
					onlyAdults.setChecked(false);
				}
			}
		}
	}

	private void showAgeErrorDlg(String title, String msg) {
		// A fresh dialog each time, with the Yes button hidden so only the No button, relabelled
		// as cancel, remains.
		DlgAlert dlgAlert = new DlgAlert(mSelfContext);
		dlgAlert.getBtnNo().setText(getResources().getString(R.string.btn_cancel));
		dlgAlert.getBtnYes().setVisibility(View.GONE);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(msg);			
		dlgAlert.show();
	}
	
	public String getPendingGroupNameSearch() {
		return pendingGroupNameSearch;
	}

	/**
	 * The empty string means no name is waiting; each change is logged.
	 */
	public void setPendingGroupNameSearch(String pendingGroupNameSearch) {
		mLoggingUtils.logI("Value = " + pendingGroupNameSearch);
		this.pendingGroupNameSearch = pendingGroupNameSearch;
	}

	public boolean isCheckGroupNameIsInProgress() {
		return checkGroupNameIsInProgress;
	}

	public void setCheckGroupNameIsInProgress(boolean checkGroupNameIsInProgress) {
		mLoggingUtils.logI("Value = " + checkGroupNameIsInProgress);
		this.checkGroupNameIsInProgress = checkGroupNameIsInProgress;
	}

	/**
	 * The banner is hidden when online and shown when offline, and is brought to the front so
	 * sibling views do not cover it.
	 */
	private void handleNoConnectionAlert() {
		if (rl_notConnected_msg != null) {
			boolean bisConnectedToNetwork = mModelData.isConnectedToNetwork();
			rl_notConnected_msg.setVisibility(bisConnectedToNetwork ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
			rl_notConnected_msg.bringToFront(); 
		}	
	}
	
	@Override
	public void onDataChange (Constants.UIActions action, boolean bSuccess, Intent data) {
		// Network changes refresh the banner. The tutorial finished event fades the overlay and
		// stores false so the tutorial is not shown again, but only when this activity created the
		// overlay.
		if (action.equals(Constants.UIActions.uiaNetworkStateChanged)) {
			handleNoConnectionAlert();
		} else if (action.equals(Constants.UIActions.uiaTutorialFinished)) {
			if (tc != null) {
				fadeOutTutorialView(tc);
				mPreferenceUtils.SaveBooleanToSharedPrefs("showTutorial_CreateGroup1", false);
			}
		}
	}
	
	/**
	 * Adds the overlay to the window's root view so it covers the whole screen, and keeps it in tc
	 * so onDataChange can remove it.
	 */
	public void showTutorial(TutorialComponent.TUTORIAL_PAGE whichOne) {
		mLoggingUtils.logI("Showing tutorial: " + whichOne);
		tc = new TutorialComponent(mSelfContext, whichOne);

		ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView()
				.getRootView();

		viewGroup.addView(tc);
	}
	
	// Hides the keyboard when enter is pressed in the location field.
	private View.OnKeyListener autoCompleteWhereKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_ENTER){
			    hideKeyboard();

			}
			// Returning false lets the key event continue to its normal handling after the
			// keyboard is hidden.
			return false;
		}
	};
	
	/**
	 * A chosen suggestion fills the field with its description and starts a coordinate lookup by
	 * its reference. Searching is switched off only around these steps, and the coordinates arrive
	 * in autoCompleteTextViewItemChoosed.
	 */
	private AdapterView.OnItemClickListener autoCompleteItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			mAutoCompleteTextViewWhere.setKeepSearching(false);
			// Adapter items are maps holding at least "description" and "reference".
			HashMap<String,String> place = (HashMap<String, String>) mAutoCompleteTextViewWhere.getAdapter().getItem(index);
			mLoggingUtils.logI("User selected a place: " + place.get("description") + ", now searching for the position");
			mAutoCompleteTextViewWhere.setText(place.get("description"));
			String reference = place.get("reference");
			new GetLatLngFromReference(autoCompleteTextViewItemChoosed).execute(reference);
			mAutoCompleteTextViewWhere.setKeepSearching(true);
		}
	};
	
	/**
	 * Centers the map on the found place at zoom 14 and stores the coordinates that
	 * CreateGroupInParse sends.
	 */
	private OnLatLngExtractedFromReference autoCompleteTextViewItemChoosed = new OnLatLngExtractedFromReference() {
		
		@Override
		public void action(String address, LatLng latLng) {
			mLoggingUtils.logI("Found the position: " + latLng.latitude + ", " + latLng.longitude);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
			mLAT = latLng.latitude;
			mLONG = latLng.longitude;
		}
	}; 
	
	/**
	 * Returns the checked button's position among the group's children: 0 for the first, 1 for the
	 * second. With nothing checked the id is -1, no view is found and the result is -1. This
	 * assumes the buttons are direct children of the group.
	 */
	public int getGroupTypeRadio() {
		int radioButtonID = rgGroupType.getCheckedRadioButtonId();
	    View radioButton = rgGroupType.findViewById(radioButtonID);
	    int idx = rgGroupType.indexOfChild(radioButton);
	    
	    return idx;
	}
	
	@SuppressWarnings("unused")
	private void testMe () {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("yes", 2);	    
	    
	    ParseCloud.callFunctionInBackground("TestMeNow", params, new FunctionCallback<Object>() {
			
			@Override
			public void done(Object result, ParseException e) {
				mLoggingUtils.logD("");
				
				
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The closed type hides the open-only views and marks a non-empty name as fine without a
		// server call. Any other type shows them again and rechecks a non-empty name with the
		// server, since only that path requires a free name.
		if (group.getId() == R.id.rg_createnewgroup__group_type) {
			if (checkedId == R.id.rb_createnewgroup__closed_group) {
				showItemsForOpenGroup(false);
				
				if (!et_group_name.getText().toString().isEmpty()) {
					setGroupNameResultOk (true);
				}
			} else {
				showItemsForOpenGroup(true);
				
				if (!et_group_name.getText().toString().isEmpty()) {
					checkGroupNameInParse(et_group_name.getText().toString(), false);
				}
			}
		}
	}

	/**
	 * ll_map is among the toggled views, so after showing them all the map is hidden again unless
	 * the map switch is on. isShown is true only when the title and every ancestor are visible.
	 */
	private void showItemsForOpenGroup(boolean aShouldShow) {
		for (int i = 0 ; i < itemsForOpenGroupOnly.size(); i++) {
			View currentViewObject = itemsForOpenGroupOnly.get(i);			
			currentViewObject.setVisibility(aShouldShow ? View.VISIBLE : View.GONE);
		}
		
		if (rlLocationTitle.isShown()) {
			int mapVisibility = switchMap.isChecked()?View.VISIBLE:View.GONE;		
			ll_map.setVisibility(mapVisibility);
		}
	}
}
