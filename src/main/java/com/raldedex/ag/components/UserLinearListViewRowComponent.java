/*
 * Shows one group member as a clickable row built from a Parse "user group" record: name, icon
 * with a per-member background color, a creator/admin badge and an in-location marker. The
 * record-taking constructor inflates the layout, binds the child views, resets the flags, reads
 * the record's fields and then applies them to the views. A tap on the root layout flips the
 * selected state, recolors the background, and then notifies the registered onUserClicked with the
 * same record. Selection can also be set from outside through setSelectedUser.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.raldedex.ag.R;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.UsersColorAllolcation;

/**
 * The whole row is one click target; only the root container gets a listener.
 */
public class UserLinearListViewRowComponent extends RelativeLayout implements View.OnClickListener {

	private RelativeLayout rl_mConteiner;
	private TextView tv_username;
	private ImageView iv_userIcon;
	private ImageView iv_isUserInLocation;
	private ImageView iv_groupcharlistview__admin;

	private boolean isSelected;
	private boolean isAdmin;
	private boolean isCreator;
	private boolean isInLocation;
	private boolean hideLocationDefault;
	private boolean hideLocation;

	private UsersColorAllolcation mUsersColorAllolcation;

	private int selectedColor;
	private int unselectedColor;
	
	private ParseObject mParseObject;
	private String mUserName;
	private int mIconindex;

	private String userGroupObjectId;

	private onUserClicked mUserClicked;

	/***************************************************************/
	/*********************** CONSTRUCTORS **************************/
	/***************************************************************/
	/**
	 * Creates an empty row without user data.
	 * 
	 * @param context
	 */
	public UserLinearListViewRowComponent(Context context) {
		super(context);
		InflateView();
		InitViews();
		InitData();
		InitListeners();
		
		this.isSelected 	= false;
		this.isAdmin 		= false;
		this.isCreator 		= false;
	}
	
	/**
	 * Will be called when we want to add user to {@link UserLinearListComponent} 
	 * and we have the user {@link ParseObject}
	 * 
	 * @param context
	 * @param aUserGroupObject - {@link ParseObject}
	 */
	public UserLinearListViewRowComponent(Context context, ParseObject aUserGroupObject) {
		super(context);
		InflateView();
		InitViews();
		InitData();
		InitListeners();
		
		// The record fields are read after InitData, which resets the location flags to false;
		// reversing that order would wipe the values read here.
		mParseObject = aUserGroupObject;
		setUserGroupObjectId(mParseObject.getObjectId());
		mUserName 	= mParseObject.getString("userName"); 
		mIconindex 	= mParseObject.getInt("iconIndex");
		isAdmin		= mParseObject.getBoolean("isAdmin");
		isCreator	= mParseObject.getBoolean("isCreator");
		isInLocation= mParseObject.getBoolean("isInGroupLocation");
		hideLocation= mParseObject.getBoolean("hideLocation");
		
		// When the record has no "user" pointer, hideLocationDefault keeps the false set by
		// InitData.
		ParseObject theUser = mParseObject.getParseObject("user");
		if (theUser != null){
			hideLocationDefault = theUser.getBoolean("hideLocationDefault");
		}
		
		// An icon index at or beyond the icon list size is logged and replaced by the first icon;
		// for example, with 12 icons, index 12 shows icon 0.
		if (mIconindex < ModelData.getInstance().getListOfUserIcons().size()) {
			iv_userIcon.setImageResource(ModelData.getInstance()
					.getListOfUserIcons().get(mIconindex));
		} else {
			LoggingUtils.getSingletonObject().logE(" OUT OF BOUNDS!! -=> "
					+ "Icon index: " + mIconindex + ", numOfIcons: " + ModelData.getInstance().getListOfUserIcons().size());
			iv_userIcon.setImageResource(ModelData.getInstance()
					.getListOfUserIcons().get(0));
		}
		
		if(isAdmin){
			iv_groupcharlistview__admin.setImageResource(R.drawable.ag_ic_admin_b_w_i);
		}
		// creator icon takes precedence over the admin icon
		if(isCreator){
			iv_groupcharlistview__admin.setImageResource(R.drawable.ag_ic_creator);
		}
		
		if(isCreator || isAdmin){
			iv_groupcharlistview__admin.setVisibility(View.VISIBLE);
		}else{
			iv_groupcharlistview__admin.setVisibility(View.GONE);
		}
		
		// Either hide flag wins over isInLocation: hideLocation true with isInLocation true still
		// hides the marker.
		if(hideLocationDefault || hideLocation){
			iv_isUserInLocation.setVisibility(View.GONE);
		}else{
			if (isInLocation){
				iv_isUserInLocation.setVisibility(View.VISIBLE);
			}else{
				iv_isUserInLocation.setVisibility(View.GONE);
			}
		}
		
		tv_username.setText(mUserName);
		// Must come after setUserGroupObjectId, because the color is looked up by that id.
		setIconBackgroundColor();
	}
	
	/**
	 * Used when the view is created from XML; the row is not set up.
	 * 
	 * @param context
	 * @param attrs
	 */
	public UserLinearListViewRowComponent(Context context, AttributeSet attrs) {
		// Skips inflation and InitViews, so the child view fields stay null and the row shows
		// nothing of its own.
		super(context, attrs);
	}
	
	/**
	 * Used when the view is created from XML; the row is not set up.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public UserLinearListViewRowComponent(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	/***************************************************************/
	/*********************** PRIVATE METHODS ***********************/
	/***************************************************************/
	private void InflateView(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
		      Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_users_list_view, this);
	}

	private void InitViews(){
		rl_mConteiner 				= (RelativeLayout) findViewById(R.id.rl_users_list_comp__root);
		tv_username 				= (TextView) findViewById(R.id.tv_user_list_comp__username);
		iv_userIcon 				= (ImageView) findViewById(R.id.iv_user_list_comp__userIcon);
		iv_groupcharlistview__admin = (ImageView) findViewById(R.id.iv_user_list_comp_admin);
		iv_isUserInLocation 		= (ImageView) findViewById(R.id.iv_user_list_comp_isInLocation);
	}
	
	private void InitData() {
		this.isSelected 			= false;
		this.isInLocation			= false;
		this.hideLocationDefault	= false;
		this.hideLocation			= false;

		mUsersColorAllolcation = UsersColorAllolcation.getInstance();
		
		selectedColor = getContext().getResources().getColor(R.color.app_orange);
		unselectedColor = getContext().getResources().getColor(R.color.app_dark_black);
	}
	
	private void InitListeners(){
		rl_mConteiner.setOnClickListener(this);
	}
	
	/**
	 * Registers this row's id with the shared color allocator before asking for its color, then
	 * tints the icon with the result.
	 */
	private void setIconBackgroundColor(){
		mUsersColorAllolcation.addUser(getUserGroupObjectId());
		Constants.ChatHeadsColors changingColor = mUsersColorAllolcation.getColorForUser(getUserGroupObjectId());
		GeneralUtils.setColorForSenderImage(getContext(), this.iv_userIcon, changingColor);
	}
	
	/***************************************************************/
	/*********************** VIEW.ONCLICK **************************/
	/***************************************************************/
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_users_list_comp__root:
			// The selection is toggled before the callback runs, so a listener calling
			// getIsSelected sees the new state.
			ToggleSelection();
			if (mUserClicked != null){
				mUserClicked.onUserClick(mParseObject);
			}
		}
	}

	/***************************************************************/
	/*********************** GLOBAL METHODS ************************/
	/***************************************************************/
	private void ToggleSelection(){
		if (isSelected){
			setSelectedUser(false);
		}else{
			setSelectedUser(true);
		}
	}
	
	/**
	 * Both the background color and the flag change together; pass true for the orange selected
	 * color and false for the dark unselected one.
	 */
	public void setSelectedUser(boolean isSelected){
		rl_mConteiner.setBackgroundColor((isSelected)?selectedColor:unselectedColor);
		this.isSelected = isSelected;
	}
	
	public boolean getIsSelected(){
		return this.isSelected;
	}

	public String getUserGroupObjectId() {
		return userGroupObjectId;
	}

	public void setUserGroupObjectId(String aObjectId){
		this.userGroupObjectId = aObjectId;
	}
	public void setOnUserClick(onUserClicked aUserClicked){
		mUserClicked = aUserClicked;
	}
	public ParseObject getParseObject(){
		return mParseObject;
	}
	/***************************************************************/
	/*********************** INNER CLASSES *************************/
	/***************************************************************/
	public interface onUserClicked{
		public void onUserClick(ParseObject a_user);
	}
}
