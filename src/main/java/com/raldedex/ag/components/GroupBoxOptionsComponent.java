/*
 * Builds an overlay that redraws a tapped group box as a copy, places the copy over the original's
 * screen position under an arrow and caption, and offers a message bar with an emoji popup. The
 * constructor inflates the layout, wires listeners and a keyboard watcher, copies name, last
 * message, color and counters from the old box, then sizes and positions the copy. A global-layout
 * listener keeps keyboard visibility and height current. The emoji button uses these values to lay
 * the popup over the keyboard area, or opens the keyboard first and lets the listener show the
 * popup once the keyboard appears.
 */
package com.raldedex.ag.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.activities.GroupCustomMessageActivity;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.EmoticonsGridAdapter;
import com.raldedex.ag.adapters.EmoticonsPagerAdapter;
import com.raldedex.ag.components.emoji.Emojicon;
import com.raldedex.ag.components.emoji.EmoticonsComponent;
import com.raldedex.ag.components.emoji.Nature;
import com.raldedex.ag.components.emoji.Objects;
import com.raldedex.ag.components.emoji.People;
import com.raldedex.ag.components.emoji.Places;
import com.raldedex.ag.components.emoji.Symbols;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own click listener for the send and emoji buttons, and as the emoji grid's key
 * listener, which appends the chosen emoji to the message text.
 */
public class GroupBoxOptionsComponent extends RelativeLayout implements View.OnClickListener,
		EmoticonsGridAdapter.KeyClickListener {

	private View theRoot;

	private GroupBoxComponent theGroupBoxOptions;

	private TextView mTxtCounter;
	private int mCounter;

	private GroupBoxComponent.Color mColor;
	private GroupObject mGroupObject;
	private LinearLayout mLl_groupbox_conteiner;
	private TextView mTxtTopBar;
	private TextView mTxtCenter;

	private RelativeLayout rl_send_message;
	private LinearLayout ll_groupboxoptions_conteiner;
	private ImageView iv_upArrow;
	private TextView tv_upAction;
	private EmoticonsComponent emoticonsComponent;
	private PopupWindow emoticonsPopupWindow;
	private GroupObject currentGroup;
	private EditText et_txt_message;
	private ImageButton ib_send_message;
	private ImageButton ib_emoticons;
	/**
	 * Set when the emoji button is pressed before the keyboard is seen as visible; the layout
	 * listener then calls handleEmoticonsIconPress again once the keyboard appears, and that call
	 * clears the flag.
	 */
	boolean forceShowEmoticons = false;
	private LinearLayout emoticonsCover;
	/**
	 * Keyboard height in pixels, set only by changeKeyboardHeight and only to values above 100; it
	 * is still 0 when enablePopUpView creates the popup, so the popup gets its real height in
	 * handleEmoticonsIconPress.
	 */
	private int keyboardHeight;
	private Bitmap[] emoticons;
	private boolean isKeyBoardVisible;
	private Context mContext;
	/**
	 * Screen x and y of the original box; they become the container's left and top margins once
	 * the bar and caption heights are subtracted.
	 */
	private int[] mGroupBoxLocation;
	/**
	 * Both stay 0 until onMeasure sees a nonzero measured height, and onMeasure positions the
	 * container only when both are known.
	 */
	private int mArrowHeight = 0;
	private int mUpTextHeight = 0;
	/**
	 * Makes the positioning in onMeasure run once, however many measure passes follow.
	 */
	private boolean layoutIsSet = false;
	private ModelData mModelData;
	private ModelLogic mModelLogic;
	private Activity mActivity;

	public GroupBoxOptionsComponent(Context context, 
									GroupBoxComponent oldGroupBox,
									int[] groupBoxLocation,
									int[] groupBoxSize,
									Activity activity) {
		super(context);
		this.mContext = context;
		this.mActivity = activity;
		mModelData = ModelData.getInstance();
		mModelLogic = ModelLogic.getInstance();
		// currentGroup must be set before CloneGroupBox, which reads the last message, group size
		// and location count from it.
		currentGroup = oldGroupBox.getGroupObject();
		mGroupBoxLocation = groupBoxLocation;
		mModelData.setCurrentGroup(currentGroup);
		// Must run before CloneGroupBox and the resize, because it inflates the layout and looks
		// up theGroupBoxOptions.
		initCommon(context);
		//
		// Get the old group box data and clone them to theGroupBoxOptions
		//
		CloneGroupBox(oldGroupBox, theGroupBoxOptions);
		
		//
		// Resize theGroupBoxOptions
		//
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) theGroupBoxOptions
				.getLayoutParams();
		llp.width = groupBoxSize[0];
		// Margins are added so the content keeps the original box's height, e.g. a 200 px box with
		// 10 px top and bottom margins gets 220.
		llp.height = groupBoxSize[1] + llp.bottomMargin + llp.topMargin;
		theGroupBoxOptions.setLayoutParams(llp);
		
		//
		// Position the container once, before the first draw
		//
		ViewTreeObserver vto = iv_upArrow.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				
				// The listener removes itself so the positioning runs on the first draw only.
				iv_upArrow.getViewTreeObserver().removeOnPreDrawListener(this);
				
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) ll_groupboxoptions_conteiner
						.getLayoutParams();
				rlp.leftMargin = mGroupBoxLocation[0];
				// Shifts the container up by the window bars and by the arrow and caption above
				// the copy, so the copy lines up with the original; e.g. y 800, status bar 50,
				// title bar 0, arrow 20, caption 30 gives 700. Unlike onMeasure, this does not
				// subtract MainActivity.mNavigationBarHeight, and it overwrites the margins that
				// onMeasure set.
				rlp.topMargin = mGroupBoxLocation[1] - getStatusBarHeight() - getTitleBarHeight() - mArrowHeight - mUpTextHeight ;
				ll_groupboxoptions_conteiner.setLayoutParams(rlp);
				ll_groupboxoptions_conteiner.setVisibility(View.VISIBLE);

				// Returning true lets this first frame be drawn, now with the container visible.
				return true;
			}
		});
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Heights are cached only when nonzero, so an early pass that measures 0 does not erase a
		// known value.
		if (iv_upArrow.getMeasuredHeight() != 0 ) {
			mArrowHeight = iv_upArrow.getMeasuredHeight();
		}
		
		if (tv_upAction.getMeasuredHeight() != 0 ) {
			mUpTextHeight = tv_upAction.getMeasuredHeight();
		}
		
		if (mArrowHeight != 0 && mUpTextHeight != 0 && !layoutIsSet) {
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) ll_groupboxoptions_conteiner
					.getLayoutParams();
			rlp.leftMargin = mGroupBoxLocation[0];
			rlp.topMargin = mGroupBoxLocation[1] - getStatusBarHeight() - getTitleBarHeight() - mArrowHeight - mUpTextHeight - MainActivity.mNavigationBarHeight;
			ll_groupboxoptions_conteiner.setLayoutParams(rlp);
			layoutIsSet = true;
		}
		Log.i("", "");
	}
	
	
	/**
	 * The top of the decor view's visible display frame is the space the status bar takes, or 0
	 * when it is hidden.
	 */
	public int getStatusBarHeight() {
	    Rect r = new Rect();
	    Window w = mActivity.getWindow();
	    w.getDecorView().getWindowVisibleDisplayFrame(r);
	    return r.top;
	}


	public int getTitleBarHeight() {
	    // The content view's top within the window, minus the status bar, leaves the title or
	    // action bar height; e.g. content top 130 with status bar 50 gives 80.
	    int viewTop = mActivity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
	    return (viewTop - getStatusBarHeight());
	}

	private void initCommon(Context aContext) {
		mContext = aContext;
		initControllers();
		initUIListeners();
	}

	/**
	 * Order matters: the layout is inflated before views are looked up, and emoticonsComponent
	 * exists before enablePopUpView wraps it in the popup.
	 */
	private void initControllers() {
		theRoot = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.group_box_options_component_view, this);
		//
		// Get the views by id
		//
		rl_send_message = (RelativeLayout) theRoot.findViewById(R.id.rl_group_send_message);
		theGroupBoxOptions = (GroupBoxComponent) theRoot.findViewById(R.id.groupBoxOptionsComponent);
		ll_groupboxoptions_conteiner = (LinearLayout) theRoot.findViewById(R.id.ll_groupboxoptions_conteiner);
		iv_upArrow = (ImageView) theRoot.findViewById(R.id.iv_upArrow);
		tv_upAction = (TextView) theRoot.findViewById(R.id.tv_upAction);
		ib_emoticons = (ImageButton) theRoot.findViewById(R.id.ib_emoticons);
		ib_send_message = (ImageButton) theRoot.findViewById(R.id.ib_send_message);
		et_txt_message = (EditText) theRoot.findViewById(R.id.et_group_txt_message);
		emoticonsCover = (LinearLayout) theRoot.findViewById(R.id.footer_for_emoticons);
		emoticonsComponent = new EmoticonsComponent(mModelData.getContext());
		ArrayList<String> paths = readEmoticons();
		enablePopUpView(paths);
		checkKeyboardHeight(theRoot);
		enableFooterView();
		mCounter = -1;
		
	}
	
	private void initUIListeners() {
		ib_send_message.setOnClickListener(this);
		ib_emoticons.setOnClickListener(this);
		et_txt_message.addTextChangedListener(textWatcher);
	}
	/**
	 * Decodes every file in the assets folder "emotics" into emoticons at the same index as its
	 * name in the returned list. On any exception it logs the error and returns the names read so
	 * far, leaving later slots null.
	 */
	private ArrayList<String> readEmoticons() {
		AssetManager mngr = getContext().getAssets();
		ArrayList<String> paths = new ArrayList<String>();
		try {
			String [] list = getContext().getAssets().list("emotics");
			emoticons = new Bitmap[list.length];
			for(short i= 0 ; i < list.length;i++){
				paths.add(list[i]);
				InputStream in = mngr.open("emotics"+"/"+list[i]);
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
		// Each array becomes one page of the emoji pager, in this order.
		List<Emojicon[]> emoticonsList = Arrays.asList(People.DATA, Nature.DATA, Objects.DATA, Places.DATA, Symbols.DATA);
		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(mActivity, emoticonsList, this);
		emoticonsComponent.getPager().setAdapter(adapter);
		// The popup is created without focus, so the message field keeps receiving keyboard input
		// while it is shown.
		emoticonsPopupWindow = new PopupWindow(emoticonsComponent, LayoutParams.MATCH_PARENT,keyboardHeight, false);
		emoticonsComponent.getBackspaceButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A delete-key event sent to the field removes the character before the cursor,
				// just as the keyboard's backspace would.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				et_txt_message.dispatchKeyEvent(event);
			}
		});
		
        emoticonsPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            	// The cover that reserves keyboard space is hidden whenever the popup closes,
            	// whichever path dismissed it.
            	emoticonsCover.setVisibility(LinearLayout.GONE);
            }
        });
	}

	public void setColor(GroupBoxComponent.Color aColor) {
		mColor = aColor;
		setBackgroundColor();

	};

	/**
	 * Picks the drawable for mColor; THIRD, FOURTH and FIFTH map crosswise to the fifth, third and
	 * fourth drawables, and an unmatched value leaves 0.
	 */
	private void setBackgroundColor() {

		int theColor = 0;

		switch (mColor) {
		case FIRST:
			theColor = R.drawable.group_box__color_first;
			break;
		case SECOND:
			theColor = R.drawable.group_box__color_second;
			break;
		case THIRD:
			theColor = R.drawable.group_box__color_fifth;//3
			break;
		case FOURTH:
			theColor = R.drawable.group_box__color_third;//4
			break;
		case FIFTH:
			theColor = R.drawable.group_box__color_fourth;//5
			break;
		default:
			break;
		}

		mLl_groupbox_conteiner.setBackgroundResource(theColor);
	};

	public TextView getCounter() {
		return mTxtCounter;
	}

	public void setCounter(int numberOfMessages) {
		mCounter = numberOfMessages;
		mTxtCounter.setText(Integer.toString(mCounter));
	}

	public void setTopBarTxt(String aString) {
		mTxtTopBar.setText(aString);
	};

	public void setCenterTxt(String aString) {
		mTxtCenter.setText(aString);
	}

	public GroupObject getGroupObject() {
		return mGroupObject;
	}

	public void setGroupObject(GroupObject mGroupObject) {
		this.mGroupObject = mGroupObject;
	}

	/**
	 * Copies display state into the options box; the last message comes from ModelLogic by
	 * currentGroup's id, which is the old box's group, and stays empty when there is none.
	 */
	private void CloneGroupBox(GroupBoxComponent oldGroupBox,GroupBoxComponent optionsGroupBox) {
		GroupObject theGroupObject = oldGroupBox.getGroupObject();

		//
		// Set the properties of GroupBoxOptions
		//
		String name = theGroupObject.getGroupName();
		String lastMessage = "";
		GroupMessage lastGroupMessage = ModelLogic.getInstance().getLastGroupMessage(currentGroup.getGroupId());
		if (lastGroupMessage != null) {
			lastMessage = lastGroupMessage.getMessageText();
		}
		optionsGroupBox.setTopBarTxt(name);
		optionsGroupBox.setCenterTxt(lastMessage);
		optionsGroupBox.setColor(oldGroupBox.getColor());

		int numberOfMessages = ModelLogic.getInstance().getNumOfGroupUnseenMessages(theGroupObject.getGroupId());
		// A count of 0 or less hides the counter instead of showing a number.
		if (numberOfMessages > 0){
			optionsGroupBox.setCounter(numberOfMessages);
		}else{
			optionsGroupBox.getCounter().setVisibility(View.GONE);
		}
		optionsGroupBox.setNumberOfUsersCounter(currentGroup.getGroupSize());
		optionsGroupBox.setLocationCounter(currentGroup.getNumOfPeopleInLocation());
	}

	//get the keyboard height and save it 
	private void checkKeyboardHeight(final View parentLayout) {

	    // Keyboard detection: the gap between the root view's height and the bottom of the visible
	    // frame is the height taken by the keyboard or the device buttons.
	    parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
	            mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

	                @Override
	                public void onGlobalLayout() {

	                    Rect r = new Rect();
	                    parentLayout.getWindowVisibleDisplayFrame(r);

	                    int screenHeight = parentLayout.getRootView()
	                            .getHeight();

	                    // r.bottom is the position above soft keypad or device
	                    // button.
	                    // if keypad is shown, the r.bottom is smaller than that before.
	                    int heightDifference = screenHeight - r.bottom;
	                    
	                    // A gap that shrinks by more than 50 px means the keyboard closed or got
	                    // smaller, so the popup laid over it is dismissed; e.g. 700 falling to 0.
	                    if (previousHeightDifference - heightDifference > 50) {
	                    	emoticonsPopupWindow.dismiss();
	                    }
	                    
	                    previousHeightDifference = heightDifference;
	                    // Gaps of 100 px or less are taken as bars, not a keyboard. A larger gap
	                    // records the height and, if the emoji button was pressed earlier, shows
	                    // the popup now.
	                    if (heightDifference > 100) {
	                    	isKeyBoardVisible = true;	
	                    	changeKeyboardHeight(heightDifference);
	                    	if (forceShowEmoticons ){
	                    		handleEmoticonsIconPress();
	                    	}
	                    } else {
	                    	isKeyBoardVisible = false;
	                    }

	                }
	            });

	}
	
	/**
	 * The keyboard listener sits on the window's observer, so it is taken off when the overlay
	 * empties itself or leaves the window; neither overlay is shown again.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
		super.onDetachedFromWindow();
	}

	/**
	 * The gap from the previous layout pass, compared with the new one at each pass.
	 */
	int previousHeightDifference = 0;
	/**
	 * Stores the height and sizes emoticonsCover to match it, so the cover reserves exactly the
	 * keyboard's space.
	 */
	private void changeKeyboardHeight(int height) {
	    if (height > 100) {
	    	keyboardHeight = height;
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight);
	        emoticonsCover.setLayoutParams(params);
	    }
	}

	private void enableFooterView() {

	    // Tapping the field closes the emoji popup so the keyboard can be used again.
	    et_txt_message.setOnClickListener(new OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            if (emoticonsPopupWindow.isShowing()) {
	                emoticonsPopupWindow.dismiss();
	            }
	        }
	    });
	}
	TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        // The button icon follows the text: the send arrow when there is text and the attach icon
        // when it is empty, matching the two branches in onClick.
        public void afterTextChanged(Editable s) {
        	int length = s.length();
            if(length>0)
            	ib_send_message.setImageResource(R.drawable.ag_btn_arrow_send_selector);
            else
            	ib_send_message.setImageResource(R.drawable.ag_ic_attach);
        }
    };
	@Override
	public void onClick(View v) {
		// The send button does two things: it sends non-empty text, and with empty text it opens
		// the custom message screen.
		if(v.getId() == R.id.ib_send_message){
			if (et_txt_message.getText().toString().length() > 0) {  
				// Stores the message through ModelLogic for the current group, then clears the
				// field, hides the keyboard and removes all child views, leaving the overlay
				// empty.
				mModelLogic.createNewMessageObject(currentGroup.getGroupId(), et_txt_message.getText().toString(), 0, "", currentGroup.getGroupName());
				et_txt_message.setText("");
				closeKeyboard();
				setOnTouchListener(null);
				destroyDrawingCache();
				removeAllViews();
				getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
			}else{
				//open activity
				Intent intent = new Intent(mContext, GroupCustomMessageActivity.class);
				// The screen receives the group under the extra key "groupID".
				intent.putExtra("groupID", currentGroup.getGroupId());
				mContext.startActivity(intent);
				closeKeyboard();
				removeAllViews();
				getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
			}
		}else if(v.getId() == R.id.ib_emoticons){
			handleEmoticonsIconPress();
		}
	}
	
	private void handleEmoticonsIconPress() {
		// The popup is shown only once a keyboard height is known and the keyboard is up; a height
		// under 192 px is raised to 192 first.
		if (keyboardHeight > 0 && isKeyBoardVisible) {
	    	if(keyboardHeight<192)
	    		keyboardHeight = 192;
	    	forceShowEmoticons = false;
	        if (!emoticonsPopupWindow.isShowing()) {
	            //Will automatically overlay the keyboard
	            emoticonsPopupWindow.setHeight(keyboardHeight);
	            if (isKeyBoardVisible) {
						emoticonsCover.setVisibility(LinearLayout.GONE);
					}
	            else {
						emoticonsCover.setVisibility(LinearLayout.VISIBLE);	
					}
	            // Showing the popup at the bottom of the window puts it over the keyboard area; a
	            // second press while it is showing dismisses it.
	            emoticonsPopupWindow.showAtLocation(theRoot, Gravity.BOTTOM, 0, 0);
				
	        } else {
	        	emoticonsPopupWindow.dismiss();
	        }
	    }
	    else {
	    	// Without a visible keyboard, the press is remembered and the keyboard is opened; the
	    	// layout listener finishes the job once it sees the keyboard.
	    	forceShowEmoticons = true;
	        openKeyboard(); 
	    }
	}
	/**
	 * Shows the send message bar (rl_send_message), including the edit text
	 * and the emoticons button, and opens the keyboard.
	 */
	public void showSendMessageView() {
		//
		// Show the component
		//
		rl_send_message.setVisibility(View.VISIBLE);

		// Open the Keyboard
		openKeyboard();

	}

	/**
	 * open the keyboard.
	 */
	private void openKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// toggleSoftInputFromWindow flips the keyboard state, using SHOW_FORCED when the flip
		// shows it.
		inputMethodManager.toggleSoftInputFromWindow(theRoot.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * close the keyboard.
	 */
	
	private void closeKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// A hide, not a toggle, so a keyboard the user already closed is not opened again.
		inputMethodManager.hideSoftInputFromWindow(theRoot.getApplicationWindowToken(), 0);
	}

	@Override
	public void keyClickedIndex(String emoticon) {
		// append adds the emoji at the end of the text, not at the cursor.
		et_txt_message.append(emoticon);
		
	}
	
	@Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		int height1 = iv_upArrow.getHeight();
		int height2 = tv_upAction.getHeight();
		Log.i("", "");
	 }


}
