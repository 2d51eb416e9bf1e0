/*
 * ModelData holds app-wide shared state in one lazily created instance: message, comment,
 * notification, search-result and drawer lists, plus flags and counters, with a list adapter built
 * over most of those lists at creation time. getInstance(Context) must run before the no-argument
 * getInstance, which otherwise returns null. Screens register IUIUpdateInterface listeners, and
 * fireUpdateChange delivers each event to them on the main thread, re-posting itself there when
 * called from another thread. Shared preferences supply the selected background index when the
 * model is built, and they store the last accepted location as a comma-separated string that can
 * be read back.
 */
package com.raldedex.ag.model;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.raldedex.ag.R;
import com.raldedex.ag.adapters.CommentsAdapter;
import com.raldedex.ag.adapters.GroupChatListAdapter;
import com.raldedex.ag.adapters.NavDrawerListAdapter;
import com.raldedex.ag.adapters.NotificationListAdapter;
import com.raldedex.ag.adapters.PrivateChatsListAdapter;
import com.raldedex.ag.adapters.PrivateGroupsSearchResultsListAdapter;
import com.raldedex.ag.adapters.SearchResultsListAdapterAllGroups;
import com.raldedex.ag.adapters.SearchResultsListAdapterMyGroups;
import com.raldedex.ag.adapters.SegmentListAdapter;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Getters return the live lists held here rather than copies, so any caller that adds to or clears
 * a list changes the data every other holder of that list sees.
 */
public class ModelData {

	/**
	 * Set only by getInstance(Context); it stays null until that first call.
	 */
	private static ModelData ref;

	/**
	 * Never creates the instance, so it returns null when called before getInstance(Context).
	 */
	public static ModelData getInstance() {
		return ref;
	}

	/**
	 * Only the first call builds the model; later calls ignore aContext and return the same
	 * object, so the context given first is the one used for adapters, preferences and the main
	 * looper for as long as ref lives.
	 */
	public static ModelData getInstance(Context aContext) {
		if (ref == null) {
			ref = new ModelData(aContext);
		}
		return ref;
	}

	// ///////////////////////////////////////////////////////////////////////////

	private Context mContext;

	/**
	 * This list and the comments list below are each handed to their adapter in ClearModel, so the
	 * list and its adapter start out holding the same object.
	 */
	private ArrayList<GroupMessage> mChatMessages;
	private GroupChatListAdapter mChatAdapter;
	private ArrayList<GroupMessage> mComments;
	private CommentsAdapter mCommentsAdapter;

	/**
	 * Coupon messages get their own GroupChatListAdapter, built with true as the last argument
	 * where the main chat adapter gets false.
	 */
	private ArrayList<GroupMessage> mCouponsMessages;
	private GroupChatListAdapter mCouponsChatAdapter;

	private ArrayList<NotificationObject> mNotificationsList;
	private NotificationListAdapter mNotificationsAdapter;

	/**
	 * setCurrentFragment keeps these two apart: the current name may be cleared to "", while the
	 * last name only ever takes non-empty values.
	 */
	private String mCurrentFragment;
	private String mLastFragment;

	private String mCurrentChatGroupId;
	private ParseUser mMe;
	/**
	 * Registered listeners in registration order; registerUIUpdateChange keeps it free of
	 * duplicates.
	 */
	private ArrayList<IUIUpdateInterface> mUIUpdateInterfaces;

	// flag that states if the current group is private or not
	private boolean isPrivateGroup;

	// flag that indicates if in left drawer menu is open
	private boolean isLeftDrawerOpen;
	private boolean isRightDrawerOpen;
	private boolean isConnectedToNetwork;
	private boolean hasGroupNameChanged;
	private String newGroupName;

	// temp collection of banned groups data
	private ArrayList<String> mTmpBannedGroupIds;

	// tutorial flag
	private boolean inTutorial;

	// current displayed group object
	private GroupObject mCurrentGroup;

	// flag that states if the user is an admin for the current group
	private boolean isAdminForCurrentGroup;

	// save screen width and screen height for use in the app
	private int screenWidth, screenHeight;

	/**
	 * Both single drawer items start null in ClearModel and are only filled by their setters.
	 */
	private NavDrawerItem couponsDrawerItem;
	private NavDrawerItem notificationDrawerItem;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private ArrayList<NavDrawerItem> navDrawerItemsOnlyPrivateGroups;
	/**
	 * One map shared by sliderAdapterLeft, listAdapterPrivateGroups and mPrivateChatsListAdapter,
	 * all built over it in ClearModel.
	 */
	private HashMap<String, List<GroupObject>> mPrivateGroupsMenuItems;
	private NavDrawerListAdapter sliderAdapterLeft;
	private NavDrawerListAdapter listAdapterPrivateGroups;
	private PrivateChatsListAdapter mPrivateChatsListAdapter;

	/**
	 * mGotSystemSegmentsFromParse starts false and is only changed through its setter;
	 * segmentListAdapter is built over segmentsList.
	 */
	private ArrayList<SegmentObject> segmentsList;
	private boolean mGotSystemSegmentsFromParse;
	private SegmentListAdapter segmentListAdapter;

	/**
	 * Unlike the other adapters, these two receive only the context in ClearModel and no list.
	 */
	private SearchResultsListAdapterMyGroups searchResultMyGroupListAdapter;
	private SearchResultsListAdapterAllGroups searchResultAllGroupListAdapter;

	private PrivateGroupsSearchResultsListAdapter privateGroupsListAdapter;

	private ArrayList<ParseObject> searchResultsMyGroups;
	private ArrayList<ParseObject> searchResultsAllGroups;

	// collection of all objects of private groups
	private ArrayList<GroupObject> searchResultsPrivateGroups;

	private ArrayList<ParseObject> searchResultsUsers;

	private ArrayList<GroupObject> myGroupsObjects;
	private ArrayList<GroupObject> allGroupsObjects;
	private ArrayList<GroupObject> myPrivateGroupsObjects;

	/**
	 * The four averages start at 0 and are only stored here; nothing in this class computes them.
	 */
	private int averageSizeMyGroups;
	private int averageHotnessMyGroups;
	private int averageSizeAllGroups;
	private int averageHotnessAllGroups;

	private ArrayList<ParseObject> selectedUsersGroups;
	private ArrayList<String> selectedUsersGroupsIds;

	private boolean isQuiltList;

	/// counters of different notification numbers
	private int mNumOfChats, mNumOfUsers, mNumOfChatsNearby;

	// list containing available background options
	private ArrayList<Integer> mListOfBackgroundOptions, mListOfBackgroundOptionsThumbs;
	private ArrayList<Integer> mListOfUserIcons;
	// index of current selected background
	private int mSelectedBackgroundIndex;

	/// current location
	private Location mCurrentLocation;

	// refs to notifications fragment and dashboard fragment
	private Fragment notificationFrag;
	private Fragment dashboardFrag;

	/**
	 * Starts null; only setQuerySearchUsers assigns it.
	 */
	private ParseQuery<ParseObject> querySearchUsers;

	/**
	 * Private, so the only way to build the model is getInstance(Context).
	 */
	private ModelData(Context aContext) {
		mContext = aContext;
		// The context must be stored first, because ClearModel passes mContext to every adapter
		// and to PreferenceUtils.
		ClearModel();
	}

	// NOTE: this is not a Singleton clear!
	private void ClearModel() {
		// Each list is created before the adapter that takes it, since an adapter built earlier
		// would receive null instead of the list.
		this.mTmpBannedGroupIds = new ArrayList<String>();
		this.mGotSystemSegmentsFromParse = false;
		this.segmentsList = new ArrayList<SegmentObject>();
		this.searchResultsMyGroups = new ArrayList<ParseObject>();
		this.searchResultsAllGroups = new ArrayList<ParseObject>();

		this.searchResultsUsers = new ArrayList<ParseObject>();

		this.searchResultsPrivateGroups = new ArrayList<GroupObject>();

		this.averageHotnessMyGroups = 0;
		this.averageSizeMyGroups = 0;
		this.averageHotnessAllGroups = 0;
		this.averageSizeAllGroups = 0;
		this.isQuiltList = false;
		this.mChatMessages = new ArrayList<GroupMessage>();
		mComments = new ArrayList<GroupMessage>();

		// The adapter receives the same mChatMessages object created just above, so the two start
		// out as one shared list.
		this.mChatAdapter = new GroupChatListAdapter(mContext,
				mChatMessages, false);
		mCommentsAdapter = new CommentsAdapter(mContext, mComments);

		mCouponsMessages = new ArrayList<GroupMessage>();
		// getCouponsMessages returns mCouponsMessages, so the assignment on the line above has to
		// come first or this adapter would get null.
		mCouponsChatAdapter = new GroupChatListAdapter(mContext,
				this.getCouponsMessages(), true);

		mNotificationsList = new ArrayList<NotificationObject>();
		mNotificationsAdapter = new NotificationListAdapter(mContext,
				mNotificationsList);

		// Empty strings mean no fragment and no chat group; setCurrentFragment never copies ""
		// into mLastFragment.
		this.mCurrentFragment = "";
		this.mLastFragment = "";
		this.mCurrentChatGroupId = "";

		this.mUIUpdateInterfaces = new ArrayList<IUIUpdateInterface>();

		this.mMe = null;

		this.isAdminForCurrentGroup = false;
		this.isPrivateGroup = false;
		this.isRightDrawerOpen = false;
		this.isLeftDrawerOpen = false;
		this.isConnectedToNetwork = false;
		this.hasGroupNameChanged = false;
		this.inTutorial = false;
		this.newGroupName = "";
		this.mCurrentGroup = null;

		// -1 marks a screen size that has not been set yet; only the two setters change it.
		this.screenWidth = -1;
		this.screenHeight = -1;

		this.navDrawerItems = new ArrayList<NavDrawerItem>();
		this.navDrawerItemsOnlyPrivateGroups = new ArrayList<NavDrawerItem>();
		this.couponsDrawerItem = null;
		this.notificationDrawerItem = null;
		this.mPrivateGroupsMenuItems = new HashMap<String, List<GroupObject>>();
		// Both navigation adapters are built over the same mPrivateGroupsMenuItems map; the second
		// is also built over navDrawerItemsOnlyPrivateGroups.
		this.sliderAdapterLeft = new NavDrawerListAdapter(mContext,
				navDrawerItems, mPrivateGroupsMenuItems);
		this.listAdapterPrivateGroups = new NavDrawerListAdapter(mContext,
				this.navDrawerItemsOnlyPrivateGroups, mPrivateGroupsMenuItems);

		// Built over the same private-group list and map as listAdapterPrivateGroups.
		this.mPrivateChatsListAdapter = new PrivateChatsListAdapter(mContext,
				this.navDrawerItemsOnlyPrivateGroups, mPrivateGroupsMenuItems);

		// Relies on segmentsList having been created near the top of this method.
		segmentListAdapter = new SegmentListAdapter(mContext,
				this.getSegmentsList());

		searchResultAllGroupListAdapter = new SearchResultsListAdapterAllGroups(
				mContext);
		searchResultMyGroupListAdapter = new SearchResultsListAdapterMyGroups(
				mContext);
		// Relies on searchResultsPrivateGroups having been created earlier in this method.
		privateGroupsListAdapter = new PrivateGroupsSearchResultsListAdapter(
				mContext, this.getSearchResultsPrivateGroups());

		myGroupsObjects = new ArrayList<GroupObject>();
		allGroupsObjects = new ArrayList<GroupObject>();
		myPrivateGroupsObjects = new ArrayList<GroupObject>();

		selectedUsersGroups = new ArrayList<ParseObject>();
		selectedUsersGroupsIds = new ArrayList<String>();

		mNumOfChats = 0;
		mNumOfChatsNearby = 0;
		mNumOfUsers = 0;

		// The background lists are built before the saved index is read; that index is meant as a
		// position in those lists, and its key is spelled "selectedBackround" in preferences.
		this.inflateBackgroundOptions();
		this.mSelectedBackgroundIndex = PreferenceUtils.getSingletonObject(
				mContext).GetIntFromSharedPrefs("selectedBackround");
		
		this.inflateUserIcons();

		// The three comment-fragment fields start as "", not null.
		setCurrentCommentFragmentParentId("");
		setCurrentCommentFragmentParentGroupId("");
		setCurrentCommentFragmentParentGroupName("");
	}

	/**
	 * Fills two parallel lists of 11 entries, so the entry at one index in the first list pairs
	 * with the entry at the same index in the thumbs list; index 0 is a color resource in both,
	 * index 1 is the same drawable in both, and from index 2 on each background has its own
	 * thumbnail.
	 */
	private void inflateBackgroundOptions() {
		mListOfBackgroundOptions = new ArrayList<Integer>();
		mListOfBackgroundOptions.add(R.color.list_background);
		mListOfBackgroundOptions.add(R.drawable.background_10_solid);
		mListOfBackgroundOptions.add(R.drawable.background_1);
		mListOfBackgroundOptions.add(R.drawable.background_2);
		mListOfBackgroundOptions.add(R.drawable.background_3);
		mListOfBackgroundOptions.add(R.drawable.background_4);
		mListOfBackgroundOptions.add(R.drawable.background_5);
		mListOfBackgroundOptions.add(R.drawable.background_6);
		mListOfBackgroundOptions.add(R.drawable.background_7);
		mListOfBackgroundOptions.add(R.drawable.background_8);
		mListOfBackgroundOptions.add(R.drawable.background_9);
		
		mListOfBackgroundOptionsThumbs = new ArrayList<Integer>();
		mListOfBackgroundOptionsThumbs.add(R.color.list_background);
		mListOfBackgroundOptionsThumbs.add(R.drawable.background_10_solid);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_1_thunb);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_2_thunb);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_3_thunb);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_4_thunb);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_5_thunb);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_6_thunb);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_7_thunb);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_8_thunb);
		mListOfBackgroundOptionsThumbs.add(R.drawable.back_seam_9_thunb);
	}
	
	/**
	 * Builds one flat list of 90 drawable ids: the head icon at position 0, then groups of 10, 9,
	 * 10, 10, 18, 19 and 13 entries in the order added.
	 */
	private void inflateUserIcons() {
		mListOfUserIcons = new ArrayList<Integer>();
		mListOfUserIcons.add(R.drawable.ag_ic_head);
		
		mListOfUserIcons.add(R.drawable.face_boy_image_1);
		mListOfUserIcons.add(R.drawable.face_boy_image_2);
		mListOfUserIcons.add(R.drawable.face_boy_image_3);
		mListOfUserIcons.add(R.drawable.face_boy_image_4);
		mListOfUserIcons.add(R.drawable.face_boy_image_5);
		mListOfUserIcons.add(R.drawable.face_boy_image_6);
		mListOfUserIcons.add(R.drawable.face_boy_image_7);
		mListOfUserIcons.add(R.drawable.face_boy_image_8);
		mListOfUserIcons.add(R.drawable.face_boy_image_9);
		mListOfUserIcons.add(R.drawable.face_boy_image_10);
		
		mListOfUserIcons.add(R.drawable.face_boy_1);
		mListOfUserIcons.add(R.drawable.face_boy_2);
		mListOfUserIcons.add(R.drawable.face_boy_3);
		mListOfUserIcons.add(R.drawable.face_boy_4);
		mListOfUserIcons.add(R.drawable.face_boy_5);
		mListOfUserIcons.add(R.drawable.face_boy_6);
		mListOfUserIcons.add(R.drawable.face_boy_7);
		mListOfUserIcons.add(R.drawable.face_boy_8);
		mListOfUserIcons.add(R.drawable.face_boy_9);
		
		mListOfUserIcons.add(R.drawable.face_girl_image_1);
		mListOfUserIcons.add(R.drawable.face_girl_image_2);
		mListOfUserIcons.add(R.drawable.face_girl_image_3);
		mListOfUserIcons.add(R.drawable.face_girl_image_4);
		mListOfUserIcons.add(R.drawable.face_girl_image_5);
		mListOfUserIcons.add(R.drawable.face_girl_image_6);
		mListOfUserIcons.add(R.drawable.face_girl_image_7);
		mListOfUserIcons.add(R.drawable.face_girl_image_8);
		mListOfUserIcons.add(R.drawable.face_girl_image_9);
		mListOfUserIcons.add(R.drawable.face_girl_image_10);
		
		mListOfUserIcons.add(R.drawable.face_girl_1);
		mListOfUserIcons.add(R.drawable.face_girl_2);
		mListOfUserIcons.add(R.drawable.face_girl_3);
		mListOfUserIcons.add(R.drawable.face_girl_4);
		mListOfUserIcons.add(R.drawable.face_girl_5);
		mListOfUserIcons.add(R.drawable.face_girl_6);
		mListOfUserIcons.add(R.drawable.face_girl_7);
		mListOfUserIcons.add(R.drawable.face_girl_8);
		mListOfUserIcons.add(R.drawable.face_girl_9);
		mListOfUserIcons.add(R.drawable.face_girl_10);
		
		mListOfUserIcons.add(R.drawable.animal_1);
		mListOfUserIcons.add(R.drawable.animal_2);
		mListOfUserIcons.add(R.drawable.animal_3);
		mListOfUserIcons.add(R.drawable.animal_4);
		mListOfUserIcons.add(R.drawable.animal_5);
		mListOfUserIcons.add(R.drawable.animal_6);
		mListOfUserIcons.add(R.drawable.animal_7);
		mListOfUserIcons.add(R.drawable.animal_8);
		mListOfUserIcons.add(R.drawable.animal_9);
		mListOfUserIcons.add(R.drawable.animal_10);
		mListOfUserIcons.add(R.drawable.animal_11);
		mListOfUserIcons.add(R.drawable.animal_12);
		mListOfUserIcons.add(R.drawable.animal_13);
		mListOfUserIcons.add(R.drawable.animal_14);
		mListOfUserIcons.add(R.drawable.animal_15);
		mListOfUserIcons.add(R.drawable.animal_16);
		mListOfUserIcons.add(R.drawable.animal_17);
		mListOfUserIcons.add(R.drawable.animal_18);
		
		mListOfUserIcons.add(R.drawable.face_fairy_1);
		mListOfUserIcons.add(R.drawable.face_fairy_2);
		mListOfUserIcons.add(R.drawable.face_fairy_3);
		mListOfUserIcons.add(R.drawable.face_fairy_4);
		mListOfUserIcons.add(R.drawable.face_fairy_5);
		mListOfUserIcons.add(R.drawable.face_fairy_6);
		mListOfUserIcons.add(R.drawable.face_fairy_7);
		mListOfUserIcons.add(R.drawable.face_fairy_8);
		mListOfUserIcons.add(R.drawable.face_fairy_9);
		mListOfUserIcons.add(R.drawable.face_fairy_10);
		mListOfUserIcons.add(R.drawable.face_fairy_11);
		mListOfUserIcons.add(R.drawable.face_fairy_12);
		mListOfUserIcons.add(R.drawable.face_fairy_13);
		mListOfUserIcons.add(R.drawable.face_fairy_14);
		mListOfUserIcons.add(R.drawable.face_fairy_15);
		mListOfUserIcons.add(R.drawable.face_fairy_16);
		mListOfUserIcons.add(R.drawable.face_fairy_17);
		mListOfUserIcons.add(R.drawable.face_fairy_18);
		mListOfUserIcons.add(R.drawable.face_fairy_19);
		
		mListOfUserIcons.add(R.drawable.face_sex_1);
		mListOfUserIcons.add(R.drawable.face_sex_2);
		mListOfUserIcons.add(R.drawable.face_sex_3);
		mListOfUserIcons.add(R.drawable.face_sex_4);
		mListOfUserIcons.add(R.drawable.face_sex_5);
		mListOfUserIcons.add(R.drawable.face_sex_6);
		mListOfUserIcons.add(R.drawable.face_sex_7);
		mListOfUserIcons.add(R.drawable.face_sex_8);
		mListOfUserIcons.add(R.drawable.face_sex_9);
		mListOfUserIcons.add(R.drawable.face_sex_10);
		mListOfUserIcons.add(R.drawable.face_sex_11);
		mListOfUserIcons.add(R.drawable.face_sex_12);
		mListOfUserIcons.add(R.drawable.face_sex_13);

	}

	// ///////////////////////////////////////////////////////////////////////////
	// Getters + Setters
	public ArrayList<ParseObject> getSelectedUsersGroups() {
		// The list is returned as is, so callers change the model's selection directly.
		return selectedUsersGroups;
	}

	public boolean isRightDrawerOpen() {
		return isRightDrawerOpen;
	}

	public void setRightDrawerOpen(boolean isRightDrawerOpen) {
		this.isRightDrawerOpen = isRightDrawerOpen;
	}

	public ArrayList<GroupObject> getMyGroupsObjects() {
		return myGroupsObjects;
	}

	public ArrayList<GroupObject> getAllGroupsObjects() {
		return allGroupsObjects;
	}

	/**
	 * contains uses equals, so a listener that is already present, or one equal to it, is not
	 * added a second time.
	 */
	public void registerUIUpdateChange(IUIUpdateInterface aInterface) {
		if (mUIUpdateInterfaces.contains(aInterface) == false) {
			mUIUpdateInterfaces.add(aInterface);
		}
	}

	/**
	 * Removes at most one entry; since register blocks duplicates, that removes the listener
	 * completely.
	 */
	public void unRegisterUIUpdateChange(IUIUpdateInterface aInterface) {
		if (mUIUpdateInterfaces.contains(aInterface) == true) {
			mUIUpdateInterfaces.remove(aInterface);
		}
	}

	public void fireUpdateChange(final Constants.UIActions uiAction,
			final boolean bSuccess, final Intent data) {
		// On the main thread listeners are called directly and in registration order. The loop runs
		// over a copy, so it covers the listeners registered when dispatch began, even when one of
		// them registers or unregisters a listener.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ArrayList<IUIUpdateInterface> interfaces = new ArrayList<IUIUpdateInterface>(mUIUpdateInterfaces);
			// The size is read once from the copy, which changes nothing that happens to
			// mUIUpdateInterfaces during dispatch.
			int iSize = interfaces.size();
			for (int index = 0; index < iSize; ++index) {
				interfaces.get(index).onDataChange(uiAction, bSuccess,
						data);
			}
		} else {

			// Off the main thread, the event with the same action, flag and data is posted to the
			// main looper; the posted call then takes the direct branch above, so it recurses only
			// one level.
			Handler mainHandler;

			// Uses the looper of the stored context, so getInstance(Context) must have been given
			// a non-null context.
			mainHandler = new Handler(getContext().getMainLooper());

			// re-dispatch the notification on the main thread
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {

					// This check only logs; on this handler's looper it holds, and the call below
					// runs either way.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						LoggingUtils.getSingletonObject().logI("on main thread");
					}

					fireUpdateChange(uiAction, bSuccess, data);
				}
			};
			// post returns at once, so a background caller continues before any listener has run
			// and must not expect its effects yet.
			mainHandler.post(myRunnable);
		}

	}

	/**
	 * Passes null data, so listeners must accept a null Intent.
	 */
	public void fireUpdateChange(Constants.UIActions uiAction, boolean bSuccess) {
		fireUpdateChange(uiAction, bSuccess, null);
	}

	/**
	 * Reports success with no data.
	 */
	public void fireUpdateChange(Constants.UIActions uiAction) {
		fireUpdateChange(uiAction, true, null);
	}

	public ParseUser getMe() {
		return mMe;
	}

	public void setMe(ParseUser aMe) {
		mMe = aMe;
	}

	public ArrayList<SegmentObject> getSegmentsList() {
		return segmentsList;
	}

	public int getAverageSizeAllGroups() {
		return averageSizeAllGroups;
	}

	public void setAverageSizeAllGroups(int averageSize) {
		this.averageSizeAllGroups = averageSize;
	}

	public int getAverageHotnessAllGroups() {
		return averageHotnessAllGroups;
	}

	public void setAverageHotnessAllGroups(int averageHotness) {
		this.averageHotnessAllGroups = averageHotness;
	}

	public int getAverageSizeMyGroups() {
		return averageSizeMyGroups;
	}

	public void setAverageSizeMyGroups(int averageSizeMyGroups) {
		this.averageSizeMyGroups = averageSizeMyGroups;
	}

	public int getAverageHotnessMyGroups() {
		return averageHotnessMyGroups;
	}

	public void setAverageHotnessMyGroups(int averageHotnessMyGroups) {
		this.averageHotnessMyGroups = averageHotnessMyGroups;
	}

	public boolean isQuiltWideList() {
		return isQuiltList;
	}

	public void setQuiltWideList(boolean isQuiltList) {
		this.isQuiltList = isQuiltList;
	}

	public GroupChatListAdapter getChatAdapter() {
		return mChatAdapter;
	}

	public CommentsAdapter getCommentsAdapter() {
		return mCommentsAdapter;
	}

	public ArrayList<GroupMessage> getChatMessages() {
		return mChatMessages;
	}

	public NotificationListAdapter getNotificationsAdapter() {
		return mNotificationsAdapter;
	}

	public ArrayList<NotificationObject> getNotificationsList() {
		return mNotificationsList;
	}

	public Context getContext() {
		return mContext;
	}

	public String getLastFragment() {
		return mLastFragment;
	}

	public String getCurrentFragment() {
		return mCurrentFragment;
	}

	/**
	 * aValue must not be null, since isEmpty would throw. Example: set "Chat", then "" gives
	 * current "" and last "Chat"; setting "Map" after that makes both "Map".
	 */
	public void setCurrentFragment(String aValue) {
		this.mCurrentFragment = aValue;
		if (aValue.isEmpty() == false) {
			this.mLastFragment = aValue;
		}
	}

	public String getCurrentChatGroupId() {
		return mCurrentChatGroupId;
	}

	/**
	 * Stored as given; "" is the value ClearModel uses for no group.
	 */
	public void setCurrentChatGroupId(String aValue) {
		mCurrentChatGroupId = aValue;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public NavDrawerItem getCouponDrawerItem() {
		return couponsDrawerItem;
	}

	public void setCouponDrawerItem(NavDrawerItem item) {
		this.couponsDrawerItem = item;
	}

	public NavDrawerItem getNotificationDrawerItem() {
		return notificationDrawerItem;
	}

	public void setNotificationDrawerItem(NavDrawerItem item) {
		this.notificationDrawerItem = item;
	}

	public ArrayList<NavDrawerItem> getNavDrawerItems() {
		return navDrawerItems;
	}

	public NavDrawerListAdapter getSliderAdapterLeft() {
		return sliderAdapterLeft;
	}

	/**
	 * Replaces the adapter reference only; the new adapter is not linked to navDrawerItems or the
	 * shared map here.
	 */
	public void setSliderAdapterLeft(NavDrawerListAdapter sliderAdapterLeft) {
		this.sliderAdapterLeft = sliderAdapterLeft;
	}

	public SegmentListAdapter getSegmentListAdapter() {
		return segmentListAdapter;
	}

	/***
	 * array list of MY groups returned from parse
	 * 
	 * @return
	 */
	public ArrayList<ParseObject> getSearchResultsMyGroups() {
		return searchResultsMyGroups;
	}

	/***
	 * this is a collection of all the groups returned by parse for ALL GROUPS
	 * 
	 * @return
	 */
	public ArrayList<ParseObject> getSearchResultsAllGroups() {
		return searchResultsAllGroups;
	}

	public SearchResultsListAdapterAllGroups getSearchResultAllGroupListAdapter() {
		return searchResultAllGroupListAdapter;
	}

	public SearchResultsListAdapterMyGroups getSearchResultMyGroupListAdapter() {
		return searchResultMyGroupListAdapter;
	}

	public ArrayList<ParseObject> getSearchResultsUsers() {
		return searchResultsUsers;
	}

	public GroupObject getCurrentGroup() {
		return mCurrentGroup;
	}

	public void setCurrentGroup(GroupObject mCurrentGroup) {
		this.mCurrentGroup = mCurrentGroup;
	}

	public boolean isAdminForCurrentGroup() {
		return isAdminForCurrentGroup;
	}

	public void setAdminForCurrentGroup(boolean isAdminForCurrentGroup) {
		this.isAdminForCurrentGroup = isAdminForCurrentGroup;
	}

	public ArrayList<GroupObject> getMyPrivateGroupsObjects() {
		return myPrivateGroupsObjects;
	}

	/**
	 * Replaces the stored list; the list it held before is no longer returned by the getter.
	 */
	public void setMyPrivateGroupsObjects(
			ArrayList<GroupObject> myGroupsObjects) {
		this.myPrivateGroupsObjects = myGroupsObjects;
	}

	public boolean isPrivateGroup() {
		return isPrivateGroup;
	}

	public void setPrivateGroup(boolean isPrivateGroup) {
		this.isPrivateGroup = isPrivateGroup;
	}

	public ArrayList<String> getSelectedUsersGroupsIds() {
		return selectedUsersGroupsIds;
	}

	public HashMap<String, List<GroupObject>> GetPrivateGroupsMenuItems() {
		return mPrivateGroupsMenuItems;
	}

	public ArrayList<GroupObject> getSearchResultsPrivateGroups() {
		return searchResultsPrivateGroups;
	}

	public PrivateGroupsSearchResultsListAdapter getPrivateGroupsListAdapter() {
		return privateGroupsListAdapter;
	}

	public boolean isLeftDrawerOpen() {
		return isLeftDrawerOpen;
	}

	public void setLeftDrawerOpen(boolean isLeftDrawerOpen) {
		this.isLeftDrawerOpen = isLeftDrawerOpen;
	}

	public boolean isGotSystemSegmentsFromParse() {
		return mGotSystemSegmentsFromParse;
	}

	public void setGotSystemSegmentsFromParse(
			boolean mGotSystemSegmentsFromParse) {
		this.mGotSystemSegmentsFromParse = mGotSystemSegmentsFromParse;
	}

	public int getmNumOfChats() {
		return mNumOfChats;
	}

	/**
	 * The three counters start at 0 and are only stored here, with no check on their range.
	 */
	public void setmNumOfChats(int aNumOfChats) {
		this.mNumOfChats = aNumOfChats;
	}

	public int getmNumOfUsers() {
		return mNumOfUsers;
	}

	public void setmNumOfUsers(int aNumOfUsers) {
		this.mNumOfUsers = aNumOfUsers;
	}

	public int getmNumOfChatsNearby() {
		return mNumOfChatsNearby;
	}

	public void setmNumOfChatsNearby(int aNumOfChatsNearby) {
		this.mNumOfChatsNearby = aNumOfChatsNearby;
	}

	public ArrayList<GroupMessage> getCouponsMessages() {
		return mCouponsMessages;
	}

	public GroupChatListAdapter getCouponsChatAdapter() {
		return mCouponsChatAdapter;
	}

	public ArrayList<Integer> getListOfBackgroundOptions() {
		return mListOfBackgroundOptions;
	}
	
	public ArrayList<Integer> getListOfBackgroundOptionsThumbs() {
		return mListOfBackgroundOptionsThumbs;
	}

	/**
	 * Replaces only the full-size list; the thumbs list stays as built, so a new list must keep
	 * the same order for indices to pair up.
	 */
	public void setListOfBackgroundOptions(
			ArrayList<Integer> aListOfBackgroundOptions) {
		this.mListOfBackgroundOptions = aListOfBackgroundOptions;
	}

	public int getSelectedBackgroundIndex() {
		return mSelectedBackgroundIndex;
	}

	/**
	 * Not range-checked against the background lists and not written back to preferences here,
	 * even though ClearModel reads the index from them.
	 */
	public void setSelectedBackgroundIndex(int mSelectedBackgroundIndex) {
		this.mSelectedBackgroundIndex = mSelectedBackgroundIndex;
	}

	public ArrayList<Integer> getListOfUserIcons() {
		return mListOfUserIcons;
	}

	public boolean isConnectedToNetwork() {
		return isConnectedToNetwork;
	}

	public void setConnectedToNetwork(boolean isConnectedToNetwork) {
		this.isConnectedToNetwork = isConnectedToNetwork;
	}

	public boolean isHasGroupNameChanged() {
		return hasGroupNameChanged;
	}

	public void setHasGroupNameChanged(boolean hasGroupNameChanged) {
		this.hasGroupNameChanged = hasGroupNameChanged;
	}

	public String getNewGroupName() {
		return newGroupName;
	}

	public void setNewGroupName(String newGroupName) {
		this.newGroupName = newGroupName;
	}

	public ArrayList<String> getTmpBannedGroupIds() {
		return mTmpBannedGroupIds;
	}

	public Fragment getNotificationFrag() {
		return notificationFrag;
	}

	public void setNotificationFrag(Fragment notificationFrag) {
		this.notificationFrag = notificationFrag;
	}

	public Fragment getDashboardFrag() {
		return dashboardFrag;
	}

	public void setDashboardFrag(Fragment dashboardFrag) {
		this.dashboardFrag = dashboardFrag;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		// A null location, or one with latitude or longitude exactly 0.0, is only logged and
		// leaves mCurrentLocation and the saved string unchanged; for example lat 32.5 with long
		// 0.0 is dropped.
		if (currentLocation == null || currentLocation.getLatitude() == 0.0
				|| currentLocation.getLongitude() == 0.0) {
			LoggingUtils.getSingletonObject().logW(
					"location is 0.0, not storing in shared preference");
		} else {
			mCurrentLocation = currentLocation;
			LoggingUtils.getSingletonObject().logI(
					"saving location to shared preference. LAT: "
							+ currentLocation.getLatitude() + ", LONG: "
							+ currentLocation.getLongitude() + ", TIME: "
							+ currentLocation.getTime());
			// Runs after the in-memory field is set, so a valid location is both kept here and
			// persisted.
			addLocationToSharedPreference(currentLocation);
		}
	}

	// stored as "lat,long,time"
	public void addLocationToSharedPreference(Location loc) {
		// Example: lat 32.5, long 34.75 and time 1000 are saved as "32.5,34.75,1000"; time is the
		// location's millisecond value.
		String aLocation = String.valueOf(loc.getLatitude()) + "," + String.valueOf(loc.getLongitude()) + "," + String.valueOf(loc.getTime());
		PreferenceUtils.getSingletonObject(mContext).SaveStringToSharedPrefs("lastLocationString", aLocation);
	}
	
	public Location getLocationFromSharedPreference() {
		Location loc = null;
		String aLocation = PreferenceUtils.getSingletonObject(mContext).GetStringFromSharedPrefs("lastLocationString");
		// A missing or empty string yields null, the same result as having never saved a location.
		if (aLocation != null && !aLocation.isEmpty()) {
			// The saved text must hold at least three comma-separated parts with numeric text, or
			// indexing and parsing throw; addLocationToSharedPreference writes exactly three.
			String[] coords = aLocation.split(",");
			String aLatStr = coords[0];
			String aLongStr = coords[1];
			String aTime = coords[2];
			loc = new Location("");
			loc.setLatitude(Double.parseDouble(aLatStr));
			loc.setLongitude(Double.parseDouble(aLongStr));
			// The boxed Long from valueOf is unboxed into setTime's long parameter.
			loc.setTime(Long.valueOf(aTime));
		}
		return loc;
	}

	public NavDrawerListAdapter getListAdapterPrivateGroups() {
		return listAdapterPrivateGroups;
	}

	public PrivateChatsListAdapter getPrivateChatsListAdapter() {
		return mPrivateChatsListAdapter;
	}

	/**
	 * Replaces the reference only; navDrawerItemsOnlyPrivateGroups and the map are not passed to
	 * the new adapter here.
	 */
	public void setListAdapterPrivateGroups(
			NavDrawerListAdapter listAdapterPrivateGroups) {
		this.listAdapterPrivateGroups = listAdapterPrivateGroups;
	}

	public ArrayList<NavDrawerItem> getNavDrawerItemsOnlyPrivateGroups() {
		return navDrawerItemsOnlyPrivateGroups;
	}

	public ParseQuery<ParseObject> getQuerySearchUsers() {
		return querySearchUsers;
	}

	/**
	 * Stored so the same query object can be reached later through getQuerySearchUsers.
	 */
	public void setQuerySearchUsers(ParseQuery<ParseObject> querySearchUsers) {
		this.querySearchUsers = querySearchUsers;
	}

	public boolean isInTutorial() {
		return inTutorial;
	}

	public void setInTutorial(boolean inTutorial) {
		this.inTutorial = inTutorial;
	}

	/**
	 * No initial value in ClearModel, so it is null until setPreviousFragment is called.
	 */
	private Fragment previousFrag;

	public void setPreviousFragment(Fragment name) {
		previousFrag = name;
	}

	public Fragment getPreviousFragment() {
		return previousFrag;
	}

	/**
	 * Set to "" by ClearModel, so it is non-null until a caller stores null.
	 */
	private String currentCommentFragmentParentId;

	public String getCurrentCommentFragmentParentId() {
		return currentCommentFragmentParentId;
	}

	public void setCurrentCommentFragmentParentId(
			String acurrentCommentFragmentParentId) {
		this.currentCommentFragmentParentId = acurrentCommentFragmentParentId;
	}

	public ArrayList<GroupMessage> getComments() {
		return mComments;
	}

	/**
	 * Replaces the list only; mCommentsAdapter was built over the list from ClearModel and is not
	 * given the new one here.
	 */
	public void setComments(ArrayList<GroupMessage> mComments) {
		this.mComments = mComments;
	}

	private String currentCommentFragmentParentGroupId;

	public String getCurrentCommentFragmentParentGroupId() {
		return currentCommentFragmentParentGroupId;
	}

	public void setCurrentCommentFragmentParentGroupId(
			String currentCommentFragmentParentGroupId) {
		// Set to "" by ClearModel, alongside the parent id and group name.
		this.currentCommentFragmentParentGroupId = currentCommentFragmentParentGroupId;
	}

	private String currentCommentFragmentParentGroupName;

	public String getCurrentCommentFragmentParentGroupName() {
		return currentCommentFragmentParentGroupName;
	}

	public void setCurrentCommentFragmentParentGroupName(
			String currentCommentFragmentParentGroupName) {
		this.currentCommentFragmentParentGroupName = currentCommentFragmentParentGroupName;
	}
}
