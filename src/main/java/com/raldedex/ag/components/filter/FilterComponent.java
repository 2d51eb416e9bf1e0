/*
 * Builds a filter panel from R.layout.filter_popup with four tabs: user info (gender and child
 * age), location (place search and map), system segments and private segments, each with its own
 * on/off switch. Callers read the choices through public getters such as isUserInfoOn, getLatLng,
 * getSelectedSegmentsIds and getSelectedPrivateSegmentsAnswers, and set the switches through the
 * setIs methods. A place picked in the autocomplete field is passed to GetLatLngFromReference,
 * whose callback moves the map and stores the coordinates in mLAT and mLONG. System segments
 * arrive as model list positions through addSegments and are kept twice, as views in
 * ll_filter_segments and as ids in segmentsChosenIDList, in the same order, so they can be marked
 * and deleted through a contextual action mode. Private segments are built from data delivered to
 * onDataChange, which this view receives only while it is attached and registered with ModelData.
 */
package com.raldedex.ag.components.filter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.SegmentsList;
import com.raldedex.ag.components.SegmentComponent;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.model.SegmentObject;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.placesAPI.AutoCompleteTextViewGooglePlaces;
import com.raldedex.ag.utils.placesAPI.GetLatLngFromReference;
import com.raldedex.ag.utils.placesAPI.OnLatLngExtractedFromReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Listens to its own switches through onCheckedChanged and to the add-segment button through
 * onClick, and receives model updates through onDataChange.
 */
public class FilterComponent extends LinearLayout implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, IUIUpdateInterface {

    private FragmentActivity mActivity;
    private Context mContext;
    private LoggingUtils mLoggingUtils;
    /**
     * Tab header views in fixed order 0 user info, 1 location, 2 segments, 3 private segments;
     * tabListener uses these positions to re-select the clicked tab.
     */
    private View[] tabsViews;

    private ModelData mModelData;
    private ModelLogic mModelLogic;

    // tabs view
    private View rl_filterview_userInfo, rl_filterview_location, rl_filterview_segments, rl_filterView_PSegments;

    // user info view
    private Switch switch_filter__userInfo_isOn;
    private Spinner spinner_childAge;
    private RadioGroup radioButtonGroup;
    private TextView tv_filter__gender_title;

    // location view
    private Switch switchIsLocationOn, switch_UseHomeLocation;
    private AutoCompleteTextViewGooglePlaces mAutoCompleteTextViewWhere;

    // segments view
    private Switch switchIsSegmentsOn, switchIsPSegmentsOn;
    private Button ib_filter__add_segment;
    private LinearLayout ll_filter_segments;
    private TextView tv_filterAddSegments;
    private LinearLayout ll_filter_Psegments;

    // var for google map
    private GoogleMap mMap;
    /**
     * Longitude of the place last resolved from the autocomplete field; -1 until a place is
     * resolved, which getLatLng reads as no location.
     */
    private double mLONG;

    /**
     * Latitude counterpart of mLONG, with the same -1 meaning no place has been resolved yet.
     */
    private double mLAT;

    // private segments variables
    private ArrayList<String> segmentsToRemove;
    /**
     * Ids of the chosen system segments, in the same order as the child views of
     * ll_filter_segments; removeSegments relies on this to remove a view by the id's list index.
     * Null until the first segment is added.
     */
    private ArrayList<String> segmentsChosenIDList;

    /**
     * Calls init without an edit-mode check here, because init checks isInEditMode itself.
     */
    public FilterComponent(Context context) {
        super(context);
        init(context);
    }

    public FilterComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skips setup in the layout editor, where there is no FragmentActivity, map fragment or
        // model to reach.
        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * The context must be a FragmentActivity, since it is cast and later used to find the map
     * fragment and start activities. Views must be inflated before InitViews looks them up, and
     * InitListeners needs the looked-up views.
     */
    private void init(Context context) {
        if (!isInEditMode()) {
            mContext = context;
            mActivity = (FragmentActivity) mContext;
            mModelData = ModelData.getInstance();
            mModelLogic = ModelLogic.getInstance();
            mLoggingUtils = LoggingUtils.getSingletonObject();
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.filter_popup, this);
            InitViews();
            InitListeners();
            InitData();
        }
    }

    /**
     * Sets both coordinates to -1 so getLatLng returns null until a place has been picked and
     * resolved.
     */
    private void InitData() {
        mLAT = -1;
        mLONG = -1;
    }

    private void InitListeners() {
        mAutoCompleteTextViewWhere.setOnKeyListener(autoCompleteWhereKeyListener);
        mAutoCompleteTextViewWhere.setOnItemClickListener(autoCompleteItemClickListener);
        // Called once at setup so the model's segment list can later be indexed by the positions
        // passed to addSegments.
        mModelLogic.GetSystemSegmentsFromParseToModel();
        // switch listeners
        switch_filter__userInfo_isOn.setOnCheckedChangeListener(this);
        switchIsLocationOn.setOnCheckedChangeListener(this);
        switchIsSegmentsOn.setOnCheckedChangeListener(this);
        switchIsPSegmentsOn.setOnCheckedChangeListener(this);
    }

    private void InitViews() {
        tabsViews = new View[4];
        tabsViews[0] = findViewById(R.id.filter_tab_0_userInfo);
        tabsViews[1] = findViewById(R.id.filter_tab_1_location);
        tabsViews[2] = findViewById(R.id.filter_tab_2_segments);
        tabsViews[3] = findViewById(R.id.filter_tab_3_private_segments);

        // init tab views
        rl_filterview_userInfo = findViewById(R.id.rl_filterview_userinfo);
        rl_filterview_location = findViewById(R.id.rl_filterview_location);
        rl_filterview_segments = findViewById(R.id.rl_filterview_segments);
        rl_filterView_PSegments = findViewById(R.id.rl_filterview_private_segments);

        // user info tab views
        switch_filter__userInfo_isOn = (Switch) findViewById(R.id.switch_filter__userInfo_isOn);
        spinner_childAge = (Spinner) findViewById(R.id.spinner_filter_childAge);

        // location tab views
        switchIsLocationOn = (Switch) findViewById(R.id.switch_filter__Location_isOn);
        switch_UseHomeLocation = (Switch) findViewById(R.id.switch_filter__location_currentOrHome);
        // segments tab views
        switchIsSegmentsOn = (Switch) findViewById(R.id.switch_filter__Segments_isOn);
        switchIsPSegmentsOn = (Switch) findViewById(R.id.switch_filter__private_Segments_isOn);
        mAutoCompleteTextViewWhere = (AutoCompleteTextViewGooglePlaces) findViewById(R.id.autoCompleteTextViewGooglePlacesFilter);
        ib_filter__add_segment = (Button) findViewById(R.id.ib_filter__add_segment);

        // set onClick on each tab
        for (int i = 0; i < tabsViews.length; i++) {
            tabsViews[i].setOnClickListener(tabListener);
        }

        // set user info as default selected
        tabsViews[0].setSelected(true);

        // The map fragment is looked up in the activity's fragment manager, not in this view, so
        // the activity's layout must hold the fragment with id mapFilter.
        mMap = ((SupportMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.mapFilter)).getMap();
        ll_filter_segments = (LinearLayout) findViewById(R.id.ll_filter_segments);
        tv_filterAddSegments = (TextView) findViewById(R.id.tv_filterAddSegments);
        ll_filter_Psegments = (LinearLayout) findViewById(R.id.ll_filter_Psegments);
        // Taps on the private segments container itself do nothing; its children keep their own
        // handling.
        ll_filter_Psegments.setClickable(false);

        // gender title and radio buttons
        radioButtonGroup = (RadioGroup) findViewById(R.id.radiogroup__filter_gender);
        tv_filter__gender_title = (TextView) findViewById(R.id.tv_filter__gender_title);
    }

    /** show the selected views and hide others */
    private OnClickListener tabListener = new OnClickListener() {

        // Hides every panel and clears every tab's selection, then shows the panel for the clicked
        // id and re-selects that header by its position in tabsViews. For example, a click on the
        // location tab shows rl_filterview_location and selects tabsViews[1].
        @Override
        public void onClick(View v) {
            int positionSelected = 0;
            // hide all views
            hideAllViews();

            // show the relevant view
            switch (v.getId()) {
                case R.id.filter_tab_0_userInfo:
                    rl_filterview_userInfo.setVisibility(View.VISIBLE);
                    positionSelected = 0;
                    break;

                case R.id.filter_tab_1_location:
                    rl_filterview_location.setVisibility(View.VISIBLE);
                    positionSelected = 1;
                    break;

                case R.id.filter_tab_2_segments:
                    rl_filterview_segments.setVisibility(View.VISIBLE);
                    positionSelected = 2;
                    break;

                case R.id.filter_tab_3_private_segments:
                    rl_filterView_PSegments.setVisibility(View.VISIBLE);
                    positionSelected = 3;
                    break;

                default:
                    break;
            }
            tabsViews[positionSelected].setSelected(true);
        }
    };

    /**
     * Also used as the reset step before a tab is shown, so that exactly one panel stays visible.
     */
    private void hideAllViews() {
        rl_filterview_userInfo.setVisibility(View.GONE);
        rl_filterview_location.setVisibility(View.GONE);
        rl_filterview_segments.setVisibility(View.GONE);
        rl_filterView_PSegments.setVisibility(View.GONE);

        for (int i = 0; i < tabsViews.length; i++) {
            tabsViews[i].setSelected(false);
        }
    }

    /** to get the user info switch state. */
    public boolean isUserInfoOn() {
        return switch_filter__userInfo_isOn.isChecked();
    }

    /** to get the index of the checked gender radio button. */
    public int getGenderRadio() {
        int radioButtonID = radioButtonGroup.getCheckedRadioButtonId();
        View radioButton = radioButtonGroup.findViewById(radioButtonID);
        int idx = radioButtonGroup.indexOfChild(radioButton);
        return idx;
    }

    /** to get the index of the chosen child age. */
    public int getAgeIndex() {
        int position = spinner_childAge.getSelectedItemPosition();
        return position;
    }

    /** to get the location switch state. */
    public boolean isLocationOn() {
        return switchIsLocationOn.isChecked();
    }

    /** set the state of userInfoSw */
    public void setIsUserInfo(boolean value) {
        switch_filter__userInfo_isOn.setChecked(value);
    }

    /** set the state of segments switch */
    public void setIsSegments(boolean value) {
        switchIsSegmentsOn.setChecked(value);
    }

    /** set the state of Private segments switch */
    public void setIsPSegments(boolean value) {
        switchIsPSegmentsOn.setChecked(value);
    }

    /** set the state of location switch */
    public void setIsLocation(boolean value) {
        switchIsLocationOn.setChecked(value);
    }

    /** to get the LatLong if no location was choose will return null */
    public LatLng getLatLng() {
        LatLng mLatLng = null;
        if (mLAT != -1 && mLONG != -1) {
            mLatLng = new LatLng(mLAT, mLONG);
        }
        else {
            mLoggingUtils.logE("no location");
        }
        return mLatLng;
    }

    /** to get the Location Validation state */
    public int isLocationHomeOrCurrent() {
        int result;
        if (switch_UseHomeLocation.isChecked()) {
            result = 2;
        }
        else {
            result = 1;
        }
        return result;
    }

    /** to get the segments switch state. */
    public boolean isSegmentsOn() {
        return switchIsSegmentsOn.isChecked();
    }

    /** to get the private segments switch state. */
    public boolean isPrivateSegmentsOn() {
        return switchIsPSegmentsOn.isChecked();
    }

    /** to get all the selected segments ids */
    public ArrayList<String> getSelectedSegmentsIds() {
        return segmentsChosenIDList;
    }

    /**
     * Hides the soft keyboard using the focused view's window token, and does nothing when no view
     * has focus.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View vFocused = mActivity.getCurrentFocus();

        if (vFocused != null)
            inputManager.hideSoftInputFromWindow(vFocused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /** clear the selected items from the model object */
    public void ClearSelectedSegments() {
        mLoggingUtils.logI("clearing list of segments");

        int numOfSegments = mModelData.getSegmentsList().size();
        for (int currentSegmentIndex = 0; currentSegmentIndex < numOfSegments; currentSegmentIndex++) {
            mModelData.getSegmentsList().get(currentSegmentIndex).setSelected(false);
        }
    }

    // private methods

    private OnKeyListener autoCompleteWhereKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter only closes the keyboard. Returning false lets the field keep its normal key
            // handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard();
            }
            return false;
        }
    };
    private AdapterView.OnItemClickListener autoCompleteItemClickListener = new AdapterView.OnItemClickListener() {

        // Each adapter item is a map with "description" and "reference" keys. The description is
        // shown in the field, and the reference is passed to GetLatLngFromReference, whose
        // callback delivers the coordinates. setKeepSearching is turned off while setText writes
        // the description and turned back on after.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mAutoCompleteTextViewWhere.setKeepSearching(false);

            // Get data associated with the specified position
            // in the list (AdapterView)
            HashMap<String, String> hm = (HashMap<String, String>) mAutoCompleteTextViewWhere.getAdapter().getItem(position);
            mLoggingUtils.logI("User selected a place: " + hm.get("description") + ", now searching for the position");
            mAutoCompleteTextViewWhere.setText(hm.get("description"));
            String reference = hm.get("reference");
            new GetLatLngFromReference(autoCompleteTextViewItemChoosed).execute(reference);

            mAutoCompleteTextViewWhere.setKeepSearching(true);
        }
    };

    // the callback from GetLatLngFromReference task
    private OnLatLngExtractedFromReference autoCompleteTextViewItemChoosed = new OnLatLngExtractedFromReference() {

        // Zooms the map to level 14 on the found point and stores it as the filter location,
        // replacing any earlier place.
        @Override
        public void action(String placeReference, LatLng latLng) {
            mLoggingUtils.logI("Found the position: " + latLng.latitude + ", " + latLng.longitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
            mLAT = latLng.latitude;
            mLONG = latLng.longitude;
            mLoggingUtils.logI("New Position stored");
        }
    };

    /********************************************************************************************************************************************
     * 
     * private segments code
     */

    // click listener
    @Override
    public void onClick(View v) {
        // Only the add-segment button is routed here; onCheckedChanged attaches this listener when
        // the segments switch turns on.
        switch (v.getId()) {
            case R.id.ib_filter__add_segment:
                goToSegmentsList();
                break;

            default:
                break;
        }
    }

    // start new activity to allow user to "add segment"
    private void goToSegmentsList() {
        // Sends the current chosen ids, null if none, under "selectedSegmentsId" and starts the
        // list with request code 190 on the host activity, so the activity receives the result.
        Intent segmentListIntent = new Intent(mActivity, SegmentsList.class);
        segmentListIntent.putExtra("selectedSegmentsId", segmentsChosenIDList);
        mActivity.startActivityForResult(segmentListIntent, 190);
    }

    // receive list of added segments. add/remove from UI and data view
    public void addSegments(ArrayList<Integer> segmentsPos) {
        mLoggingUtils.logI("got " + segmentsPos.size() + " segments to add");

        if (segmentsPos.size() > 0) {
            // Hides the empty hint once there is something to add, even if every position later
            // proves to be a duplicate.
            tv_filterAddSegments.setVisibility(View.GONE);
            // add segments
            for (int currentSegmentToAddIndex = 0; currentSegmentToAddIndex < segmentsPos.size(); currentSegmentToAddIndex++) {
                int segmentPos = segmentsPos.get(currentSegmentToAddIndex);
                if (segmentsChosenIDList != null
                        && segmentsChosenIDList.contains(mModelData.getSegmentsList().get(segmentPos)
                                .getSegmentID())) {
                    mLoggingUtils.logE("segment already exist");
                    continue;
                }
                mLoggingUtils.logI("segment not in list - adding...");
                addSegmentToView(mModelData.getSegmentsList().get(segmentPos));
                addSegmentToList(mModelData.getSegmentsList().get(segmentPos));
                mLoggingUtils.logI("added segment to view and data list successfully. list now has "
                        + segmentsChosenIDList.size() + " items");
            }
        }

    }// end addSegment

    /** add a selected from popup list segment to view . */
    private void addSegmentToView(SegmentObject aSegmentObject) {

        SegmentComponent tmpButton;

        // Builds an unmarked segment chip from the model object. Its tags hold the id, the marked
        // flag read by ToggleSelectSegment and setAllSegmentsUnselected, and a flag for a system
        // segment.
        tmpButton = new SegmentComponent(mContext, aSegmentObject.getSegmentName(), null, false, null, null, false);
        tmpButton.setSegmentObjectId(aSegmentObject.getSegmentID());
        tmpButton.setTag(R.string.TAG_SEGMENT_ID, aSegmentObject.getSegmentID());
        tmpButton.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);
        tmpButton.setTag(R.string.TAG_SYSTEM_SEGMENT, true);

        // Clicking the chip toggles its mark for deletion instead of opening anything.
        tmpButton.setOnClickListener(listenerForSegments);
        ll_filter_segments.addView(tmpButton);
    }

    /**
     * Creates the list on first use, then appends, so list order matches the order the views were
     * added.
     */
    private void addSegmentToList(SegmentObject aSegment) {
        if (segmentsChosenIDList == null) {
            segmentsChosenIDList = new ArrayList<String>();
        }

        segmentsChosenIDList.add(aSegment.getSegmentID());
        mLoggingUtils.logI("segmentsChosen now contains: " + segmentsChosenIDList.toString());
    }

    // drop segments from view and data
    private void removeSegments() {
        if (segmentsToRemove != null) {
            int numberOfItemsToRemove = segmentsToRemove.size();
            if (numberOfItemsToRemove > 0) {
                mLoggingUtils.logI("got some system segments to remove");
                for (int currentSeg = 0; currentSeg < numberOfItemsToRemove; currentSeg++) {
                    String theId = segmentsToRemove.get(currentSeg);
                    int itemPos = segmentsChosenIDList.indexOf(theId);
                    if (itemPos != -1) {
                        mLoggingUtils.logI("found item to remove at index " + itemPos);
                        segmentsChosenIDList.remove(itemPos);

                        ll_filter_segments.removeViewAt(itemPos);
                    }
                    else {
                        mLoggingUtils.logW("can't find segmentToRemove...");
                    }
                }
                // Emptied only when it held items; a null or empty list is left as it is.
                segmentsToRemove.clear();
            }
        }
    }// end removeSegment

    // CAB
    private ActionMode mActionMode;
    // for CAB close all already selected items
    ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // called when the action mode is shown. we don't allow modifying
            // the MenuItem
            return true;
        }

        // Called both when the user dismisses the action mode and after finish from closeCab. It
        // starts a new, empty marks list and unmarks every chip, so no mark outlives the action
        // mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mLoggingUtils.logI("");

            // the user cancelled the action mode (back button), or we clicked
            // edit/delete
            segmentsToRemove = new ArrayList<String>();
            mActionMode = null;

            setAllSegmentsUnselected();
        }

        /**
         * unselect the segments choosing flag (ORANGE)
         */
        private void setAllSegmentsUnselected() {
            // set all "System segments" unselected (free choose other segments
            int numberOfSelectedSegments = ll_filter_segments.getChildCount();
            for (int currentSegmentViewIndex = 0; currentSegmentViewIndex < numberOfSelectedSegments; currentSegmentViewIndex++) {
                SegmentComponent v = (SegmentComponent) ll_filter_segments.getChildAt(currentSegmentViewIndex);
                boolean isSegmentSelected = (Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED);
                if (isSegmentSelected) {
                    v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);
                    v.setQuestionColor(false);
                }
            }
            // set all "Private segments" unselected (free choose other segments
            int numberOfSelectedCustomSegments = ll_filter_segments.getChildCount();
            for (int currentCustomSegmentViewIndex = 0; currentCustomSegmentViewIndex < numberOfSelectedCustomSegments; currentCustomSegmentViewIndex++) {
                SegmentComponent v = (SegmentComponent) ll_filter_segments.getChildAt(currentCustomSegmentViewIndex);
                boolean isSegmentSelected = (Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED);
                if (isSegmentSelected) {
                    v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);
                    v.setQuestionColor(false);
                }
            }

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the menu holding the trash action that onActionItemClicked handles.
            mode.getMenuInflater().inflate(R.menu.create_new_group_trash, menu);
            return true;
        }

        // Removal must run before closeCab, because finishing the action mode runs
        // onDestroyActionMode, which replaces segmentsToRemove with an empty list. If no chosen
        // segments remain, the hint text is shown again.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.dashboard_fragment__trash) {
                removeSegments();
                closeCab();
                if (segmentsChosenIDList.size() == 0) {
                    tv_filterAddSegments.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }
    };// end CAB

    /**
     * Shared by every system segment chip added in addSegmentToView.
     */
    OnClickListener listenerForSegments = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mLoggingUtils.logD("click");

            ToggleSelectSegment((SegmentComponent) v);
        }
    };

    /**
     * The chip's marked tag tells which way to toggle, and segmentsToRemove holds the ids of all
     * marked chips. An empty marks list closes the action mode; otherwise the action mode is
     * started if needed and its title shows the count. For example, marking a and b shows "2",
     * unmarking b shows "1", and unmarking a closes it.
     */
    private void ToggleSelectSegment(SegmentComponent v) {
        mLoggingUtils.logD("");

        // means we are in edit mode
        // change to dark color and update the view
        String theId = (String) v.getTag(R.string.TAG_SEGMENT_ID);

        // if in delete mode, add segment id to segments list to remove
        boolean isSegmentIdAlreadyClicked = (Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED);
        if (isSegmentIdAlreadyClicked) {
            mLoggingUtils.logI("removing segment " + theId + " from view and data");
            // change to regular segment color
            v.setQuestionColor(false);

            if (segmentsToRemove != null) {
                int indexOfSegment = segmentsToRemove.indexOf(theId);
                // An id can be missing here when the marks list was replaced by
                // onDestroyActionMode while the chip still carried a marked tag; only a log line
                // results.
                if (indexOfSegment != -1) {
                    mLoggingUtils.logI("removing segment at index " + indexOfSegment);
                    segmentsToRemove.remove(indexOfSegment);
                }
                else {
                    mLoggingUtils.logE("segment not in selected list");
                }
            }
            v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, false);

        }
        else {
            mLoggingUtils.logI("adding segment " + theId + " to view and data");
            // change to selected segment color
            v.setQuestionColor(true);
            // Created on the first mark ever made; after that onDestroyActionMode keeps supplying
            // a fresh list.
            if (segmentsToRemove == null) {
                mLoggingUtils.logI("creating new list for selected segments id's");
                segmentsToRemove = new ArrayList<String>();
            }

            mLoggingUtils.logI("adding segment id: " + theId);
            segmentsToRemove.add(theId);

            v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, true);

        }

        if (segmentsToRemove.size() == 0) {
            // the remove list is empty. means we should close the CAB if its
            // open
            closeCab();
        }
        else {
            if (mActionMode == null) {
                // The action mode starts only when the first segment is picked; later picks and
                // unmarks reuse mActionMode and only update its title. Starting another would
                // finish this one, whose onDestroyActionMode unmarks every segment.
                mActionMode = startActionMode(mActionModeCallback);
            }
            // update the amount of selected items near the trash button
            int numberOfChosenSegments = segmentsToRemove.size();
            // The title doubles as the count shown next to the trash button.
            mActionMode.setTitle(Integer.toString(numberOfChosenSegments));
        }

    }

    /**
     * Calling finish lets the framework run onDestroyActionMode, which clears the marks. The field
     * is also nulled here so a later mark starts a new action mode. Calling this with no action
     * mode open only logs a warning.
     */
    private void closeCab() {
        if (mActionMode != null) {
            mLoggingUtils.logI("closing CAB");
            // the segments is unselected in the CAB onDestroy method
            mActionMode.finish();
            mActionMode = null;
        }
        else {
            mLoggingUtils.logW("CAB is Null");
        }
    }

    /**
     * Each child of the group is cast to RadioButton, so the group must hold only radio buttons.
     * Disabled buttons and the gender title switch from white to the app's grayed colour.
     */
    private void enableGenderRadioButtons(boolean enable) {
        int numOfRadio = radioButtonGroup.getChildCount();
        for (int currentBtn = 0; currentBtn < numOfRadio; currentBtn++) {
            RadioButton curBtn = (RadioButton) radioButtonGroup.getChildAt(currentBtn);
            curBtn.setEnabled(enable);
            curBtn.setTextColor(enable ? getResources().getColor(android.R.color.white) : getResources().getColor(
                    R.color.app_grayed_out));
        }
        tv_filter__gender_title.setTextColor(enable ? getResources().getColor(android.R.color.white) : getResources()
                .getColor(R.color.app_grayed_out));
    }

    // on check listener
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Handles each switch by id: user info enables the gender and age controls, location
        // enables the home switch and the place field, segments shows or hides the add button, and
        // private segments enables and fades the private group.
        switch (v.getId()) {
            case R.id.switch_filter__userInfo_isOn:
                mLoggingUtils.logI("");
                enableGenderRadioButtons(isChecked);
                spinner_childAge.setClickable(isChecked);
                spinner_childAge.setEnabled(isChecked);
                break;

            case R.id.switch_filter__Location_isOn:
                mLoggingUtils.logI("");
                switch_UseHomeLocation.setEnabled(isChecked);
                mAutoCompleteTextViewWhere.setEnabled(isChecked);
                break;

            case R.id.switch_filter__Segments_isOn:
                mLoggingUtils.logI("");
                if (isChecked) {
                    // The add button gets its click listener only once the switch is first turned
                    // on. It is shown only when no segment is chosen yet, since the chips are the
                    // content otherwise.
                    ib_filter__add_segment.setOnClickListener(this);
                    if (segmentsChosenIDList == null || segmentsChosenIDList.size() == 0) {
                        ib_filter__add_segment.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Turning segments off hides the add button but leaves the chosen chips and
                    // ids in place, so getSelectedSegmentsIds still returns them.
                    ll_filter_segments.setOnClickListener(null);
                    ib_filter__add_segment.setVisibility(View.GONE);
                }
                break;

            case R.id.switch_filter__private_Segments_isOn:
                mLoggingUtils.logI("");
                if (isChecked) {
                    // When off, the private group is disabled and drawn at 40 percent opacity;
                    // when on, it is enabled and fully opaque.
                    GeneralUtils.enableDisableViewGroup(ll_filter_Psegments, true);
                    ll_filter_Psegments.setAlpha(1.0f);
                }
                else {
                    GeneralUtils.enableDisableViewGroup(ll_filter_Psegments, false);
                    ll_filter_Psegments.setAlpha(0.4f);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reacts only to a successful group-segments update that carries data, and ignores every other
     * action. Each non-null ParseObject becomes a private segment chip built from its
     * "segmentName", "answersArray" and "endDate" fields and tagged with its object id. Chips are
     * appended, so a second delivery adds them again.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
        // group segments
        if (action.equals(Constants.UIActions.uiaGotGroupSegments) && bSuccess && data != null) {
            ArrayList<ParseObject> allSegments = (ArrayList<ParseObject>) data.getSerializableExtra("allSegments");

            if (allSegments.size() > 0) {
                mLoggingUtils.logD("");
                // go over the segments
                for (int currentIndex = 0; currentIndex < allSegments.size(); currentIndex++) {
                    ParseObject currentSegmentObject = allSegments.get(currentIndex);
                    if (currentSegmentObject != null) {

                        // Create Segment component
                        String question = currentSegmentObject.getString("segmentName");
                        ArrayList<String> answers = (ArrayList<String>) currentSegmentObject.get("answersArray");
                        Date theDate = currentSegmentObject.getDate("endDate");
                        SegmentComponent segComp = new SegmentComponent(mContext, question, answers, false, null,
                                theDate, true);

                        segComp.setSegmentObjectId(currentSegmentObject.getObjectId());

                        ll_filter_Psegments.addView(segComp);
                    }
                }

                // New chips start enabled, so the group is disabled again when the private switch
                // is off.
                if (!switchIsPSegmentsOn.isChecked()) {
                    GeneralUtils.enableDisableViewGroup(ll_filter_Psegments, false);
                }
            }
        }
    }

    /**
     * get list which contain segmentId with all selected answers
     * 
     * @return each entry: segmentId (String), segmentAnswers (indexes of the selected answers)
     */

    public ArrayList<HashMap<String, Object>> getSelectedPrivateSegmentsAnswers() {
        // Only segments with at least one selected answer are included, each as a map with
        // "segmentId" and "segmentAnswers". For example, if chip x has answers 0 and 2 selected
        // and chip y has none, the result is one entry: x with [0, 2]. It reads the chips at call
        // time and never caches.
        ArrayList<HashMap<String, Object>> privateSegmentsIdWithSelectedAnswers = new ArrayList<HashMap<String, Object>>();

        // go over all currently visible segments
        for (int index = 0; index < ll_filter_Psegments.getChildCount(); index++) {
            SegmentComponent currentSegment = (SegmentComponent) ll_filter_Psegments.getChildAt(index);
            String segmentsId = currentSegment.getSegmentObjectId();
            ArrayList<Integer> selectedAnswers = currentSegment.getSelectedAnswers();
            if (selectedAnswers.size() > 0) {
                HashMap<String, Object> segmentIdAndAnswers = new HashMap<String, Object>();

                segmentIdAndAnswers.put("segmentId", segmentsId);
                segmentIdAndAnswers.put("segmentAnswers", selectedAnswers);

                privateSegmentsIdWithSelectedAnswers.add(segmentIdAndAnswers);
            }

        }

        return privateSegmentsIdWithSelectedAnswers;
    }

    /**
     * Registers with ModelData so onDataChange receives updates while this view is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mModelData.registerUIUpdateChange(this);
    }

    /**
     * Unregisters on detach, so the model stops calling back into a view that is no longer shown.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mModelData.unRegisterUIUpdateChange(this);
    }

    /**
     * Empties both the chosen id list and the chip views together so they stay aligned. Marks in
     * segmentsToRemove and the model's selected flags are left as they are.
     */
    public void ClearAllSegments() {
        if (segmentsChosenIDList != null) {
            segmentsChosenIDList.clear();
        }

        if (ll_filter_segments.getChildCount() > 0) {
            ll_filter_segments.removeAllViews();
        }
    }

}
