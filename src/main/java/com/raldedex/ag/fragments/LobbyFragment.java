/*
 * Runs the lobby chat screen: a message list backed by the shared model, a text box, an emoji
 * popup and a camera button, all tied to one fixed group id. Lifecycle methods bind that id into
 * the model, restore and save the draft text, and show or hide the send bar from the user's
 * blocked flag. User actions are handed to mModelLogic, and their results come back through
 * onDataChange, which updates the message objects in place and refreshes the adapter. The emoji
 * popup is sized from the keyboard height that a global layout listener measures, and a camera
 * photo is downscaled, saved to internal storage and queued as a custom message.
 */
package com.raldedex.ag.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.raldedex.ag.AppConfiguration;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.GroupCustomMessageActivity;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.EmoticonsGridAdapter;
import com.raldedex.ag.adapters.EmoticonsPagerAdapter;
import com.raldedex.ag.adapters.LobbyListAdapter;
import com.raldedex.ag.components.DlgAlert;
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
import java.util.List;

/**
 * ************************************************************
 * FILE: LobbyFragment.java
 * <p/>
 * A fragment that holds the Lobby chat view of this app. It contains a list of all messages that were created in lobby
 * as well as a textbox to allow creation of new messages in the lobby
 * <p/>
 * ***************************************************************
 */

public class LobbyFragment extends BaseFragment implements LobbyListAdapter.onLobbyMessageClicked, EmoticonsGridAdapter.KeyClickListener, View.OnClickListener {

    /**
     * Wraps the model's chat message list, so sorting it or changing a message object changes what
     * is drawn once notifyDataSetChanged runs.
     */
    private LobbyListAdapter mLobbyAdapter;
    private View rootView;
    private ListView mList;
    private ImageButton ib_emoticons, ib_send_message, ib_send_camera;
    private EditText et_txt_message;


    /**
     * Built in InitViews before the popup window that hosts it, so the emoji pages exist before
     * the keyboard first appears.
     */
    private EmoticonsComponent emoticonsComponent;
    private LinearLayout emoticonsCover;
    private PopupWindow emoticonsPopupWindow;

    /**
     * Set by the global layout listener whenever the visible frame is more than 100 pixels shorter
     * than the root view.
     */
    private boolean isKeyBoardVisible;
    /**
     * Records a pending emoji request made while the keyboard was hidden; the layout listener
     * shows the popup once the keyboard has a measured height.
     */
    private boolean forceShowEmoticons = false;
    /**
     * Filled by readEmoticons with one decoded bitmap per file in the emotics asset folder, at the
     * same index as its name in the returned path list.
     */
    private Bitmap[] emoticons;

    private RelativeLayout rl_lobby_send_message;


    //Camera stuff
    private String mCurrentPhotoPath;
    /**
     * PNG bytes of the last downscaled camera photo, written by setPic and saved to a file in
     * onActivityResult.
     */
    private byte[] selectedImageByteArray;
    /**
     * Request code for the camera intent; onActivityResult only handles results that carry this
     * code.
     */
    private int REQUEST_LOAD_IMAGE_FROM_CAMERA = 1905;

    /**
     * Order matters: the draft is saved while the text box still holds it, and the current chat
     * group id is cleared after the messages are marked seen and the lobby counter is updated.
     */
    @Override
    public void onPause() {
        saveTextToSharedPrefs();
        mModelLogic.markGroupMessagesAsSeen("tyhlO1qDSS");
        ((MainActivity) getActivity()).updateLobbyCounter();
        // Undoes the setCurrentChatGroupId call made in InitData.
        mModelData.setCurrentChatGroupId("");
        // Hides the soft keyboard through the text box's window token so that it does not stay
        // open over the next screen.
        closeKeyboard();
        super.onPause();
    }

    /**
     * Runs on every return to the screen, so the draft text and the blocked state are both re-read
     * and not just set once in onCreateView.
     */
    @Override
    public void onResume() {
        getActivity().getActionBar().setTitle("Lobby");
        loadTextFromSharedPrefs();
        ((MainActivity) getActivity()).unLockRightSlider();
        handleBlockedState();
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the search item is handled here; it opens or closes the activity's right slider, and
     * every item still goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.dashboard_fragment__search) ((MainActivity) getActivity()).toggleRightSlider();
        return super.onOptionsItemSelected(item);
    }

    /**
     * InitViews must run first because InitAdapter sets the adapter on mList, and InitListeners
     * registers this fragment on the adapter that InitAdapter creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lobby, container, false);
        ((MainActivity) getActivity()).showTopNavigationBar(true);
        ((MainActivity) getActivity()).setupRightDrawer();
        setHasOptionsMenu(true);
        // Keeps the keyboard closed when the screen opens; it opens only on a tap in the text box
        // or through openKeyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InitViews();
        InitData();
        InitAdapter();
        InitListeners();

        // first visit to the lobby - fetch the latest messages from the server
        if (!mPreferenceUtils.isGroupGotMessagesFirstTime("tyhlO1qDSS")) {
            // The preloader stays on until onDataChange receives uiaGotMessages, which turns it
            // off whether or not the fetch succeeded.
            enablePreloader(true);
            mModelLogic.getLastMessages("tyhlO1qDSS");
        }

        //tutorial for lobby - start
        boolean showTutorial = mPreferenceUtils.GetBooleanFromSharedPrefs("showTutorialLobby", true);
        // The preference defaults to true, so the tutorial shows until something stores false for
        // this key.
        if (showTutorial) ((MainActivity) getActivity()).showTutorial(TutorialComponent.TUTORIAL_PAGE.LOBBY);
        //tutorial for lobby - end

        return rootView;
    }

    /**
     * The admin and creator flags are set twice. The second pair of calls reads the stored
     * preferences and overrides the group object's values, so the preferences decide. With no
     * current group, neither flag is set.
     */
    private void InitAdapter() {
        mLobbyAdapter = new LobbyListAdapter(mSelfContext, mModelData.getChatMessages());

        if (mModelData.getCurrentGroup() != null) {
            mLobbyAdapter.setAdmin(mModelData.getCurrentGroup().isCurrentUserAdmin());
            mLobbyAdapter.setCreator(mModelData.getCurrentGroup().isCurrentUserCreator());

            mLobbyAdapter.setAdmin(mPreferenceUtils.GetBooleanFromSharedPrefs("isLobbyAdmin", false));
            mLobbyAdapter.setCreator(mPreferenceUtils.GetBooleanFromSharedPrefs("isLobbyCreator", false));
        }

        // Sorts with the comparator from the model's chat adapter, the same one onDataChange uses
        // later, so the first order matches later refreshes.
        mLobbyAdapter.sort(mModelData.getChatAdapter().timeComparator);
        mList.setAdapter(mLobbyAdapter);
    }

    private void InitListeners() {
        mLobbyAdapter.setOnLobbyMessageClickListener(this);
        ib_send_message.setOnClickListener(this);
        ib_emoticons.setOnClickListener(this);
        ib_send_camera.setOnClickListener(this);
        et_txt_message.addTextChangedListener(textWatcher);
    }

    /**
     * Marks this group as the open chat, caches its group object for the send paths, and has the
     * model prepare this group's messages before InitAdapter wraps getChatMessages().
     */
    private void InitData() {
        mModelData.setCurrentChatGroupId("tyhlO1qDSS");
        GroupObject groupObject = mModelLogic.getGroupObject("tyhlO1qDSS");
        mModelData.setCurrentGroup(groupObject);
        mModelLogic.prepareMessages("tyhlO1qDSS");
    }

    /**
     * readEmoticons and enablePopUpView need emoticonsComponent, and checkKeyboardHeight's
     * listener dismisses the popup, so the popup must exist before that listener is added.
     */
    private void InitViews() {
        mList = (ListView) rootView.findViewById(R.id.lv_lobby__list);
        ib_emoticons = (ImageButton) rootView.findViewById(R.id.ib_emoticons);
        ib_send_message = (ImageButton) rootView.findViewById(R.id.ib_send_message);
        et_txt_message = (EditText) rootView.findViewById(R.id.et_group_txt_message);
        emoticonsCover = (LinearLayout) rootView.findViewById(R.id.footer_for_emoticons);
        ib_send_camera = (ImageButton) rootView.findViewById(R.id.ib_send_camera);
        rl_lobby_send_message = (RelativeLayout) rootView.findViewById(R.id.rl_lobby_send_message);

        emoticonsComponent = new EmoticonsComponent(mSelfContext);//we need to create the emoticons view here so it will be ready for usage before the keyboard show

        // The returned names only pass through enablePopUpView, whose pages are built from the
        // Emojicon data sets.
        ArrayList<String> paths = readEmoticons();
        enablePopUpView(paths);
        checkKeyboardHeight(rootView);
        enableFooterView();
    }

    /**
     * The block is sent only when the dialog's yes button is pressed; the result comes back as
     * uiaBlockedUserFromLobby in onDataChange, which shows the toast.
     */
    @Override
    public void onMessageBlockUserClicked(final String userGroupId) {
        mLoggingUtils.logD("");
        final DlgAlert alert = new DlgAlert(mSelfContext);
        alert.setTitle("Confirm block");
        alert.setMessage("The user wont be able to post new messages to this group");
        alert.getBtnYes().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModelLogic.blockFromLobby(userGroupId);
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Nothing changes locally on confirm; once the model reports uiaMessageDeleted, onDataChange
     * re-prepares the messages.
     */
    @Override
    public void onMessageDeleteClicked(final String messageObjectId) {
        final DlgAlert alert = new DlgAlert(mSelfContext);
        alert.setTitle("Confirm delete");
        alert.setMessage("This action will delete this message permently from all devices in this group! this action cannot be undone");
        alert.getBtnYes().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModelLogic.deleteMessageFromGroupInParse(messageObjectId);
                alert.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onMessageSenderClicked(String userGroupObjectId) {
        mLoggingUtils.logI("");
    }

    @Override
    public void onMessageUsernameClicked(String userGroupObjectId) {

    }

    @Override
    public void onMessageTextClicked(String messageObjectId) {

    }

    /**
     * The second argument is the like state passed in by the adapter; the list is updated only
     * when uiaLikeMessage comes back.
     */
    @Override
    public void onMessageLikeClicked(String messageId, boolean isUserLikeMessage) {
        mLoggingUtils.logI("");
        mModelLogic.likeMessage(messageId, isUserLikeMessage);
    }

    @Override
    public void onMessageCommentClicked(String messageId) {
        ((MainActivity) getActivity()).goToComments(messageId, "tyhlO1qDSS", "Lobby");
    }

    /**
     * Handles the results of model calls by action. Each branch changes the shared message objects
     * or the sort order and then calls notifyDataSetChanged, and the base class always runs last.
     */
    @Override
    public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
        if (action.equals(Constants.UIActions.uiaLikeMessage)) {
            if (bSuccess) {
                if (data != null) {
                    // The message id and the new like state come from the result intent, and the
                    // first message with that id is changed.
                    String likeMessageId = data.getStringExtra("like__theMessage");
                    boolean userLikedMessage = data.getBooleanExtra("userLikedMessage", false);
                    GroupMessage theMessage;
                    int len = mModelData.getChatMessages().size();
                    for (int i = 0; i < len; i++) {
                        theMessage = mModelData.getChatMessages().get(i);
                        if (theMessage.getObjectId().equals(likeMessageId)) {
                            // Clears the pending-like flag, which the adapter presumably uses to
                            // block repeat taps while a like is in flight.
                            theMessage.setLikeInAction(false);
                            if (userLikedMessage) {
                                // Adds or removes the current user's id in the message's like
                                // list, so the like count changes without another fetch.
                                theMessage.getLikeIds().add(mModelData.getMe().getObjectId());
                                mApp.showCustomToast(getActivity(), "", R.drawable.ag_heart_on);
                            } else {
                                theMessage.getLikeIds().remove(mModelData.getMe().getObjectId());
                            }
                            break;
                        }
                    }//for i
                    mLobbyAdapter.notifyDataSetChanged();
                }
            } else {
                // On failure the intent is not read, so the pending-like flag is cleared on every
                // message and none is left waiting.
                int len = mModelData.getChatMessages().size();
                for (int i = 0; i < len; i++) {
                    mModelData.getChatMessages().get(i).setLikeInAction(false);
                }//for i
            }
            mLobbyAdapter.notifyDataSetChanged();
        } else if (action.equals(Constants.UIActions.uiaGotNewLike)) {
            mLobbyAdapter.notifyDataSetChanged();
        } else if (action.equals(Constants.UIActions.uiaAllMessagesSent)) {
            // Newly sent messages can arrive out of order, so the list is sorted again before it
            // is redrawn.
            if (bSuccess) {
                mLobbyAdapter.sort(mModelData.getChatAdapter().timeComparator);
                mLobbyAdapter.notifyDataSetChanged();
            }
        } else if (action.equals(Constants.UIActions.uiaGotMessages)) {
            if (bSuccess) {
                mLobbyAdapter.sort(mModelData.getChatAdapter().timeComparator);
                mLobbyAdapter.notifyDataSetChanged();
            }
            // Turns off the preloader from onCreateView on both success and failure.
            enablePreloader(false);
        } else if (action.equals(Constants.UIActions.uiaGotComment)) {
            if (bSuccess) {
                if (data != null) {
                    String parentMessageId = data.getStringExtra("parentMessageId");
                    // Overwrites the parent's comment counter with the total reported by the
                    // model; it defaults to 0 when the extra is missing.
                    int numOfComments = data.getIntExtra("numOfComments", 0);
                    GroupMessage parentMessage;
                    int len = mModelData.getChatMessages().size();
                    for (int i = 0; i < len; i++) {
                        parentMessage = mModelData.getChatMessages().get(i);
                        if (parentMessage.getObjectId().equals(parentMessageId)) {
                            parentMessage.setCommentsCounter(numOfComments);
                            break;
                        }
                    }//for i
                }
                mLobbyAdapter.sort(mModelData.getChatAdapter().timeComparator);
                mLobbyAdapter.notifyDataSetChanged();
            }
        } else if (action.equals(Constants.UIActions.uiaMessageDeleted)) {
            if (bSuccess) {
                // Rebuilds the group's message list from the model so the deleted message no
                // longer appears.
                mModelLogic.prepareMessages("tyhlO1qDSS");
                mLobbyAdapter.notifyDataSetChanged();
            } else {
                showErrorMessage();
            }
        } else if (action.equals(Constants.UIActions.uiaBlockedInLobbyStateChanged)) {
            // Shows or hides the send bar first, then toasts the new state read from the same user
            // flag.
            handleBlockedState();
            boolean isBlockedFromLobby = mModelData.getMe().getBoolean("isBlockedFromLobby");
            String toastText = (isBlockedFromLobby) ? getResources().getString(R.string.lobby__toast__blocked) : getResources().getString(R.string.lobby__toast__unblocked);
            mApp.showCustomToast(getActivity(), toastText);
        } else if (action.equals(Constants.UIActions.uiaBlockedUserFromLobby)) {
            if (bSuccess) {
                mApp.showCustomToast(getActivity(), getResources().getString(R.string.lobby__toast__block_success), R.drawable.ag_v);
            } else {
                mApp.showCustomToast(getActivity(), getResources().getString(R.string.lobby__toast__block_error), R.drawable.ag_x);
            }
        }
        super.onDataChange(action, bSuccess, data);
    }


    /**
     * Loads every file in the emotics asset folder into the emoticons array and returns the file
     * names in the same order. An exception, such as a file that fails to open, stops the loop and
     * returns the names read so far, leaving the later array slots null.
     */
    private ArrayList<String> readEmoticons() {
        AssetManager mngr = getActivity().getAssets();

        String[] list = null;
        ArrayList<String> paths = new ArrayList<String>();
        try {
            list = getActivity().getAssets().list("emotics");
            emoticons = new Bitmap[list.length];
            for (short i = 0; i < list.length; i++) {
                paths.add(list[i]);
                InputStream in = mngr.open("emotics" + "/" + list[i]);
                Bitmap temp = BitmapFactory.decodeStream(in, null, null);
                in.close();
                emoticons[i] = temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paths;
    }

    /**
     * Gives the pager its adapter over five Emojicon groups and creates the popup window.
     * keyboardHeight is still 0 at this point; the real height is set in handleEmoticonsIconPress
     * before the popup is shown.
     */
    private void enablePopUpView(ArrayList<String> paths) {

        List<Emojicon[]> emoticonsList = Arrays.asList(People.DATA, Nature.DATA, Objects.DATA, Places.DATA, Symbols.DATA);

        // This fragment is passed as the key listener, so a tapped emoji comes back through
        // keyClickedIndex.
        EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(getActivity(), emoticonsList, this);
        emoticonsComponent.getPager().setAdapter(adapter);

        emoticonsPopupWindow = new PopupWindow(emoticonsComponent, WindowManager.LayoutParams.MATCH_PARENT, keyboardHeight, false);

        emoticonsComponent.getBackspaceButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a soft keyboard DEL key-down event and dispatches it to the text box,
                // which removes one character before the cursor as a real backspace key would.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                et_txt_message.dispatchKeyEvent(event);
            }
        });
        // On dismiss
        emoticonsPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Hides the cover strip under the popup whenever the popup closes, including
                // closes made by the layout listener and the text-box tap.
                emoticonsCover.setVisibility(LinearLayout.GONE);
            }
        });


    }

    /**
     * Keyboard height from the previous layout pass, used to spot the keyboard closing between
     * passes.
     */
    int previousHeightDifference = 0;

    /**
     * Runs on every layout pass of the root view. It measures how much of the screen the keyboard
     * covers, tracks whether the keyboard is visible and how tall it is, and finishes any emoji
     * request that was deferred until the keyboard appeared.
     */
    private void checkKeyboardHeight(final View parentLayout) {

        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = parentLayout.getRootView()
                                .getHeight();

                        // r.bottom is the position above soft keypad or
                        // device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int heightDifference = screenHeight - r.bottom;

                        // A drop of more than 50 pixels means the keyboard closed or shrank, so
                        // the popup is closed too. For example, a previous 720 and a current 0
                        // give 720, which dismisses it.
                        if (previousHeightDifference - heightDifference > 50) {
                            emoticonsPopupWindow.dismiss();
                        }

                        previousHeightDifference = heightDifference;
                        // A gap of 100 pixels or less is treated as no keyboard, which allows for
                        // a navigation bar. For example, a 1920 root with r.bottom at 1200 gives
                        // 720 and counts as visible.
                        if (heightDifference > 100) {

                            isKeyBoardVisible = true;
                            changeKeyboardHeight(heightDifference);


                            // Completes a press of the emoji button made while the keyboard was
                            // closed: the popup now opens at the measured height.
                            if (forceShowEmoticons)
                                handleEmoticonsIconPress();

                        } else {
                            isKeyBoardVisible = false;
                        }
                    }
                });

    }

    /**
     * Heights of 100 or less are ignored, so keyboardHeight keeps its last real value. The cover
     * strip is resized to match, so it and the popup take the keyboard's space.
     */
    private void changeKeyboardHeight(int height) {

        if (height > 100) {
            keyboardHeight = height;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
            emoticonsCover.setLayoutParams(params);
        }

    }

    /**
     * A tap in the text box closes the emoji popup, so typing goes back to the keyboard.
     */
    private void enableFooterView() {
        et_txt_message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (emoticonsPopupWindow.isShowing())
                    emoticonsPopupWindow.dismiss();
            }
        });

    }

    /**
     * Stays 0 until the layout listener first sees a keyboard; handleEmoticonsIconPress uses 0 to
     * mean the height is still unknown.
     */
    private int keyboardHeight = 0;

    /**
     * Acts as a toggle. If the popup is showing, it closes. Otherwise, with a known height and a
     * visible keyboard, it opens the popup over the keyboard. Without those, it sets
     * forceShowEmoticons and opens the keyboard, and the layout listener calls back here once the
     * keyboard is measured.
     */
    private void handleEmoticonsIconPress() {
        //1.check if keyboard is visible and so we know how height to draw the emoticons
        //a.if yes - draw emoticons layout
        //b.if no - open keyboard and draw emoticons once it is shown.
        if (keyboardHeight > 0 && isKeyBoardVisible) {
            //Emoticons
            if (keyboardHeight < 192)
                keyboardHeight = 192;
            // Clears the pending request so that later layout passes do not reopen the popup.
            forceShowEmoticons = false;
            if (!emoticonsPopupWindow.isShowing()) {

                // Heights below 192 are raised to 192, so a keyboard measured at 150 pixels still
                // gets a 192-pixel popup.
                emoticonsPopupWindow.setHeight(keyboardHeight);

                // This branch is only reached with isKeyBoardVisible true, so the cover strip is
                // set to GONE here.
                if (isKeyBoardVisible) {
                    emoticonsCover.setVisibility(LinearLayout.GONE);
                } else {
                    emoticonsCover.setVisibility(LinearLayout.VISIBLE);
                }
                // Shown against the bottom of the root view so that it covers the keyboard area.
                emoticonsPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

            } else {
                emoticonsPopupWindow.dismiss();
            }


        } else {
            forceShowEmoticons = true;

            openKeyboard();
        }

    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_txt_message.getWindowToken(), 0);

    }

    private void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses a toggle call with SHOW_FORCED, so it is only called when the keyboard is believed
        // closed; calling it with the keyboard open could hide it instead.
        imm.toggleSoftInputFromWindow(et_txt_message.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void keyClickedIndex(String emoticon) {
        // Adds the chosen emoji's text at the end of the text box, not at the cursor.
        et_txt_message.append(emoticon);
    }

    @Override
    public void onClick(View v) {
        // The send button has two roles. With text it sends a plain message; with an empty box it
        // opens GroupCustomMessageActivity for this group, and the textWatcher swaps its icon to
        // match. Text that is only whitespace does neither.
        if (v.getId() == R.id.ib_send_message) {
            if (et_txt_message.getText().toString().length() > 0) {
                if (!et_txt_message.getText().toString().trim().isEmpty()) {
                    // The stored blocked flag defaults to true, so a user with no stored value is
                    // treated as blocked and cannot send.
                    if (!mPreferenceUtils.GetBooleanFromSharedPrefs("isBlockedFromLobby", true)) {

                        mLoggingUtils.logI("send message");
                        // Passes 0 and an empty string with the text and the group name; the new
                        // message reaches the list when the model reports uiaAllMessagesSent.
                        mModelLogic.createNewMessageObject("tyhlO1qDSS", et_txt_message.getText().toString(), 0, "", mModelData.getCurrentGroup().getGroupName());
                        // Clearing the box sets the send button back to the filter icon and shows
                        // the camera button through the textWatcher.
                        et_txt_message.setText("");
                        hideKeyboard();
                    } else {
                        showErrorMessage("You are blocked!");
                    }
                }
            } else {
                if (!mPreferenceUtils.GetBooleanFromSharedPrefs("isBlockedFromLobby", true)) {
                    mLoggingUtils.logI("go to coupon");
                    Intent intent=new Intent(getActivity(), GroupCustomMessageActivity.class);
                    intent.putExtra("groupID","tyhlO1qDSS");
                    startActivity(intent);
                }
                else {
                    showErrorMessage("You are blocked!");
                }

            }
        } else if (v.getId() == R.id.ib_emoticons) {
            handleEmoticonsIconPress();
        }
        else if (v.getId() == R.id.ib_send_camera) {
            // The camera is offered only when the stored blocked flag is false and some activity
            // can handle ACTION_IMAGE_CAPTURE; with neither true, nothing is launched.
            if (!mPreferenceUtils.GetBooleanFromSharedPrefs("isBlockedFromLobby", true)) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // createImageFile also sets mCurrentPhotoPath, which onActivityResult
                        // reads after the camera returns.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created

                    if (photoFile != null) {
                        // EXTRA_OUTPUT makes the camera write the full-size photo to this file, so
                        // the result intent is not used for the image.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_LOAD_IMAGE_FROM_CAMERA);
                    }
                }
            }
            else {
                showErrorMessage("You are blocked!");
            }
        }
    }

    /**
     * After a successful capture it downscales the photo into selectedImageByteArray, announces
     * the file to the media scanner, saves the bytes under a timestamped name such as
     * pic_20240101_120000, and queues them as a custom message. A null saved path shows a save
     * error, and a null photo path shows a picture error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOAD_IMAGE_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            mLoggingUtils.logI("got back from camera");
            if (mCurrentPhotoPath != null) {
                setPic();
                galleryAddPic();
                if (selectedImageByteArray != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String currentDateandTime = sdf.format(new Date());
                    String fileName = "pic_" + currentDateandTime;
                    String filefullPath = GeneralUtils.saveToInternalStorage(getActivity().getApplicationContext(), fileName, selectedImageByteArray);
                    if (filefullPath != null) {
                        sendCustomMessage(filefullPath);
                        hideKeyboard();
                        // Refreshes the model's chat adapter, the same one whose comparator sorts
                        // this list.
                        mModelData.getChatAdapter().notifyDataSetChanged();
                    } else mApp.showToast(getString(R.string.groupCustom__saveFileError));
                }
            } else {
                mLoggingUtils.logE("mCurrentPhotoPath is null");
                mApp.showToast(getString(R.string.groupCustom__picError));
            }
        }
    }

    /**
     * Creates an empty, uniquely named JPEG in the public Pictures directory. createTempFile adds
     * random characters after the JPEG_timestamp_ prefix, so two photos in the same second do not
     * collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Throws IOException if the Pictures directory cannot be written; onClick catches it and
        // then launches nothing.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        mLoggingUtils.logI("File path: " + mCurrentPhotoPath);
        return image;
    }

    /**
     * Asks the media scanner to index the captured file so that it appears in the gallery.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Decodes the captured photo at a reduced size and keeps it as PNG bytes. The first decode
     * reads only the dimensions, and the second decodes with an integer sample size.
     */
    private void setPic() {
        AppConfiguration mAppConf = AppConfiguration.getSingletonObject();
        // Get the dimensions of the View
        int targetW = 500;
        // Both limits are 500 pixels, so the sample size comes from the photo's larger side.
        int targetH = 500;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        String fname = new File(mCurrentPhotoPath).getAbsolutePath();
        BitmapFactory.decodeFile(fname, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.max(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // For a 3000x2000 photo the factor is max(6, 4) = 6. A photo under 500 pixels on both
        // sides gives 0, which the decoder treats as 1, so it is decoded at full size.
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmapScaled = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        // Rotates the bitmap to match the photo's orientation, if needed, before it is encoded.
        bitmapScaled = GeneralUtils.rotateImageIfNecessary(mCurrentPhotoPath, bitmapScaled);

        if (bitmapScaled != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapScaled.compress(Bitmap.CompressFormat.PNG, 80/*quality*/, stream);
            selectedImageByteArray = stream.toByteArray();
        } else {
            // no bytes are left from an earlier photo to be sent again
            selectedImageByteArray = null;
            showErrorMessage();
        }
    }

    /**
     * Builds a custom, already-seen message for this group, marked as an image waiting to be sent
     * from localFilePath, and asks the model to add it and start sending pending pictures.
     */
    private void sendCustomMessage(String localFilePath) {
        String groupID = "tyhlO1qDSS";
        String userName = mModelData.getCurrentGroup().getUserName();


        GroupMessage msg = new GroupMessage();
        msg.setIsCustom(true);
        msg.setIsSeen(true);
        msg.setGroupId(groupID);
        msg.setUserName(userName);
        // The text comes from the box, which is usually empty here because the camera button is
        // only visible while the box is empty.
        msg.setMessageText(et_txt_message.getText().toString());
        msg.setSenderId(mModelData.getMe().getObjectId());
        GroupObject groupObj = ModelData.getInstance().getCurrentGroup();
        msg.setAdmin(groupObj.isCurrentUserAdmin());
        msg.setCreator(groupObj.isCurrentUserCreator());
        msg.setIsUserInfo(false);
        msg.setIsLocation(false);
        msg.setIsSegments(false);
        msg.setPrivateSegments(false);
        msg.setImagePendingSend(localFilePath != null);
        // A null path would store "-1" as the image URL and mark no image as pending.
        msg.setImageURL((localFilePath == null) ? "-1" : localFilePath);
        msg.setImageName("");
        msg.setGroupName(groupObj.getGroupName());

        // The second argument is true only when there is no local file, so camera messages always
        // pass false.
        mModelLogic.addMessage(msg,(localFilePath != null)?false:true);
        mModelLogic.triggerSendPicture();


    }

    /**
     * Restores the draft saved in onPause and moves the cursor to its end, so new typing continues
     * after the draft.
     */
    private void loadTextFromSharedPrefs() {
        et_txt_message.setText(mPreferenceUtils.GetStringFromSharedPrefs("groupSavedText_tyhlO1qDSS"));
        et_txt_message.setSelection(et_txt_message.getText().length());
    }

    private void saveTextToSharedPrefs() {
        mPreferenceUtils.SaveStringToSharedPrefs("groupSavedText_tyhlO1qDSS", et_txt_message.getText().toString());
    }

    /**
     * Swaps the send button icon and hides the camera button while the box holds any character.
     * This keeps onClick's rule that an empty box opens GroupCustomMessageActivity, and that the
     * camera is only reachable with no text.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                ib_send_message.setImageResource(R.drawable.ag_btn_arrow_send_selector);
                ib_send_camera.setVisibility(View.GONE);

            } else {
                ib_send_message.setImageResource(R.drawable.ic_filter);
                ib_send_camera.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Reads the blocked flag from the current user object, unlike onClick, which reads the stored
     * preference; it hides or shows the whole send bar.
     */
    private void handleBlockedState() {
        boolean isBlockedFromLobby = mModelData.getMe().getBoolean("isBlockedFromLobby");
        int visibilityForEditText = (isBlockedFromLobby) ? View.GONE : View.VISIBLE;
        rl_lobby_send_message.setVisibility(visibilityForEditText);

    }


}
