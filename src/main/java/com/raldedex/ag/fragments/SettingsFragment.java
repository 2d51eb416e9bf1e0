/*
 * Shows the app's settings screen and keeps its switches, names, icons and background choice in
 * step with shared preferences and the signed-in user's Parse object. onCreateView finds the
 * views, attaches listeners, asks the model to refresh the user from Parse, fills the icon and
 * background lists, then loads saved values into the widgets. onPause writes every widget back:
 * first to shared preferences, then to the Parse user and the lobby "UsersGroups" row, then the
 * background index to prefs and the model. onDataChange copies refreshed server values into prefs
 * and reloads the widgets. Turning off "keep data" asks for confirmation in a dialog.
 */
package com.raldedex.ag.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import com.parse.ParseObject;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.BackgroundOptionsListAdapter;
import com.raldedex.ag.adapters.UserIconListAdapter;
import com.raldedex.ag.components.DlgAlert;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.utils.horizontalListView.widget.HListView;

import java.util.Locale;

/**
 * Listens to its own keep-data switch, to the tutorials button and to the two clear buttons. Which
 * widget fired is told apart by view id.
 */
public class SettingsFragment extends BaseFragment implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private View rootView;
	private Switch switchGetNotifications;
	private Switch switchMakeCall;
	private Switch switchPrivateChat;
	private Switch switchShareInfo;
	private Switch switch_settings_keepData;
	private HListView hlv_settings__backgroundOptions;
	private UserIconListAdapter mUserIconListAdapter;
	private UserIconListAdapter mUserLobbyIconListAdapter;
	/**
	 * Background index read from the model when the background list is built. It seeds a new
	 * adapter and sets the scroll position.
	 */
	private int mBackgroundLastSelectedIndex;
	private Switch switch_settings_groupbox_size;
	private Switch switch_settings_chathead_size;
	private BackgroundOptionsListAdapter mBackgroundAdapter;
	private Button bShowTutorials;
	private HListView hlvUserIconListView;
	private HListView hlvUserLobbyIconListView;
	private EditText et_settings__default_username;
	private ImageButton iv_settings__default_username_clear;
	private ImageButton iv_settings__lobby_username_clear;
	private EditText et_settings__lobby_username;
	private Switch switch_settings_hideLocationDefault;

	/**
	 * Saving happens on every pause, so leaving the screen by any route stores what the user set.
	 * The order is prefs, then Parse, then background.
	 */
	@Override
	public void onPause() {

		saveDataToSharedPrefs();
		saveDataToParse();
		saveBackgroundSelectionToModel();

		super.onPause();
	}

	@Override
	public void onResume() {
		// Entry 3 of the drawer titles names this screen in the action bar.
		String[] navTitle = getResources().getStringArray(
				R.array.nav_drawer_items);
		getActivity().getActionBar().setTitle(navTitle[3]);

		super.onResume();

	}

	/**
	 * Stores each widget under its prefs key; InitDataFromSharedPrefs reads the same keys back. An
	 * empty name is stored here as "", not the "-1" used on the server. hideLocationDefault is not
	 * among these keys; it goes only to the user object.
	 */
	private void saveDataToSharedPrefs() {
		mPreferenceUtils.SaveBooleanToSharedPrefs("settingsGetNotifications",
				switchGetNotifications.isChecked());
		mPreferenceUtils.SaveBooleanToSharedPrefs("settingsMakeCall",
				switchMakeCall.isChecked());
		mPreferenceUtils.SaveBooleanToSharedPrefs("settingsPrivateChat",
				switchPrivateChat.isChecked());
		mPreferenceUtils.SaveBooleanToSharedPrefs("settingsShareInfo",
				switchShareInfo.isChecked());
		mPreferenceUtils.SaveBooleanToSharedPrefs("settings_keepData",
				switch_settings_keepData.isChecked());
		mPreferenceUtils.SaveBooleanToSharedPrefs("isGroupBoxBig",
				switch_settings_groupbox_size.isChecked());
		mPreferenceUtils.SaveBooleanToSharedPrefs("isChatHeadBig",
				switch_settings_chathead_size.isChecked());
		mPreferenceUtils.SaveStringToSharedPrefs("defaultUsername",
				et_settings__default_username.getText().toString());
		mPreferenceUtils.SaveIntToSharedPrefs("defaultIconIndex",
				mUserIconListAdapter.getSelectedIcon());

		mPreferenceUtils.SaveStringToSharedPrefs("lobbyUsername",
				et_settings__lobby_username.getText().toString());
		mPreferenceUtils.SaveIntToSharedPrefs("lobbyIconIndex",
				mUserLobbyIconListAdapter.getSelectedIcon());

	}

	/**
	 * Copies the settings onto the current user and queues it with saveEventually, so the write is
	 * kept and sent when the network allows. The lobby row is then updated by its stored object
	 * id.
	 */
	private void saveDataToParse() {
		mModelData.getMe().put("getNotifications",
				(switchGetNotifications.isChecked()));
		mModelData.getMe().put("makeCall", (switchMakeCall.isChecked()));
		mModelData.getMe().put("privateChat", (switchPrivateChat.isChecked()));
		mModelData.getMe().put("shareInfo", (switchShareInfo.isChecked()));
		mModelData.getMe().put("keepData",
				(switch_settings_keepData.isChecked()));
		// An empty default name is sent as "-1", and InitDataFromSharedPrefs treats "-1" like an
		// empty name. For example, a cleared field saves "-1", and on reload the field stays blank
		// and its clear button stays hidden.
		mModelData.getMe().put(
				"defaultUsername",
				(et_settings__default_username.getText().toString().isEmpty()) ? "-1"
						: et_settings__default_username.getText().toString());
		mModelData.getMe().put("defaultIconIndex",
				(mUserIconListAdapter.getSelectedIcon()));
		mModelData.getMe().put("hideLocationDefault",
				(switch_settings_hideLocationDefault.isChecked()));
		mModelData.getMe().saveEventually();

		// Until the lobby row's id has been fetched there is no row to update.
		if (mPreferenceUtils.GetStringFromSharedPrefs("lobbyUserGroupObjectId").equals(""))
			return;

		// createWithoutData builds a reference to an existing row from its id alone. Only the
		// three fields put below are written to that row.
		ParseObject lobbyUserGroup = ParseObject.createWithoutData(
				"UsersGroups",
				mPreferenceUtils
						.GetStringFromSharedPrefs("lobbyUserGroupObjectId"));
		lobbyUserGroup.put("iconIndex",
				(mUserLobbyIconListAdapter.getSelectedIcon()));
		lobbyUserGroup.put("userName",
				(et_settings__lobby_username.getText().toString()));
		// The lower-case copy ignores the device locale, so every device gives the same key for
		// the same typed name.
		lobbyUserGroup.put(
				"userNameLowerCase",
				(et_settings__lobby_username.getText().toString()
						.toLowerCase(Locale.ROOT)));
		lobbyUserGroup.saveEventually();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is inflated detached from the container (attach false), because the fragment
		// manager adds the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);
		((MainActivity) getActivity()).showTopNavigationBar(false);
		// The order matters. The views must be found before listeners can be attached. The
		// adapters from inflateUserIcons must exist before InitDataFromSharedPrefs calls
		// setSelectedIcon on them.
		InitViews();
		InitListeners();
		mModelLogic.updateMeUserFromParse();
		inflateBackgrounds();
		inflateUserIcons();
		InitDataFromSharedPrefs();

		return rootView;
	}

	/**
	 * Adapters are made only once and reused when the view is rebuilt, so an icon chosen earlier
	 * survives. Each list is scrolled back to its first item.
	 */
	private void inflateUserIcons() {
		if (mUserIconListAdapter == null)
			mUserIconListAdapter = new UserIconListAdapter(mSelfContext, 0);
		hlvUserIconListView.setAdapter(mUserIconListAdapter);
		hlvUserIconListView.setSelectionInt(0);
		if (mUserLobbyIconListAdapter == null)
			mUserLobbyIconListAdapter = new UserIconListAdapter(mSelfContext, 0);
		hlvUserLobbyIconListView.setAdapter(mUserLobbyIconListAdapter);
		hlvUserLobbyIconListView.setSelectionInt(0);
	}

	/**
	 * The model's index seeds the adapter only when it is first made. A reused adapter keeps its
	 * own selection, while the scroll still follows the model's index.
	 */
	private void inflateBackgrounds() {
		mBackgroundLastSelectedIndex = mModelData.getSelectedBackgroundIndex();
		mLoggingUtils.logI("selected background index: "
				+ mBackgroundLastSelectedIndex);

		if (mBackgroundAdapter == null) {
			mBackgroundAdapter = new BackgroundOptionsListAdapter(mSelfContext,
					mBackgroundLastSelectedIndex);
		}
		hlv_settings__backgroundOptions.setAdapter(mBackgroundAdapter);
		hlv_settings__backgroundOptions
				.smoothScrollToPosition(mBackgroundLastSelectedIndex);
	}

	/**
	 * Defaults used when a key was never saved: true for notifications, calls, private chat and
	 * sharing, and false for both size switches. This is also called again from onDataChange to
	 * redraw the widgets.
	 */
	private void InitDataFromSharedPrefs() {
		switchGetNotifications
				.setChecked(mPreferenceUtils.GetBooleanFromSharedPrefs(
						"settingsGetNotifications", true));
		switchMakeCall.setChecked(mPreferenceUtils.GetBooleanFromSharedPrefs(
				"settingsMakeCall", true));
		switchPrivateChat.setChecked(mPreferenceUtils
				.GetBooleanFromSharedPrefs("settingsPrivateChat", true));
		switchShareInfo.setChecked(mPreferenceUtils.GetBooleanFromSharedPrefs(
				"settingsShareInfo", true));
		switch_settings_groupbox_size
				.setChecked(mPreferenceUtils.GetBooleanFromSharedPrefs(
						"isGroupBoxBig", false));
		switch_settings_chathead_size
				.setChecked(mPreferenceUtils.GetBooleanFromSharedPrefs(
						"isChatHeadBig", false));
		// The listener is off while the stored value is shown, so a stored "off" opens no dialog.
		switch_settings_keepData.setOnCheckedChangeListener(null);
		switch_settings_keepData.setChecked(mPreferenceUtils
				.GetBooleanFromSharedPrefs("settings_keepData", true));
		switch_settings_keepData.setOnCheckedChangeListener(this);
		// This switch is read from the user object, not from prefs.
		switch_settings_hideLocationDefault.setChecked(mModelData.getMe().getBoolean("hideLocationDefault"));

		String defaultUsername = mPreferenceUtils.GetStringFromSharedPrefs("defaultUsername");
		int defaultIconIndex = mPreferenceUtils.GetIntFromSharedPrefs("defaultIconIndex");
		// Both "" and "-1" mean no default name, so the field keeps its current text. Setting text
		// also runs showClearDefaultsIv, and that shows the button too.
		if (!defaultUsername.isEmpty() && !defaultUsername.equals("-1")) {
			et_settings__default_username.setText(defaultUsername);
			iv_settings__default_username_clear.setVisibility(View.VISIBLE);
		}
		mUserIconListAdapter.setSelectedIcon(defaultIconIndex);

		// The lobby name and icon are read from prefs only when the group id has been fetched and
		// is not empty. Otherwise the id is requested, and the lobby fields are filled when it
		// arrives (onDataChange).
		if (mPreferenceUtils.GetBooleanFromSharedPrefs(
				"gotLobbyUserGroupObjectId", false)
				&& !mPreferenceUtils.GetStringFromSharedPrefs(
						"lobbyUserGroupObjectId").equals("")) {
			mLoggingUtils.logD("good");
			et_settings__lobby_username.setText(mPreferenceUtils
					.GetStringFromSharedPrefs("lobbyUsername"));
			mUserLobbyIconListAdapter.setSelectedIcon(mPreferenceUtils
					.GetIntFromSharedPrefs("lobbyIconIndex"));
		} else {
			mLoggingUtils.logD("problem");
			mModelLogic.getLobbyUsergroupObjectId();
		}
	}

	/**
	 * Looks up every widget in the inflated root. Each id must exist in fragment_settings, or the
	 * field stays null and later calls on it fail.
	 */
	private void InitViews() {
		switchGetNotifications = (Switch) rootView
				.findViewById(R.id.switch_settings_get_notifications);
		switchMakeCall = (Switch) rootView
				.findViewById(R.id.switch_settings_makeCall);
		switchPrivateChat = (Switch) rootView
				.findViewById(R.id.switch_settings_privateChats);
		switchShareInfo = (Switch) rootView
				.findViewById(R.id.switch_settings_shareInfo);
		hlv_settings__backgroundOptions = (HListView) rootView
				.findViewById(R.id.hlv_settings__backgroundOptions);
		switch_settings_groupbox_size = (Switch) rootView
				.findViewById(R.id.switch_settings_groupbox_size);
		switch_settings_chathead_size = (Switch) rootView
				.findViewById(R.id.switch_settings_chathead_size);
		switch_settings_keepData = (Switch) rootView
				.findViewById(R.id.switch_settings_keepData);
		switch_settings_hideLocationDefault = (Switch) rootView
				.findViewById(R.id.switch_settings_hideLocationDefault);
		bShowTutorials = (Button) rootView
				.findViewById(R.id.button_settings__showTutorials);

		hlvUserIconListView = (HListView) rootView
				.findViewById(R.id.hlv_settings__userIcon);
		et_settings__default_username = (EditText) rootView
				.findViewById(R.id.et_settings__default_username);
		iv_settings__default_username_clear = (ImageButton) rootView
				.findViewById(R.id.iv_settings__default_username_clear);
		hlvUserLobbyIconListView = (HListView) rootView
				.findViewById(R.id.hlv_settings__lobby_userIcon);
		iv_settings__lobby_username_clear = (ImageButton) rootView
				.findViewById(R.id.iv_settings__lobby_username_clear);
		et_settings__lobby_username = (EditText) rootView
				.findViewById(R.id.et_settings__lobby_username);
	}

	private void InitListeners() {

		// The keep-data switch is this fragment's only change listener. The other switches are
		// read only on pause.
		switch_settings_keepData.setOnCheckedChangeListener(this);

		bShowTutorials.setOnClickListener(this);

		iv_settings__default_username_clear.setOnClickListener(this);
		et_settings__default_username.addTextChangedListener(showClearDefaultsIv);
		
		iv_settings__lobby_username_clear.setOnClickListener(this);
		et_settings__lobby_username.addTextChangedListener(showClearDefaultsIvLobby);
	}

	/**
	 * Writes the same index to prefs under "selectedBackround" and to the model, so
	 * inflateBackgrounds starts from it next time.
	 */
	private void saveBackgroundSelectionToModel() {

		mLoggingUtils
				.logI("updating selected background to index "
						+ mBackgroundAdapter.getSelectedBackgroundIndex());

		mPreferenceUtils.SaveIntToSharedPrefs("selectedBackround",
				mBackgroundAdapter.getSelectedBackgroundIndex());
		mModelData.setSelectedBackgroundIndex(mBackgroundAdapter
				.getSelectedBackgroundIndex());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A dialog opens only when keep-data is turned off. Turning it on does nothing here.
		if (buttonView.getId() == R.id.switch_settings_keepData && !isChecked) {

			final DlgAlert dlgAlert = new DlgAlert(mSelfContext);

			dlgAlert.setTitle("Delete All data");
			dlgAlert.setMessage("This action will delete all your stored information, are you sure?");
			// The dialog cannot be dismissed by back or an outside touch, so one of its two
			// buttons must be pressed.
			dlgAlert.setCancelable(false);
			dlgAlert.setCanceledOnTouchOutside(false);

			// Yes only closes the dialog, and the switch stays off. That off value is saved on the
			// next pause.
			dlgAlert.getBtnYes().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlgAlert.cancel();
				}
			});

			dlgAlert.getBtnNo().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No turns the switch back on. This calls onCheckedChanged again with
					// isChecked true, so no second dialog opens.
					switch_settings_keepData.setChecked(true);
					dlgAlert.cancel();
				}
			});
			dlgAlert.show();

		}
	}

	@Override
	public void onClick(View v) {
		// Sets the five tutorial flags back to true so those tutorials can show again, then
		// confirms with a toast.
		if (v.getId() == R.id.button_settings__showTutorials) {
			mPreferenceUtils.SaveBooleanToSharedPrefs(
					"showTutorial_CreateGroup1", true);
			mPreferenceUtils.SaveBooleanToSharedPrefs("showTutorialGroup", true);
			mPreferenceUtils.SaveBooleanToSharedPrefs("showTutorialLobby", true);
			mPreferenceUtils
					.SaveBooleanToSharedPrefs("showTutorialFilter", true);
			mPreferenceUtils.SaveBooleanToSharedPrefs("showTutorialLeftSlider",
					true);
			mApp.showCustomToast(getActivity(), "Reset tutorials");
		} else if (v.getId() == R.id.iv_settings__default_username_clear) {
			// Clearing the text also runs the watcher, which hides the button as well. The icon
			// goes back to index 0.
			et_settings__default_username.setText("");
			mUserIconListAdapter.setSelectedIcon(0);
			iv_settings__default_username_clear.setVisibility(View.GONE);
			
		} else if (v.getId() == R.id.iv_settings__lobby_username_clear) {
			et_settings__lobby_username.setText("");
			mUserLobbyIconListAdapter.setSelectedIcon(0);
			iv_settings__lobby_username_clear.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
		// Only the user-refresh action is handled. It copies the server's notification, call,
		// chat, share, keep-data, default name and icon values into prefs and then redraws the
		// widgets. The size switches and lobby fields keep their local values.
		if (action.equals(Constants.UIActions.uiaUserDataUpdatedFromParse)) {
			mPreferenceUtils.SaveBooleanToSharedPrefs(
					"settingsGetNotifications",
					mModelData.getMe().getBoolean("getNotifications"));
			mPreferenceUtils.SaveBooleanToSharedPrefs("settingsMakeCall",
					mModelData.getMe().getBoolean("makeCall"));
			mPreferenceUtils.SaveBooleanToSharedPrefs("settingsPrivateChat",
					mModelData.getMe().getBoolean("privateChat"));
			mPreferenceUtils.SaveBooleanToSharedPrefs("settingsShareInfo",
					mModelData.getMe().getBoolean("shareInfo"));
			mPreferenceUtils.SaveBooleanToSharedPrefs("settings_keepData",
					mModelData.getMe().getBoolean("keepData"));
			// A default name the server holds as "-1" is stored here as "-1", and
			// InitDataFromSharedPrefs shows it as an empty field.
			mPreferenceUtils.SaveStringToSharedPrefs("defaultUsername", mModelData.getMe().getString("defaultUsername"));
			mPreferenceUtils.SaveIntToSharedPrefs("defaultIconIndex", mModelData.getMe().getInt("defaultIconIndex"));

			InitDataFromSharedPrefs();
		}
	}

	/**
	 * Shows the lobby clear button while the lobby name field has text, and hides it when the
	 * field is empty. It reads the field itself, not the Editable passed in.
	 */
	private TextWatcher showClearDefaultsIvLobby = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// This runs after each edit, including setText calls from code.
		public void afterTextChanged(Editable s) {
			if (et_settings__lobby_username.getText().toString().length() > 0)
				iv_settings__lobby_username_clear.setVisibility(View.VISIBLE);
			else
				iv_settings__lobby_username_clear.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Same show and hide rule as the lobby watcher, applied to the default name field and its
	 * clear button.
	 */
	private TextWatcher showClearDefaultsIv = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			if (et_settings__default_username.getText().toString().length() > 0)
				iv_settings__default_username_clear.setVisibility(View.VISIBLE);
			else
				iv_settings__default_username_clear.setVisibility(View.GONE);

		}
	};
}
