/*
 * Shows the chat screen for one group. On creation it reads the group id and name from the
 * arguments and binds the chat adapter shared through model data to the list. It loads the locally
 * prepared messages, then refreshes group details from the Parse "Groups" class and asks a cloud
 * function for unanswered segments. Text, emoji and camera input all reach the model logic object,
 * and its results come back through onDataChange, which re-sorts and refreshes the adapter.
 * Per-group state in model data (current group, current chat id, admin and private flags) is set
 * on create and resume and partly cleared on pause. The unsent draft is saved and restored under a
 * key built from the group id.
 */
package com.raldedex.ag.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.raldedex.ag.AppConfiguration;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.ContactsActivity;
import com.raldedex.ag.activities.GroupCustomMessageActivity;
import com.raldedex.ag.activities.GroupSettingsActivity;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.EmoticonsGridAdapter;
import com.raldedex.ag.adapters.EmoticonsPagerAdapter;
import com.raldedex.ag.adapters.GroupChatListAdapter;
import com.raldedex.ag.components.DlgAlert;
import com.raldedex.ag.components.DlgAlertPrivateChat;
import com.raldedex.ag.components.DlgSegments;
import com.raldedex.ag.components.DlgUserInfo;
import com.raldedex.ag.components.TutorialComponent;
import com.raldedex.ag.components.emoji.Emojicon;
import com.raldedex.ag.components.emoji.EmoticonsComponent;
import com.raldedex.ag.components.emoji.Nature;
import com.raldedex.ag.components.emoji.Objects;
import com.raldedex.ag.components.emoji.People;
import com.raldedex.ag.components.emoji.Places;
import com.raldedex.ag.components.emoji.Symbols;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.GeneralUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for its own buttons, for list item clicks, for row callbacks raised by the
 * shared chat adapter and for key taps from the emoji grid. initListeners and enablePopUpView
 * register it with those sources.
 */
public class GroupFragment extends BaseFragment implements OnClickListener,
		AdapterView.OnItemClickListener, GroupChatListAdapter.onGroupMessageClicked,
		EmoticonsGridAdapter.KeyClickListener {

	/**
	 * Stored by onCreateOptionsMenu and reused by setupMenu, which the Parse group callback also
	 * calls; until the options menu has been created this is null.
	 */
	private MenuInflater mMenuInflater;
	private Menu mMenu;
	private View rootView;

	private ListView lv_group_chat;
	private EditText et_txt_message;
	private ImageButton ib_send_message;

	/**
	 * Filled from the "groupID" argument in onCreateView; it keys every model lookup, the
	 * saved-draft preference and each server call made from this screen.
	 */
	private String mCurrentGroupId = "";
	private String groupName = "";
	private RelativeLayout rl_privateGroup_msg;

	/**
	 * Kept so that the yes handler can cancel the dialog after acting on the selected sender.
	 */
	private DlgAlertPrivateChat mAlertPrivateChat = null;
	private DlgAlert mAlertMakeCall = null;

	private ImageButton ib_emoticons;

	private EmoticonsComponent emoticonsComponent;
	private PopupWindow emoticonsPopupWindow;
	/**
	 * Rewritten on every global layout pass: a gap of more than 100 pixels below the visible
	 * window frame counts as the soft keyboard being shown.
	 */
	private boolean isKeyBoardVisible;

	/**
	 * Set when the emoji button is pressed before the keyboard is up; the next layout pass that
	 * detects the keyboard, or a configuration change, calls handleEmoticonsIconPress again, which
	 * clears it.
	 */
	private boolean forceShowEmoticons = false;
	/**
	 * Request code given to startActivityForResult for the camera and matched in onActivityResult
	 * to recognise that result.
	 */
	private int REQUEST_LOAD_IMAGE_FROM_CAMERA = 1904;

	/**
	 * Keyboard height measured on the previous layout pass; a drop of more than 50 pixels from it
	 * is read as the keyboard closing.
	 */
	int previousHeightDifference = 0;

	private Bitmap[] emoticons;

	/**
	 * Sender picked from a message row, held between the row callback and the dialog's yes button;
	 * the yes handlers do nothing while the id is empty and reset both after acting.
	 */
	private String currentUserGroupId, currentUserGroupName;
	private RelativeLayout parentLayout;

	private ImageButton ib_send_camera;

	/**
	 * Absolute path of the file the camera writes to, set by createImageFile before the capture
	 * starts and read in onActivityResult, setPic and galleryAddPic.
	 */
	private String mCurrentPhotoPath;
	/**
	 * PNG bytes of the scaled and rotated capture, produced by setPic and written to internal
	 * storage in onActivityResult.
	 */
	private byte[] selectedImageByteArray;

	/**
	 * Created in initData together with the runnable that reloads messages; onPause treats a
	 * non-null handler as proof that the views were set up before it removes pending posts and
	 * closes the keyboard.
	 */
	private Handler mHandler;
	private Runnable mRunnable;

	ProgressBar pb;
	/**
	 * Last keyboard height in pixels, only updated with measurements above 100; it stays zero
	 * until the keyboard has been seen, which makes handleEmoticonsIconPress open the keyboard
	 * first.
	 */
	private int keyboardHeight;

	/**
	 * Footer that changeKeyboardHeight resizes to the keyboard height; it is hidden again whenever
	 * the emoji popup is dismissed.
	 */
	private LinearLayout emoticonsCover;

	/**
	 * Re-applies the per-group state that onPause clears, but only while the model logic still
	 * knows this group. A pending name change flagged in model data is applied once and the flag
	 * reset, the adapter is refreshed, and a user whose group id is in the temporary banned list
	 * is sent back to the dashboard.
	 */
	@Override
	public void onResume() {
		mModelData.setCurrentFragment(GroupFragment.this.getClass().getName());
		GroupObject currentGroupObject = mModelLogic
				.getGroupObject(mCurrentGroupId);
		if (currentGroupObject != null) {
			((MainActivity) getActivity()).setupRightDrawer();
			((MainActivity) getActivity()).showTopNavigationBar(false);

			if (mModelData.isHasGroupNameChanged()) {
				groupName = mModelData.getNewGroupName();
				mModelData.setHasGroupNameChanged(false);
			}

			// onPause sets the current chat id to empty, so it is registered again here for as
			// long as this screen is showing.
			if (!mCurrentGroupId.equals(""))
				mModelData.setCurrentChatGroupId(mCurrentGroupId);

			setActionBarText(groupName);

			// The adapter is shared through model data, so it is refreshed in case its messages
			// changed while this screen was paused.
			mModelData.getChatAdapter().notifyDataSetChanged();

			if (mModelData.getTmpBannedGroupIds()
					.contains(mCurrentGroupId)) {
				mLoggingUtils
						.logW("The user is banned from this group, getting him out");
				mApp.showToast(getString(R.string.ag_general__error_banned_from_group));
				goToDashboard();
			}

			// Restores the draft saved by onPause; the null check inside covers a fragment whose
			// view was never built.
			loadTextFromSharedPrefs();
		}
		super.onResume();
	}

	/**
	 * Pending reloads are removed and the keyboard closed only when initData has run, since
	 * closeKeyboard needs the input view.
	 */
	@Override
	public void onPause() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			closeKeyboard();
		}

		mModelLogic.markGroupMessagesAsSeen(mCurrentGroupId);

		// Leaves no group marked as the open chat while this screen is hidden; onResume sets it
		// again.
		mModelData.setCurrentChatGroupId("");
		// The selected users lists are cleared on every pause and also on create, so a selection
		// never carries over between group screens.
		mModelData.getSelectedUsersGroups().clear();
		mModelData.getSelectedUsersGroupsIds().clear();
		saveTextToSharedPrefs();
		super.onPause();
	}

	/**
	 * Stores the input text under "groupSavedText_" plus the group id, so each group keeps its own
	 * unsent draft; it does nothing when the view was never inflated.
	 */
	private void saveTextToSharedPrefs() {
		if (et_txt_message != null)
			mPreferenceUtils.SaveStringToSharedPrefs(
					"groupSavedText_" + mCurrentGroupId, et_txt_message
							.getText().toString());
	}

	/**
	 * Reads the draft back under the same key and moves the cursor to the end so typing continues
	 * after the restored text.
	 */
	private void loadTextFromSharedPrefs() {
		if (et_txt_message != null) {
			et_txt_message.setText(mPreferenceUtils
					.GetStringFromSharedPrefs("groupSavedText_"
							+ mCurrentGroupId));
			et_txt_message.setSelection(et_txt_message.getText().length());
		}
	}

	/**
	 * Requires a non-null "groupID" argument, since it is compared with equals straight away.
	 * Setup runs only when the model logic knows the group; otherwise an error toast is shown and
	 * the user is sent to the dashboard with the views left unbound. The tutorial page is shown at
	 * most once, because its flag is saved as false right after showing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		groupName = (String) getArguments().get("groupName");
		mCurrentGroupId = (String) getArguments().get("groupID");

		// This group is shown in the lobby fragment instead
		if (mCurrentGroupId.equals("tyhlO1qDSS")) {
			((MainActivity) getActivity())
					.performTransaction(new LobbyFragment());
			// Returning null gives this fragment no view; initData never runs, so mHandler stays
			// null and the draft helpers find no input view.
			return null;
		}

		rootView = inflater.inflate(R.layout.fragment_group, container, false);

		// For a newly created group, a hint toast is shown and the contact picker opens at once so
		// members can be invited.
		if (getArguments().getBoolean("newCreated")) {
			mApp.showCustomToast(
					getActivity(),
					"Invite friends to your group!\nInvitations will be sent anonymously",
					-1);

			goToContactsActivity();
		}

		GroupObject currentGroupObject = mModelLogic
				.getGroupObject(mCurrentGroupId);

		if (currentGroupObject != null) {
			// The adapter is shared, so its context is pointed at the current activity before it
			// is bound to this list.
			mModelData.getChatAdapter().context = getActivity();

			// Set current group
			mModelData.setCurrentGroup(currentGroupObject);
			mModelData.setPrivateGroup(currentGroupObject.isPrivate());

			// Clear the last selected users groups
			mModelData.getSelectedUsersGroups().clear();
			mModelData.getSelectedUsersGroupsIds().clear();

			if (groupName == null || groupName.isEmpty()) {
				mLoggingUtils.logD("No group name");
			}

			// Admin starts false and becomes true only when getGroupObjectFromParse finds the
			// current user in the group's admins array.
			mModelData.setAdminForCurrentGroup(false);

			setActionBarText(groupName);

			// Order matters: initViews finds the views and builds the emoji popup, initListeners
			// attaches to those views, and initData binds the adapter using the current group set
			// above.
			initViews();
			setTitleEllipsized();
			initListeners();
			initData();

			mLoggingUtils.logI("current groupId: " + mCurrentGroupId);
			if (!mCurrentGroupId.equals("")) {
				mModelData.setCurrentChatGroupId(mCurrentGroupId);
				// Runs asynchronously; its callback refreshes the name, the admin and private
				// flags, the drawer and the menu.
				getGroupObjectFromParse(mCurrentGroupId);

				if (groupName != null)
					setActionBarText(groupName);
			}

			setBackgroundColor();
			getGroupSegments();

			getMessages();
			// This leads to onCreateOptionsMenu, which stores the menu and inflater and calls
			// setupMenu for the first time.
			setHasOptionsMenu(true);

			// When opened with shared content of type "text", the shared text is placed in the
			// input field.
			if (getArguments().containsKey("isShareIn")
					&& getArguments().getBoolean("isShareIn", true)) {
				if (getArguments().getString("shareType").equals("text")) {
					String textToShare = getArguments().getString("shareData");
					et_txt_message.setText(textToShare);
					// kept as the draft, which onResume puts back into the field
					saveTextToSharedPrefs();
				}
			}

			// Fetch the latest messages the first time this group is opened
			if (!mPreferenceUtils.isGroupGotMessagesFirstTime(mCurrentGroupId)) {
				// The loading indicator stays on until onDataChange receives uiaGotMessages, which
				// turns it off whether or not the fetch succeeded.
				enablePreloader(true);
				mModelLogic.getLastMessages(mCurrentGroupId);
			}
		} else {
			// Something went wrong here... let's get the user back to the
			// dashboard.
			mApp.showToast(getResources().getString(R.string.ag_general__msgError));
			goToDashboard();
		}

		// Tutorial enabling
		if (mPreferenceUtils.GetBooleanFromSharedPrefs("showTutorialGroup",
				true)) {
			((MainActivity) getActivity())
					.showTutorial(TutorialComponent.TUTORIAL_PAGE.GROUP);
			mPreferenceUtils.SaveBooleanToSharedPrefs("showTutorialGroup",
					false);
		}

		return rootView;
	}

	/**
	 * Makes the activity's title scroll as a marquee for long group names; a marquee only runs on
	 * a single-line view that has focus, hence the focus calls. A missing title view is skipped.
	 */
	private void setTitleEllipsized() {
		TextView title = (TextView) getActivity().findViewById(R.id.title);
		if (title != null) {
			title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			title.setSingleLine();
			title.setFocusable(true);
			title.setFocusableInTouchMode(true);
			title.requestFocus();
		}
	}

	/**
	 * Uses the selected index to pick a background resource id from the options list; the index
	 * has to lie within that list.
	 */
	private void setBackgroundColor() {
		parentLayout.setBackgroundResource(mModelData
				.getListOfBackgroundOptions().get(
						mModelData.getSelectedBackgroundIndex()));
	}

	/**
	 * Fetches the group row by id with its parentGroup pointer included. On success it copies the
	 * name and private flag into model data, scans the admins array for the current user, and
	 * rebuilds the title, the right drawer and the menu. On error only the loading indicator is
	 * turned off. A result that arrives after the fragment stopped being visible is dropped.
	 */
	private void getGroupObjectFromParse(String aGroupId) {
		ParseQuery<ParseObject> queryForGroup = ParseQuery.getQuery("Groups");
		queryForGroup.include("parentGroup");
		queryForGroup.getInBackground(aGroupId, new GetCallback<ParseObject>() {

			public void done(ParseObject groupObject, ParseException ex) {
				// Only run if the fragment is visible and working...
				if (!isVisible())
					return;

				enablePreloader(false);

				if (ex == null) {
					String currentAdminObjectId = "";
					ParseObject currUser;
					groupName = groupObject.getString("groupName");

					boolean isPrivate = groupObject.getBoolean("private");

					// Handle a group or user chat toggle (sub group for
					// private chats)
					if (isPrivate
							|| mModelData.getCurrentGroup() == null) {
						// For a private group, or when no current group is set, the current group
						// is replaced by the local object for the fetched id, so the name below is
						// written to that object.
						GroupObject currentGroup = mModelLogic
								.getGroupObject(groupObject.getObjectId());

						mModelData.setCurrentGroup(currentGroup);
					}

					mModelData.getCurrentGroup().setGroupName(groupName);

					ArrayList<ParseUser> admins = (ArrayList<ParseUser>) groupObject
							.get("admins");

					mLoggingUtils.logD("");
					// The scan stops at the first admin whose object id equals the current user's;
					// for example, with admins [A, B, me] it matches at index 2 and sets admin to
					// true, and with no match the false set in onCreateView stays.
					if (admins != null) {
						boolean foundMatch = false;
						for (int currentAdminIndex = 0; currentAdminIndex < admins
								.size(); currentAdminIndex++) {
							currUser = admins
									.get(currentAdminIndex);
							currentAdminObjectId = currUser.getObjectId();
							if (currentAdminObjectId.equals(mModelData
									.getMe().getObjectId())) {
								foundMatch = true;
								break;
							}
						}

						if (foundMatch)
							mModelData.setAdminForCurrentGroup(true);

					}

					// Private group
					if (isPrivate) {
						mModelData.setPrivateGroup(true);
						mLoggingUtils.logI("this is a private group");
					}
					// Public group
					else {
						mModelData.setPrivateGroup(false);
						mLoggingUtils.logI("this is a public group");
					}

					if (mModelData.isAdminForCurrentGroup())
						mLoggingUtils.logI("user is Admin for current group");
					else
						mLoggingUtils
								.logI("user is not admin for current group");

					setActionBarText(groupName);
					((MainActivity) getActivity()).setupRightDrawer();

					// Rebuilt here because the private flag and group data may have changed since
					// onCreateOptionsMenu first built the menu.
					setupMenu();
				}

			}
		});
	}

	/**
	 * Set menu according to context (private group or public group)
	 */
	public void setupMenu() {
		// Clearing first stops repeated calls, from onCreateOptionsMenu and from the Parse
		// callback, from stacking menu items.
		mMenu.clear();
		// Check to see if drawer is open
		if (mModelData.isRightDrawerOpen()) {
			// An open drawer takes precedence over the group type when choosing the menu.
			mMenuInflater.inflate(R.menu.group_fragment_menu_drawer_open, mMenu);
		} else {
			// Check to see if it's a private group
			if (!mModelData.isPrivateGroup()) {
				mLoggingUtils.logI("public group menu");
				// Hide the return bar
				rl_privateGroup_msg.setVisibility(View.GONE);

				// Check to see if it's an open/closed group
				if (mModelData.getCurrentGroup().isClosedGroup()) {
					// In a closed group only the creator or an admin gets the menu with invite;
					// other members get the variant without it, while open groups always get the
					// full menu.
					if (mModelData.getCurrentGroup().isCurrentUserCreator()
							|| mModelData.getCurrentGroup()
									.isCurrentUserAdmin())
						mMenuInflater
								.inflate(R.menu.group_fragment_menu, mMenu);
					else
						mMenuInflater.inflate(
								R.menu.group_fragment_menu_no_invite, mMenu);

				} else {
					mMenuInflater.inflate(R.menu.group_fragment_menu, mMenu);
				}

			} else {
				mLoggingUtils.logI("private group menu");
				// Private groups show the bar that leads back to the parent group, handled by
				// goToParentClick.
				rl_privateGroup_msg.setVisibility(View.VISIBLE);
				rl_privateGroup_msg.setOnClickListener(goToParentClick);

				mMenuInflater.inflate(
						R.menu.private_group_fragment_menu,
						mMenu);
			}
		}
	}

	/**
	 * Gives the shared adapter the current group and the user's admin and creator flags before
	 * binding it, so rows are built with the right permissions. It also creates the handler and
	 * the runnable that reloads messages, and clears the selected sender.
	 */
	private void initData() {

		mModelData.getChatAdapter().setCurrentGroupObject(
				mModelData.getCurrentGroup());
		mModelData.getChatAdapter().setAdmin(
				mModelData.getCurrentGroup().isCurrentUserAdmin());
		mModelData.getChatAdapter().setCreator(
				mModelData.getCurrentGroup().isCurrentUserCreator());

		lv_group_chat.setAdapter(mModelData.getChatAdapter());

		pb = new ProgressBar(mSelfContext);
		mHandler = new Handler();
		mRunnable = new Runnable() {
			@Override
			public void run() {
				getMessages();
			}
		};

		currentUserGroupId = "";
		currentUserGroupName = "";

		mModelData.isPrivateGroup();
	}

	/**
	 * Finds the views in the inflated layout, then builds emoji support: asset bitmaps, the popup,
	 * the keyboard-height listener and the input click handler. The popup is created while
	 * keyboardHeight is still zero; its height is set again before each show.
	 */
	private void initViews() {
		rl_privateGroup_msg = (RelativeLayout) rootView
				.findViewById(R.id.rl_privateGroup_msg);

		lv_group_chat = (ListView) rootView
				.findViewById(R.id.lv_group_chat_messages);

		parentLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_groupParent);

		ib_emoticons = (ImageButton) rootView.findViewById(R.id.ib_emoticons);
		ib_send_message = (ImageButton) rootView
				.findViewById(R.id.ib_send_message);
		et_txt_message = (EditText) rootView
				.findViewById(R.id.et_group_txt_message);

		emoticonsCover = (LinearLayout) rootView
				.findViewById(R.id.footer_for_emoticons);

		ib_send_camera = (ImageButton) rootView
				.findViewById(R.id.ib_send_camera);

		// Built here because enablePopUpView attaches the pager adapter to this component.
		emoticonsComponent = new EmoticonsComponent(mSelfContext);

		ArrayList<String> paths = readEmoticons();
		enablePopUpView(paths);
		checkKeyboardHeight(parentLayout);
		enableFooterView();
	}

	private void initListeners() {
		lv_group_chat.setOnItemClickListener(this);

		ib_send_message.setOnClickListener(this);
		ib_emoticons.setOnClickListener(this);
		ib_send_camera.setOnClickListener(this);

		et_txt_message.addTextChangedListener(textWatcher);
		boolean test = false;
		if (test) {
			et_txt_message.setOnEditorActionListener(onActionKeyPressed);
		}

		ib_send_message.setAlpha(100f);

		mModelData.getChatAdapter().setOnGroupMessageClickListener(this);
	}

	/**
	 * Lists the files in the "emotics" asset folder, decoding each one into the emoticons array at
	 * the same index and adding its name to the returned list. Any exception stops the loop and
	 * returns the names gathered so far.
	 */
	private ArrayList<String> readEmoticons() {
		AssetManager mngr = getActivity().getAssets();
		ArrayList<String> paths = new ArrayList<String>();

		try {
			String[] list = getActivity().getAssets().list("emotics");
			emoticons = new Bitmap[list.length];

			for (short i = 0; i < list.length; i++) {

				paths.add(list[i]);

				InputStream in = mngr.open("emotics" + "/" + list[i]);
				Bitmap temp = null;
				temp = BitmapFactory.decodeStream(in, null, null);
				in.close();
				emoticons[i] = temp;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return paths;
	}

	/**
	 * Fills the pager with five emoji category arrays and registers this fragment as the key
	 * listener, so taps arrive in keyClickedIndex. The popup is created non-focusable, so the
	 * input field keeps focus and the keyboard stays up beneath it.
	 */
	private void enablePopUpView(ArrayList<String> paths) {
		List<Emojicon[]> emoticonsList = Arrays.asList(People.DATA, Nature.DATA,
				Objects.DATA, Places.DATA, Symbols.DATA);
		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(
				getActivity(), emoticonsList, this);
		emoticonsComponent.getPager().setAdapter(adapter);
		emoticonsPopupWindow = new PopupWindow(emoticonsComponent,
				LinearLayout.LayoutParams.FILL_PARENT, keyboardHeight, false);

		emoticonsComponent.getBackspaceButton().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A synthetic DEL key event sent to the input deletes text the same way
						// the soft keyboard's delete key would.
						KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
								KeyEvent.FLAG_SOFT_KEYBOARD
										| KeyEvent.FLAG_KEEP_TOUCH_MODE);
						et_txt_message.dispatchKeyEvent(event);
					}
				});

		// The footer cover exists only while the popup is shown, so it is hidden on every dismiss,
		// whatever the cause.
		emoticonsPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				emoticonsCover.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Registers a global layout listener on the parent that measures the keyboard as the root view
	 * height minus the bottom of the visible window frame, updates the visibility flag and stored
	 * height, closes the popup when the keyboard shrinks, and completes a pending emoji request
	 * once the keyboard is up.
	 */
	private void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView()
								.getHeight();
						// Worked example: a root height of 1920 with a visible bottom of 1100
						// gives 820, above 100, so the keyboard is counted as visible and the
						// footer becomes 820 pixels tall; if the next pass gives 0, the drop of
						// 820 exceeds 50 and the popup is dismissed.
						int heightDifference = screenHeight - (r.bottom);

						if (previousHeightDifference - heightDifference > 50) {
							emoticonsPopupWindow.dismiss();
						}

						previousHeightDifference = heightDifference;
						if (heightDifference > 100) {
							isKeyBoardVisible = true;
							changeKeyboardHeight(heightDifference);
							// A press made while the keyboard was hidden is completed here, now
							// that a height is known.
							if (forceShowEmoticons) {
								handleEmoticonsIconPress();
							}

						} else {
							isKeyBoardVisible = false;
						}

					}
				});

	}

	/**
	 * Stores the height and resizes the footer to match; values of 100 or less are ignored, so
	 * only real keyboard measurements change keyboardHeight.
	 */
	private void changeKeyboardHeight(int height) {

		if (height > 100) {
			keyboardHeight = height;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			emoticonsCover.setLayoutParams(params);
		}
	}

	/**
	 * Tapping the input closes the emoji popup so typing on the keyboard can resume.
	 */
	private void enableFooterView() {

		et_txt_message.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (emoticonsPopupWindow.isShowing())
					emoticonsPopupWindow.dismiss();

			}

		});

	}

	/**
	 * Swaps the role of the send button: with any text it shows the send arrow and hides the
	 * camera button, and with empty text it shows the other icon and brings the camera back.
	 * onClick uses the same length test to decide what the button does.
	 */
	TextWatcher textWatcher = new TextWatcher() {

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
			if (s.length() > 0) {
				ib_send_message
						.setImageResource(R.drawable.ag_btn_arrow_send_selector);

				ib_send_camera.setVisibility(View.GONE);
			} else {
				ib_send_message.setImageResource(R.drawable.ic_filter);
				ib_send_camera.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Dispatches by view id to sending or the custom-message screen, to the emoji toggle, or to
	 * camera capture.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ib_send_message) {
			// The raw length picks the button's role, and the trimmed test below decides whether
			// to send; whitespace-only input such as "   " has length 3, so it neither opens the
			// custom-message screen nor sends anything.
			if (et_txt_message.getText().toString().length() > 0) {
				// only send messages if any text is in the edittext
				mLoggingUtils.logI("send message");

				if (!et_txt_message.getText().toString().trim().isEmpty()) {

					// The untrimmed text is passed on, and the field is cleared only after a send,
					// which also switches the button icons back through the text watcher.
					mModelLogic.createNewMessageObject(mCurrentGroupId,
							et_txt_message.getText().toString(), 0, "",
							groupName);
					et_txt_message.setText("");
				}
			} else {
				mLoggingUtils.logI("go to coupon");
				// With an empty input the button opens GroupCustomMessageActivity for this group.
				Intent intent = new Intent(getActivity(),
						GroupCustomMessageActivity.class);
				intent.putExtra("groupID", mCurrentGroupId);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.ib_emoticons) {

			handleEmoticonsIconPress();

		} else if (v.getId() == R.id.ib_send_camera) {
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// Capture starts only when some app handles ACTION_IMAGE_CAPTURE; otherwise the tap
			// does nothing.
			if (takePictureIntent.resolveActivity(getActivity()
					.getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();

				} catch (IOException e) {
					e.printStackTrace();
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					// EXTRA_OUTPUT makes the camera write the full image to the prepared file
					// rather than return a small thumbnail; its path is already held in
					// mCurrentPhotoPath.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent,
							REQUEST_LOAD_IMAGE_FROM_CAMERA);
				}
			}

		}
	}

	/**
	 * Handles only the camera request with RESULT_OK: it scales and encodes the photo, adds it to
	 * the gallery, saves the bytes to internal storage under "pic_" plus a timestamp, and sends a
	 * custom message that points at the saved file. A cancelled capture is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		if (requestCode == REQUEST_LOAD_IMAGE_FROM_CAMERA) {
			if (resultCode == getActivity().RESULT_OK) {
				mLoggingUtils.logI("got back from camera");
				if (mCurrentPhotoPath != null) {
					setPic();
					galleryAddPic();

					if (selectedImageByteArray != null) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");
						String currentDateandTime = sdf.format(new Date());

						String fileName = "pic_" + currentDateandTime;

						// A null path from the save step means the file was not written; a toast
						// is shown and nothing is sent.
						String filefullPath = GeneralUtils.saveToInternalStorage(
								getActivity().getApplicationContext(),
								fileName, selectedImageByteArray);
						if (filefullPath != null) {
							sendCustomMessage(filefullPath);

							mModelData.getChatAdapter()
									.notifyDataSetChanged();

						} else
							mApp.showToast(getString(R.string.groupCustom__saveFileError));
					}

				} else {
					mLoggingUtils.logE("mCurrentPhotoPath is null");
					mApp.showToast(getString(R.string.groupCustom__picError));
				}

			}
		}
	}

	/**
	 * Builds a message marked custom and seen from the current user, with admin and creator flags
	 * from the current group and the current input text as its text. The second argument to
	 * addMessage is false when a file path is given and true when it is null, and
	 * triggerSendPicture is then called.
	 */
	private void sendCustomMessage(String localFilePath) {
		String userName = mModelData.getCurrentGroup().getUserName();
		GroupMessage groupMessage = new GroupMessage();

		groupMessage.setIsCustom(true);
		groupMessage.setIsSeen(true);
		groupMessage.setGroupId(mCurrentGroupId);
		groupMessage.setUserName(userName);

		groupMessage.setMessageText(et_txt_message.getText().toString());
		groupMessage.setSenderId(mModelData.getMe().getObjectId());

		GroupObject currentGroup = ModelData.getInstance().getCurrentGroup();
		groupMessage.setAdmin(currentGroup.isCurrentUserAdmin());
		groupMessage.setCreator(currentGroup.isCurrentUserCreator());
		groupMessage.setIsUserInfo(false);
		groupMessage.setIsLocation(false);
		groupMessage.setIsSegments(false);
		groupMessage.setPrivateSegments(false);
		// With a file, the message is marked as an image pending upload and the local path is used
		// as its image URL; without one the URL is "-1".
		groupMessage.setImagePendingSend(localFilePath != null ? true : false);
		groupMessage.setImageURL(localFilePath != null ? localFilePath : "-1");
		groupMessage.setImageName("");
		groupMessage.setGroupName(currentGroup.getGroupName());

		mModelLogic.addMessage(groupMessage, localFilePath != null ? false
				: true);
		mModelLogic.triggerSendPicture();
	}

	/**
	 * Broadcasts a media scanner request for the photo file so it shows up in gallery apps.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		getActivity().sendBroadcast(mediaScanIntent);
	}

	/**
	 * Decodes the photo in two passes: bounds only to read the size, then a sampled decode. A 3000
	 * by 2000 photo gives max(6, 4) = 6, which the decoder rounds down to a power of two, 4; a
	 * photo under 500 pixels in both sides gives 0, which decodes at full size. The bitmap is then
	 * rotated as the file requires and stored as PNG bytes; a null bitmap leaves no bytes and shows an error.
	 */
	private void setPic() {
		AppConfiguration mAppConf = AppConfiguration.getSingletonObject();

		// Target size for the scaled picture
		int targetW = 500;
		int targetH = 500;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;

		String fname = new File(mCurrentPhotoPath).getAbsolutePath();

		// With inJustDecodeBounds set, this call fills outWidth and outHeight without allocating
		// the bitmap.
		BitmapFactory.decodeFile(fname, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.max(photoW / targetW, photoH / targetH);

		// Decode the image file into a Bitmap sized to fill the View
		bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmapScaled = BitmapFactory.decodeFile(mCurrentPhotoPath,
				bmOptions);

		bitmapScaled = GeneralUtils.rotateImageIfNecessary(mCurrentPhotoPath,
				bitmapScaled);

		if (bitmapScaled != null) {

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 80 has no effect on the output.
			bitmapScaled.compress(Bitmap.CompressFormat.PNG, 80, stream);
			selectedImageByteArray = stream.toByteArray();
		} else {
			selectedImageByteArray = null;
			showErrorMessage();
		}
	}

	/**
	 * Creates a new .jpg in the public Pictures directory and records its absolute path in
	 * mCurrentPhotoPath. An IOException propagates to onClick, which then skips the capture.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// createTempFile inserts a generated string between prefix and suffix, so captures made
		// within the same second still get distinct files.
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);

		// Keep the path for decoding the picture later
		mCurrentPhotoPath = image.getAbsolutePath();
		mLoggingUtils.logI("File path: " + mCurrentPhotoPath);
		return image;
	}

	/**
	 * Toggles the emoji popup over the keyboard area. Without a known height or a visible
	 * keyboard, it sets forceShowEmoticons and opens the keyboard instead, and the layout listener
	 * calls back here once the keyboard is measured.
	 */
	private void handleEmoticonsIconPress() {
		// The popup is placed over the keyboard, so the keyboard has to be
		// open and its height known; otherwise open it first
		if (keyboardHeight > 0 && isKeyBoardVisible) {
			// Heights under 192 pixels are raised to 192 so the popup stays usable.
			if (keyboardHeight < 192) {
				keyboardHeight = 192;
			}
			forceShowEmoticons = false;
			if (!emoticonsPopupWindow.isShowing()) {

				emoticonsPopupWindow.setHeight(keyboardHeight);
				if (isKeyBoardVisible == true) {
					emoticonsCover.setVisibility(LinearLayout.GONE);
				} else {
					emoticonsCover.setVisibility(LinearLayout.VISIBLE);
				}

				// Anchored to the bottom of the parent layout, where the keyboard sits.
				emoticonsPopupWindow.showAtLocation(parentLayout,
						Gravity.BOTTOM, 0, 0);

			} else {
				emoticonsPopupWindow.dismiss();
			}
		} else {
			forceShowEmoticons = true;
			openKeyboard();
		}
	}

	/**
	 * Keeps the menu and inflater so setupMenu can rebuild the menu later from the Parse callback.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		mMenuInflater = inflater;

		setupMenu();
	}

	/**
	 * Settings opens GroupSettingsActivity, remove asks for confirmation before leaving, invite
	 * opens the contact picker and search toggles the right slider; the superclass result is
	 * always returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.group_fragment__setings:
			Intent goToSettings = new Intent(getActivity(),
					GroupSettingsActivity.class);

			startActivity(goToSettings);
			break;

		case R.id.group_fragment__remove_group:
			GroupObject currentGroup = mModelData.getCurrentGroup();
			if (currentGroup != null)
				unSubscribeFromGroupDlg(currentGroup);

			break;

		case R.id.group_fragment__invite_contacts:
			goToContactsActivity();
			break;

		case R.id.group_fragment__search:
			((MainActivity) getActivity()).toggleRightSlider();

			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passes the group id and name to the contact picker; the activity starts only when both are
	 * non-null.
	 */
	private void goToContactsActivity() {
		// contacts picker
		Intent contactsPicker = new Intent(getActivity(), ContactsActivity.class);
		contactsPicker.putExtra("groupID", mCurrentGroupId);
		contactsPicker.putExtra("groupName", groupName);
		
		if (mCurrentGroupId != null && groupName != null)
			startActivity(contactsPicker);
	}

	private OnClickListener goToParentClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			goToParent();
		}
	};

	/**
	 * Opens a new GroupFragment for the parent group using the id and name stored on the current
	 * group; both getters must return non-null strings. Empty parent data is logged and an error
	 * is shown.
	 */
	private void goToParent() {
		// Verify parent group data is not empty
		String parentGroupID = mModelData.getCurrentGroup()
				.getParentGroupId();
		String parentGroupName = mModelData.getCurrentGroup()
				.getParentGroupName();
		if (!parentGroupID.isEmpty() && !parentGroupName.isEmpty()) {
			// Go to parent group
			GroupFragment groupFragment = new GroupFragment();

			Bundle params = new Bundle();
			params.putString("groupID", parentGroupID);
			params.putString("groupName", parentGroupName);

			groupFragment.setArguments(params);
			// Cleared before the transaction so the parent starts out as a public group until its
			// own Parse fetch sets the flag.
			mModelData
					.setPrivateGroup(false);

			performTransaction(groupFragment);
		} else {
			mLoggingUtils.logWTF("parent group data is null");
			showErrorMessage(getResources().getString(
					R.string.ag_general__msgError));
		}
	}

	/**
	 * Shows a confirmation whose message text depends on whether the group is private. On yes it
	 * shows a loading indicator and asks the model logic to leave; the result arrives in
	 * onDataChange as uiaUnsubscribeFromGroup, which always returns to the dashboard.
	 */
	public void unSubscribeFromGroupDlg(final GroupObject groupObject) {
		final DlgAlert dlgAlert = new DlgAlert(mSelfContext);

		final String groupID = groupObject.getGroupId();
		final boolean isPrivate = groupObject.isPrivate();

		String title = "Leave Group";
		dlgAlert.setTitle(title);
		String msg;
		if (isPrivate)
			msg = getString(R.string.dashboard__unsubscribe_dlg_private,
					groupObject.getGroupName());
		else
			msg = getString(R.string.dashboard__unsubscribe_dlg,
					groupObject.getGroupName());

		dlgAlert.setMessage(msg);

		dlgAlert.getBtnYes().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enablePreloader(
						true,
						getResources().getString(
								R.string.dashboard__delete_group));
				mModelLogic.unsubscribeFromGroupAndPrivateGroups(groupID,
						isPrivate);
				dlgAlert.dismiss();
			}
		});
		dlgAlert.show();

	}

	/**
	 * Has the model logic prepare this group's messages into the shared list, sorts them with the
	 * adapter's time comparator and refreshes the list. It then scrolls to the first unseen
	 * message; for seen flags [true, true, false, false] it scrolls to index 2, and when every
	 * message is seen it does not scroll.
	 */
	private void getMessages() {
		mLoggingUtils.logI("");

		mModelLogic.prepareMessages(mCurrentGroupId);

		mModelData.getChatAdapter().sort(
				mModelData.getChatAdapter().timeComparator);
		mModelData.getChatAdapter().notifyDataSetChanged();

		int firstPosOfUnseen = 0;

		int numOfMessages = mModelData.getChatMessages().size();
		GroupMessage currentMessage;
		for (int currentMessageIndex = 0; currentMessageIndex < numOfMessages; currentMessageIndex++) {
			currentMessage = mModelData.getChatMessages().get(
					currentMessageIndex);
			// Scroll to the first unseen message, if there is one
			if (!currentMessage.getIsSeen()) {
				firstPosOfUnseen = currentMessageIndex;
				scrollListToIndex(firstPosOfUnseen);
				break;
			}
		}
	}

	/**
	 * Skipped while the list view has not been found yet.
	 */
	private void scrollListToIndex(final int firstPosOfUnseen) {
		if (lv_group_chat != null) {
			lv_group_chat.smoothScrollToPosition(firstPosOfUnseen);
		}
	}

	/**
	 * Calls the "getUnansweredGroupSegments" cloud function with the group id under "theGroup".
	 * When the result holds any unanswered segments they are shown in a dialog; otherwise the
	 * counts are only logged. Errors are logged, and results arriving after the fragment stopped
	 * being visible are dropped.
	 */
	private void getGroupSegments() {

		// Use the function with the cloud code and call it
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theGroup", mCurrentGroupId);

		ParseCloud.callFunctionInBackground("getUnansweredGroupSegments",
				params, new FunctionCallback<HashMap<String, Object>>() {
					public void done(HashMap<String, Object> params,
							ParseException ex) {
						// Only run if the fragment is visible and working...
						if (!isVisible())
							return;

						if (ex == null) {
							if (params != null) {
								ArrayList<ParseObject> answeredSegments = (ArrayList<ParseObject>) params
										.get("theAnsweredSegments");
								ArrayList<ParseObject> unAnsweredSegments = (ArrayList<ParseObject>) params
										.get("theUnAnsweredSegments");
								// Reads both lists from the result map, so a non-null result needs
								// both the "theAnsweredSegments" and "theUnAnsweredSegments" keys.
								if (unAnsweredSegments.size() > 0) {
									mLoggingUtils.logI("answered "
											+ answeredSegments.size()
											+ " segments...got "
											+ unAnsweredSegments.size()
											+ " new segments to answer");
									processSegments(unAnsweredSegments);
								} else {
									mLoggingUtils
											.logI("answered "
													+ answeredSegments.size()
													+ " segments...no new segments to answer");
								}
							}

						} else {
							mLoggingUtils.logE(ex.getMessage());
						}
					}
				});
	}

	/**
	 * Turns each segment object into a map under the keys "segmentID", "segmentName",
	 * "segmentAnswers" and "endDate", keeping the server order, and passes the list to
	 * showSegments.
	 */
	private void processSegments(ArrayList<ParseObject> listOfSegments) {
		String segID, segName;
		ArrayList<HashMap<String, Object>> segmentsAndAnswers = new ArrayList<HashMap<String, Object>>();
		ParseObject currentSeg;
		List<Object> answersList;
		Date endDate;
		// List of segments
		for (int currentSegmentIndex = 0; currentSegmentIndex < listOfSegments
				.size(); currentSegmentIndex++) {
			currentSeg = listOfSegments.get(currentSegmentIndex);

			segID = currentSeg.getObjectId();
			segName = currentSeg.getString("segmentName");
			answersList = currentSeg.getList("answersArray");
			endDate = currentSeg.getDate("endDate");
			// Answers to segment
			HashMap<String, Object> segment = new HashMap<String, Object>();
			segment.put("segmentID", segID);
			segment.put("segmentName", segName);
			segment.put("segmentAnswers", answersList);
			segment.put("endDate", endDate);

			segmentsAndAnswers.add(segment);
		}

		showSegments(segmentsAndAnswers);
	}

	/**
	 * Opens DlgSegments for this group. The width and height are overridden on a copy of the
	 * window's current attributes, which is written back after show() so the dialog fills the
	 * screen.
	 */
	private void showSegments(ArrayList<HashMap<String, Object>> segmentsAndAnswers) {

		DlgSegments mdDlgSegments = new DlgSegments(mSelfContext,
				mCurrentGroupId, segmentsAndAnswers);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mdDlgSegments.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		mdDlgSegments.show();
		mdDlgSegments.getWindow().setAttributes(lp);
	}

	/**
	 * Item clicks are only logged; message actions come through the adapter callbacks instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mLoggingUtils.logD("clicked on message at pos " + position);
	}

	/**
	 * Editor action that sends the trimmed-nonempty text the same way the send button does and
	 * clears the field; it always returns true, consuming the action.
	 */
	private TextView.OnEditorActionListener onActionKeyPressed = new TextView.OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (!(et_txt_message.getText().toString().trim().isEmpty())) {
				// only send messages if any text is in the edittext
				mLoggingUtils.logI("send message");

				mModelLogic.createNewMessageObject(mCurrentGroupId,
						et_txt_message.getText().toString(), 0, "", groupName);
				et_txt_message.setText("");
			}

			return true;
		}

	};

	/**
	 * Receives results from the model logic. Send and fetch completions re-sort the shared list by
	 * time before refreshing it. Leaving a group ends on the dashboard, like results update like
	 * lists, and a deleted message triggers a reload. The superclass handler runs last for every
	 * action.
	 */
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {

		if (action.equals(Constants.UIActions.uiaAllMessagesSent)) {
			if (bSuccess) {
				mModelData.getChatAdapter().sort(
						mModelData.getChatAdapter().timeComparator);
				mModelData.getChatAdapter().notifyDataSetChanged();
			}
		} else if (action.equals(Constants.UIActions.uiaGotMessages)) {
			if (bSuccess) {
				mModelData.getChatAdapter().sort(
						mModelData.getChatAdapter().timeComparator);
				mModelData.getChatAdapter().notifyDataSetChanged();
			}

			// Turns off the indicator shown in onCreateView whether or not the fetch succeeded.
			enablePreloader(false);
		} else if (action.equals(Constants.UIActions.uiaUnsubscribeFromGroup)) {
			// If something went wrong
			if (!bSuccess) {

				// Get the error code that was returned in the intent data
				if (data != null) {
					// Code 0 in "leaveGroupResult" gets the default-group message and any other
					// value gets the general one; data without that extra shows nothing, while
					// null data shows the generic error.
					if (data.hasExtra("leaveGroupResult")) {

						// Notify user according to the error that we got back
						if (data.getIntExtra("leaveGroupResult", -1) == 0)
							showErrorMessage(getResources()
									.getString(
											R.string.Dashboard__error_leave_group_dafault_group));
						else
							showErrorMessage(getString(R.string.Dashboard__error_leave_group_general));
					}
				} else
					showErrorMessage();
			}

			// Regardless of what happened, get out of group
			enablePreloader(false);
			// The screen is left even when leaving failed.
			goToDashboard();
		} else if (action.equals(Constants.UIActions.uiaLikeMessage)) {

			if (bSuccess) {

				if (data != null) {
					String messageId = data.getStringExtra("like__theMessage");
					boolean userLikedMessage = data.getBooleanExtra(
							"userLikedMessage", false);
					boolean messageFound = false;
					// Stops at the first message whose object id matches, clears its in-progress
					// flag, and adds the current user's id to its likes or removes it; the heart
					// toast is shown only for a like.
					for (int currentMessageIndex = 0; (currentMessageIndex < mModelData
							.getChatMessages().size() && !messageFound); currentMessageIndex++) {

						GroupMessage currentMessageObject = mModelData
								.getChatMessages().get(currentMessageIndex);

						if (currentMessageObject.getObjectId().equals(messageId)) {

							currentMessageObject.setLikeInAction(false);
							messageFound = true;

							if (userLikedMessage) {

								currentMessageObject.getLikeIds().add(
										mModelData.getMe().getObjectId());
								mApp.showCustomToast(getActivity(), "",
										R.drawable.ag_heart_on);
							} else {
								currentMessageObject.getLikeIds().remove(
										mModelData.getMe().getObjectId());
							}
						}
					}

					notifyChatListView();
				}
			} else {
				// Since we got an error, make sure that all messages don't have
				// an indication of being liked
				for (int currentMessageIndex = 0; currentMessageIndex < mModelData
						.getChatMessages().size(); currentMessageIndex++) {
					// The failure result does not identify a message, so every message's
					// in-progress flag is cleared.
					GroupMessage currentMessageObject = mModelData
							.getChatMessages().get(currentMessageIndex);
					currentMessageObject.setLikeInAction(false);
				}
			}

			notifyChatListView();

		} else if (action.equals(Constants.UIActions.uiaGotNewLike)) {
			if (bSuccess)
				notifyChatListView();
		} else if (action.equals(Constants.UIActions.uiaGotComment)) {
			if (bSuccess)
				notifyChatListView();
		} else if (action.equals(Constants.UIActions.uiaCreatePrivateGroup)) {
			// Only the loading indicator from createPrivateGroup is turned off here.
			enablePreloader(false);

		} else if (action.equals(Constants.UIActions.uiaMessageDeleted)) {
			// A successful delete reloads and re-sorts the list through getMessages; a failure
			// shows the generic error.
			if (bSuccess)
				getMessages();
			else
				showErrorMessage();
		}
		super.onDataChange(action, bSuccess, data);
	}

	/**
	 * runOnUiThread lets result handlers refresh the adapter even when they run off the main
	 * thread.
	 */
	private void notifyChatListView() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mModelData.getChatAdapter().notifyDataSetChanged();
			}
		});
	}

	/**
	 * Hides the soft keyboard using the input field's window token; the field must already exist.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_txt_message.getWindowToken(), 0);
	}

	private void openKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly; as a toggle it would
		// hide an open keyboard, so it is only reached when the keyboard is counted as hidden.
		inputMethodManager.toggleSoftInputFromWindow(
				et_txt_message.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);

	}

	/**
	 * The emoji text is appended at the end of the input, not inserted at the cursor.
	 */
	@Override
	public void keyClickedIndex(String emoticon) {
		et_txt_message.append(emoticon);

	}

	/**
	 * Stores the sender first because the dialog's yes handler reads it from the fields.
	 */
	@Override
	public void onMessageMakeCallClicked(String userName, String userGroupId) {
		mLoggingUtils.logI("clicked on call");
		setCurrentSelectedMessageUser(userName, userGroupId);
		initMakeCallDlg(userName, userGroupId);
	}

	@Override
	public void onMessagePrivateChatClicked(String userName, String userGroupId) {
		mLoggingUtils.logI("clicked on private chat");
		setCurrentSelectedMessageUser(userName, userGroupId);
		initPrivateChatDlg(userName, userGroupId);
	}

	@Override
	public void onMessageLikeClicked(String messageId, boolean isUserLikeMessage) {
		mLoggingUtils.logI("clicked on like");

		mModelLogic.likeMessage(messageId, isUserLikeMessage);
	}

	@Override
	public void onMessageCommentClicked(String messageId) {
		((MainActivity) getActivity()).goToComments(messageId,
				mCurrentGroupId, groupName);
	}

	/**
	 * Acts only with a selected sender. The call starts only when the current group allows calling
	 * members; otherwise an error is shown. Either way the dialog is cancelled and the selection
	 * reset.
	 */
	private OnClickListener makeCallYesClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!(currentUserGroupId.isEmpty())) {

				if (mModelData.getCurrentGroup().isCallMembers()) {

					mApp.showCustomToast(
							getActivity(),
							getString(R.string.group__call_initiated,
									currentUserGroupName));

					mModelLogic.makeCallInParse(currentUserGroupId);
				} else {
					showErrorMessage(getString(R.string.ag_general__group_not_supported));
				}

				if (mAlertMakeCall != null)
					mAlertMakeCall.cancel();

				resetCurrentSelectedMessageUser();
			}
		}
	};

	/**
	 * The yes listener is attached after show(), and the dialog is kept so that the handler can
	 * cancel it.
	 */
	public void initMakeCallDlg(String username, String usergroupId) {
		DlgAlert makeCallAlert = new DlgAlert(mSelfContext);
		makeCallAlert.setTitle("Call " + username + "?");
		makeCallAlert
				.setMessage("Shortly after confirming we will call you and connect you to "
						+ username);
		makeCallAlert.show();
		makeCallAlert.getBtnYes().setOnClickListener(makeCallYesClicked);

		mAlertMakeCall = makeCallAlert;
	}

	/**
	 * Yes passes the custom group name typed into the dialog on to createPrivateGroup.
	 */
	private void initPrivateChatDlg(String username, String usergroupId) {
		DlgAlertPrivateChat mPrivateChatAlert = new DlgAlertPrivateChat(
				mSelfContext);
		mPrivateChatAlert.setTitle("Private Group");
		mPrivateChatAlert
				.setMessage("Create new private group with " + username + "?");
		mPrivateChatAlert.show();
		mPrivateChatAlert
				.setOnDlgClickListener(new DlgAlertPrivateChat.onDlgClicked() {
					@Override
					public void onDlgYesClicked(String customGroupName) {
						createPrivateGroup(customGroupName);
					}

				});
		mAlertPrivateChat = mPrivateChatAlert;

	}

	/**
	 * Needs a selected sender and a group that allows private chats. It creates a private group
	 * under the current chat group with that single member and shows a loading indicator that
	 * onDataChange hides on uiaCreatePrivateGroup. The dialog is cancelled and the selection reset
	 * in both cases.
	 */
	private void createPrivateGroup(String customGroupName) {
		mLoggingUtils.logI("clicked yes");
		if (!(currentUserGroupId.isEmpty())) {
			if (mModelData.getCurrentGroup().isPrivateChats()) {
				ArrayList<String> usersToJoinIds = new ArrayList<String>();
				usersToJoinIds.add(currentUserGroupId);
				enablePreloader(true, getResources().getString(
						R.string.ag_general__loadingMessage));

				mModelLogic.createNewPrivateGroup(
						mModelData.getCurrentChatGroupId(), usersToJoinIds,
						customGroupName);
			} else {
				showErrorMessage(getString(R.string.ag_general__group_not_supported));
			}

			if (mAlertPrivateChat != null)
				mAlertPrivateChat.cancel();

			resetCurrentSelectedMessageUser();
		}
	}

	private void resetCurrentSelectedMessageUser() {
		currentUserGroupId = "";
		currentUserGroupName = "";
	}

	private void setCurrentSelectedMessageUser(String username,
			String usergroupId) {
		currentUserGroupId = usergroupId;
		currentUserGroupName = username;
	}

	/**
	 * Groups that share member info show the sender's details in DlgUserInfo; otherwise a
	 * single-button alert explains that info is not shared.
	 */
	@Override
	public void onMessageSenderClicked(String userGroupObjectId) {
		mLoggingUtils.logI("");
		if (mModelData.getCurrentGroup().isShareInfo()) {
			mLoggingUtils.logI("need to show segments for " + userGroupObjectId);
			DlgUserInfo mdDlgUserInfo = new DlgUserInfo(mSelfContext,
					userGroupObjectId);
			mdDlgUserInfo.show();
		} else {
			mLoggingUtils.logI("info not shared in group");
			final DlgAlert mdAlert = new DlgAlert(mSelfContext);
			mdAlert.setTitle(getString(R.string.group__errorDlgShowInfoTitle));
			mdAlert.setMessage(getString(R.string.group__errorDlgShowInfoMsg));
			mdAlert.getBtnNo().setVisibility(View.GONE);
			mdAlert.getBtnYes().setText(getString(R.string.ok));
			mdAlert.getBtnYes().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mdAlert.dismiss();
				}
			});

			mdAlert.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An exposed hardware keyboard also counts as a keyboard, so a pending emoji request is
		// retried.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			if (forceShowEmoticons) {
				handleEmoticonsIconPress();

			}

		}

	}

	/**
	 * Looks up a mobile number whose Phone._ID, the phone data row id, equals Id, and returns the
	 * first match's number or null. The values go in as selection arguments rather than being
	 * joined into the query text, and the cursor is closed in the finally block even if the column
	 * lookup throws.
	 */
	public static String getContactPhoneNumber(Context context, String Id) {
		String phoneNumber = null;

		String selectionArgs[] = { String.valueOf(Id),
				String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) };

		Cursor c = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone._ID + " = ? and "
						+ ContactsContract.CommonDataKinds.Phone.TYPE + " = ?",
				selectionArgs, null);

		if (c != null) {
			try {
				int index = c
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
				if (c.moveToFirst()) {

					phoneNumber = c.getString(index);
				}
			} finally {
				c.close();
			}
		}

		return phoneNumber;
	}

	/**
	 * Asks for confirmation before deleting the message from the server; the outcome comes back in
	 * onDataChange as uiaMessageDeleted.
	 */
	@Override
	public void onMessageDeleteClicked(final String messageObjectId) {
		final DlgAlert alert = new DlgAlert(mSelfContext);
		alert.setTitle("Confirm delete");
		alert.setMessage("This action will delete this message permently from all devices in this group! this action cannot be undone");
		alert.getBtnYes().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mModelLogic.deleteMessageFromGroupInParse(messageObjectId);
				alert.dismiss();
			}
		});
		alert.show();

	}
}
