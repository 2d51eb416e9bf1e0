/*
 * Shows the comment thread under one group message: the parent message floats above a list of
 * comments, and below them is a text box with an emoticon popup for replying. onCreateView reads
 * the parent message id, group id and group name from the arguments and fills the header from the
 * local database. When the group info is missing, it gets it from a Parse query on GroupMessages.
 * It then binds the shared comments adapter and asks the model for fresh comments, which arrive
 * through onDataChange; that method re-sorts the adapter by time and re-measures the header.
 * onResume and onPause publish and clear the open thread's ids in the shared model data, and keep
 * one unsent draft per parent message. Global layout listeners measure the soft keyboard so the
 * emoticon popup can cover exactly that area.
 */
package com.raldedex.ag.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.GroupSettingsActivity;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.CommentsAdapter;
import com.raldedex.ag.adapters.CommentsParentMessageViewAdapter.onLobbyMessageClicked;
import com.raldedex.ag.adapters.EmoticonsGridAdapter.KeyClickListener;
import com.raldedex.ag.adapters.EmoticonsPagerAdapter;
import com.raldedex.ag.adapters.GroupChatListAdapter.onGroupMessageClicked;
import com.raldedex.ag.components.CommentsParentView;
import com.raldedex.ag.components.DlgAlert;
import com.raldedex.ag.components.DlgAlertPrivateChat;
import com.raldedex.ag.components.DlgAlertPrivateChat.onDlgClicked;
import com.raldedex.ag.components.DlgUserInfo;
import com.raldedex.ag.components.emoji.Emojicon;
import com.raldedex.ag.components.emoji.EmoticonsComponent;
import com.raldedex.ag.components.emoji.Nature;
import com.raldedex.ag.components.emoji.Objects;
import com.raldedex.ag.components.emoji.People;
import com.raldedex.ag.components.emoji.Places;
import com.raldedex.ag.components.emoji.Symbols;
import com.raldedex.ag.db.DBLogic;
import com.raldedex.ag.model.Constants.UIActions;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.QuickReturnListView;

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
 * Receives clicks from the send, emoticon and camera buttons, list item taps, message actions from
 * the group chat, comments and parent view adapters, and emoji taps from the emoticon pager.
 */
public class CommentsFragment extends BaseFragment implements OnClickListener,
		OnItemClickListener, onGroupMessageClicked, KeyClickListener,
		onLobbyMessageClicked, CommentsAdapter.onGroupMessageClicked {

	/**
	 * Set in onCreateView when the parent message's sender id equals the current user's object id.
	 * It decides whether the header name and icon come from the group object or from the stored
	 * message.
	 */
	private boolean thisIsMe;

	private View rootView;

	private RelativeLayout parentLayout;

	/**
	 * List header inflated from R.layout.header. Its placeholder reserves space so the first
	 * comment rows start below the floating parent view.
	 */
	private View mHeader;

	/**
	 * Its height is set to mQuickReturnHeight in AdaptHeaderHeight. Its top, minus the list
	 * scroll, is the raw position the quick-return logic works from.
	 */
	private View mPlaceHolder;

	/**
	 * Measured height of the parent view, taken once on the first layout pass that reaches
	 * AdaptHeaderHeight.
	 */
	private int mQuickReturnHeight;

	/**
	 * Created in initData. A null value means the setup steps were skipped, which is why onPause
	 * checks it before touching the keyboard.
	 */
	private Handler mHandler;
	private QuickReturnListView lv_group_chat;
	private EditText et_txt_message;
	private ImageButton ib_emoticons;
	private ImageButton ib_send_message;
	private ImageButton ib_send_camera;

	private String groupName;

	private DBLogic dblogic;

	ProgressBar pb;

	/**
	 * Parent message id from the arguments. It keys the draft preference, the comment query and
	 * prepareComments.
	 */
	private String mCurrentMessageId = "";

	/**
	 * May arrive null in the arguments, in which case getGroupInfoByMessageId fills it from Parse.
	 */
	private String mCurrentGroupId;

	private EmoticonsComponent emoticonsComponent;
	/**
	 * One decoded bitmap per file in the "emotics" asset folder, at the same index as the path
	 * list readEmoticons returns.
	 */
	private Bitmap[] emoticons;
	private LinearLayout emoticonsCover;
	private PopupWindow emoticonsPopupWindow;

	/**
	 * Last keyboard height above 100 px seen by the layout listener. It is zero until the keyboard
	 * has shown once, and it sets the emoticon popup's height.
	 */
	private int keyboardHeight;

	private MenuInflater mMenuInflater;

	private Runnable mRunnable;

	private Menu mMenu;

	/**
	 * User picked from a message for a call or a private group. An empty string means no user is
	 * picked, and then the yes handlers do nothing.
	 */
	private String currentUserGroupId;

	private String currentUserGroupName;

	private DlgAlertPrivateChat mAlertPrivateChat = null;

	private DlgAlert mAlertMakeCall = null;

	/**
	 * PNG bytes of the last camera photo, written by setPic. They stay null when the photo could
	 * not be decoded.
	 */
	private byte[] selectedImageByteArray;

	/**
	 * Set when the emoticon button is pressed before the keyboard is up. The keyboard layout
	 * listener calls handleEmoticonsIconPress again once the keyboard appears.
	 */
	private boolean forceShowEmoticons = false;

	private GroupMessage parentMessage;

	private boolean isKeyBoardVisible;

	/**
	 * Written by createImageFile before the camera starts, and read back in onActivityResult,
	 * setPic and galleryAddPic.
	 */
	private String mCurrentPhotoPath;

	/**
	 * Request code that onActivityResult matches to recognise the camera's answer.
	 */
	private int REQUEST_LOAD_IMAGE_FROM_CAMERA = 1904;

	private CommentsParentView mCommentsParentView;

	private TranslateAnimation anim;

	/**
	 * Quick-return state: the header follows the placeholder as the list scrolls.
	 */
	private static final int STATE_ONSCREEN = 0;

	/**
	 * The header has scrolled fully above the list and stays hidden while the user keeps scrolling
	 * down.
	 */
	private static final int STATE_OFFSCREEN = 1;

	/**
	 * The header slides back in, one pixel per pixel of upward scroll, measured from the lowest
	 * point reached.
	 */
	private static final int STATE_RETURNING = 2;

	private int mState = STATE_ONSCREEN;

	/**
	 * List scroll offset. It is reset to 0 on every scroll event and taken from the list only when
	 * the list reports that it has computed it.
	 */
	private int mScrollY;

	/**
	 * Lowest raw position seen while the header was off screen. The returning translation counts
	 * from it.
	 */
	private int mMinRawY = 0;

	/**
	 * Makes AdaptHeaderHeight measure the parent view and size the placeholder only once.
	 */
	private boolean isAlreadyGotHeight;

	/**
	 * Total list content height, refreshed on every layout pass. It caps the scroll used in
	 * onScroll so scrolling past the end does not push the header further.
	 */
	private int mCachedVerticalScrollRange;

	/**
	 * Keyboard gap from the previous layout pass. A drop of more than 50 px between passes closes
	 * the emoticon popup.
	 */
	int previousHeightDifference = 0;

	private TextView tv_noMessages;

	/**
	 * Publishes the open thread so other components can see it, restores this thread's draft and
	 * refreshes the empty-state label, all before calling the base class.
	 */
	@Override
	public void onResume() {
		setActionBarText(getResources().getString(
				R.string.commentsfragment_title));

		mModelData.setCurrentCommentFragmentParentId(mCurrentMessageId);
		// Group id and name are published only together. If either is missing, the Parse lookup
		// fills both and publishes them when it returns.
		if (groupName != null && mCurrentGroupId != null) {
			mModelData.setCurrentCommentFragmentParentGroupId(mCurrentGroupId);
			mModelData.setCurrentCommentFragmentParentGroupName(groupName);
		} else if (mCurrentMessageId != null) {
			// group info is missing, fetch it from parse
			getGroupInfoByMessageId(mCurrentMessageId);
		}

		loadTextFromSharedPrefs();
		
		updateNoCommentsMessage();
		
		super.onResume();
	}

	/**
	 * A null handler means onCreateView took the no-id path and never set up views or data, so the
	 * runnable and keyboard are left alone.
	 */
	@Override
	public void onPause() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			closeKeyboard();
		}
		// Empty strings, not null, mark that no comment thread is open.
		mModelData.setCurrentCommentFragmentParentId("");
		mModelData.setCurrentCommentFragmentParentGroupId("");
		mModelData.setCurrentCommentFragmentParentGroupName("");
		
		// The draft is saved under mCurrentMessageId, which clearing the shared ids above does not
		// change.
		saveTextToSharedPrefs();
		super.onPause();
	}
	
	/**
	 * The key is per parent message, so each thread keeps its own draft; for example, parent id
	 * "abc" uses "commentSavedText_abc". With a null id, string concatenation gives
	 * "commentSavedText_null".
	 */
	private void saveTextToSharedPrefs() {
		if (et_txt_message != null) {
			mPreferenceUtils.SaveStringToSharedPrefs("commentSavedText_" + mCurrentMessageId, et_txt_message.getText().toString());
		}
	}	

	/**
	 * Moves the cursor to the end of the restored text so typing continues after it.
	 */
	private void loadTextFromSharedPrefs() {
		if (et_txt_message != null) {
			String savedText = mPreferenceUtils.GetStringFromSharedPrefs("commentSavedText_" + mCurrentMessageId);
			et_txt_message.setText(savedText);
			et_txt_message.setSelection(et_txt_message.getText().length());
		}
	}

	/**
	 * Setup order matters: initViews finds the views, initListeners wires them and adds the list
	 * header before getMessages sets the adapter, and initData creates the handler and DB access.
	 * The header is then filled from the local database, and fresh comments are requested last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mCurrentMessageId = (String) getArguments().get("parentMessageId");
		groupName = (String) getArguments().get("groupName");
		mCurrentGroupId = (String) getArguments().get("groupID");

		rootView = inflater.inflate(R.layout.fragment_comments, container,
				false);

		if (mCurrentMessageId != null) {

			// The comments adapter is shared through mModelData, so its context is pointed at this
			// fragment's activity every time the view is built.
			mModelData.getCommentsAdapter().context = getActivity();

			mModelData.setCurrentCommentFragmentParentId(mCurrentMessageId);

			((MainActivity) getActivity()).lockRightSlider();

			((MainActivity) getActivity()).setupRightDrawer();
			((MainActivity) getActivity()).showTopNavigationBar(false);

			initViews();
			initListeners();
			initData();

			parentMessage = mModelLogic
					.getSpecificGroupMessageFromDb(mCurrentMessageId);

			mLoggingUtils.logI("current parentMessageId: " + mCurrentMessageId);

			// thisIsMe stays false when the parent message is not in the database.
			if (parentMessage != null && parentMessage.getSenderId().equals(
					ModelData.getInstance().getMe().getObjectId())) {
				thisIsMe = true;
			}
			
			// Looked up by mCurrentGroupId, which may still be null at this point.
			GroupObject currentGroup = ModelLogic.getInstance().getGroupObject(mCurrentGroupId);
			
			if (currentGroup != null) {
				
				mLoggingUtils.logI("we have the group object in db");
				
				// For the user's own message, the name and icon come from the user's entry in the
				// group object; for anyone else's message, they come from the stored message.
				if (thisIsMe) {
					
					mLoggingUtils.logI("this is my message, using group object for username and icon index");
					
					mCommentsParentView.setUserName(currentGroup.getUserName());
					mCommentsParentView.setuserIconIndex(currentGroup.getIconIndex());
					
				} else {
					
					mLoggingUtils.logI("this is not my message, using group object for username and icon index");
					
					if (parentMessage != null) {
						mLoggingUtils.logI("we have the meesage object in db");
					
						mCommentsParentView
								.setUserName(parentMessage.getUserName());
						mCommentsParentView
							.setuserIconIndex(parentMessage.getIconIndex());
					} else {
						mLoggingUtils.logE("we dont have the message object in db");
					}
				
				}
			} else {
				mLoggingUtils.logE("we dont have the group object in db");
			}

			// Colour, text, image and date come only from the stored message, so they stay unset
			// when the message is not found locally.
			if (parentMessage != null) {
				mCommentsParentView.setImageBackgroundColor(parentMessage
						.getUserGroupId());
				mCommentsParentView.setMsgTxt(parentMessage.getMessageText());

				mCommentsParentView.setImageUrl(parentMessage.getImageURL());
				mCommentsParentView.setImageName(parentMessage.getImageName());
				mCommentsParentView.setDate(parentMessage.getMessageTimeMS());
			}

			setBackgroundColor();

			// Binds whatever comments are already local. Fresh ones requested below arrive later
			// through onDataChange as uiaGotComment.
			getMessages();

			mModelData.getCommentsAdapter().getCount();

			// Makes the system call onCreateOptionsMenu, which only stores the menu and inflater.
			setHasOptionsMenu(true);

			if (groupName == null || mCurrentGroupId == null) {
				// group info is missing, fetch it from parse
				getGroupInfoByMessageId(mCurrentMessageId);
			}

			mModelLogic.getCommentsForMessage(mCurrentMessageId);

		} else {
			// Without a parent id the thread cannot be shown. The setup steps above are skipped
			// and the user is sent back to the dashboard.
			mApp.showToast(getResources().getString(
					R.string.ag_general__msgError));
			goToDashboard();
		}

		if (ib_send_camera != null) {
			// The camera button is hidden for comments, though initListeners has already wired its
			// click handler.
			ib_send_camera.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * Disables sending until the Parse lookup answers, so no comment is created without a group id
	 * and name. On success, the message is converted with GroupMessage.fromParseObject, the group
	 * info is published and the header text, name and icon are filled. On failure, the send button
	 * stays disabled.
	 */
	private void getGroupInfoByMessageId(String messageID) {

		ib_send_message.setEnabled(false);

		ParseQuery<ParseObject> getGroupMessageObject = ParseQuery
				.getQuery("GroupMessages");
		getGroupMessageObject.getInBackground(messageID,
				new GetCallback<ParseObject>() {

					@Override
					public void done(ParseObject messageObject, ParseException ex) {
						if (ex == null) {
							parentMessage = GroupMessage
									.fromParseObject(messageObject);
							mModelData
									.setCurrentCommentFragmentParentId(parentMessage
											.getObjectId());

							mCurrentGroupId = parentMessage.getGroupId();
							groupName = parentMessage.getGroupName();
							mModelData
									.setCurrentCommentFragmentParentGroupId(mCurrentGroupId);
							mModelData
									.setCurrentCommentFragmentParentGroupName(groupName);

							mCommentsParentView.setMsgTxt(parentMessage
									.getMessageText());
							mCommentsParentView.setUserName(parentMessage
									.getUserName());
							mCommentsParentView
									.setuserIconIndex(parentMessage.getIconIndex());

							ib_send_message.setEnabled(true);
						} else {
							mLoggingUtils.logE("");
						}
					}
				});
	}

	/**
	 * The background resource is picked from the model's list of background options by the
	 * selected index.
	 */
	private void setBackgroundColor() {
		parentLayout.setBackgroundResource(mModelData
				.getListOfBackgroundOptions()
				.get(mModelData.getSelectedBackgroundIndex()));
	}

	/**
	 * Selection fields start as empty strings, not null, because the call and private-group
	 * handlers call isEmpty on them.
	 */
	private void initData() {

		dblogic = new DBLogic(mSelfContext);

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

	}

	/**
	 * The emoticon popup is built here while keyboardHeight is still 0; handleEmoticonsIconPress
	 * sets the real height before showing it. The keyboard listener is attached after the popup
	 * exists, because it may dismiss the popup.
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHeader = inflater.inflate(R.layout.header, null);
		mCommentsParentView = (CommentsParentView) rootView
				.findViewById(R.id.sticky);
		mPlaceHolder = mHeader.findViewById(R.id.placeholder);

		lv_group_chat = (QuickReturnListView) rootView.findViewById(R.id.lv_list);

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

		emoticonsComponent = new EmoticonsComponent(mSelfContext);
		ArrayList<String> paths = readEmoticons();
		enablePopUpView(paths);

		checkKeyboardHeight(parentLayout);

		enableFooterView();
		
		tv_noMessages = (TextView)rootView.findViewById(R.id.tv_comments__no_messages);
		
		
	}

	/**
	 * Wires clicks, the text watcher, the list header, a layout listener that keeps the header
	 * size current, and the quick-return scroll handling.
	 */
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
		// The send button starts dimmed because the box starts empty; textWatcher switches it
		// between half and full opacity. It stays clickable, and onClick checks the text itself.
		ib_send_message.setAlpha(0.5f);

		// Added here, before getMessages calls setAdapter, because older list views accept header
		// views only before an adapter is set.
		lv_group_chat.addHeaderView(mHeader);

		// Every layout pass refreshes the cached list height, and the first one also sizes the
		// placeholder.
		lv_group_chat.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						AdaptHeaderHeight();
						
					}

				});

		// quick return: the parent message view scrolls away with the list
		// and comes back as soon as the list is scrolled up again
		lv_group_chat.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			// Example with a 200 px header, placeholder top 0 and enough content: scrolling to 250
			// gives rawY -250, which is below -200, so the state becomes off screen with mMinRawY
			// -250. Scrolling back to 230 gives rawY -230, so the state becomes returning. At 210,
			// the translation is (-210 + 250) - 200 = -160, so 40 px of the header show.
			@Override
			@SuppressLint("NewApi")
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				
				if (lv_group_chat == null || mPlaceHolder == null) {
					mLoggingUtils.logW("view is null..");
					return;
				}

				mScrollY = 0;
				int translationY = 0;

				// When the list has not computed its scroll yet, mScrollY stays 0 and the header
				// sits at the placeholder's top.
				if (lv_group_chat.scrollYIsComputed()) {
					mScrollY = lv_group_chat.getComputedScrollY();
				}

				// The scroll is capped at content height minus list height, so scrolling past the
				// end does not move the header further.
				int rawY = mPlaceHolder.getTop()
						- Math.min(mCachedVerticalScrollRange
								- lv_group_chat.getHeight(), mScrollY);

				switch (mState) {
				case STATE_OFFSCREEN:
					if (rawY <= mMinRawY) {
						mMinRawY = rawY;
					} else {
						mState = STATE_RETURNING;
					}
					translationY = rawY;

					break;

				case STATE_ONSCREEN:
					// The header switches to off screen only once it is above the list by more
					// than its own height.
					if (rawY < -mQuickReturnHeight) {
						mState = STATE_OFFSCREEN;
						mMinRawY = rawY;
					}
					translationY = rawY;
					break;

				case STATE_RETURNING:
					// The header starts fully hidden and comes back by the distance scrolled up
					// since the lowest point.
					translationY = (rawY - mMinRawY) - mQuickReturnHeight;
					if (translationY > 0) {
						// Clamped at fully shown, and mMinRawY is moved along so a later downward
						// scroll starts hiding the header at once.
						translationY = 0;
						mMinRawY = rawY - mQuickReturnHeight;
					}

					// A positive rawY means the placeholder itself is in view, so the header
					// follows it again.
					if (rawY > 0) {
						mState = STATE_ONSCREEN;
						translationY = rawY;
					}

					// Scrolling down past the header's full height while returning hides it again
					// from the new lowest point.
					if (translationY < -mQuickReturnHeight) {
						mState = STATE_OFFSCREEN;
						mMinRawY = rawY;
					}
					break;
				}

				/** on older platforms the view is moved with an animation **/
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
					// On SDK 11 and below, a zero-length TranslateAnimation with fillAfter holds
					// the view at the offset; newer platforms set the translation directly.
					anim = new TranslateAnimation(0, 0, translationY,
							translationY);
					anim.setFillAfter(true);
					anim.setDuration(0);
					mCommentsParentView.startAnimation(anim);
				} else {
					mCommentsParentView.setTranslationY(translationY);
				}
			}
		});
	}

	/**
	 * The first call copies the parent view's height to the placeholder and recomputes the list
	 * scroll so the offsets include the new header size. Every call refreshes the cached list
	 * height.
	 */
	private void AdaptHeaderHeight() {
		if (!isAlreadyGotHeight) {
			mLoggingUtils.logD("isAlreadyGotHeight = false");
			mQuickReturnHeight = mCommentsParentView.getHeight();
			LayoutParams lp = (LayoutParams) mPlaceHolder.getLayoutParams();
			lp.height = mQuickReturnHeight;
			mPlaceHolder.setLayoutParams(lp);
			isAlreadyGotHeight = true;
			lv_group_chat.computeScrollY();
		}
		mCachedVerticalScrollRange = lv_group_chat.getListHeight();
		
	}

	/**
	 * Lists the "emotics" asset folder and decodes each file into emoticons. Any exception stops
	 * the loop, and the paths gathered so far are returned, with later bitmap slots left null.
	 */
	private ArrayList<String> readEmoticons() {
		AssetManager mngr = getActivity().getAssets();
		
		ArrayList<String> paths = new ArrayList<String>();
		try {
			String[] files = getActivity().getAssets().list("emotics");
			emoticons = new Bitmap[files.length];

			for (short i = 0; i < files.length; i++) {

				paths.add(files[i]);

				InputStream in = mngr.open("emotics" + "/" + files[i]);
				Bitmap temp = BitmapFactory.decodeStream(in, null, null);
				in.close();
				emoticons[i] = temp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}

	private void enablePopUpView(ArrayList<String> paths) {

		// The pager shows five emoji categories, with this fragment as the key listener, so a tap
		// reaches keyClickedIndex.
		List<Emojicon[]> emoticonsList = Arrays.asList(People.DATA, Nature.DATA,
				Objects.DATA, Places.DATA, Symbols.DATA);

		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(getActivity(),
				emoticonsList, this);
		emoticonsComponent.getPager().setAdapter(adapter);

		// The popup is created non-focusable, so the text box and soft keyboard keep input focus
		// while it is shown.
		emoticonsPopupWindow = new PopupWindow(emoticonsComponent,
				LayoutParams.MATCH_PARENT, keyboardHeight, false);

		emoticonsComponent.getBackspaceButton().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sends a key-down DEL event to the text box, which deletes one character
						// before the cursor as a backspace key would.
						KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
								KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
						et_txt_message.dispatchKeyEvent(event);

					}
				});

		emoticonsPopupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// The cover area under the popup is hidden whenever the popup closes, however it
				// was closed.
				emoticonsCover.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * On each layout pass, the gap between the root view's height and the bottom of the visible
	 * frame is taken as the keyboard. For example, a 1920 px root with r.bottom at 1100 gives 820,
	 * so the keyboard counts as visible and keyboardHeight becomes 820.
	 */
	private void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView()
								.getHeight();

						// r.bottom is the position above soft keypad or device
						// button.
						// if keypad is shown, the r.bottom is smaller than that
						// before.
						int heightDifference = screenHeight - r.bottom;

						// When the gap shrinks by more than 50 px (for example, from 820 to 0 as
						// the keyboard closes), the emoticon popup is closed so it does not float
						// over the content.
						if (previousHeightDifference - heightDifference > 50) {
							emoticonsPopupWindow.dismiss();
						}

						previousHeightDifference = heightDifference;

						if (heightDifference > 100) {
							isKeyBoardVisible = true;
							changeKeyboardHeight(heightDifference);
							hideNoCommentsMessage();

							if (forceShowEmoticons) {
								// Completes an emoticon press that came in before the keyboard was
								// up.
								handleEmoticonsIconPress();
							}
						} else {
							isKeyBoardVisible = false;
							// The empty-state label is hidden while typing and re-evaluated only
							// when the keyboard is gone.
							updateNoCommentsMessage();
						}

					}
				});

	}

	/**
	 * Sizes the cover to the keyboard's height so it takes the keyboard's area. Gaps of 100 px or
	 * less are ignored, as in the caller.
	 */
	private void changeKeyboardHeight(int height) {

		if (height > 100) {
			keyboardHeight = height;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, keyboardHeight);

			emoticonsCover.setLayoutParams(params);
		}
	}

	private void enableFooterView() {
		// Tapping the text box closes the emoticon popup so typing goes back to the keyboard.
		et_txt_message.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (emoticonsPopupWindow.isShowing()) {
					emoticonsPopupWindow.dismiss();
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_send_message) {
			// The two checks differ: an empty box fails the first, and a box holding only spaces
			// passes it but fails the trimmed check. In both cases the text stays and nothing is
			// sent.
			if (et_txt_message.getText().toString().length() > 0) {
				mLoggingUtils.logI("send message");

				if (!et_txt_message.getText().toString().trim().isEmpty()) {

					// Hands the group id, text, parent message id and group name to the model,
					// which creates the comment.
					mModelLogic.createNewMessageObject(mCurrentGroupId, et_txt_message
							.getText().toString(), 1,
							mCurrentMessageId, groupName);

					// Clearing the box also dims the send button through textWatcher.
					et_txt_message.setText("");

					closeKeyboard();
				}

			}
		} else if (v.getId() == R.id.ib_emoticons) {
			handleEmoticonsIconPress();
		} else if (v.getId() == R.id.ib_send_camera) {
			// The camera starts only if some activity can handle it and the target file was
			// created. EXTRA_OUTPUT makes the camera write the full-size photo to that file.
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getActivity()
					.getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					// Error occurred while creating the File
					ex.printStackTrace();
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent,
							REQUEST_LOAD_IMAGE_FROM_CAMERA);
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only this fragment's camera request with a RESULT_OK answer is handled. The photo is
		// scaled into PNG bytes, registered with the media scanner, copied to internal storage as
		// "pic_" plus a timestamp, and sent from that copy.
		if (requestCode == REQUEST_LOAD_IMAGE_FROM_CAMERA
				&& Activity.RESULT_OK == resultCode) {
			mLoggingUtils.logI("got back from camera");

			if (mCurrentPhotoPath != null) {
				setPic();

				galleryAddPic();

				// Null bytes mean setPic could not decode the photo; it has already shown an
				// error, so nothing is sent.
				if (selectedImageByteArray != null) {

					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String currentDateandTime = sdf.format(new Date());
					String fileName = "pic_" + currentDateandTime;

					String filefullPath = GeneralUtils.saveToInternalStorage(
							getActivity().getApplicationContext(), fileName, selectedImageByteArray);
										
					// A null path from the save step means the copy failed, and the user is told.
					if (filefullPath != null) {
						sendCustomMessage(filefullPath);
						mModelData.getChatAdapter().notifyDataSetChanged();
					} else {
						mApp.showToast(getString(R.string.groupCustom__saveFileError));
					}

				}

			} else {
				mLoggingUtils.logE("mCurrentPhotoPath is null");
				mApp.showToast(getString(R.string.groupCustom__picError));
			}
		}
	}

	/**
	 * Builds a custom, already-seen message from the current user. Admin and creator flags and the
	 * group name come from the current group, and the text still in the box becomes its text. The
	 * local file path is stored as the image URL and marked pending, then the model adds the
	 * message and is told to send pending pictures.
	 */
	private void sendCustomMessage(String localFilePath) {
		String userName = mModelData.getCurrentGroup().getUserName();

		GroupMessage groupMessage = new GroupMessage();
		groupMessage.setIsCustom(true);
		groupMessage.setIsSeen(true);

		groupMessage.setGroupId(mCurrentMessageId);
		groupMessage.setUserName(userName);
		groupMessage.setMessageText(et_txt_message.getText().toString());
		groupMessage.setSenderId(mModelData.getMe().getObjectId());
		groupMessage.setType(1);
		GroupObject currentGroup = ModelData.getInstance().getCurrentGroup();
		groupMessage.setAdmin(currentGroup.isCurrentUserAdmin());
		groupMessage.setCreator(currentGroup.isCurrentUserCreator());
		groupMessage.setIsUserInfo(false);
		groupMessage.setIsLocation(false);
		groupMessage.setIsSegments(false);
		groupMessage.setPrivateSegments(false);
		groupMessage.setImagePendingSend(localFilePath != null);
		groupMessage.setImageURL((localFilePath == null) ? "-1" : localFilePath);
		groupMessage.setImageName("");
		groupMessage.setGroupName(currentGroup.getGroupName());	
		mModelLogic.addMessage(groupMessage, (localFilePath == null) ? true : false);
		mModelLogic.triggerSendPicture();
	}

	/**
	 * Broadcasts a media scan for the photo in the public Pictures folder so gallery apps list it.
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
	 * Decodes twice: first only the bounds, then a subsampled bitmap. For example, a 3000x2000
	 * photo gives max(6, 4) = 6, which the decoder rounds down to a power of two, 4, giving
	 * 750x500. For photos under 500 px the factor is 0, which the decoder treats as 1.
	 */
	private void setPic() {

		// Maximum dimensions of the scaled image
		int targetW = 500;
		int targetH = 500;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		String fname = (new File(mCurrentPhotoPath)).getAbsolutePath();

		BitmapFactory.decodeFile(fname, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.max(photoW / targetW, photoH / targetH);

		// RGB_565 stores two bytes per pixel, half of the default config's memory.
		bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmapScaled = BitmapFactory.decodeFile(mCurrentPhotoPath,
				bmOptions);

		// Rotates the bitmap as needed, based on the photo file, before it is compressed.
		bitmapScaled = GeneralUtils.rotateImageIfNecessary(
				mCurrentPhotoPath, bitmapScaled);

		if (bitmapScaled != null) {

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 80 does not change the output.
			bitmapScaled.compress(Bitmap.CompressFormat.PNG,
					80, stream);
			selectedImageByteArray = stream.toByteArray();

		} else {
			showErrorMessage();
		}
	}

	/**
	 * Creates a uniquely named empty file in the public Pictures folder, named "JPEG_" plus a
	 * timestamp and an underscore, then random digits from createTempFile, then ".jpg". Its path
	 * is remembered for onActivityResult. It throws IOException when the file cannot be created,
	 * and the caller then skips the camera.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		// Save a file: path for use with ACTION_VIEW intents
		mCurrentPhotoPath = image.getAbsolutePath();
		mLoggingUtils.logI("File path: " + mCurrentPhotoPath);
		return image;
	}

	private void handleEmoticonsIconPress() {
		// Until the keyboard is visible and measured, the press is remembered and the keyboard is
		// opened; the layout listener calls back here once the keyboard shows.
		if (keyboardHeight <= 0 || !isKeyBoardVisible) {

			forceShowEmoticons = true;
			openKeyboard();

		} else {
			if (keyboardHeight < 192) {
				// The popup is at least 192 px tall, however small the measured keyboard is.
				keyboardHeight = 192;
			}

			forceShowEmoticons = false;

			if (!emoticonsPopupWindow.isShowing()) {
				emoticonsPopupWindow.setHeight(keyboardHeight);

				if (isKeyBoardVisible) {
					emoticonsCover.setVisibility(LinearLayout.GONE);
				} else {
					emoticonsCover.setVisibility(LinearLayout.VISIBLE);
				}
				// The popup is shown at the bottom of the parent layout, over the keyboard;
				// pressing the button again closes it.
				emoticonsPopupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

			} else {
				emoticonsPopupWindow.dismiss();
			}
		}
	}

	/**
	 * Only stores the menu and inflater; no items are inflated here.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		mMenu = menu;
		mMenuInflater = inflater;

	}

	/**
	 * Settings opens the group settings screen, remove asks to leave the current group, and search
	 * toggles the right drawer. Every item then falls through to the base class, whose result is
	 * returned.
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
			if (currentGroup != null) {
				unSubscribeFromGroupDlg(currentGroup);
			}
			break;

		case R.id.group_fragment__search:

			((MainActivity) getActivity()).toggleRightSlider();
		}

		return super.onOptionsItemSelected(item);
	}

	public void unSubscribeFromGroupDlg(final GroupObject groupObject) {

		final DlgAlert dlgAlert = new DlgAlert(mSelfContext);
		// Group id and private flag are captured when the dialog opens, so the yes handler uses
		// those values even if the current group changes later.
		final String groupID = groupObject.getGroupId();
		final boolean isPrivate = groupObject.isPrivate();

		final String title = "Leave Group";
		dlgAlert.setTitle(title);

		String msg;

		// Private groups get their own wording; both messages insert the group name.
		if (isPrivate) {
			msg = getString(R.string.dashboard__unsubscribe_dlg_private,
					groupObject.getGroupName());
		} else {
			msg = getString(R.string.dashboard__unsubscribe_dlg,
					groupObject.getGroupName());
		}

		dlgAlert.setMessage(msg);

		dlgAlert.getBtnYes().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Shows a loading indicator while the model leaves the group and its private
				// groups, then closes the dialog.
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
	 * prepareComments fills the shared adapter with this parent's comments, which are sorted by
	 * time and set on the list. onCreateView calls it, and so does mRunnable.
	 */
	private void getMessages() {
		mLoggingUtils.logI("");

		mModelLogic.prepareComments(mCurrentMessageId);

		mModelData.getCommentsAdapter().sort(
				mModelData.getCommentsAdapter().timeComparator);

		mModelData.getCommentsAdapter().notifyDataSetChanged();
		mModelData.getCommentsAdapter().setOnGroupMessageClickListener(this);
		lv_group_chat.setAdapter(mModelData.getCommentsAdapter());
	
	}

	/**
	 * Does nothing when no user is picked. If the current group allows calls, it shows a toast and
	 * asks the model to place a call through Parse to the picked user group id; otherwise it shows
	 * an error. In both cases the dialog is cancelled and the selection cleared.
	 */
	private OnClickListener makeCallYesClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!currentUserGroupId.isEmpty()) {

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
	 * Only logs. The position counts the header row, so position 0 is the header.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mLoggingUtils.logD("clicked on message at pos " + position);
	}

	/**
	 * Each handled action first recomputes the list scroll and header size, because the list
	 * height changes with its rows, and then re-sorts the shared adapter by time. Every action is
	 * also passed to the base class at the end.
	 */
	@Override
	public void onDataChange(UIActions action, boolean bSuccess, Intent data) {
		if (action.equals(UIActions.uiaAllMessagesSent) && bSuccess) {
			lv_group_chat.computeScrollY();
			AdaptHeaderHeight();
			mModelData.getCommentsAdapter().sort(
					mModelData.getCommentsAdapter().timeComparator);
			mModelData.getCommentsAdapter().notifyDataSetChanged();
		}
		
		if (action.equals(UIActions.uiaGotComment)) {
			if (bSuccess) {
				lv_group_chat.computeScrollY();
				AdaptHeaderHeight();
				// Rebuilds this parent's comments from the model before sorting, as getMessages
				// does, but keeps the existing adapter.
				mModelLogic.prepareComments(mCurrentMessageId);

				mModelData.getCommentsAdapter().sort(
						mModelData.getCommentsAdapter().timeComparator);

				mModelData.getCommentsAdapter().notifyDataSetChanged();
			}

			// Reloaded from the database whether or not the fetch succeeded; only the field is
			// refreshed, not the header view.
			parentMessage = dblogic.getGroupMessage(mCurrentMessageId);

		} else if (action.equals(UIActions.uiaGotNewLike)) {

			if (bSuccess && data != null) {
				lv_group_chat.computeScrollY();
				AdaptHeaderHeight();
				String likedMessageId = data
						.getStringExtra("intentExtraMessageId");

				// Only a like on this thread's parent message refreshes it; likes on other
				// messages are ignored here.
				if (mCurrentMessageId.equals(likedMessageId)) {
					mLoggingUtils.logI("updaing comments parent message view");
					parentMessage = dblogic.getGroupMessage(mCurrentMessageId);
				}
			}

		} else if (action.equals(UIActions.uiaGotMessages)) {
			lv_group_chat.computeScrollY();
			AdaptHeaderHeight();
			mModelData.getCommentsAdapter().sort(
					mModelData.getCommentsAdapter().timeComparator);

			mModelData.getCommentsAdapter().notifyDataSetChanged();
		} 
		
		super.onDataChange(action, bSuccess, data);
	}

	/**
	 * Switches the send button between full opacity for any text and half opacity for an empty
	 * box. Spaces count as text here, although sending ignores them.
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
				ib_send_message.setAlpha(1);
			} else {
				ib_send_message.setAlpha(0.5f);
			}

		}
	};

	/**
	 * Sends the trimmed-non-empty text the same way the send button does, but leaves the keyboard
	 * open. It returns true so the editor action is consumed.
	 */
	private OnEditorActionListener onActionKeyPressed = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (!et_txt_message.getText().toString().trim().isEmpty()) {
				mLoggingUtils.logI("send comment");
				mModelLogic.createNewMessageObject(mCurrentGroupId, et_txt_message
						.getText().toString(), 1,
						mCurrentMessageId, groupName);
				et_txt_message.setText("");
			}

			return true;
		}
	};

	/**
	 * Shows the "no comments" label only while the shared adapter has zero rows. Without a parent
	 * message the views were never found (the screen is on its way to the dashboard).
	 */
	private void updateNoCommentsMessage() {
		int visibility = (mModelData.getCommentsAdapter().getCount() == 0) ? View.VISIBLE : View.GONE;
		
		if (tv_noMessages != null)
			tv_noMessages.setVisibility(visibility);					
		
		
	}
	
	private void hideNoCommentsMessage() {
		tv_noMessages.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the soft keyboard through the text box's window token.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_txt_message.getWindowToken(), 0);
	}

	private void openKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This is a toggle with SHOW_FORCED, so the caller uses it only when the keyboard is not
		// known to be visible.
		inputMethodManager.toggleSoftInputFromWindow(
				et_txt_message.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Appends the tapped emoji at the end of the text, not at the cursor.
	 */
	@Override
	public void keyClickedIndex(String emoticon) {
		et_txt_message.append(emoticon);
	}

	@Override
	public void onMessageMakeCallClicked(String userName, String userGroupId) {
		mLoggingUtils.logI("clicked on call");
		// The picked user is stored before the dialog opens, because the yes handler reads these
		// fields rather than the dialog's arguments.
		setCurrentSelectedMessageUser(userName, userGroupId);
		initMakeCallDlg(userName, userGroupId);
	}

	@Override
	public void onMessageCommentClicked(String messageId) {
	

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
		// Forwards the message id and whether the user already likes it to the model.
		mModelLogic.likeMessage(messageId, isUserLikeMessage);

	}

	/**
	 * The yes listener is attached after show, and the dialog is kept in mAlertMakeCall so the yes
	 * handler can cancel it.
	 */
	public void initMakeCallDlg(String username, String usergroupId) {

		DlgAlert makeCallAlert = new DlgAlert(mSelfContext);
		makeCallAlert.setTitle("Call " + username + "?");
		makeCallAlert.setMessage("Shortly after confirming we will call you and connect you to " + username);

		makeCallAlert.show();
		makeCallAlert.getBtnYes().setOnClickListener(makeCallYesClicked);

		mAlertMakeCall = makeCallAlert;
	}

	private void initPrivateChatDlg(String username, String usergroupId) {
		
		DlgAlertPrivateChat mPrivateChatAlert = new DlgAlertPrivateChat(mSelfContext);
		mPrivateChatAlert.setTitle("Private Group");
		mPrivateChatAlert.setMessage("Create new private group with " + username + "?");
		mPrivateChatAlert.show();
		
		// Yes passes the group name returned by the dialog on to createPrivateGroup.
		mPrivateChatAlert.setOnDlgClickListener(new onDlgClicked() {
			
			@Override
			public void onDlgYesClicked(String groupName) {
				createPrivateGroup(groupName);				
			}
		});

		mAlertPrivateChat = mPrivateChatAlert;
	}

	/**
	 * Needs a picked user. If the current group allows private chats, it shows a loading indicator
	 * and asks the model for a new private group under the current chat group, with the picked
	 * user as the only member to join; otherwise it shows an error. Then the dialog is cancelled
	 * and the selection cleared.
	 */
	private void createPrivateGroup(String groupName) {
		mLoggingUtils.logI("clicked yes");
		if (!currentUserGroupId.isEmpty()) {

			if (mModelData.getCurrentGroup().isPrivateChats()) {
				ArrayList<String> usersToJoinIds = new ArrayList<String>();

				usersToJoinIds.add(currentUserGroupId);
				enablePreloader(
						true,
						getResources().getString(
								R.string.ag_general__loadingMessage));
				mModelLogic.createNewPrivateGroup(mModelData.getCurrentChatGroupId(),
						usersToJoinIds, groupName);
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

	@Override
	public void onMessageSenderClicked(String userGroupObjectId) {
		mLoggingUtils.logI("");
		
		// When the group shares member info, the user's info dialog opens; otherwise a
		// single-button alert says the info is not shared.
		if (mModelData.getCurrentGroup().isShareInfo()) {
			mLoggingUtils.logI("need to show segments for " + userGroupObjectId);
			
			final DlgUserInfo mdDlgUserInfo = new DlgUserInfo(
					mSelfContext, userGroupObjectId);
			mdDlgUserInfo.show();
		} else {
			mLoggingUtils.logI("info not shared in group");
			
			final DlgAlert mdAlert = new DlgAlert(mSelfContext);
			mdAlert.setTitle(getString(R.string.group__errorDlgShowInfoTitle));
			mdAlert.setMessage(getString(R.string.group__errorDlgShowInfoMsg));
			// With the No button hidden and Yes relabelled OK, the alert has one button, and it
			// only closes the dialog.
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

	/**
	 * Looks for a phone row whose _ID equals the given id and whose type is mobile, and returns
	 * the first row's NUMBER, or null if there is none. The cursor is closed in finally, even when
	 * getColumnIndexOrThrow throws.
	 */
	public static String getContactPhoneNumber(Context context,
			String contactId) {

		String res = null;
		String phoneSelection = ContactsContract.CommonDataKinds.Phone._ID
				+ " = ? and " + ContactsContract.CommonDataKinds.Phone.TYPE
				+ " = ?";
		String[] arguments = { String.valueOf(contactId),
				String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) };

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				phoneSelection, arguments, null);

		if (cursor != null) {
			try {
				int phoneIndex = cursor
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
				if (cursor.moveToFirst())
					res = cursor.getString(phoneIndex);
			} finally {
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * Username taps, text taps and delete taps do nothing in this thread view.
	 */
	@Override
	public void onMessageUsernameClicked(String userGroupObjectId) {
		
	}

	@Override
	public void onMessageTextClicked(String messageObjectId) {
		
	}

	@Override
	public void onMessageDeleteClicked(String messageObjectId) {
		
	}

}
