/*
 * Shows and edits the signed-in user's profile: name, gender, birth date, status, sex, children's
 * age rows, home and work places on two maps, and a list of chosen segments. Shared preferences
 * are what the screen reads from. InitData fills the views from them on each resume, and again
 * after the model reports that the user was refreshed from Parse, in which case
 * updateSharedPrefsFromParse first copies the server values into the preferences. On pause, the
 * current view state is written to the preferences and then to the Parse user. Child rows and
 * segments can be marked in a contextual action bar and deleted together with its trash item.
 */
package com.raldedex.ag.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.activities.SegmentsList;
import com.raldedex.ag.components.ProfileChildrenRowComponent;
import com.raldedex.ag.components.SegmentComponent;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.SegmentObject;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.placesAPI.AutoCompleteTextViewGooglePlaces;
import com.raldedex.ag.utils.placesAPI.GetLatLngFromReference;
import com.raldedex.ag.utils.placesAPI.OnLatLngExtractedFromReference;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the row-click listener for child rows, the click listener for the add-segment button and
 * the birth-date box, and the listener the model notifies when user data changes.
 */
public class ProfileFragment extends BaseFragment implements ProfileChildrenRowComponent.onChildClick, View.OnClickListener, IUIUpdateInterface {

	/**
	 * The inflated layout, kept so InitViews and findMaps can look up views after onCreateView has
	 * set it.
	 */
	private View rootView;
	/**
	 * Set in onAttach, which runs before onCreateView, so findMaps and the child and segment
	 * components can use it during view creation.
	 */
	private FragmentActivity mContext;
	private AutoCompleteTextViewGooglePlaces mAutoCompleteTextViewWhere_Home,
			mAutoCompleteTextViewWhere_Work;
	/**
	 * Home and work coordinates in degrees, filled from the preferences, from Parse, or from a
	 * place picked in the autocomplete fields.
	 */
	private double mLAT_home, mLONG_home, mLAT_work, mLONG_work;
	private GoogleMap mMapHome, mMapWork;
	private EditText et_firstName, et_lastName;
	private TextView tv_profile__date;
	private Switch switch_gender;
	/**
	 * Calendar behind the birth-date label and picker; InitData replaces it with a new instance on
	 * every resume, and the picker's date-set callback writes into whichever instance is current.
	 */
	private Calendar c;
	private Button b_profile_addChild, ib_profile__add_segment;
	private Spinner spinner_status, spinner_sex;
	private LinearLayout ll_childContainer, seb_segments;
	private RelativeLayout rl_birthdate;
	private DatePickerDialog mDatePickerDialog;
	/**
	 * Positions, within ll_childContainer, of the child rows marked for deletion; they are
	 * positions at marking time, so removeChildren must delete them from the highest down.
	 */
	private ArrayList<Integer> selectedChildrenToDelete;
	private ActionMode mActionMode;
	/**
	 * Ids of the chosen segments, kept in the same order as the SegmentComponent views in
	 * seb_segments, so one index addresses both.
	 */
	private ArrayList<String> segmentsChosenIDList;
	/**
	 * Ids of segments marked in the action bar for removal; together with selectedChildrenToDelete
	 * its size gives the action bar's count.
	 */
	private ArrayList<String> segmentsToRemove;
	/**
	 * Set by onActivityResult when a segment pick comes back, which happens before onResume; it
	 * makes InitData keep the just-picked segments instead of reloading the stored list.
	 */
	private boolean gotBackFromSegmentsActivity = false;
	/**
	 * Each flag marks a value the user actually changed on this screen, so onPause only writes
	 * those values and does not overwrite stored data with defaults; all four start false in
	 * onCreateView.
	 */
	private boolean saveBirthDate, saveSegments, saveLocationHome,
			saveLocationWork;
	/**
	 * Display names of the home and work places, stored with their coordinates.
	 */
	private String location_homeStr, location_workStr;

	@Override
	public void onPause() {
		// Preferences are written before the Parse save, and both before unregistering, so every
		// edit made on this screen is captured in both stores when the screen leaves.
		mLoggingUtils.logI("");
		saveDataToSharedPrefs();
		SaveInfoToParse();

		mModelData.unRegisterUIUpdateChange(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Title comes from the third entry of the navigation drawer items; registering before
		// InitData lets a model update that arrives later refill the views.
		mLoggingUtils.logI("");
		String[] navTitle = getResources().getStringArray(
				R.array.nav_drawer_items);
		getActivity().getActionBar().setTitle(navTitle[2]);

		mModelData.registerUIUpdateChange(this);
		InitData();

		// Reset only after InitData has run, so the segment list returned by the picker survives
		// exactly one reload.
		gotBackFromSegmentsActivity = false;
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up and listeners attached before the maps and fields are used by
		// InitData in onResume.
		rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		InitViews();
		InitListeners();

		((MainActivity) getActivity()).showTopNavigationBar(false);

		// A new view starts with nothing marked as changed.
		saveLocationHome = false;
		saveLocationWork = false;
		saveSegments = false;
		saveBirthDate = false;

		// Asks the model to fetch the user; when it finishes, onDataChange receives
		// uiaUserDataUpdatedFromParse and refreshes the preferences and the views.
		mModelLogic.updateMeUserFromParse();

		return rootView;
	}

	/**
	 * Rebuilds the whole form from shared preferences; it runs on every resume and after each
	 * successful refresh from Parse, so each step either overwrites a view or clears it first, to
	 * avoid duplicate rows.
	 */
	private void InitData() {
		// Cleared so a place is only kept when the preferences hold a full name and coordinates
		// for it.
		location_homeStr = "";
		location_workStr = "";

		// Fresh lists mean any marks from before the reload are dropped.
		selectedChildrenToDelete = new ArrayList<Integer>();
		segmentsToRemove = new ArrayList<String>();

		// Kept across reloads when it already exists, because a segment pick that was just
		// returned must survive.
		if (segmentsChosenIDList == null) {
			segmentsChosenIDList = new ArrayList<String>();
		}

		// An empty or missing stored name leaves whatever the field already shows.
		String first = mPreferenceUtils.GetStringFromSharedPrefs("firstName");
		if (first != null && !first.isEmpty())
			et_firstName.setText(first);

		String last = mPreferenceUtils.GetStringFromSharedPrefs("lastName");
		if (last != null && !last.isEmpty())
			et_lastName.setText(last);

		// A stored 0 is treated by setCalendarViewDate as no birth date.
		long birthDate = mPreferenceUtils.GetLongFromSharedPrefs("birthDate_Long");
		setCalendarViewDate(birthDate);

		// Gender is stored as 1 for male (switch off) and 2 for female (switch on); 0 means
		// nothing stored and leaves the switch as it is.
		int gender = mPreferenceUtils.GetIntFromSharedPrefs("gender");
		if (gender != 0) {
			if (gender == 2)
				switch_gender.setChecked(true);
			else if (gender == 1)
				switch_gender.setChecked(false);
		}

		// Position 0 is not applied, so the spinner keeps its current selection in that case.
		int statusPos = mPreferenceUtils.GetIntFromSharedPrefs("statusPos");
		if (statusPos != 0) {
			spinner_status.setSelection(statusPos);
		}

		int sexPos = mPreferenceUtils.GetIntFromSharedPrefs("sexPos");
		if (sexPos != 0) {
			spinner_sex.setSelection(sexPos);
		}

		// The cast assumes the prefs helper hands back a HashSet. Each entry is "<age index>_<row>",
		// so two children of the same age stay two entries. The stored set has no order, so
		// restored child rows may come back in a different order.
		HashSet<String> childrenIndexSet = (HashSet<String>) mPreferenceUtils.GetStringSetFromSharedPrefs("childrenIndexes");
		// Existing rows are removed first so repeated reloads do not stack rows.
		if (childrenIndexSet != null) {
			if (ll_childContainer.getChildCount() > 0) {
				ll_childContainer.removeAllViews();
			}

			List<String> list = new ArrayList<String>(childrenIndexSet);

			for (int currentChild = 0; currentChild < list.size(); currentChild++) {
				// Only the part before the underscore is used: for the entry "3_1", split gives
				// "3", so a row with selection 3 is added.
				addChild(Integer.valueOf(list.get(currentChild).split("_")[0]));
			}
		}

		String homStr = mPreferenceUtils.GetStringFromSharedPrefs("homeStr");
		// Coordinates are stored as the raw bits of the double; decoding reverses doubleToLongBits
		// exactly, and bits of 0 decode to 0.0.
		double homeLat = Double.longBitsToDouble(mPreferenceUtils.GetLongFromSharedPrefs("homeLat"));
		double homeLong = Double.longBitsToDouble(mPreferenceUtils.GetLongFromSharedPrefs("homeLong"));
		// A place is restored only with a non-empty name and both coordinates non-zero, so a
		// coordinate of exactly 0.0 counts as unset; the name goes into the hint and the map zooms
		// to level 14.
		if (homStr != null && !homStr.isEmpty() && homeLat != 0
				&& homeLong != 0) {
			mAutoCompleteTextViewWhere_Home.setHint(homStr);

			LatLng latLngHome = new LatLng(homeLat, homeLong);
			mMapHome.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngHome, 14.0f));

			location_homeStr = homStr;
			mLAT_home = homeLat;
			mLONG_home = homeLong;
		}

		String workStr = mPreferenceUtils.GetStringFromSharedPrefs("workStr");
		double workLat = Double.longBitsToDouble(mPreferenceUtils.GetLongFromSharedPrefs("workLat"));
		double workLong = Double.longBitsToDouble(mPreferenceUtils.GetLongFromSharedPrefs("workLong"));
		if (workStr != null && !workStr.isEmpty() && workLat != 0
				&& workLong != 0) {
			mAutoCompleteTextViewWhere_Work.setHint(workStr);

			LatLng latLngWork = new LatLng(workLat, workLong);
			mMapWork.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngWork, 14.0f));

			location_workStr = workStr;
			mLAT_work = workLat;
			mLONG_work = workLong;
		}

		// Skipped right after a segment pick so the stored list does not replace the segments the
		// user just chose.
		if (!this.gotBackFromSegmentsActivity) {
			HashSet<String> segmentsIdSet = (HashSet<String>) mPreferenceUtils.GetStringSetFromSharedPrefs("segmentsList");
			if (segmentsIdSet != null && segmentsIdSet.size() > 0) {

				List<String> segmentsIdList = new ArrayList<String>(segmentsIdSet);

				ArrayList<Integer> segmentsPos = getSegmentsPositions(segmentsIdList);

				addSegmentsToViewAndList(segmentsPos);
			}
		}
		mLoggingUtils.logI("finished inflating user data from shared prefs");
	}

	/**
	 * Maps segment ids to their indexes in the model's segment list by a linear search for each
	 * id; an id with no match is dropped. For model ids [a, b, c] and input [c, x], the result is
	 * [2]. An empty model gives an empty list and a warning.
	 */
	private ArrayList<Integer> getSegmentsPositions(List<String> segmentsIds) {
		int segmentsInModel = mModelData.getSegmentsList().size();
		ArrayList<Integer> segmentsPosInModel = new ArrayList<Integer>();
		if (segmentsInModel > 0) {
			for (int currentSegmentId = 0; currentSegmentId < segmentsIds.size(); currentSegmentId++) {
				String currentId = segmentsIds.get(currentSegmentId);

				for (int currentModelSegmentIndex = 0; currentModelSegmentIndex < segmentsInModel; currentModelSegmentIndex++) {
					String currentModelSegmentId = mModelData.getSegmentsList().get(currentModelSegmentIndex).getSegmentID();

					if (currentModelSegmentId.equals(currentId)) {
						segmentsPosInModel.add(currentModelSegmentIndex);
						break;
					}
				}
			}
		} else {
			mLoggingUtils.logW("No segments in model");
		}

		return segmentsPosInModel;
	}

	/**
	 * Both place fields share one key listener but get their own item listeners, because each
	 * writes to a different map and set of fields.
	 */
	private void InitListeners() {
		// Map's
		mAutoCompleteTextViewWhere_Home.setOnKeyListener(autoCompleteWhereKeyListener);
		mAutoCompleteTextViewWhere_Home.setOnItemClickListener(autoCompleteHomeItemClickListener);

		mAutoCompleteTextViewWhere_Work.setOnKeyListener(autoCompleteWhereKeyListener);
		mAutoCompleteTextViewWhere_Work.setOnItemClickListener(autoCompleteWorkItemClickListener);

		b_profile_addChild.setOnClickListener(addChildListener);

		ib_profile__add_segment.setOnClickListener(this);
		rl_birthdate.setOnClickListener(this);
	}

	/**
	 * Must run after rootView is inflated; findMaps also needs mContext, which onAttach has
	 * already set.
	 */
	private void InitViews() {
		et_firstName = (EditText) rootView.findViewById(R.id.et_profile_first_name);
		et_lastName = (EditText) rootView.findViewById(R.id.et_profile_last_name);
		switch_gender = (Switch) rootView.findViewById(R.id.switch_profile_gender);
		spinner_status = (Spinner) rootView.findViewById(R.id.spinner_currentStatus);
		spinner_sex = (Spinner) rootView.findViewById(R.id.spinner_sex);
		ll_childContainer = (LinearLayout) rootView.findViewById(R.id.ll_childrenContainer);
		b_profile_addChild = (Button) rootView.findViewById(R.id.b_profile_addChild);

		// Find map
		findMaps();

		seb_segments = (LinearLayout) rootView.findViewById(R.id.ll_profile_segments);

		rl_birthdate = (RelativeLayout) rootView.findViewById(R.id.rl_profile__datebox);
		tv_profile__date = (TextView) rootView.findViewById(R.id.tv_profile__date);

		ib_profile__add_segment = (Button) rootView.findViewById(R.id.ib_profile__add_segment);
	}

	/**
	 * Pressing Enter in a place field only hides the keyboard.
	 */
	private View.OnKeyListener autoCompleteWhereKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				hideKeyboard();
			}
			// Returning false leaves the key event unconsumed, so the field still handles Enter
			// itself.
			return false;
		}
	};

	/**
	 * The adapter item is a map with "description" (shown text) and "reference" (used to look up
	 * coordinates).
	 */
	private AdapterView.OnItemClickListener autoCompleteHomeItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Searching is switched off while the chosen text is set and back on after; the
			// coordinate lookup runs separately and reports through
			// autoCompleteHomeTextViewItemChoosed.
			mAutoCompleteTextViewWhere_Home.setKeepSearching(false);
			HashMap<String, String> hm = (HashMap<String, String>) mAutoCompleteTextViewWhere_Home.getAdapter().getItem(position);
			mLoggingUtils.logI("User selected a place: " + hm.get("description") + ", now searching for the position");
			mAutoCompleteTextViewWhere_Home.setText(hm.get("description"));

			// getting the reference by position
			String reference = hm.get("reference");

			// The coordinates are not known when this returns; home fields change only when the
			// callback fires.
			new GetLatLngFromReference(
					autoCompleteHomeTextViewItemChoosed).execute(reference);

			mAutoCompleteTextViewWhere_Home.setKeepSearching(true);
		}
	};

	/**
	 * Receives the looked-up coordinates for the home field, moves the home map to them at zoom 14
	 * and marks the home place for saving.
	 */
	private OnLatLngExtractedFromReference autoCompleteHomeTextViewItemChoosed = new OnLatLngExtractedFromReference() {
		@Override
		public void action(String address, LatLng latLng) {
			mLoggingUtils.logI("Found the home position: " + latLng.latitude
					+ ", " + latLng.longitude);

			mMapHome.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));

			mLAT_home = latLng.latitude;
			mLONG_home = latLng.longitude;

			// The name is read from the field when the callback fires, not taken from the address
			// argument.
			location_homeStr = mAutoCompleteTextViewWhere_Home.getText().toString();
			saveLocationHome = true;
		}
	};

	/**
	 * Same flow as the home listener, but for the work field, map and fields.
	 */
	private AdapterView.OnItemClickListener autoCompleteWorkItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mAutoCompleteTextViewWhere_Work.setKeepSearching(false);
			HashMap<String, String> hm = (HashMap<String, String>) mAutoCompleteTextViewWhere_Work.getAdapter().getItem(position);
			mLoggingUtils.logI("User selected a place: " + hm.get("description") + ", now searching for the position");
			mAutoCompleteTextViewWhere_Work.setText(hm.get("description"));

			// getting the reference by position
			String reference = hm.get("reference");

			new GetLatLngFromReference(
					autoCompleteWorkTextViewItemChoosed).execute(reference);

			mAutoCompleteTextViewWhere_Work.setKeepSearching(true);
		}
	};

	/**
	 * Work counterpart of the home callback; it sets saveLocationWork so onPause stores the place.
	 */
	private OnLatLngExtractedFromReference autoCompleteWorkTextViewItemChoosed = new OnLatLngExtractedFromReference() {
		@Override
		public void action(String address, LatLng latLng) {
			mLoggingUtils.logI("Found the work position: " + latLng.latitude
					+ ", " + latLng.longitude);

			mMapWork.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));

			mLAT_work = latLng.latitude;
			mLONG_work = latLng.longitude;

			location_workStr = mAutoCompleteTextViewWhere_Work.getText().toString();
			saveLocationWork = true;
		}
	};

	/**
	 * Adds a blank child row each time the button is pressed.
	 */
	View.OnClickListener addChildListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addChild();
		}
	};

	/**
	 * Adds an empty child row. Each row's tag is its index in the container at insertion time;
	 * onChildClicked looks up the row's current position instead.
	 */
	private void addChild() {
		if (ll_childContainer != null) {
			// At most 20 rows; the 21st attempt shows the limit message and adds nothing.
			if (ll_childContainer.getChildCount() < 20) {
				ProfileChildrenRowComponent childrenRowComponent = new ProfileChildrenRowComponent(
						mContext, ll_childContainer.getChildCount());
				childrenRowComponent.setOnChildClick(this);
				childrenRowComponent.setTag(Integer.valueOf(ll_childContainer.getChildCount()));
				ll_childContainer.addView(childrenRowComponent);
			} else {
				showErrorMessage(getString(R.string.profile__child_limit_error_message));
			}
		}
	}

	/**
	 * Variant used when restoring: resultIndex is the saved age selection handed to the new row,
	 * with the same 20-row limit and tag rule as the blank variant.
	 */
	private void addChild(int resultIndex) {
		if (ll_childContainer != null) {
			if (ll_childContainer.getChildCount() < 20) {
				ProfileChildrenRowComponent childrenRowComponent = new ProfileChildrenRowComponent(
						mContext, ll_childContainer.getChildCount(), resultIndex);
				childrenRowComponent.setOnChildClick(this);
				childrenRowComponent.setTag(Integer.valueOf(ll_childContainer.getChildCount()));
				ll_childContainer.addView(childrenRowComponent);
			} else {
				showErrorMessage(getString(R.string.profile__child_limit_error_message));
			}
		}
	}

	/**
	 * Both map fragments are found through the activity's fragment manager by their layout ids,
	 * which is why onDestroyView removes them from that same manager.
	 */
	private void findMaps() {
		mAutoCompleteTextViewWhere_Home = (AutoCompleteTextViewGooglePlaces) rootView.findViewById(R.id.autoCompleteTextViewGooglePlaces1);
		mAutoCompleteTextViewWhere_Work = (AutoCompleteTextViewGooglePlaces) rootView.findViewById(R.id.autoCompleteTextViewGooglePlaces2);

		// mContext has to be set, so this depends on onAttach having run.
		FragmentManager fmanager = mContext.getSupportFragmentManager();
		Fragment mapHomeFrag = fmanager.findFragmentById(R.id.map_home);
		SupportMapFragment supportmapHomefragment = (SupportMapFragment) mapHomeFrag;
		mMapHome = supportmapHomefragment.getMap();

		Fragment mapWorkFrag = fmanager.findFragmentById(R.id.map_work);
		SupportMapFragment supportmapWorkfragment = (SupportMapFragment) mapWorkFrag;
		mMapWork = supportmapWorkfragment.getMap();
	}

	/**
	 * Writes the form to shared preferences. Name, status, sex, gender and children are written
	 * every time; birth date, places and segments are written only when their save flags are set.
	 */
	private void saveDataToSharedPrefs() {
		String firstName = et_firstName.getText().toString();
		String lastName = et_lastName.getText().toString();
		Date birthDate = null;

		// The birth date is written only after a date has been set in the picker. This keeps InitData's
		// default calendar from being saved as a birth date.
		if (saveBirthDate) {
			if (c != null) {
				long birthDateInMillis = c.getTimeInMillis();
				birthDate = new Date(birthDateInMillis);
			}
		}

		int statusPos = spinner_status.getSelectedItemPosition();
		int sexPos = spinner_sex.getSelectedItemPosition();

		// Each row's selected position is stored as a string with its row after it, because prefs
		// keep only string sets, and a set would merge two children of the same age.
		ArrayList<String> childrenAgesIndexesArray = new ArrayList<String>();
		for (int currentChildIndex = 0; currentChildIndex < ll_childContainer.getChildCount(); currentChildIndex++) {
			ProfileChildrenRowComponent currentRow = (ProfileChildrenRowComponent) ll_childContainer.getChildAt(currentChildIndex);
			int selectedPos = currentRow.getSelectedPos();
			String selectedPosStr = String.valueOf(selectedPos) + "_" + currentChildIndex;
			childrenAgesIndexesArray.add(selectedPosStr);
		}

		// An empty field is not written, so clearing a name keeps the previously stored one.
		if (firstName != null && !firstName.isEmpty())
			mPreferenceUtils.SaveStringToSharedPrefs("firstName", firstName);

		if (lastName != null && !lastName.isEmpty())
			mPreferenceUtils.SaveStringToSharedPrefs("lastName", lastName);

		if (saveBirthDate)
			if (birthDate != null)
				mPreferenceUtils.SaveLongToSharedPrefs("birthDate_Long",birthDate.getTime());

		String genderStr;
		if (switch_gender.isChecked())
			genderStr = "female";
		else
			genderStr = "male";

		mLoggingUtils.logI("user is " + genderStr);

		// Written every time, so the stored value is always 1 or 2 after the first pause.
		mPreferenceUtils.SaveIntToSharedPrefs("gender",
				(switch_gender.isChecked() ? 2 : 1));

		mPreferenceUtils.SaveIntToSharedPrefs("statusPos", statusPos);

		mPreferenceUtils.SaveIntToSharedPrefs("sexPos", sexPos);

		// Written even when there are no rows, so deleting all children clears the stored set. Two
		// rows both at selection 3 become "3_0" and "3_1".
		Set<String> set = new HashSet<String>();
		set.addAll(childrenAgesIndexesArray);
		mPreferenceUtils.SaveStringSetToSharedPrefs("childrenIndexes", set);

		// Coordinates are stored as the long bits of the doubles so InitData can decode them
		// exactly.
		if (saveLocationHome) {
			mPreferenceUtils.SaveStringToSharedPrefs("homeStr", location_homeStr);
			mPreferenceUtils.SaveLongToSharedPrefs("homeLat",Double.doubleToLongBits(mLAT_home));
			mPreferenceUtils.SaveLongToSharedPrefs("homeLong",Double.doubleToLongBits(mLONG_home));
		}

		if (saveLocationWork) {
			mPreferenceUtils.SaveStringToSharedPrefs("workStr", location_workStr);
			mPreferenceUtils.SaveLongToSharedPrefs("workLat",Double.doubleToLongBits(mLAT_work));
			mPreferenceUtils.SaveLongToSharedPrefs("workLong",Double.doubleToLongBits(mLONG_work));
		}

		// The stored segment list keeps no order; only membership matters when InitData maps it
		// back to model positions.
		if (isSaveSegments()) {
			HashSet<String> segmentsIdSet = new HashSet<String>();
			segmentsIdSet.addAll(segmentsChosenIDList);
			mPreferenceUtils.SaveStringSetToSharedPrefs("segmentsList", segmentsIdSet);
		}
	}

	/**
	 * Copies the Parse user into shared preferences so InitData can show server data; fields
	 * missing or empty on the server leave the stored values in place, except status and sex,
	 * which are written unconditionally.
	 */
	private void updateSharedPrefsFromParse() {
		ParseUser meUser = mModelData.getMe();

		String firstName = meUser.getString("firstName");
		if (firstName != null && !firstName.isEmpty()) {
			mPreferenceUtils.SaveStringToSharedPrefs("firstName", firstName);
		}

		String lastName = meUser.getString("lastName");
		if (lastName != null && !lastName.isEmpty()) {
			mPreferenceUtils.SaveStringToSharedPrefs("lastName", lastName);
		}

		// "male" maps to 1 and "female" to 2; any other non-empty string stores 0, which InitData
		// treats as no gender.
		String genderStr = meUser.getString("gender");
		int genderInt = 0;
		if (genderStr != null && !genderStr.isEmpty()) {
			if (genderStr.equals("male"))
				genderInt = 1;
			else if (genderStr.equals("female"))
				genderInt = 2;

			mPreferenceUtils.SaveIntToSharedPrefs("gender", genderInt);
		}

		// Ages of 0 and -1 are not stored.
		int age = meUser.getInt("age");
		if (age != -1 && age != 0) {
			mPreferenceUtils.SaveIntToSharedPrefs("age", age);
		}

		int statusPos = meUser.getInt("status");
		mPreferenceUtils.SaveIntToSharedPrefs("statusPos", statusPos);

		Date birthDate = meUser.getDate("birthDate");
		if (birthDate != null)
			mPreferenceUtils.SaveLongToSharedPrefs("birthDate_Long",birthDate.getTime());

		int sexPos = meUser.getInt("sex");
		mPreferenceUtils.SaveIntToSharedPrefs("sexPos", sexPos);

		// Server children are a list of age selections in row order; each is turned into
		// "selection_row" so equal ages stay separate in the stored set, e.g. [3, 3] becomes "3_0"
		// and "3_1".
		List<Integer> childAgeListFromParse = meUser.getList("childAgeList");
		if (childAgeListFromParse != null && childAgeListFromParse.size() > 0) {
			ArrayList<String> childrenAgesIndexesArray = new ArrayList<String>();
			for (int currentChildIndex = 0; currentChildIndex < childAgeListFromParse.size(); currentChildIndex++) {
				int selectedPos = childAgeListFromParse.get(currentChildIndex).intValue();
				String selectedPosStr = String.valueOf(selectedPos) + "_" + currentChildIndex;
				childrenAgesIndexesArray.add(selectedPosStr);
			}

			Set<String> set = new HashSet<String>();
			set.addAll(childrenAgesIndexesArray);
			mPreferenceUtils.SaveStringSetToSharedPrefs("childrenIndexes", set);
		}

		// The fields are updated from the point even without a name, but the preferences are only
		// written when a name is present.
		ParseGeoPoint homePoint = meUser.getParseGeoPoint("homeLocation");
		if (homePoint != null) {
			mLAT_home = homePoint.getLatitude();
			mLONG_home = homePoint.getLongitude();

			String locStr = meUser.getString("homeLocationName");
			if (!locStr.isEmpty()) {
				location_homeStr = locStr;
				mPreferenceUtils.SaveStringToSharedPrefs("homeStr",
						location_homeStr);
				mPreferenceUtils.SaveLongToSharedPrefs("homeLat",
						Double.doubleToLongBits(mLAT_home));
				mPreferenceUtils.SaveLongToSharedPrefs("homeLong",
						Double.doubleToLongBits(mLONG_home));
			}
		}

		ParseGeoPoint workPoint = meUser.getParseGeoPoint("workLoaction");
		if (workPoint != null) {
			mLAT_work = workPoint.getLatitude();
			mLONG_work = workPoint.getLongitude();

			String workStr = meUser.getString("workLocationName");
			if (!workStr.isEmpty()) {
				location_workStr = workStr;
				mPreferenceUtils.SaveStringToSharedPrefs("workStr",
						location_workStr);
				mPreferenceUtils.SaveLongToSharedPrefs("workLat",
						Double.doubleToLongBits(mLAT_work));
				mPreferenceUtils.SaveLongToSharedPrefs("workLong",
						Double.doubleToLongBits(mLONG_work));
			}
		}

		// An empty or missing server list does not clear the stored segments.
		List<String> listOfSegmentsId = meUser.getList("segments");
		if (listOfSegmentsId != null && listOfSegmentsId.size() > 0) {
			HashSet<String> segmentsIdSet = new HashSet<String>();
			segmentsIdSet.addAll(listOfSegmentsId);
			mPreferenceUtils.SaveStringSetToSharedPrefs("segmentsList",
					segmentsIdSet);
		}
	}

	/**
	 * Puts the form into the Parse user object and saves it in the background with saveEventually;
	 * the model's user is replaced only when the save reports no error.
	 */
	private void SaveInfoToParse() {
		final String firstName = et_firstName.getText().toString();
		final String lastName = et_lastName.getText().toString();

		int statusPos = spinner_status.getSelectedItemPosition();
		int sexPos = spinner_sex.getSelectedItemPosition();

		// Row order is kept here, unlike in the preferences set, so the server list index is the
		// row index.
		ArrayList<Integer> childrenAgesIndexesArray = new ArrayList<Integer>();
		for (int currentChildIndex = 0; currentChildIndex < ll_childContainer.getChildCount(); currentChildIndex++) {
			ProfileChildrenRowComponent currentRow = (ProfileChildrenRowComponent) ll_childContainer.getChildAt(currentChildIndex);
			int selectedPos = currentRow.getSelectedPos();
			childrenAgesIndexesArray.add(selectedPos);
		}

		final ParseUser meUserObject = mModelData.getMe();

		// As in the preferences, an empty name is not sent.
		if (firstName != null && !firstName.isEmpty())
			meUserObject.put("firstName", firstName);

		if (lastName != null && !lastName.isEmpty())
			meUserObject.put("lastName", lastName);

		if (saveBirthDate && c != null) {
			Date myBirthDate = new Date(c.getTimeInMillis());
			meUserObject.put("birthDate", myBirthDate);
		}

		String genderStr;
		if (switch_gender.isChecked())
			genderStr = "female";
		else
			genderStr = "male";

		int genderInt = (switch_gender.isChecked() ? 2 : 1);
		mLoggingUtils.logI("user is " + genderStr);

		meUserObject.put("gender", genderStr);
		meUserObject.put("genderInt", genderInt);

		meUserObject.put("status", statusPos);

		meUserObject.put("sex", sexPos);
		// The full list is sent every time, so deleting rows also removes them on the server.
		meUserObject.put("childAgeList", childrenAgesIndexesArray);

		if (saveLocationHome) {
			ParseGeoPoint homeGeoPoint = new ParseGeoPoint(mLAT_home, mLONG_home);
			meUserObject.put("homeLocation", homeGeoPoint);
			meUserObject.put("homeLocationName", location_homeStr);
		}

		// The server takes one GeoPoint per write, so the work place goes in a save of its own after this one.
		final boolean saveWork = saveLocationWork;
		final ParseGeoPoint workGeoPoint = new ParseGeoPoint(mLAT_work, mLONG_work);
		final String workName = location_workStr;

		if (isSaveSegments()) {
			meUserObject.put("segments", segmentsChosenIDList);
		}

		// The second save runs only after the first succeeds; if the first fails, only the error
		// is logged and the work place is not sent.
		meUserObject.saveEventually(new SaveCallback() {
			@Override
			public void done(ParseException ex) {
				if (ex == null) {
					mLoggingUtils.logI("---=== user data updated ===---");
					mModelData.setMe(meUserObject);
					if (saveWork) {
						meUserObject.put("workLoaction", workGeoPoint);
						meUserObject.put("workLocationName", workName);
						meUserObject.saveEventually();
					}
				} else {
					mLoggingUtils.logE("user data failed with: "
							+ ex.getMessage());
				}
			}
		});
	}

	/**
	 * Hides the soft keyboard for the focused view; with no view focused it does nothing.
	 */
	@Override
	protected void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// check if no view has focus:
		View vFocused = getActivity().getCurrentFocus();
		if (vFocused != null) {
			inputManager.hideSoftInputFromWindow(vFocused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Stores the activity as a FragmentActivity, which the support fragment manager calls in
	 * findMaps and onDestroyView need.
	 */
	@Override
	public void onAttach(Activity activity) {
		mContext = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * Removes the two map fragments from the activity's fragment manager before the view goes, so
	 * that the next onCreateView gets new map fragments under the same ids.
	 */
	@Override
	public void onDestroyView() {
		FragmentManager fmanager = mContext.getSupportFragmentManager();
		Fragment mapHomeFrag = fmanager.findFragmentById(R.id.map_home);
		Fragment mapWorkFrag = fmanager.findFragmentById(R.id.map_work);
		FragmentTransaction ft = fmanager.beginTransaction();
		ft.remove(mapHomeFrag);
		ft.remove(mapWorkFrag);
		ft.commit();
		super.onDestroyView();
	}

	/**
	 * Toggles a child row between marked and unmarked for deletion, recolours it and updates the
	 * contextual action bar.
	 */
	@Override
	public void onChildClicked(View v) {
		// The row's current place in the container; its tag keeps the index it was added at, which
		// a removed row above it makes stale.
		int childIndex = ll_childContainer.indexOfChild(v);
		boolean isSelect = false;

		// indexOf gives the position inside the list (or -1), not the row index; the remove(int)
		// call below then drops that list entry.
		int indexOf = selectedChildrenToDelete.indexOf(childIndex);
		if (indexOf == -1) {
			isSelect = true;
		}

		if (isSelect) {
			selectedChildrenToDelete.add(childIndex);
		} else {
			// Because indexOf is an int, this removes by list position. For marks [4, 1] and a
			// click on row 1, indexOf is 1 and the entry 1 is removed.
			selectedChildrenToDelete.remove(indexOf);
		}

		ProfileChildrenRowComponent selectedView = (ProfileChildrenRowComponent) ll_childContainer.getChildAt(childIndex);
		selectedView.setSelectedColor(isSelect);

		handleActionBar();
	}

	/**
	 * Closes the action bar when nothing is marked; otherwise starts it if needed or updates its
	 * title to the total count, e.g. 2 rows and 1 segment show "3".
	 */
	private void handleActionBar() {
		if (selectedChildrenToDelete.size() <= 0
				&& segmentsToRemove.size() <= 0) {
			closeCab();
		} else {
			if (mActionMode == null) {
				mActionMode = getActivity().startActionMode(mActionModeCallback);
			} else {
				mActionMode.setTitle(Integer.toString(selectedChildrenToDelete.size()+segmentsToRemove.size()));
			}
		}
	}

	/**
	 * Drives the contextual action bar shared by child rows and segments; its trash item deletes
	 * everything that is marked.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			if (selectedChildrenToDelete.size() > 0 || segmentsToRemove.size() > 0) {
				inflater.inflate(R.menu.create_new_group_trash, menu);
			} else {
				closeCab();
			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(Integer.toString(selectedChildrenToDelete.size()+segmentsToRemove.size()));
			// Returning false tells the system the menu itself was not changed; only the title is
			// updated.
			return false;
		}

		// Runs whenever the bar closes, including after a delete, and clears every mark and
		// highlight on rows and segments so views and lists agree again.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			for (int currentChildRow = 0; currentChildRow < ll_childContainer.getChildCount(); currentChildRow++) {
				ProfileChildrenRowComponent currentRow = (ProfileChildrenRowComponent) ll_childContainer.getChildAt(currentChildRow);
				currentRow.setSelectedColor(false);
			}

			selectedChildrenToDelete.clear();
			mLoggingUtils.logI("cleared selected children");

			int numberOfSelectedSegments = seb_segments.getChildCount();
			for (int currentSegmentViewIndex = 0; currentSegmentViewIndex < numberOfSelectedSegments; currentSegmentViewIndex++) {
				SegmentComponent v = (SegmentComponent) seb_segments.getChildAt(currentSegmentViewIndex);
				boolean isSegmentSelected = (Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED);
				if (isSegmentSelected) {
					v.setTag(R.string.TAG_SEGMENT_IS_SELECTED,Boolean.valueOf(false));
					v.setQuestionColor(false);
				}
			}

			segmentsToRemove.clear();
			mLoggingUtils.logI("cleared selected segments");

			// Nulled here as well as in closeCab, so handleActionBar starts a new bar next time
			// however this one ended.
			mActionMode = null;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Children go first, then segments; both lists are cleared by their remove methods
			// before closeCab triggers onDestroyActionMode.
			if (item.getItemId() == R.id.dashboard_fragment__trash) {
				removeChildren();
				removeSegments();
				closeCab();

				// Marks segments for saving so onPause writes the shortened list to preferences
				// and Parse.
				setSaveSegments(true);
			}

			// Returning false means the click is not reported as handled; the bar has already been
			// closed above.
			return false;
		}
	};

	/**
	 * Sorts integers from highest to lowest, so removeChildren deletes from the end first.
	 */
	Comparator<Integer> highToLow = new Comparator<Integer>() {

		@Override
		public int compare(Integer x, Integer y) {
			return (y - x);
		}
	};

	/**
	 * Deleting from the highest position first keeps the other marked positions valid. For marks
	 * [1, 3], it removes 3 and then 1; ascending order would remove 1 first and shift the old row
	 * 3 to position 2.
	 */
	private void removeChildren() {
		int numberOfChildrenToRemove = selectedChildrenToDelete.size();
		if (numberOfChildrenToRemove > 0) {
			Collections.sort(selectedChildrenToDelete, highToLow);

			for (int currentChildToRemove = 0; currentChildToRemove < numberOfChildrenToRemove; currentChildToRemove++) {
				int indexToRemove = selectedChildrenToDelete.get(currentChildToRemove);
				ll_childContainer.removeViewAt(indexToRemove);
			}

			selectedChildrenToDelete.clear();
			mLoggingUtils.logI("cleared selected children");
		}
	}
	
	/**
	 * Ends the action bar if one is open; finish() leads to onDestroyActionMode, which clears all
	 * marks.
	 */
	private void closeCab() {
		if (mActionMode != null) {
			mLoggingUtils.logI("closing CAB");
			mActionMode.finish();
			mActionMode = null;
		} else {
			mLoggingUtils.logW("CAB is Null");
		}
	}

	/**
	 * Handles the add-segment button and the birth-date box, the two views that use this fragment
	 * as their click listener.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_profile__add_segment) {
			// Open list of segments
			Intent segmentListIntent = new Intent(getActivity(),SegmentsList.class);
			segmentListIntent.putExtra("selectedSegmentsId",segmentsChosenIDList);
			// Request code 190 is the one onActivityResult checks; the current ids go with the
			// request as "selectedSegmentsId".
			startActivityForResult(segmentListIntent,190);
		} else if (v.getId() == R.id.rl_profile__datebox) {
			// The birth date is marked for saving only when a date is set in the picker.
			openDatePickerDialog();
		}
	}

	/**
	 * Handles the result of the segment picker. The "segment" extra is a list of positions in the
	 * model's segment list, which replace the current selection.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLoggingUtils.logI("got back");

		if (requestCode == 190) {
			mLoggingUtils.logI("it's system segment");

			if (resultCode == getActivity().RESULT_OK) {
				mLoggingUtils.logI("result ok");
				if (data.hasExtra("segment")) {
					mLoggingUtils.logI("we have extra");
					ArrayList<Integer> segmentsPos = data.getIntegerArrayListExtra("segment");
					if (segmentsPos != null) {
						// Tells the next InitData, which runs in onResume right after this, not to
						// reload segments from preferences.
						gotBackFromSegmentsActivity = true;
						// The returned positions replace the whole selection; they are not merged
						// into it, and an empty pick is saved as no segments.
						clearAllSegments();
						setSaveSegments(true);
						mLoggingUtils.logI("got " + segmentsPos.size()+ " segments to add");

						for (int currentSegmentToAddIndex = 0; currentSegmentToAddIndex < segmentsPos.size(); currentSegmentToAddIndex++) {
							int segmentPos = segmentsPos.get(currentSegmentToAddIndex);

							// A position repeated in the result is added only once.
							if (segmentsChosenIDList != null && segmentsChosenIDList.contains(mModelData.getSegmentsList().get(segmentPos).getSegmentID())){
								mLoggingUtils.logE("segment already exist");
							} else {
								mLoggingUtils.logI("segment not in list - adding...");
								addSegmentToView(mModelData.getSegmentsList().get(segmentPos));
								addSegmentToList(mModelData.getSegmentsList().get(segmentPos));
								mLoggingUtils.logI("added segment to view and data list successfully. list now has "+ segmentsChosenIDList.size()+ " items");

								// Resets the selected flag on every segment in the model after
								// each addition.
								ClearSelectedSegments();

								setSaveSegments(true);

								// The list is written to preferences at once, not only on pause.
								HashSet<String> segmentsIdSet = new HashSet<String>();
								segmentsIdSet.addAll(segmentsChosenIDList);
								mPreferenceUtils.SaveStringSetToSharedPrefs("segmentsList",	segmentsIdSet);
							}
						}
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Empties the chosen ids and their views together, keeping the list and the views aligned.
	 */
	private void clearAllSegments() {
		if (segmentsChosenIDList.size() > 0)
			segmentsChosenIDList.clear();

		if (seb_segments.getChildCount() > 0)
			seb_segments.removeAllViews();
	}

	/**
	 * Sets the selected flag to false on each segment object in the model.
	 */
	private void ClearSelectedSegments() {
		mLoggingUtils.logI("clearing list of segments");
		int numOfSegments = mModelData.getSegmentsList().size();
		for (int currentSegmentIndex = 0; currentSegmentIndex < numOfSegments; currentSegmentIndex++) {
			mModelData.getSegmentsList().get(currentSegmentIndex).setSelected(false);
		}
	}

	private ArrayList<Integer> getSegmentsPositionFromId(
			ArrayList<String> segmentsIds) {
		ArrayList<Integer> segmentsPos = new ArrayList<Integer>();

		for (int currentIdIndex = 0; currentIdIndex < segmentsIds.size(); currentIdIndex++) {
			String segmentId = segmentsIds.get(currentIdIndex);
		}
		return segmentsPos;

	}

	/**
	 * Replaces the shown segments with the given model positions, clearing the ids and views first
	 * and skipping positions whose id is already added, so ids and views stay in the same order.
	 */
	private void addSegmentsToViewAndList(ArrayList<Integer> segmentsPos) {
		if (segmentsChosenIDList != null && segmentsChosenIDList.size() > 0)
			segmentsChosenIDList.clear();

		if (seb_segments != null && seb_segments.getChildCount() > 0)
			seb_segments.removeAllViews();

		for (int currentSegmentToAddIndex = 0; currentSegmentToAddIndex < segmentsPos.size(); currentSegmentToAddIndex++) {
			int segmentPos = segmentsPos.get(currentSegmentToAddIndex);

			if (segmentsChosenIDList != null && segmentsChosenIDList.contains(mModelData.getSegmentsList().get(segmentPos).getSegmentID())){
				mLoggingUtils.logE("segment already exist");
			} else {
				mLoggingUtils.logI("segment not in list - adding...");
				addSegmentToView(mModelData.getSegmentsList().get(segmentPos));
				addSegmentToList(mModelData.getSegmentsList().get(segmentPos));
				mLoggingUtils.logI("added segment to view and data list successfully. list now has "+ segmentsChosenIDList.size()+ " items");
			}
		}
	}

	/**
	 * Builds the view for one chosen segment, with its id, a selected flag starting false, and the
	 * system-segment flag in tags; the tags are what ToggleSelectSegment and onDestroyActionMode
	 * read.
	 */
	private void addSegmentToView(SegmentObject aSegmentObject) {
		// Create the component
		SegmentComponent tmpButton = new SegmentComponent(mContext,aSegmentObject.getSegmentName(), null, false, null, null, false);
		tmpButton.setSegmentObjectId(aSegmentObject.getSegmentID());

		tmpButton.setTag(R.string.TAG_SEGMENT_ID, aSegmentObject.getSegmentID()); // Segment ID
		tmpButton.setTag(R.string.TAG_SEGMENT_IS_SELECTED,Boolean.valueOf(false)); // SEGMENT_IS_SELECTED
		tmpButton.setTag(R.string.TAG_SYSTEM_SEGMENT, Boolean.valueOf(true)); // SYSTEM_SEGMENT
		tmpButton.setOnClickListener(listenerForSegments);

		seb_segments.addView(tmpButton);
	}

	/**
	 * Must be called together with addSegmentToView for the same segment, so that list and view
	 * indexes match for removeSegments.
	 */
	private void addSegmentToList(SegmentObject aSegment) {
		if (segmentsChosenIDList == null) {
			segmentsChosenIDList = new ArrayList<String>();
		}

		segmentsChosenIDList.add(aSegment.getSegmentID());

		mLoggingUtils.logI("segmentsChosen now contains: "+ segmentsChosenIDList.toString());
	}

	/**
	 * Switches a segment view between marked and unmarked, keeping its selected tag, its colour
	 * and its id in segmentsToRemove in step, then updates the action bar.
	 */
	private void ToggleSelectSegment(SegmentComponent v) {
		String theId = (String) v.getTag(R.string.TAG_SEGMENT_ID);

		int itemPos = -1;
		boolean isSegmentSelected = (Boolean) v.getTag(R.string.TAG_SEGMENT_IS_SELECTED);

		if (isSegmentSelected) {
			mLoggingUtils.logI("removing segment " + theId+ " from view and data");
			v.setQuestionColor(false);
			if (segmentsToRemove != null) {
				itemPos = segmentsToRemove.indexOf(theId);
				if (itemPos != -1) {
					mLoggingUtils.logI("removing segment at index "+ itemPos);
					segmentsToRemove.remove(itemPos);
				} else {
					mLoggingUtils.logE("segment not in selected list");
				}
			}
			v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, Boolean.valueOf(false));
		} else {
			mLoggingUtils.logI("adding segment " + theId+ " to view and data");
			v.setQuestionColor(true);
			if (segmentsToRemove == null) {
				mLoggingUtils.logI("creating new list for selected segments id's");
				segmentsToRemove = new ArrayList<String>();
			}
			mLoggingUtils.logI("adding segment id: " + theId);
			segmentsToRemove.add(theId);
			v.setTag(R.string.TAG_SEGMENT_IS_SELECTED, Boolean.valueOf(true));
		}

		handleActionBar();
	}

	/**
	 * Each segment view uses this listener, so a tap marks or unmarks the segment for removal.
	 */
	View.OnClickListener listenerForSegments = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mLoggingUtils.logD("click");
			SegmentComponent tmpButton = (SegmentComponent) v;
			ToggleSelectSegment(tmpButton);
		}
	};

	/**
	 * Removes each marked id from the chosen list and the view at the same index, which is only
	 * correct because list and views are kept in the same order.
	 */
	private void removeSegments() {
		if (segmentsToRemove != null) {
			int numberOfItemsToRemove = segmentsToRemove.size();

			if (numberOfItemsToRemove > 0) {
				mLoggingUtils.logI("got some system segments to remove");
				for (int currentSeg = 0; currentSeg < numberOfItemsToRemove; currentSeg++) {
					String theId = segmentsToRemove.get(currentSeg);
					int itemPos = segmentsChosenIDList.indexOf(theId);
					if (itemPos != -1) {
						mLoggingUtils.logI("found item to remove at index "+ itemPos);
						segmentsChosenIDList.remove(itemPos);
						// Removal happens by the current index of each id, so earlier removals in
						// this loop do not throw off later ones.
						seb_segments.removeViewAt(itemPos);
					} else {
						mLoggingUtils.logW("can't find segmentToRemove...");
					}
				}

				segmentsToRemove.clear();
			}
		}
	}

	/**
	 * Read by saveDataToSharedPrefs and SaveInfoToParse; set by onActivityResult and by the trash
	 * action.
	 */
	public boolean isSaveSegments() {
		return saveSegments;
	}

	public void setSaveSegments(boolean aSaveSegments) {
		this.saveSegments = aSaveSegments;
	}

	/**
	 * Only the refresh-from-Parse action is handled here; other actions just pass to the base
	 * class.
	 */
	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
		mLoggingUtils.logI("");

		if (action.equals(Constants.UIActions.uiaUserDataUpdatedFromParse)) {
			if (bSuccess) {
				// Preferences are refreshed first because InitData reads only from them; in the
				// other order the views would show the old values.
				updateSharedPrefsFromParse();

				InitData();
			} else {
				mLoggingUtils.logE("can't update user");
			}
		}

		super.onDataChange(action, bSuccess, data);
	}

	/**
	 * Opens the birth-date picker at the date held in c, and makes c the current date if it is
	 * still unset.
	 */
	private void openDatePickerDialog() {
		// check for current date
		int year;
		int month;
		int day;

		// After InitData, c is already set from the stored date (or from 0), so this branch only
		// runs if the picker opens before any reload.
		if (c == null) {
			c = Calendar.getInstance();

			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);

			c.set(Calendar.DAY_OF_MONTH, day);
		} else {
			// get current birth date
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		// Launch Date Picker Dialog
		DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				// Marks the birth date for saving and shows it as "<month name>, <day>, <year>";
				// monthOfYear is 0-based, so 2 shows March in an English locale.
				c.set(year, monthOfYear, dayOfMonth);
				saveBirthDate = true;

				String month = getMonth(monthOfYear);
				tv_profile__date.setText(month + ", " + dayOfMonth + ", "+ year);
			}
		};

		// The dialog is built once and reused on later opens.
		if (mDatePickerDialog == null) {
			mDatePickerDialog = new DatePickerDialog(mSelfContext, callback,year, month, day);
			// The latest date allowed is one day before now: 1000 * 60 * 60 * 24 is 86,400,000 ms.
			mDatePickerDialog.getDatePicker().setMaxDate(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24).getTime());
		}
		mDatePickerDialog.show();
	}

	/**
	 * Sets c to the stored birth date in milliseconds; when that is 0, c is at the epoch and the
	 * label shows "Enter date".
	 */
	private void setCalendarViewDate(long birthDate) {
		c = Calendar.getInstance();
		java.util.Date theBirthDate = new java.util.Date(birthDate);
		c.setTime(theBirthDate);

		String month = GeneralUtils.ConvertMonthNumberToString(c.get(Calendar.MONTH));
		month = getMonth(c.get(Calendar.MONTH));

		if (birthDate != 0)
			tv_profile__date.setText(month + ", "+ c.get(Calendar.DAY_OF_MONTH)+ ", "+ c.get(Calendar.YEAR));
		else {
			tv_profile__date.setText("Enter date");
		}
	}

	/**
	 * Returns the full month name for a 0-based month in the default locale; 0 to 11 are valid
	 * indexes.
	 */
	public String getMonth(int month) {
		return new DateFormatSymbols().getMonths()[month];
	}
}
