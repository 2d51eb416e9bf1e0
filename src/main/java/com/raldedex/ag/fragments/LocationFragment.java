/*
 * Shows Parse groups as map markers, either near the user's own location or around a place picked
 * from a Places autocomplete box, and opens a group dialog when a marker's info window is tapped.
 * onCreateView builds the views, the map, the listeners and the data in that order, then starts a
 * near-me search by calling onClick with the location button. Searches go out through mModelLogic
 * and their replies arrive later in onDataChange, which replaces listOfObject and redraws the
 * markers through addGroupsToMap. Camera moves schedule a delayed search on mHandler, and
 * setSearchingUi swaps the search bar for a progress bar while a request is out. markerToGroupHash
 * links each drawn marker to its group's object id so info-window taps can find the group.
 */
package com.raldedex.ag.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.components.DlgInfo;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.placesAPI.AutoCompleteTextViewGooglePlaces;
import com.raldedex.ag.utils.placesAPI.GetLatLngFromReference;
import com.raldedex.ag.utils.placesAPI.OnLatLngExtractedFromReference;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment is its own listener for the location button, marker taps and info-window taps. Its
 * lifecycle callbacks are forwarded to the MapView, which needs them to run.
 */
public class LocationFragment extends BaseFragment implements View.OnClickListener,
	GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener{

	//ui
	private MapView mapView;
	/**
	 * Views looked up in InitViews; setSearchingUi hides the button, the autocomplete box and the
	 * divider together and shows the progress bar in their place.
	 */
	private ImageButton iv_myLocation;
	private AutoCompleteTextViewGooglePlaces mAutoCompleteTextViewWhere;
	private ProgressBar pbLocation__myPlace;
	private TextView tv_location__message;
	private RelativeLayout rl_messageContainer;
	private View location__bar_vertical_devider;
	
	//map vars
	private double mLAT, mLONG;
	/**
	 * Set in InitMap from mapView.getMap() only when Play Services reports SUCCESS.
	 */
	private GoogleMap mMap;
	/**
	 * Latest search result; each successful reply in onDataChange replaces it rather than merging,
	 * and addGroupsToMap reads it.
	 */
	private ArrayList<ParseObject> listOfObject;
	/**
	 * Options of the markers drawn by the last addGroupsToMap call; used to build the bounds and
	 * as the padding divisor.
	 */
	private ArrayList<MarkerOptions> markers;
	/**
	 * True only after the SUCCESS branch of InitMap; addGroupsToMap returns at once while it is
	 * false.
	 */
	private boolean isMapLoaded = false;
	/**
	 * Root view width divided by marker count, capped at twice 150dp in pixels; for example a
	 * width of 1080 with 3 markers gives 360.
	 */
	private int padding;
	private View rootView;
	/**
	 * Camera target last reported to searchForGroupsInLocation; the delayed search reads this and
	 * mCurrentMapLocationLong when it runs, not when it was posted.
	 */
	private double mCurrentMapLocationLat;
	private double mCurrentMapLocationLong;
	/**
	 * 10 when the camera zoom is above 11.5, otherwise 20; passed as-is to getGroupsInLocation.
	 */
	private int radius;
	
	//Time delayer search.
	private Handler mHandler;
	private Runnable searchForGroupsInParse;
	/**
	 * Delay in milliseconds before a camera-driven search runs.
	 */
	private int intervalToSearchInParse = 2400;
	/**
	 * Keys are the Marker objects returned by addMarker; values are group object ids that
	 * onInfoWindowClick casts back to String.
	 */
	private HashMap<Marker, Object> markerToGroupHash;
	
	@Override
	public void onResume() {
		// MapView needs onResume forwarded; the title is set again on each resume.
		mapView.onResume();
		getActivity().getActionBar().setTitle(getResources().getString(R.string.location__title));
		super.onResume();
	}
	
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dashboard_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The search item opens the right slider; the item is still passed on to super.
			case R.id.dashboard_fragment__search:
				((MainActivity)getActivity()).toggleRightSlider();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored because InitViews and InitMap both look up their views through rootView, so it
		// must be set first.
		rootView = inflater.inflate(R.layout.fragment_location, container, false);
		
		InitViews();
		((MainActivity)getActivity()).showTopNavigationBar(true);
		((MainActivity)getActivity()).setupRightDrawer();
		setHasOptionsMenu(true);
		// InitMap must run before InitListeners, which calls mMap.setOnMarkerClickListener and
		// needs mMap to be set.
		InitMap(savedInstanceState);
		InitListeners();
		InitData();
		// Simulates a tap on the my-location button so a search starts as soon as the view is
		// built; it must come after InitMap, InitListeners and InitData because onClick uses mMap
		// and the model.
		onClick(iv_myLocation);
		return rootView;
	}

	private void InitData() {
		listOfObject = new ArrayList<ParseObject>();
		// Created on the thread running onCreateView, so posted searches run on that thread's
		// looper.
		mHandler = new Handler();
		markerToGroupHash = new HashMap<Marker, Object>();
		// Reads the camera fields and radius at run time, so a post delayed through several camera
		// moves still searches the latest position.
		searchForGroupsInParse = new Runnable() {
			@Override
			public void run() {
				mLoggingUtils.logD("searching in parse with " + mCurrentMapLocationLat + mCurrentMapLocationLong + radius);
				mModelLogic.getGroupsInLocation(mCurrentMapLocationLat, mCurrentMapLocationLong, radius);				
			}
		};
	}

	/**
	 * Set by InitViews; setSearchingUi changes nothing while it is false.
	 */
	private boolean hasUi = false;
	private void InitViews() {
		iv_myLocation = (ImageButton) rootView.findViewById(R.id.iv_myLocation);
		mAutoCompleteTextViewWhere = (AutoCompleteTextViewGooglePlaces) rootView.findViewById(R.id.autoCompleteTextViewGooglePlacesLocation);
		pbLocation__myPlace = (ProgressBar) rootView.findViewById(R.id.location__pb_myPlace);
		location__bar_vertical_devider = (View) rootView.findViewById(R.id.location__bar_vertical_devider);
		rl_messageContainer = (RelativeLayout) rootView.findViewById(R.id.rl_location__messagesBar);
		tv_location__message = (TextView) rootView.findViewById(R.id.tv_location__message);
		hasUi = true;
	}
	
	private void InitListeners() {
		iv_myLocation.setOnClickListener(this);
		mAutoCompleteTextViewWhere.setOnKeyListener(autoCompleteWhereKeyListener);
		mAutoCompleteTextViewWhere.setOnItemClickListener(autoCompleteItemClickListener);
		// Removing first keeps the watcher attached only once even if this runs again on the same
		// view.
		mAutoCompleteTextViewWhere.removeTextChangedListener(cancelCurrentLocationSearchTextWatcher);
		mAutoCompleteTextViewWhere.addTextChangedListener(cancelCurrentLocationSearchTextWatcher);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		// addGroupsToMap can later replace this with a one-shot listener that sets itself to null,
		// which also removes this one.
		mMap.setOnCameraChangeListener(searchForGroupsInLocation);
	}
	
	/**
	 * Schedules a delayed group search around the camera position
	 */
	GoogleMap.OnCameraChangeListener searchForGroupsInLocation = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition cameraPos) {
			mLoggingUtils.logD("position: " + cameraPos.target.latitude + cameraPos.target.longitude + " ZOOM: " + cameraPos.zoom);
			mCurrentMapLocationLat = cameraPos.target.latitude;
			mCurrentMapLocationLong = cameraPos.target.longitude;
			
			// Example: zoom 12 gives radius 10; zoom exactly 11.5 is not greater, so radius is 20.
			if (cameraPos.zoom > 11.5) {
				radius = 10;
			}else {
				radius = 20;
			}
			// Removing the pending post before reposting means a search runs only after the camera
			// has stayed still for intervalToSearchInParse, 2400 ms.
			mHandler.removeCallbacks(searchForGroupsInParse);
			mHandler.postDelayed(searchForGroupsInParse, intervalToSearchInParse);
		}
	};
	
	private View.OnKeyListener autoCompleteWhereKeyListener = new View.OnKeyListener(){
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter only hides the keyboard; returning false lets the view still handle the key
			// itself.
			if (keyCode == KeyEvent.KEYCODE_ENTER){
				hideKeyboard();
			}
			return false;
		}
	};
	
	private AdapterView.OnItemClickListener autoCompleteItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
			hideKeyboard();
			// Searching is turned off before setText writes the description and turned back on
			// only after the lookup has been started.
			mAutoCompleteTextViewWhere.setKeepSearching(false);
			//get reference
			HashMap<String, String> hm = (HashMap<String, String>) mAutoCompleteTextViewWhere.getAdapter().getItem(position);
			mLoggingUtils.logI("User selected a place: " + hm.get("description") + ", now searching for the position");
			//this place's name put into the auto complete text view to show to the user:
			mAutoCompleteTextViewWhere.setText(hm.get("description"));
			
			//search for the place reference in google place details api:
			String reference = hm.get("reference");
			// Runs the Places lookup in the background; the result comes back in
			// autoCompleteTextViewItemChoosed.
			new GetLatLngFromReference(autoCompleteTextViewItemChoosed).execute(reference);
			mAutoCompleteTextViewWhere.setKeepSearching(true);
			// With inAutoComplete false and a null message, the message bar shows the general
			// searching string.
			setSearchingUi(true, null, false);
		}
	};

	/**
	 * Callback from the "autoCompleteItemClickListener"
	 */
	private OnLatLngExtractedFromReference autoCompleteTextViewItemChoosed = new OnLatLngExtractedFromReference(){
		@Override
		public void action(String address, LatLng latlng) {
			mLoggingUtils.logI("Found the position: " + latlng.latitude + ", " + latlng.longitude);
			// Animating the camera also fires the camera listener, if still set, which schedules
			// its own delayed search after this direct one.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14.0f));
			mModelLogic.getGroupsInLocation(latlng.latitude, latlng.longitude, 20);
		}
	};
	
	/**
	 * Restores the search hint once the text changes
	 */
	TextWatcher cancelCurrentLocationSearchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
		@Override
		public void afterTextChanged(Editable s) {
			// Fires on any edit, including setSearchingUi's setText(""), which is why that method
			// sets its own hint only after clearing the text.
			mAutoCompleteTextViewWhere.setHint(getString(R.string.group__rightSlider_search));
		}
	};
	
	/**
	 * Map initialization when navigating to this fragment
	 */
	private void InitMap(Bundle argBundle) {
		try {
			// A failure here is only logged; the availability check below still decides whether
			// the map is built.
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			mLoggingUtils.logE("Could not initialize google play");
		}

		switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())) {
		case ConnectionResult.SUCCESS:
			mapView = (MapView) rootView.findViewById(R.id.map);
			mapView.onCreate(argBundle);
			// Set before the null check on mapView, so a SUCCESS result marks the map as loaded.
			isMapLoaded = true;
			if (mapView != null) {
				mMap = mapView.getMap();
				// The built-in my-location button is hidden; iv_myLocation provides that action
				// instead.
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				mMap.setMyLocationEnabled(true);
				// Each fix updates the model's location; the first one also starts the near-me
				// search.
				mMap.setOnMyLocationChangeListener(myLocationChangeListener);
				
				mLoggingUtils.logD("SEARCHINGGGGG NOWWW INITT");
				// With no fix yet this only logs, and the first fix reaches searchCurrentLocation
				// again through myLocationChangeListener.
				searchCurrentLocation();
			}
			break;
		case ConnectionResult.SERVICE_MISSING:
			isMapLoaded = false;
			mLoggingUtils.logE("Map service is missing");
			Toast.makeText(getActivity(), "SERVICE MISSING", Toast.LENGTH_SHORT).show();
			break;

		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			isMapLoaded = false;
			mLoggingUtils.logE("Map service requiring update");
			Toast.makeText(getActivity(), "UPDATE REQUIRED", Toast.LENGTH_SHORT).show();
			break;

		default: 
			Toast.makeText(getActivity(), GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()), Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * False until a location fix has started a near-me search; onClick resets it so the next fix
	 * searches again.
	 */
	private boolean foundGroups;
	
	GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
		
		@Override
		public void onMyLocationChange(Location location) {
			mLoggingUtils.logI("myLocationChangeListener: " + location.getLatitude() + ", " + location.getLongitude());
			mModelData.setCurrentLocation(location);
			
			if ( !foundGroups) {
				searchCurrentLocation();
				foundGroups = true;
			}		
		}
	};
	
	/**
	 * If the model has no location but the map does, copies the map's fix into the model and calls
	 * itself once more, which then takes the first branch. Otherwise jumps the camera to zoom 10
	 * without animation and asks for groups near the user; the reply arrives as
	 * uiaGotGroupsNearMe.
	 */
	private void searchCurrentLocation() {
		Location location = mModelData.getCurrentLocation(); 
		if (location != null) {
			mLoggingUtils.logD("SEARCHING LOCATION");
			setSearchingUi(true, getString(R.string.location__searching_near_me), false);
			CameraUpdate beginLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
											location.getLongitude()), 10.0f);
			mMap.moveCamera(beginLocation);
			mModelLogic.getGroupNearMe();
		} else { 
			mLoggingUtils.logD("location in model is null, try and use location from map");
			if (mMap.getMyLocation() != null) {
				mLoggingUtils.logI("location in map is valid, seting location");
				mModelData.setCurrentLocation(mMap.getMyLocation());
				searchCurrentLocation();
			} else {
				mLoggingUtils.logW("Map location is null");
			}
		}
	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
		// Two search replies differ only in camera handling: a location search lets addGroupsToMap
		// fit the markers, a near-me search centres on the user.
		if (action.equals(Constants.UIActions.uiaGotGroupsInLocation)) {
			// Searching ends on any reply, a failed one too; it comes first because it hides the
			// message bar.
			setSearchingUi(false, null, false);
			if (bSuccess && data != null) {
				@SuppressWarnings("unchecked")
				ArrayList<ParseObject> groupsInLocation = 
					(ArrayList<ParseObject>)data.getSerializableExtra("groupsInLocation");

				if (groupsInLocation != null) {
					// Replaced only when the reply carries a non-null list; a failed or empty
					// reply keeps the old markers on the map.
					listOfObject = groupsInLocation;
					
					if (listOfObject.size() > 0) {
						// true lets addGroupsToMap fit the camera around all found markers.
						addGroupsToMap(true);
					}

					if (listOfObject.size() > 0) {
						setMessage("Found " + listOfObject.size() + " Groups", true);
					}else {
						setMessage("No groups found in this location", true);
					}
				}
			}
		}else if (action.equals(Constants.UIActions.uiaGotGroupsNearMe)) {
			// Runs even when the request failed, so the progress bar never stays visible after a
			// near-me reply; it comes first because it hides the message bar.
			setSearchingUi(false, null, false);
			if (bSuccess && data != null) {
				@SuppressWarnings("unchecked")
				ArrayList<ParseObject> groupsInLocation = 
					(ArrayList<ParseObject>)data.getSerializableExtra("groupsInLocation");

				if (groupsInLocation != null) {
					listOfObject = groupsInLocation;
					
					if (listOfObject.size() > 0) {
						// false skips the bounds fit; the camera is moved to the user's own
						// location at zoom 12 instead.
						addGroupsToMap(false);
						//move to current location
						if (mModelData.getCurrentLocation() != null) {
							CameraUpdate beginLocation; 
							beginLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(mModelData.getCurrentLocation().getLatitude(),
											mModelData.getCurrentLocation().getLongitude()), 12.0f);
							mMap.animateCamera(beginLocation);
						}
					}
	
					// Shown even when the list is empty, giving "0 Groups in your location".
					setMessage(listOfObject.size() + " Groups in your location", true);
				}
			}
		}else if (action.equals(Constants.UIActions.uiaJoiningGroupFinished)) {
			// Hides the preloader shown when a join was started from either dialog.
			enablePreloader(false);
		}
		super.onDataChange(action, bSuccess, data);
	}

	/**
	 * With dismissOnClick false the click listener is cleared, so a tap-to-hide listener set by an
	 * earlier message does not stay attached.
	 */
	private void setMessage(String message, boolean dismissOnClick) {
		tv_location__message.setText(message);
		rl_messageContainer.setVisibility(View.VISIBLE);
		if (dismissOnClick)
			rl_messageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rl_messageContainer.setVisibility(View.GONE);
				}
			});
		else rl_messageContainer.setOnClickListener(null);
	}

	/**
	 * Clears the map and the marker list, adds one marker per group in listOfObject, and records
	 * each marker's group id. It then gathers all marker positions into bounds and, when the
	 * padding is positive, registers a one-shot camera listener that fits those bounds if
	 * moveCamera is true. An empty list leaves the map as it was.
	 */
	private void addGroupsToMap(final boolean moveCamera) {
		if (!isMapLoaded) {
			return;
		}
		mLoggingUtils.logI("");
		int allGroupsSearchResultSize = listOfObject.size();
		if (allGroupsSearchResultSize > 0) {
			mLoggingUtils.logI("adding " + allGroupsSearchResultSize + " markers of allGroups to map");
			if (markers == null) {
				markers = new ArrayList<>();
			} else {
				markers.clear();
			}

			if (mMap != null) mMap.clear();

			for (int i = 0; i < allGroupsSearchResultSize; i++) {
				final ParseObject currentGroup = listOfObject.get(i);

				// Each group is expected to carry a "location" geo point, a "groupName", a
				// "locationString" and a "groupDescription".
				final ParseGeoPoint theLocation = currentGroup.getParseGeoPoint("location");

				final String theGroupName = currentGroup.getString("groupName");
				final String theLocationName = currentGroup.getString("locationString");
				final String theDescription = currentGroup.getString("groupDescription");

				LatLng mLatLng = new LatLng(theLocation.getLatitude(), theLocation.getLongitude());

				final MarkerOptions currentMarker = new MarkerOptions()
						.position(mLatLng)
						.title("\u200e" + theGroupName + " - " + theLocationName)
						.snippet("\u200E" + theDescription);

				final Marker m = mMap.addMarker(currentMarker);

				markerToGroupHash.put(m, currentGroup.getObjectId());

				// Each new animation interrupts the previous one, so the camera heads for the last
				// group in the list.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng,12.0f));

				markers.add(currentMarker);
			}

			// Zero if the root view has not been laid out yet, which makes padding zero and skips
			// the bounds fit below.
			int width = rootView.getWidth();

			final LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (final MarkerOptions m : markers) {
				builder.include(m.getPosition());
			}

			padding = width / markers.size();
			
			// Cap in pixels: 150dp converted for this screen, doubled.
			int maximum_padding = GeneralUtils.convertDpToPixel(mSelfContext, 150)*2;
			if (padding > maximum_padding) {
				mLoggingUtils.logW("Map padding is too big, using maximum padding size");
				padding = maximum_padding;
			}

			// padding only decides whether the listener is registered; the fit itself uses a fixed
			// 5-pixel margin.
			if (padding > 0) {
				mLoggingUtils.logD("padding: " + padding);
				// Fires on the next camera change, such as the animation started in the loop, then
				// removes itself by setting the camera listener to null.
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					
					@Override
					public void onCameraChange(CameraPosition position) {
						mLoggingUtils.logD("HEEEELLO");
						if (moveCamera) mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 5));
						mMap.setOnCameraChangeListener(null);
					}
				});
				
			}
			return;
		}
		mLoggingUtils.logI("no results to show..");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Forwarded after super so the MapView can release its resources.
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
			case R.id.iv_myLocation:
				if (mModelData.getCurrentLocation() == null || mModelData.getCurrentLocation().getLatitude() == 0 ||
						mModelData.getCurrentLocation().getLongitude() == 0) {
					if (mMap.getMyLocation() != null){
						mMap.setOnMyLocationChangeListener(myLocationChangeListener);
						setSearchingUi(true, "Current Location", true);
						mModelLogic.getGroupsInLocation(mMap.getMyLocation().getLatitude(), 
								mMap.getMyLocation().getLongitude(), 50);
						mModelData.setCurrentLocation(mMap.getMyLocation());
					}
					mApp.showCustomToast(getActivity(), "Waiting for current location...", -1);
					foundGroups = false;
				}else {
					setSearchingUi(true, "Current Location", true);
					mModelLogic.getGroupNearMe();
				}
				
				break;
			default:
				break;
		}
	}

	/**
	 * While searching, the location button's click listener is removed, so no second search can
	 * start until a reply calls this with false. The message goes either to the message bar or,
	 * when inAutoComplete is true, into the autocomplete hint.
	 */
	private void setSearchingUi(boolean bSearching, String message, boolean inAutoComplete) {
		if (!hasUi) return;

		iv_myLocation.setOnClickListener(bSearching ? null : this);
		iv_myLocation.setVisibility(bSearching ? View.GONE : View.VISIBLE);
		mAutoCompleteTextViewWhere.setVisibility(bSearching ? View.GONE : View.VISIBLE);
		location__bar_vertical_devider.setVisibility(bSearching ? View.GONE: View.VISIBLE);
		pbLocation__myPlace.setVisibility(bSearching ? View.VISIBLE : View.GONE);
		if (!inAutoComplete) {
			tv_location__message.setText(message == null ? getString(R.string.ag_general__searching) : message);
			rl_messageContainer.setVisibility(bSearching ? View.VISIBLE : View.GONE);
		}else {
			rl_messageContainer.setVisibility(View.GONE);
			mAutoCompleteTextViewWhere.setText("");
			// Set after setText(""), because clearing the text fires the text watcher, which
			// resets the hint.
			mAutoCompleteTextViewWhere.setHint(message == null ? getString(R.string.ag_general__searching) : message);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		mLoggingUtils.logD("");
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker m) {
		mLoggingUtils.logD("");
		// Markers not in the hash give null and are ignored; a group already loaded in the model
		// gets the full dialog, otherwise a dialog built from the id alone.
		String groupID = (String) markerToGroupHash.get(m);
		if (groupID != null) {
			final GroupObject currentGroup = mModelLogic.getGroupObject(groupID);
			if (currentGroup == null) {
				showDialogWithNoData(groupID);
			}else {
				showDialogWithGroupObject(currentGroup);
			}
		}
	}
	
	/**
	 * Join closes the dialog, shows the preloader and asks the model to join;
	 * uiaJoiningGroupFinished in onDataChange hides the preloader. Enter opens GroupFragment with
	 * the group id and name as arguments.
	 */
	private void showDialogWithGroupObject(final GroupObject theGroup) {
		final DlgInfo mDlg = new DlgInfo(mSelfContext, theGroup, true);
		mDlg.setOnGroupInfoDlgClickListener(new DlgInfo.onGroupInfoDlgConfirm() {

			@Override
			public void onJoinClicked(String groupID) {
				mDlg.cancel();
				enablePreloader(true);
				mModelLogic.joinGroup(groupID);
			}
			
			@Override
			public void onEnterClicked(String groupId, String groupName) {
				mDlg.cancel();
				GroupFragment frag = new GroupFragment();
				Bundle params = new Bundle();
				params.putString("groupID", groupId);
				params.putString("groupName", groupName);
				frag.setArguments(params);
				performTransaction(frag);
			}
		});
		mDlg.show();
	}

	private void showDialogWithNoData(final String groupID) {
		// The id-only dialog offers just a join through its yes button, with the same preloader
		// handling as the full dialog.
		final DlgInfo mDlg = new DlgInfo(mSelfContext, groupID);
		mDlg.getBtnYes().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDlg.cancel();
				enablePreloader(true);
				mModelLogic.joinGroup(groupID);
			}
		});
		mDlg.show();
	}
}
