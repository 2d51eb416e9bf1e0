/*
 * Shows and saves one user's settings for the current group, plus group-wide options for admins,
 * the group's segment questions, and its banned and blocked members. onCreate reads the current
 * group from mModelData and starts asynchronous requests for admin status, segments and blocked
 * users. Results arrive in onDataChange, which fills the views and, for admins, also asks for
 * banned users. The isAdmin result supplies the two ParseObjects that the user and admin saves
 * write into. Changes go back in onPause: per-user fields, admin group flags, a typed group name
 * and segment answers. Selecting banned or blocked rows opens a contextual action bar whose action
 * sends unban and unblock requests.
 */
package com.raldedex.ag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.raldedex.ag.R;
import com.raldedex.ag.adapters.UserIconListAdapter;
import com.raldedex.ag.components.SegmentComponent;
import com.raldedex.ag.components.UserLinearListViewRowComponent;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.horizontalListView.widget.HListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements IUIUpdateInterface to receive async results in onDataChange while registered, and
 * onUserClicked so banned and blocked rows report taps to onUserClick.
 */
public class GroupSettingsActivity extends BaseActivity implements IUIUpdateInterface, UserLinearListViewRowComponent.onUserClicked {

    private EditText et_userName;
    private TextView tv_groupSettings_groupname_result;
    private ImageView iv_groupSettings_groupname_result;
    private ProgressBar pb_userName_loading;
    private Switch switch_groupSettings__getNotifications;
    private Switch switch_groupSettings__makeCall;
    private Switch switch_groupSettings__hideLocation;
    private Switch switch_groupSettings__privateChat;
    private Switch switch_group_onlyAdults;
    private Switch switch_group_callMemebers;
    private Switch switch_group_privateChats;
    private TextView tv_groupSettingsAdmin__groupFeatures_title;

    /**
     * Collects new answers for unanswered segments as maps with segmentId and segmentAnswers;
     * created lazily in HandleSavingAndUpdatingSegments and set back to null after each send.
     */
    private ArrayList<HashMap<String, Object>> theAnswersResult;
    private RelativeLayout rl_groupSettings_call_memebers;
    private RelativeLayout rl_groupSettings_private_chat;
    private RelativeLayout rl_groupSettings_get_privateChat;
    private RelativeLayout rl_groupSettings_onlyAdults;
    private LinearLayout ll_groupSettingsAdmin_frame;
    private EditText et_groupSettings_groupname;
    private LinearLayout ll_groupSettings_groupname;
    private LinearLayout ll_groupSettings__segmentsContainer;

    /**
     * Snapshots of the field and switch values: stateAtStart is filled when the isAdmin result
     * arrives, stateAtFinish in onPause. Both are created in InitData, and onPause runs its saves
     * whenever stateAtStart is non-null, without comparing the two.
     */
    private Bundle stateAtStart;
    private Bundle stateAtFinish;

    /**
     * Group name shown in the action bar title; taken from the current group in
     * getCurrentGroupParams and replaced after a group name save.
     */
    private String mgroupName;
    private String mCurrentGroupId;
    /**
     * The group row that the user's membership object points to; set in the isAdmin callback and
     * written by the admin flag save and the group name save.
     */
    private ParseObject mGroupObject;
    /**
     * Set by the text watchers: true while the group name or username field holds typed text,
     * false once the field is empty again, including after the setText calls in the enable
     * helpers.
     */
    boolean saveGroupName = false;
    boolean updateUsername = false;
    /**
     * True once at least one unanswered segment answer has been queued in theAnswersResult during
     * the current save pass.
     */
    private boolean saveNewSegments;

    /**
     * Boxed flag: first set from the model in getCurrentGroupParams, then overwritten by the
     * isAdmin result; setDataView can only raise it to true for admins or creators.
     */
    private Boolean misAdmin;
    /**
     * Icon index copied from the adapter in onPause before both the snapshot and the user save
     * read it.
     */
    private int mLastUserIconSelected;
    private Switch switch_groupSettings_shareInfo;
    private Switch switch_groupSettingsAdmin_shareInfo;
    private TextView tv_groupSettings__segmentsTitle;
    private ProgressBar pb_groupSettings__segmentsTitleLoading;
    private TextView tv_groupSettings__bannedUsersTitle;
    private LinearLayout ll_groupSettings__bannedUsersContainer;
    private LinearLayout ll_groupSettings__blockedUsersContainer;
    private TextView tv_groupSettings__blockedUsersTitle;
    private TextView tv_groupSettings_groupInfo_description;
    private TextView tv_groupSettings_groupInfo_numOfUsers;
    private TextView tv_groupSettings_groupInfo_location;
    private LinearLayout ll_groupSettings_groupInfo;
    private TextView tv_groupSettings_groupInfo_title;

    private HListView hlvUserIconListView;
    private UserIconListAdapter mUserIconListAdapter;

    /**
     * The current user's membership row for this group, holding per-user fields such as userName,
     * iconIndex and shareInfo; null until the isAdmin result arrives, and saveDataToParse skips
     * the save while it is null.
     */
    private ParseObject mUsersGroupsObject;

    /**
     * Ids of blocked rows that were selected at the last getUsersIdToUnblock call;
     * removeSelectedUsersToUnBlock relies on it after the action bar has already cleared the row
     * selections.
     */
    private ArrayList<String> releasedBlockedUsers;

    @Override
   protected void onResume() {
        mModelData.registerUIUpdateChange(this);
        getActionBar().setTitle(mgroupName + " Settings");
        super.onResume();
   }

   @Override
   protected void onPause() {

        mModelData.unRegisterUIUpdateChange(this);
       if(stateAtStart != null) {
           mLastUserIconSelected = mUserIconListAdapter.getSelectedIcon();
           saveDataCurrentState(stateAtFinish);
           mModelLogic.changeGroupIconIndex(mCurrentGroupId, mUserIconListAdapter.getSelectedIcon());

           mLoggingUtils.logI("data has changed");
           // Writes into mUsersGroupsObject only; if the isAdmin result never arrived the call
           // just logs an error.
           saveDataToParse();
           // misAdmin is a Boolean, so unboxing throws if it was never assigned. It is set in
           // getCurrentGroupParams and again in the isAdmin callback.
           if (misAdmin) {
               saveAdminGroupDataToParse();
           }
           // saveGroupName follows the group-name field, which is cleared after a save, so a later
           // pause saves the name again only if the user typed a new one.
           if (saveGroupName) {
               setGroupNameInParse(et_groupSettings_groupname.getText().toString());
           }
       }
       // Segment answers are saved independently of stateAtStart, but only when at least one
       // segment view reports a change.
       if (hasSegmentChanges()) {
           HandleSavingAndUpdatingSegments();
       }

       // updating notifications
       mModelLogic.updateGroupSettings(mCurrentGroupId, switch_groupSettings__getNotifications.isChecked());
       mModelData.setCurrentGroup(mModelLogic.getGroupObject(mCurrentGroupId));

       super.onPause();
   }


    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_settings);
        mModelData.registerUIUpdateChange(this);
        // getCurrentGroupParams calls finish() when there is no current group; the screen then stops
        // here and takes no results.
        getCurrentGroupParams();
        if (isFinishing()) {
            mModelData.unRegisterUIUpdateChange(this);
            return;
        }
        InitViews();
        InitListeners();
        InitData();
       // Built before any result arrives so that setDataView can update the adapter's selected
       // icon.
       inflateUserIcons();
       enablePreloader(true);
        // The admin check drives setDataView and the stateAtStart snapshot; banned users are
        // requested only after it reports an admin.
        mModelLogic.isAdminForGroup(mCurrentGroupId);
        mModelLogic.getGroupSegments(mCurrentGroupId);
       mModelLogic.getBlockedUsers(mCurrentGroupId);
    }

    /**
     * Creates the icon adapter only once, starting from the current group's icon index, and
     * selects that index in the horizontal list; the membership row's iconIndex replaces this
     * selection later in setDataView.
     */
    private void inflateUserIcons() {
        if (mUserIconListAdapter == null) {
            mUserIconListAdapter = new UserIconListAdapter(mSelfContext, mModelData.getCurrentGroup().getIconIndex());
        }
        hlvUserIconListView.setAdapter(mUserIconListAdapter);
        hlvUserIconListView.setSelectionInt(mModelData.getCurrentGroup().getIconIndex());
    }

    /**
     * Creates both snapshot bundles and clears the three save flags, so a new screen starts with
     * nothing pending.
     */
    private void InitData() {
        // data at start!!
        stateAtStart = new Bundle();
        stateAtFinish = new Bundle();
        saveNewSegments = false;
        saveGroupName = false;
        updateUsername = false;
    }

    /**
     * The watchers keep updateUsername and saveGroupName in step with whether each field holds
     * typed text.
     */
    private void InitListeners() {
        et_userName.addTextChangedListener(changedUsernameWatcher);
        et_groupSettings_groupname.addTextChangedListener(theGroupNameTextWatcher);
    }


    /**
     * Fills the user and admin sections from the membership row and its group pointer. A per-user
     * switch is forced off, disabled and shown at half opacity when its global preference is off,
     * and for private chat and calls also when the current group does not offer the feature.
     * Private groups show the group name row; public groups show the admin block only when
     * misAdmin is true.
     */
    private void setDataView(ParseObject userGroupObject) {

        String userName = userGroupObject.getString("userName");
        Boolean getNotifications = userGroupObject.getBoolean("getNotifications");
        Boolean makeCall = userGroupObject.getBoolean("makeCall");
        Boolean privateChat = userGroupObject.getBoolean("privateChat");
        Boolean isAdmin = userGroupObject.getBoolean("isAdmin");
        Boolean isCreator = userGroupObject.getBoolean("isCreator");
        Boolean hideLocation = userGroupObject.getBoolean("hideLocation");
        // misAdmin is only raised here, never lowered, so a true set earlier by the isAdmin result
        // stays.
        if (isAdmin || isCreator) {
            misAdmin = true;
        }
        // The stored icon replaces the adapter's initial selection and the list scrolls to it.
        int selectedIcon = userGroupObject.getInt("iconIndex");
        mUserIconListAdapter.setSelectedIcon(selectedIcon);
        hlvUserIconListView.smoothScrollToPosition(selectedIcon);


        // shareInfo is stored as an integer with inverted sense: 0 means share, 1 means do not
        // share, and a missing value counts as share; any other number keeps the default true. For
        // example, a stored 1 unchecks the switch, and saveDataToParse writes a checked switch
        // back as 0.
        boolean shareInfo = true;

        Object shareInfoInt = userGroupObject.get("shareInfo");
        if (shareInfoInt != null) {
            if (((Integer) shareInfoInt) == 0) {
                shareInfo = true;
            } else if (((Integer) shareInfoInt) == 1) {
                shareInfo = false;
            }

        } else {
            shareInfo = true;
        }

        // Shows the current username as a hint in parentheses and empties the field, which also
        // resets updateUsername through the watcher.
        enableProfileEditText(userName);

        // The group name becomes editable for admins, creators or any member of a private group;
        // the row holding it is visible only for private groups, set further below.
        if (isAdmin || isCreator || misAdmin || mModelData.isPrivateGroup()) {
            ParseObject groupObject = userGroupObject.getParseObject("group");
            if (groupObject != null && groupObject.has("groupName")) {
                String groupName = groupObject.getString("groupName");
                if (et_groupSettings_groupname != null) {
                    enableGroupNameEditText(groupName);
                } else {
                    mLoggingUtils.logWTF("edit text is null...");
                }
            }

        }

        switch_groupSettings__hideLocation.setChecked(hideLocation);


        // Global preference, default true; when it is off the group switch is forced off and
        // disabled, and saveDataToParse then does not write getNotifications.
        if (mPreferenceUtils.GetBooleanFromSharedPrefs("settingsGetNotifications", true)) {
            switch_groupSettings__getNotifications.setChecked(getNotifications);
        } else {
            switch_groupSettings__getNotifications.setChecked(false);
            switch_groupSettings__getNotifications.setEnabled(false);
            switch_groupSettings__getNotifications.setAlpha(0.5f);
        }
        // Private chat needs both the global preference and the group's privateChats feature; if
        // either is missing the switch is forced off and disabled.
        if (mPreferenceUtils.GetBooleanFromSharedPrefs("settingsPrivateChat", true)) {
            if (mModelData.getCurrentGroup().isPrivateChats()) {
                switch_groupSettings__privateChat.setChecked(privateChat);
            } else {
                switch_groupSettings__privateChat.setChecked(false);
                switch_groupSettings__privateChat.setEnabled(false);
                switch_groupSettings__privateChat.setAlpha(0.5f);
            }

        } else {
            switch_groupSettings__privateChat.setChecked(false);
            switch_groupSettings__privateChat.setEnabled(false);
            switch_groupSettings__privateChat.setAlpha(0.5f);

        }

        // Same rule as private chat, using the group's callMembers feature; only this enabled
        // branch resets the alpha to full.
        if (mPreferenceUtils.GetBooleanFromSharedPrefs("settingsMakeCall", true)) {
            if (mModelData.getCurrentGroup().isCallMembers()) {
                switch_groupSettings__makeCall.setChecked(makeCall);
                switch_groupSettings__makeCall.setAlpha(1f);
            } else {
                switch_groupSettings__makeCall.setChecked(false);
                switch_groupSettings__makeCall.setEnabled(false);
                switch_groupSettings__makeCall.setAlpha(0.5f);
            }
        } else {
            switch_groupSettings__makeCall.setChecked(false);
            switch_groupSettings__makeCall.setEnabled(false);
            switch_groupSettings__makeCall.setAlpha(0.5f);
        }

        switch_groupSettings_shareInfo.setVisibility(View.VISIBLE);
        if (mPreferenceUtils.GetBooleanFromSharedPrefs("settingsShareInfo", true)) {
            switch_groupSettings_shareInfo.setChecked(shareInfo);
        } else {
            switch_groupSettings_shareInfo.setChecked(false);
            switch_groupSettings_shareInfo.setEnabled(false);
            switch_groupSettings_shareInfo.setAlpha(0.5f);
        }

        // Private groups show the name editor and hide the per-user private chat row; public
        // groups hide the name editor and show the group features block only to admins.
        if (mModelData.isPrivateGroup()) {
            ll_groupSettings_groupname.setVisibility(View.VISIBLE);
            rl_groupSettings_get_privateChat.setVisibility(View.GONE);
        } else {
            ll_groupSettings_groupname.setVisibility(View.GONE);
            if (misAdmin) {
                rl_groupSettings_call_memebers.setVisibility(View.VISIBLE);
                rl_groupSettings_onlyAdults.setVisibility(View.VISIBLE);
                rl_groupSettings_private_chat.setVisibility(View.VISIBLE);

                // Admin switches reflect the group row itself, not the membership row;
                // saveAdminGroupDataToParse writes the same four keys back.
                boolean callMembers = mGroupObject.getBoolean("callMembers");
                boolean privateChats = mGroupObject.getBoolean("privateChats");
                boolean onlyAdults = mGroupObject.getBoolean("onlyAdults");
                boolean shareInfoGroup = mGroupObject.getBoolean("shareInfo");

                switch_group_callMemebers.setChecked(callMembers);
                switch_group_onlyAdults.setChecked(onlyAdults);
                switch_group_privateChats.setChecked(privateChats);
                switch_groupSettingsAdmin_shareInfo.setChecked(shareInfoGroup);
                tv_groupSettingsAdmin__groupFeatures_title.setVisibility(View.VISIBLE);
                ll_groupSettingsAdmin_frame.setVisibility(View.VISIBLE);

            } else {
                rl_groupSettings_call_memebers.setVisibility(View.GONE);
                rl_groupSettings_onlyAdults.setVisibility(View.GONE);
                rl_groupSettings_private_chat.setVisibility(View.GONE);
                tv_groupSettingsAdmin__groupFeatures_title.setVisibility(View.GONE);
                ll_groupSettingsAdmin_frame.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Puts the current name in the hint as "(name)" and empties the text, which makes the watcher
     * clear saveGroupName; after a save this leaves the new name as the hint and nothing pending.
     */
    private void enableGroupNameEditText(String groupName) {
        et_groupSettings_groupname.setEnabled(true);
        et_groupSettings_groupname.setHint("(" + groupName + ")");
        et_groupSettings_groupname.setText("");
    }


    /**
     * Copies the username field, icon index and each user switch into the bundle under fixed keys;
     * the four admin switch values are added only when misAdmin is true, and the isAdmin key
     * records which case applied.
     */
    private void saveDataCurrentState(Bundle bundleToSaveInto) {
        mLoggingUtils.logI("saving current state");
        if (bundleToSaveInto == null) {
            bundleToSaveInto = new Bundle();
        }
        bundleToSaveInto.putString("username", et_userName.getText().toString());
        bundleToSaveInto.putInt("userIcon", mLastUserIconSelected);
        bundleToSaveInto.putBoolean("notifications", switch_groupSettings__getNotifications.isChecked());
        bundleToSaveInto.putBoolean("shareInfo", switch_groupSettings_shareInfo.isChecked());
        bundleToSaveInto.putBoolean("makeCall", switch_groupSettings__makeCall.isChecked());
        bundleToSaveInto.putBoolean("makeChat", switch_groupSettings__privateChat.isChecked());
        bundleToSaveInto.putBoolean("hideLocation", switch_groupSettings__hideLocation.isChecked());

        if (misAdmin) {
            bundleToSaveInto.putBoolean("isAdmin", true);
            bundleToSaveInto.putBoolean("callMembers", switch_group_callMemebers.isChecked());
            bundleToSaveInto.putBoolean("privateChats", switch_group_privateChats.isChecked());
            bundleToSaveInto.putBoolean("onlyAdults", switch_group_onlyAdults.isChecked());
            bundleToSaveInto.putBoolean("shareInfoGroup", switch_groupSettingsAdmin_shareInfo.isChecked());
        } else {
            bundleToSaveInto.putBoolean("isAdmin", false);
        }

    }

    /**
     * Enables the username field and keeps it empty, so a save writes a new username only after
     * the user types one; for a stored name abc the hint reads "(abc)".
     */
    private void enableProfileEditText(String userName) {
        et_userName.setEnabled(true);
        et_userName.setHint("(" + userName + ")");
        et_userName.setText("");
    }


    /**
     * Binds every view field by id; it must run before InitListeners and before any result is
     * handled, since those dereference these fields.
     */
    private void InitViews() {
        et_userName = (EditText) findViewById(R.id.et_groupSettings_username);
        tv_groupSettings_groupname_result = (TextView) findViewById(R.id.tv_groupSettings_username_result);
        iv_groupSettings_groupname_result = (ImageView) findViewById(R.id.iv_groupSettings_username_result);
        pb_userName_loading = (ProgressBar) findViewById(R.id.pb_groupSettings_username);
        switch_groupSettings__getNotifications = (Switch) findViewById(R.id.switch_groupSettings_get_notifications);
        switch_groupSettings__makeCall = (Switch) findViewById(R.id.switch_groupSettings_user_getCall);
        switch_groupSettings__privateChat = (Switch) findViewById(R.id.switch_groupSettings_user_getPrivateChat);
        switch_group_callMemebers = (Switch) findViewById(R.id.switch_groupSettingsAdmin_call_memebers);
        switch_group_privateChats = (Switch) findViewById(R.id.switch_groupSettingsAdmin_private_chat);
        switch_group_onlyAdults = (Switch) findViewById(R.id.switch_groupSettings_only_adults);
        rl_groupSettings_call_memebers = (RelativeLayout) findViewById(R.id.rl_groupSettingsAdmin_call_memebers);
        rl_groupSettings_private_chat = (RelativeLayout) findViewById(R.id.rl_groupSettingsAdmin_private_chat);
        ll_groupSettingsAdmin_frame = (LinearLayout) findViewById(R.id.ll_groupSettingsAdmin_frame);
        tv_groupSettingsAdmin__groupFeatures_title = (TextView) findViewById(R.id.tv_groupSettingsAdmin__groupFeatures_title);
        rl_groupSettings_get_privateChat = (RelativeLayout) findViewById(R.id.rl_groupSettings_privateChat);
        rl_groupSettings_onlyAdults = (RelativeLayout) findViewById(R.id.rl_groupSettings_onlyAdults);
        ll_groupSettings_groupname = (LinearLayout) findViewById(R.id.ll_groupSettings_groupname);
        et_groupSettings_groupname = (EditText) findViewById(R.id.et_groupSettings_groupname);
        ll_groupSettings__segmentsContainer = (LinearLayout) findViewById(R.id.ll_groupSettings__segmentsContainer);
        switch_groupSettings_shareInfo = (Switch) findViewById(R.id.switch_groupSettings_user_shareInfo);
        switch_groupSettingsAdmin_shareInfo = (Switch) findViewById(R.id.switch_groupSettingsAdmin_shareInfo);
        switch_groupSettings__hideLocation = (Switch) findViewById(R.id.switch_groupSettings_user_hideLocation);
        tv_groupSettings__segmentsTitle = (TextView) findViewById(R.id.tv_groupSettings__segmentsTitle);
        pb_groupSettings__segmentsTitleLoading = (ProgressBar) findViewById(R.id.pb_groupSettings__segmentsTitleLoading);
        tv_groupSettings__bannedUsersTitle = (TextView) findViewById(R.id.tv_groupSettings__bannedUsersTitle);
        ll_groupSettings__bannedUsersContainer = (LinearLayout) findViewById(R.id.ll_groupSettings__bannedUsersContainer);
        ll_groupSettings__blockedUsersContainer = (LinearLayout) findViewById(R.id.ll_groupSettings__blockedUsersContainer);
        tv_groupSettings__blockedUsersTitle = (TextView) findViewById(R.id.tv_groupSettings__blockedUsersTitle);
        tv_groupSettings_groupInfo_numOfUsers = (TextView) findViewById(R.id.tv_groupSettings_groupInfo_numOfUsers);
        tv_groupSettings_groupInfo_location = (TextView) findViewById(R.id.tv_groupSettings_groupInfo_location);
        tv_groupSettings_groupInfo_description = (TextView) findViewById(R.id.tv_groupSettings_groupInfo_description);
        ll_groupSettings_groupInfo = (LinearLayout) findViewById(R.id.ll_groupSettings_groupInfo);
        tv_groupSettings_groupInfo_title = (TextView) findViewById(R.id.tv_groupSettings_groupInfo_title);
        hlvUserIconListView = (HListView) findViewById(R.id.hlv_groupSettings__userIcon);
    }


    /**
     * Reads the id, name and admin state of the model's current group and records the id as the
     * current chat group; with no current group it logs and finishes, which onCreate detects
     * through isFinishing.
     */
    private void getCurrentGroupParams() {
        if (mModelData.getCurrentGroup() != null) {
            mCurrentGroupId = mModelData.getCurrentGroup().getGroupId();
            mgroupName = mModelData.getCurrentGroup().getGroupName();
            misAdmin = mModelData.isAdminForCurrentGroup();
            mModelData.setCurrentChatGroupId(mCurrentGroupId);
        } else {
            mLoggingUtils.logE("Error getting params !! current group in model is null, finishing activity");
            finish();
        }

    }

    /**
     * Tracks whether the group name field holds text, and mirrors the typed name in the action bar
     * title as the user types.
     */
    private TextWatcher theGroupNameTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field, as a save does, resets saveGroupName.
            if (et_groupSettings_groupname.getText().toString().length() > 0) {
                saveGroupName = true;
                // The title follows the typed name before it is saved; onResume sets it back from
                // mgroupName.
                getActionBar().setTitle(et_groupSettings_groupname.getText().toString() + " Settings");
            } else {
                saveGroupName = false;
            }
        }
    };


    /**
     * Shows the result of a name check next to the field: orange text with the ag_x image when
     * false, green text with ag_v when true; both views are made visible in either case.
     */
    public void setGroupNameResultOk(boolean isNameLegit) {
        if (isNameLegit == false) {
            tv_groupSettings_groupname_result.setTextColor(getResources().getColor(R.color.app_orange));
            tv_groupSettings_groupname_result.setText(getResources().getString(R.string.create_new_group__group_name_result_negative));
            iv_groupSettings_groupname_result.setImageDrawable(getResources().getDrawable(R.drawable.ag_x));
        } else {
            tv_groupSettings_groupname_result.setTextColor(getResources().getColor(R.color.app_green_title));
            tv_groupSettings_groupname_result.setText(getResources().getString(R.string.create_new_group__group_name_result_positive));
            iv_groupSettings_groupname_result.setImageDrawable(getResources().getDrawable(R.drawable.ag_v));
        }
        tv_groupSettings_groupname_result.setVisibility(View.VISIBLE);
        iv_groupSettings_groupname_result.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the new name on the group row with saveEventually, empties the field with the new name
     * as its hint, and tells mModelData both the name and that it changed.
     */
    private void setGroupNameInParse(String string) {
        mLoggingUtils.logI("");
        mgroupName = string;
        mGroupObject.put("groupName", string);
        mGroupObject.saveEventually();
        enableGroupNameEditText(mgroupName);
        mModelData.setNewGroupName(mgroupName);
        mModelData.setHasGroupNameChanged(true);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_settings, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action; the home button finishes without a transition
     * animation, and the pause that follows still runs the saves in onPause.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
        enablePreloader(false);
        if (action.equals(Constants.UIActions.uiaIsAdmin)) {
            if (bSuccess && data != null) {
                mLoggingUtils.logI("");
                HashMap<String, Object> result = (HashMap<String, Object>) data.getSerializableExtra("isAdminResult");
                // The cast to primitive boolean unboxes the map value; it is stored in the model
                // and in misAdmin before setDataView reads misAdmin.
                Boolean isAdmin = (boolean) result.get("isAdmin");
                mModelData.setAdminForCurrentGroup(isAdmin);
                misAdmin = isAdmin;

                mLoggingUtils.logI("user isAdmin: " + misAdmin);
                if (isAdmin) {
                    mModelLogic.getBannedUsersForGroup(mCurrentGroupId);
                }
                // The membership row carries the group as a pointer; both objects are kept for the
                // saves in onPause.
                ParseObject userGroupObject = (ParseObject) result.get("userGroupObject");

                mGroupObject = userGroupObject.getParseObject("group");
                mUsersGroupsObject = userGroupObject;
                // setDataView runs before the snapshot, so stateAtStart holds the values loaded
                // from the server after the enable helpers emptied the text fields.
                setDataView(userGroupObject);
                if (!mModelData.isPrivateGroup()) {
                    inflateGroupInfo();
                }
                saveDataCurrentState(stateAtStart);
                mLoggingUtils.logI("");
            } else {
                showErrorMessage();
                finish();
            }

        } else if (action.equals(Constants.UIActions.uiaGotGroupSegments)) {
            // The loading state is cleared before success is checked, so a failure leaves no
            // spinner behind.
            pb_groupSettings__segmentsTitleLoading.setVisibility(View.GONE);
            tv_groupSettings__segmentsTitle.setText("");
            if (bSuccess) {
                if (data != null) {
                    ArrayList<ParseObject> answeredSegments = (ArrayList<ParseObject>) data.getSerializableExtra("theAnsweredSegments");
                    ArrayList<ParseObject> unAnsweredSegments = (ArrayList<ParseObject>) data.getSerializableExtra("theUnAnsweredSegments");
                    ArrayList<ParseObject> theAnswers = (ArrayList<ParseObject>) data.getSerializableExtra("theAnsweres");
                    ArrayList<ParseObject> allSegments = (ArrayList<ParseObject>) data.getSerializableExtra("allSegments");

                    if (answeredSegments != null && unAnsweredSegments != null) {
                        mLoggingUtils.logI("got " + answeredSegments.size() + " answered segments and " + unAnsweredSegments.size() + " unanswered segments");

                        // Unanswered segments are added first, so they appear above the answered
                        // ones; answered segments pair with theAnswers by index, so both lists
                        // must be in the same order.
                        inflateNewSegments(unAnsweredSegments, null);
                        inflateNewSegments(answeredSegments, theAnswers);
                    }

                    // The title depends only on allSegments, whether or not the answered and
                    // unanswered lists were present.
                    if (allSegments.size() > 0) {
                        tv_groupSettings__segmentsTitle.setText(getResources().getString(R.string.groupSettings_segmentsTitle));
                    } else {
                        tv_groupSettings__segmentsTitle.setText(getResources().getString(R.string.groupSettings_segmentsTitleNoSegments));
                    }


                }
            } else {
                showErrorMessage();
                finish();
            }

        } else if (action.equals(Constants.UIActions.uiaGotBannedUsers)){
            if (bSuccess) {
                if (data != null) {
                    ArrayList<ParseObject> bannedUsers = (ArrayList<ParseObject>) data.getSerializableExtra("bannedUsers");
                    inflateBannedUsers(bannedUsers);
                }
            } else {
                mApp.showToast("Error loading banned users");
            }

        } else if (action.equals(Constants.UIActions.uiaUnBannedUsers)) {
            if (bSuccess) {
                if (data != null) {
                    ArrayList<ParseObject> bannedUsers = (ArrayList<ParseObject>) data.getSerializableExtra("bannedUsers");
                    inflateBannedUsers(bannedUsers);
                }
            } else {
                mApp.showToast("Failed to unban users, please try again");
            }
        } else if (action.equals(Constants.UIActions.uiaGotBlockedUsers)) {
            if (bSuccess) {
                if (data != null) {
                    ArrayList<ParseObject> blockedUsers = (ArrayList<ParseObject>) data.getSerializableExtra("blockedUsers");
                    inflateBlockedUsers(blockedUsers);
                }
            } else {
                mApp.showToast("Error loading blocked users");
            }
        } else if (action.equals(Constants.UIActions.uiaUnBlockedUsers)) {
            if (bSuccess) {
                removeSelectedUsersToUnBlock();
            } else {
                mApp.showToast("Failed to unblock users, please try again");
            }
        }

    }

    /**
     * Fills the group info block for public groups from the group row. A numberOfUsers of -1 hides
     * the count, while for example 12 is formatted into the groupsettings_num_of_users string; a
     * missing or empty location hides that line, and an empty description shows a fixed fallback
     * text instead of hiding.
     */
    private void inflateGroupInfo() {
        if (mGroupObject != null) {
            int numOfUsers = mGroupObject.getInt("numberOfUsers");
            String groupDescription = mGroupObject.getString("groupDescription");
            String locationString = mGroupObject.getString("locationString");
            if (numOfUsers != -1) {
                tv_groupSettings_groupInfo_numOfUsers.setText(getResources().
                        getString(R.string.groupsettings_num_of_users, numOfUsers));
            } else {
                tv_groupSettings_groupInfo_numOfUsers.setVisibility(View.GONE);
                mLoggingUtils.logE("got -1 user for group" + mCurrentGroupId);

            }

            if (locationString != null && !locationString.isEmpty()) {
                tv_groupSettings_groupInfo_location.setText(getResources().
                        getString(R.string.groupsettings_location, locationString));
            } else {
                tv_groupSettings_groupInfo_location.setVisibility(View.GONE);
            }

            if (groupDescription != null && !groupDescription.isEmpty()) {
                tv_groupSettings_groupInfo_description.setText(getResources().getString(R.string.groupsettings_description, groupDescription));

            } else {
                tv_groupSettings_groupInfo_description.setText("No description available");
            }
            ll_groupSettings_groupInfo.setVisibility(View.VISIBLE);
            tv_groupSettings_groupInfo_title.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Rebuilds the blocked section with one selectable row per object, each reporting taps to this
     * activity. With a null or empty list the container and title are hidden, and earlier rows are
     * not removed.
     */
    private void inflateBlockedUsers(ArrayList<ParseObject> blockedUsers) {

        if (blockedUsers != null && blockedUsers.size() > 0) {
            ll_groupSettings__blockedUsersContainer.setVisibility(View.VISIBLE);
            tv_groupSettings__blockedUsersTitle.setVisibility(View.VISIBLE);
            ll_groupSettings__blockedUsersContainer.removeAllViews();
            for (int currentIndex = 0; currentIndex < blockedUsers.size(); currentIndex++) {
                ParseObject mParseObject = blockedUsers.get(currentIndex);
                UserLinearListViewRowComponent row = new UserLinearListViewRowComponent(mSelfContext, mParseObject);
                ll_groupSettings__blockedUsersContainer.addView(row);
                row.setOnUserClick(this);
            }
        } else {
            ll_groupSettings__blockedUsersContainer.setVisibility(View.GONE);
            tv_groupSettings__blockedUsersTitle.setVisibility(View.GONE);
        }

    }

    /**
     * Same as the blocked section, for banned users; rows from both sections feed the same action
     * bar.
     */
    private void inflateBannedUsers(ArrayList<ParseObject> bannedUsers) {

        if (bannedUsers != null && bannedUsers.size() > 0) {
            ll_groupSettings__bannedUsersContainer.setVisibility(View.VISIBLE);
            tv_groupSettings__bannedUsersTitle.setVisibility(View.VISIBLE);
            ll_groupSettings__bannedUsersContainer.removeAllViews();
            for (int currentIndex = 0; currentIndex < bannedUsers.size(); currentIndex++) {
                ParseObject mParseObject = bannedUsers.get(currentIndex);
                UserLinearListViewRowComponent row = new UserLinearListViewRowComponent(mSelfContext, mParseObject);
                ll_groupSettings__bannedUsersContainer.addView(row);
                row.setOnUserClick(this);
            }
        } else {
            ll_groupSettings__bannedUsersContainer.setVisibility(View.GONE);
            tv_groupSettings__bannedUsersTitle.setVisibility(View.GONE);
        }

    }

    /**
     * Appends one SegmentComponent per segment without clearing the container. With theAnswers
     * present, the segment at index i is built as answered with theAnswers.get(i); otherwise, or
     * when that entry is null, it is built unanswered and keeps its objectId for
     * HandleSavingAndUpdatingSegments to send as segmentId. Two unanswered then three answered
     * segments give five children, the first two carrying ids.
     */
    private void inflateNewSegments(ArrayList<ParseObject> theSegments, ArrayList<ParseObject> theAnswers) {


        if (theSegments != null && theSegments.size() > 0) {
            ParseObject theAnswer = null;
            ParseObject currentSegment;
            String theQuestion;
            List<String> theAnswersOptions;
            Date theDate;

            tv_groupSettings__segmentsTitle.setVisibility(View.VISIBLE);
            ll_groupSettings__segmentsContainer.setVisibility(View.VISIBLE);
            for (int currentSegmentIndex = 0; currentSegmentIndex < theSegments.size(); currentSegmentIndex++) {
                SegmentComponent segComp;
                theAnswer = null;
                currentSegment = theSegments.get(currentSegmentIndex);
                if (theAnswers != null) {
                    theAnswer = theAnswers.get(currentSegmentIndex);
                }
                theQuestion = currentSegment.getString("segmentName");
                theAnswersOptions = currentSegment.getList("answersArray");
                theDate = currentSegment.getDate("endDate");
                if (theAnswer != null) {
                    segComp = new SegmentComponent(mSelfContext, theQuestion, theAnswersOptions, true, theAnswer, theDate, true);
                } else {
                    segComp = new SegmentComponent(mSelfContext, theQuestion, theAnswersOptions, false, null, theDate, false);
                    segComp.setSegmentObjectId(currentSegment.getObjectId());
                }
                segComp.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ll_groupSettings__segmentsContainer.addView(segComp);
            }
        }
    }


    /**
     * Existing answer objects are updated in place. New answers are collected into one cloud call,
     * for the unanswered segments the user changed.
     */
    private void HandleSavingAndUpdatingSegments() {
        int numOfSegments = ll_groupSettings__segmentsContainer.getChildCount();
        SegmentComponent segmentComponent;
        ArrayList<Integer> selectedAnswers;
        // Every child is cast to SegmentComponent, so the segments container must hold only those
        // views. Answered segments are rewritten on each pass, whether or not they changed.
        for (int currentSegment = 0; currentSegment < numOfSegments; currentSegment++) {
            segmentComponent = (SegmentComponent) ll_groupSettings__segmentsContainer.getChildAt(currentSegment);
            selectedAnswers = segmentComponent.getSelectedAnswers();
            if (segmentComponent.isHasAnswerObject()) {
                ParseObject theAnswerObject = segmentComponent.getSegmentAnswerParseObject();
                theAnswerObject.put("answerIndex", selectedAnswers);
                theAnswerObject.saveEventually();
            } else if (segmentComponent.getHasSegmentChanged()) {
                // Only unanswered segments the user changed are sent. theAnswersResult is cleared
                // once sent, so a later pause does not send these entries again.
                if (theAnswersResult == null) {
                    theAnswersResult = new ArrayList<HashMap<String, Object>>();
                }
                HashMap<String, Object> segmentResult = new HashMap<String, Object>();
                segmentResult.put("segmentId", segmentComponent.getSegmentObjectId());
                segmentResult.put("segmentAnswers", selectedAnswers);
                theAnswersResult.add(segmentResult);
                saveNewSegments = true;
            }
        }

        // One cloud call carries all queued answers; the list and the flag are reset as soon as
        // the call is started, not when it completes.
        if (saveNewSegments) {
            sendAnswersToParse(theAnswersResult);
            theAnswersResult = null;
            saveNewSegments = false;
        }
    }

    /**
     * Calls the answerSegments cloud function in the background with the group id and the list of
     * answer maps; the callback only logs success or the error message, so a failure is neither
     * retried nor shown.
     */
    private void sendAnswersToParse(ArrayList<HashMap<String, Object>> theAnswersResult) {
        mLoggingUtils.logI("Saving new segments answers");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("theGroup", mCurrentGroupId);
        params.put("theAnswers", theAnswersResult);

        ParseCloud.callFunctionInBackground("answerSegments", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object result, ParseException error) {

                if (error == null) {
                    mLoggingUtils.logI("saved new segments answers success");
                } else {
                    mLoggingUtils.logE("error saving new segments with " + error.getMessage());
                }
            }
        });

    }


    @Override
    public void onUserClick(ParseObject mParseObject) {
        mLoggingUtils.logI("clicked on user " + mParseObject.getObjectId());
        handleCAB();
    }

    /**
     * The open contextual action bar, or null; set by handleCAB and cleared in
     * onDestroyActionMode.
     */
    private ActionMode mActionMode;
    ActionMode.Callback mCabCallBack = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the total number of selected rows in both sections, for example two
            // banned plus one blocked shows 3.
            int counter = getUsersIdToUnban().size() + getUsersIdToUnblock().size();
            mode.setTitle(Integer.toString(counter));
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.group_settings_unban_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the bar, whether by its action or by the user, deselects every row in both
            // sections.
            clearSelectedUsersToUnban();
            clearSelectedUsersToUnblock();
            mActionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.groupSettings__unban) {
                if (getUsersIdToUnban().size() > 0) {
                    enablePreloader(true);
                    mModelLogic.unBanUsers(getUsersIdToUnban());
                }
                if (getUsersIdToUnblock().size() > 0) {
                    enablePreloader(true);
                    mModelLogic.unBlockUsers(getUsersIdToUnblock());
                }
                closeCab();
            }
            return false;
        }
    };

    /**
     * With no rows selected anywhere the bar is closed; otherwise it is opened once and later taps
     * only update the count in its title.
     */
    private void handleCAB() {
        if (getUsersIdToUnban().size() <= 0 && getUsersIdToUnblock().size() <= 0) {
            closeCab();
        } else {
            if (mActionMode == null) {
                mActionMode = startActionMode(mCabCallBack);
            } else {
                int selectedCount = getUsersIdToUnban().size() + getUsersIdToUnblock().size();
                mActionMode.setTitle(Integer.toString(selectedCount));
            }

        }
    }

    /**
     * Walks the banned rows and returns the membership object ids of the selected ones; empty when
     * nothing is selected or the section has no rows.
     */
    private ArrayList<String> getUsersIdToUnban() {
        ArrayList<String> results = new ArrayList<String>();
        int numOfUsers = ll_groupSettings__bannedUsersContainer.getChildCount();
        UserLinearListViewRowComponent mcurrentUserObject;
        for (int currentUserIndex = 0; currentUserIndex < numOfUsers; currentUserIndex++) {
            mcurrentUserObject = (UserLinearListViewRowComponent) ll_groupSettings__bannedUsersContainer.getChildAt(currentUserIndex);
            if (mcurrentUserObject.getIsSelected()) {
                results.add(mcurrentUserObject.getUserGroupObjectId());
            }
        }
        return results;
    }

    /**
     * Deselects every banned row; called from onDestroyActionMode.
     */
    private void clearSelectedUsersToUnban() {
        int count = ll_groupSettings__bannedUsersContainer.getChildCount();
        for (int currentUserIndex = 0; currentUserIndex < count; currentUserIndex++) {
            ((UserLinearListViewRowComponent) ll_groupSettings__bannedUsersContainer.getChildAt(currentUserIndex)).setSelectedUser(false);
        }
    }


    private ArrayList<String> getUsersIdToUnblock() {
        ArrayList<String> results = new ArrayList<String>();
        // The list is made again on every call, including the counting calls from
        // handleCAB and onPrepareActionMode, so it holds only the rows selected now.
        releasedBlockedUsers = new ArrayList<String>();
        int numOfUsers = ll_groupSettings__blockedUsersContainer.getChildCount();
        UserLinearListViewRowComponent mcurrentUserObject;
        for (int currentUserIndex = 0; currentUserIndex < numOfUsers; currentUserIndex++) {
            mcurrentUserObject = (UserLinearListViewRowComponent) ll_groupSettings__blockedUsersContainer.getChildAt(currentUserIndex);
            if (mcurrentUserObject.getIsSelected()) {
                String objId = mcurrentUserObject.getUserGroupObjectId();
                results.add(objId);
                releasedBlockedUsers.add(objId);
            }
        }
        return results;
    }

    private void clearSelectedUsersToUnblock() {
        int count = ll_groupSettings__blockedUsersContainer.getChildCount();
        for (int currentUserIndex = 0; currentUserIndex < count; currentUserIndex++) {
            ((UserLinearListViewRowComponent) ll_groupSettings__blockedUsersContainer.getChildAt(currentUserIndex)).setSelectedUser(false);
        }
    }

    /**
     * Runs after a successful unblock. It walks from the last row to the first so that removing a
     * view does not shift rows still to be checked: with three rows and the ids at 0 and 2
     * released, index 2 goes first, then index 0, leaving the middle row.
     */
    private void removeSelectedUsersToUnBlock() {
        UserLinearListViewRowComponent row;
        int totalCount = ll_groupSettings__blockedUsersContainer.getChildCount();

        for (int index = totalCount -1; index >= 0; index--) {
            row = (UserLinearListViewRowComponent) ll_groupSettings__blockedUsersContainer.getChildAt(index);
            // A row found in releasedBlockedUsers is removed here. A row that is still selected is
            // removed otherwise, so no row is removed twice.
            if (releasedBlockedUsers.contains(row.getUserGroupObjectId())) {
                ll_groupSettings__blockedUsersContainer.removeViewAt(index);
            } else if (row.getIsSelected()) {
                ll_groupSettings__blockedUsersContainer.removeViewAt(index);
            }
        }
        ll_groupSettings__blockedUsersContainer.getChildCount();
    }


    /**
     * Finishing the action mode calls onDestroyActionMode, which clears selections and nulls
     * mActionMode; with no bar open it only logs a warning.
     */
    private void closeCab() {
        if (mActionMode != null) {
            mLoggingUtils.logI("closing CAB");
            mActionMode.finish();
        } else {
            mLoggingUtils.logW("CAB is Null");
        }
    }


    /**
     * True when at least one segment view reports a change, stopping at the first one; onPause
     * uses it to decide whether HandleSavingAndUpdatingSegments runs at all.
     */
    private boolean hasSegmentChanges() {
        SegmentComponent currentSegmentObject;
        boolean result = false;

        int numOfSeg = ll_groupSettings__segmentsContainer.getChildCount();

        for (int currentSegIndex = 0; currentSegIndex < numOfSeg; currentSegIndex++) {
            currentSegmentObject = (SegmentComponent) ll_groupSettings__segmentsContainer.getChildAt(currentSegIndex);
            if (currentSegmentObject.getHasSegmentChanged()) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Copies the four admin switches into the group row and queues the save with saveEventually;
     * onPause calls it only when misAdmin is true, and it logs and skips when the group row has
     * not arrived.
     */
    private void saveAdminGroupDataToParse() {
        mLoggingUtils.logI("saving group data to parse");
        if (mGroupObject != null) {
            mGroupObject.put("callMembers", switch_group_callMemebers.isChecked());
            mGroupObject.put("privateChats", switch_group_privateChats.isChecked());
            mGroupObject.put("onlyAdults", switch_group_onlyAdults.isChecked());
            mGroupObject.put("shareInfo", switch_groupSettingsAdmin_shareInfo.isChecked());
            mGroupObject.saveEventually();
        } else {
            mLoggingUtils.logE("current group object is null, not saving");
        }
    }

    /**
     * Writes the per-user switches, the icon and, when typed, the username into the membership
     * row, then queues one saveEventually. Each switch tied to a global preference is written only
     * when that preference is on, so a forced-off switch never overwrites the stored value;
     * iconIndex and hideLocation are always written.
     */
    private void saveDataToParse() {
        mLoggingUtils.logI("saving user data to parse");

        if (mUsersGroupsObject != null) {
            // Returns without saving if any of these switches was never bound.
            if (switch_groupSettings__getNotifications == null
                    || switch_groupSettings__makeCall == null
                    || switch_groupSettings__privateChat == null
                    || switch_groupSettings_shareInfo == null) {

                return;
            }

            if (mPreferenceUtils.GetBooleanFromSharedPrefs("settingsGetNotifications", true)) {
                mUsersGroupsObject.put("getNotifications", switch_groupSettings__getNotifications.isChecked());
            }
            if (mPreferenceUtils.GetBooleanFromSharedPrefs("settingsMakeCall", true)) {
                mUsersGroupsObject.put("makeCall", switch_groupSettings__makeCall.isChecked());
            }
            if (mPreferenceUtils.GetBooleanFromSharedPrefs("settingsPrivateChat", true)) {
                mUsersGroupsObject.put("privateChat", switch_groupSettings__privateChat.isChecked());
            }
            if (mPreferenceUtils.GetBooleanFromSharedPrefs("settingsShareInfo", true)) {
                // Inverse encoding that setDataView reads back: checked writes 0, unchecked writes
                // 1.
                mUsersGroupsObject.put("shareInfo", switch_groupSettings_shareInfo.isChecked() ? 0 : 1);
            }
            mUsersGroupsObject.put("iconIndex", mLastUserIconSelected);


            if (updateUsername) {
                mUsersGroupsObject.put("userName", et_userName.getText().toString());
                // A lower-case copy is stored alongside the username, whatever the device locale.
                mUsersGroupsObject.put("userNameLowerCase", et_userName.getText().toString().toLowerCase(Locale.ROOT));
                // The model is told about the new username as well as the row.
                mModelLogic.changeGroupUserName(mCurrentGroupId, et_userName.getText().toString());
            }

            mUsersGroupsObject.put("hideLocation", switch_groupSettings__hideLocation.isChecked());
            mUsersGroupsObject.saveEventually();

        } else {
            mLoggingUtils.logE("USER IS NULL ! can't save data!");
        }

    }


    /**
     * Keeps updateUsername true only while the username field holds typed text; the empty text set
     * by enableProfileEditText resets it.
     */
    private TextWatcher changedUsernameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                updateUsername = true;
            } else {
                updateUsername = false;
            }
        }
    };

}
