/*
 * Renders each lobby message as a list row from a shared list of GroupMessage objects, and sends
 * row taps back to a host through the onLobbyMessageClicked callback. getView inflates a row once
 * and caches its child views as keyed tags on that row. On every call it rebinds those children to
 * the message at the given position and writes that position into each clickable child's tag.
 * onClick reads the tag back, looks up the same message in the list, dispatches by view id to the
 * registered listener, and then calls notifyDataSetChanged so the rows are redrawn. The admin and
 * creator flags, set through setAdmin and setCreator, decide for all rows whether the block and
 * delete buttons show.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.AgApplication;
import com.raldedex.ag.R;
import com.raldedex.ag.components.DlgImage;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.PreferenceUtils;
import com.raldedex.ag.utils.UsersColorAllolcation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the click listener for every row control except the attached image, which uses
 * listenerForImage instead.
 */
public class LobbyListAdapter extends ArrayAdapter<GroupMessage> implements View.OnClickListener{

	private Context mContext;

	/**
	 * The same list reference passed to the superclass constructor, so positions used here match
	 * the superclass; getCount and getItem read from it directly.
	 */
	private ArrayList<GroupMessage> itemsList;
	private UsersColorAllolcation mUsersColorAllolcation;
	/**
	 * May stay null; onClick checks it before each callback, so a tap with no listener only
	 * triggers a refresh.
	 */
	private onLobbyMessageClicked mLobbyMessageClickedListener;
	
	private AgApplication mApp;

	/**
	 * These flags apply to the whole list rather than to each message, and both default to false,
	 * so the moderation buttons start hidden.
	 */
	boolean isAdminForGroup;
	boolean isCreatorForGroup;
	
	
	/**
	 * Callbacks carry ids rather than positions: sender, name and block taps pass the message's
	 * user-group id, while like, comment and delete taps pass the message object id.
	 */
	public interface onLobbyMessageClicked {		
		public void onMessageUsernameClicked(String userGroupId);
		public void onMessageSenderClicked(String userGroupId);
		public void onMessageTextClicked(String messageId);
		public void onMessageLikeClicked(String objectId, boolean isLike);
		public void onMessageCommentClicked(String objectId);
		public void onMessageBlockUserClicked(String blockedUserId);
		public void onMessageDeleteClicked(String objectId);
	}

	public LobbyListAdapter(Context context, ArrayList<GroupMessage> listOfItems) {
		super(context, R.layout.lobby_list_item_view, listOfItems);

		mContext = context;
		itemsList = listOfItems;
		mUsersColorAllolcation = UsersColorAllolcation.getInstance();	 
		mApp = (AgApplication)mContext.getApplicationContext();
	}
	
	public void setOnLobbyMessageClickListener(onLobbyMessageClicked aMessageClickedListener) {
		mLobbyMessageClickedListener = aMessageClickedListener;
	}
	
	/**
	 * Relies on getView having stored the row position as an Integer tag on the image view, then
	 * opens a DlgImage for that message's image URL, text and image name, using the root view's
	 * context.
	 */
	View.OnClickListener listenerForImage = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			GroupMessage currentMessage = itemsList.get(pos);
			String imageUUID = currentMessage.getImageURL();
			
			String messageTxt = currentMessage.getMessageText();
			String imageName = currentMessage.getImageName();
			DlgImage dlgImage = new DlgImage(v.getRootView().getContext(), imageUUID, messageTxt, imageName);
			dlgImage.show();
			
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View itemView;
		TextView tvSenderName, tvMessageDate, tvMessageTxt,  tvImageName;
		ImageView ivSenderIcon, ivImage;
		TextView tvLikesCounter, tvCommentCount;
		RelativeLayout rl_lobby_list_item_likes, ll_lobby__buttons;
		ImageView ivCommentImg, ivLikeImg;
		ProgressBar pbLikeInAction;

		ImageButton buttonBlockUser, buttonDeleteMessage;

		if (convertView == null){
			// if it's not recycled, initialize some attributes
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			itemView = inflater.inflate(R.layout.lobby_list_item_view,  parent, false);	


			tvSenderName 		= (TextView)	itemView.findViewById(R.id.tv_lobby__sender_name); 
			tvMessageDate 		= (TextView)	itemView.findViewById(R.id.tv_lobby__message_date);
			tvMessageTxt 		= (TextView)	itemView.findViewById(R.id.tv_lobby__msg_txt);
			ivSenderIcon 		= (ImageView)	itemView.findViewById(R.id.iv_lobby_list__sender);
			ivImage  			= (ImageView)	itemView.findViewById(R.id.iv_lobby__image);		
			tvImageName     	= (TextView)	itemView.findViewById(R.id.tv_lobby__image_name);
			tvLikesCounter   	= (TextView)	itemView.findViewById(R.id.tv_lobby_list_item__likes_comments);
			pbLikeInAction  	= (ProgressBar)	itemView.findViewById(R.id.pb_lobby_list__likeInAction);
			ll_lobby__buttons 	= (RelativeLayout)	itemView.findViewById(R.id.ll_lobby__buttons);
			ivLikeImg         	= (ImageView)	itemView.findViewById(R.id.iv_lobby__likeimg);
			rl_lobby_list_item_likes	= (RelativeLayout)	itemView.findViewById(R.id.rl_lobby_list_item_likes);
			ivCommentImg   		= (ImageView)	itemView.findViewById(R.id.iv_lobbylistItem_comment);
			tvCommentCount 		= (TextView)	itemView.findViewById(R.id.tv_lobbyListItem_commentsCount);
			buttonBlockUser 	= (ImageButton) itemView.findViewById(R.id.ib_lobby__block_user);
			buttonDeleteMessage = (ImageButton) itemView.findViewById(R.id.ib_lobby__delete_message);
			
			// Each child is stored under a tag keyed by its own resource id, so the recycled
			// branch below can fetch it straight from the row without searching the view hierarchy
			// again.
			itemView.setTag(R.id.tv_lobby__sender_name, 		tvSenderName);
			itemView.setTag(R.id.tv_lobby__message_date, 		tvMessageDate);
			itemView.setTag(R.id.tv_lobby__msg_txt, 			tvMessageTxt);
			itemView.setTag(R.id.tv_lobby__sender_name, 		tvSenderName);
			itemView.setTag(R.id.iv_lobby_list__sender, 		ivSenderIcon);
			itemView.setTag(R.id.iv_lobby__image, 				ivImage);
			itemView.setTag(R.id.tv_lobby__image_name, 			tvImageName);
			itemView.setTag(R.id.tv_lobby_list_item__likes_comments,tvLikesCounter);
			itemView.setTag(R.id.pb_lobby_list__likeInAction, 	pbLikeInAction);
			itemView.setTag(R.id.iv_lobby__likeimg, 			ivLikeImg);
			itemView.setTag(R.id.ll_lobby__buttons, 			ll_lobby__buttons);
			itemView.setTag(R.id.rl_lobby_list_item_likes,		rl_lobby_list_item_likes);
			itemView.setTag(R.id.iv_lobbylistItem_comment, 		ivCommentImg);
			itemView.setTag(R.id.tv_lobbyListItem_commentsCount,tvCommentCount);
			itemView.setTag(R.id.ib_lobby__block_user, 			buttonBlockUser);
			itemView.setTag(R.id.ib_lobby__delete_message, 		buttonDeleteMessage);
				

		} else {
			itemView =  convertView; 
			// recycle existing view
			tvSenderName = (TextView)  itemView.getTag(R.id.tv_lobby__sender_name);
			tvMessageDate = (TextView)  itemView.getTag(R.id.tv_lobby__message_date);
			tvMessageTxt  = (TextView)  itemView.getTag(R.id.tv_lobby__msg_txt) ;
			ivSenderIcon = (ImageView)  itemView.getTag(R.id.iv_lobby_list__sender);
			tvImageName = (TextView) itemView.getTag(R.id.tv_lobby__image_name);
			ivImage = (ImageView)  itemView.getTag(R.id.iv_lobby__image);	
			tvLikesCounter   = (TextView) itemView.getTag(R.id.tv_lobby_list_item__likes_comments);
			pbLikeInAction  = (ProgressBar) itemView.getTag(R.id.pb_lobby_list__likeInAction);
			ivLikeImg         = (ImageView) itemView.getTag(R.id.iv_lobby__likeimg);
			ll_lobby__buttons =  (RelativeLayout) itemView.getTag(R.id.ll_lobby__buttons); 
			rl_lobby_list_item_likes = (RelativeLayout) itemView.getTag(R.id.rl_lobby_list_item_likes);
			ivCommentImg   = (ImageView) itemView.getTag(R.id.iv_lobbylistItem_comment);
			tvCommentCount    = (TextView) itemView.getTag(R.id.tv_lobbyListItem_commentsCount);
			buttonBlockUser =  (ImageButton) itemView.getTag(R.id.ib_lobby__block_user);
			buttonDeleteMessage = (ImageButton) itemView.getTag(R.id.ib_lobby__delete_message);
		}

		// The position indexes itemsList directly, so the list must still hold that index when the
		// row is bound.
		GroupMessage currentMessage = itemsList.get(position);		

		// Set click listeners
		ivSenderIcon.setOnClickListener(this);
		ivImage.setOnClickListener(listenerForImage);
		tvSenderName.setOnClickListener(this);
		// While a like request is pending, the like area gets no listener, so a second tap cannot
		// fire another like callback for the same message.
		if (currentMessage.isLikeInAction() == false)
			ll_lobby__buttons.setOnClickListener(this);
		else
			ll_lobby__buttons.setOnClickListener(null);
		
		ivCommentImg.setOnClickListener(this);
		
		// check if logged in user is admin and by doing so display the 'block user' and 'delete message' buttons.
		boolean isUserAdmin = currentMessage.getIsAdmin();
		boolean isUserCreator = currentMessage.getIsCreator();
		// Visibility depends only on the adapter-wide flags; the else branch must reset both
		// buttons to GONE because a recycled row may still show them from an earlier bind.
		if (isAdminForGroup || isCreatorForGroup) {
			buttonDeleteMessage.setVisibility(View.VISIBLE);
			buttonDeleteMessage.setOnClickListener(this);
		
			buttonBlockUser.setVisibility(View.VISIBLE);
			buttonBlockUser.setOnClickListener(this);
		}
		else {
			buttonBlockUser.setVisibility(View.GONE);
			buttonDeleteMessage.setVisibility(View.GONE);
		}
		
		// set elements
		ivImage.setTag(position);
		// Positions are retagged on every bind because a recycled view would otherwise keep the
		// position of the row it last showed, and onClick would act on the wrong message.
		ivSenderIcon.setTag(position);
		tvSenderName.setTag(position);
		ll_lobby__buttons.setTag(position);
		ivCommentImg.setTag(position);
		buttonBlockUser.setTag(position);
		buttonDeleteMessage.setTag(position);
		
		// For the user's own messages, the name and icon come from shared preferences
		// (lobbyUsername, lobbyIconIndex) rather than from the values stored on the message.
		boolean isMyMessage = currentMessage.getSenderId().equals(ModelData.getInstance().getMe().getObjectId());

		if (isMyMessage)  			
			tvSenderName.setText(PreferenceUtils.getSingletonObject(mContext).GetStringFromSharedPrefs("lobbyUsername"));
		else
			tvSenderName.setText(currentMessage.getUserName());	

		// set chat heads color for sender image view
		mUsersColorAllolcation.addUser(currentMessage.getUserGroupId());
		// addUser is called before getColorForUser on every bind, so the user-group id is
		// registered with the shared UsersColorAllolcation instance before its color is requested.
		Constants.ChatHeadsColors changingColor = mUsersColorAllolcation.getColorForUser(currentMessage.getUserGroupId());
		GeneralUtils.setColorForSenderImage(mContext, ivSenderIcon, changingColor);
		
		int currentIconIndex;
		if (isMyMessage)
			currentIconIndex = PreferenceUtils.getSingletonObject(mContext).GetIntFromSharedPrefs("lobbyIconIndex");
		else
			currentIconIndex= currentMessage.getIconIndex();
		
		// An index equal to or above the icon list size is logged and replaced by icon 0; for
		// example, index 7 with 5 icons shows the first icon.
		if (currentIconIndex < ModelData.getInstance().getListOfUserIcons().size())
			ivSenderIcon.setImageResource(ModelData.getInstance().getListOfUserIcons().get(currentIconIndex));
		else { // fall back to the first icon when the index is out of range
			LoggingUtils.getSingletonObject().logE(" OUT OF BOUNDS!! -=> Icon index: " + currentIconIndex + ", numOfIcons: " + ModelData.getInstance().getListOfUserIcons().size());
			ivSenderIcon.setImageResource(ModelData.getInstance().getListOfUserIcons().get(0));
		}


		tvMessageTxt.setText(currentMessage.getMessageText());

		// generate date string
		Date date = new Date(currentMessage.getMessageTimeMS());
		// getDateFormat returns the device locale's date-only format, so the row shows the day the
		// message was sent but not the time.
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
		tvMessageDate.setText(dateFormat.format(date));

		// display the message like/unlike counter
		int numOfLikes = currentMessage.getNumOfLikes(); 

		tvLikesCounter.setText(Integer.toString(numOfLikes));	
		rl_lobby_list_item_likes.setVisibility(View.VISIBLE);

		// display the heart with the correct state (on/off)
		if (currentMessage.isUserLikeMessage())
			ivLikeImg.setImageResource(R.drawable.ag_heart_on);

		else
			ivLikeImg.setImageResource(R.drawable._ag_heart_off);			

		// display the comments counter.
		int commentsCount = currentMessage.getCommentsCounter();

		// A count of zero or below is shown as "0".
		if (commentsCount > 0)
			tvCommentCount.setText(Integer.toString(commentsCount));
		else 
			tvCommentCount.setText("0");

		// onClick sets this flag for the like area; while it stays true, the heart is hidden and
		// the progress bar is shown, and the row switches back only when the flag is cleared and
		// the row is rebound.
		boolean isLikeAction = currentMessage.isLikeInAction();
		if (isLikeAction){
			ivLikeImg.setVisibility(View.GONE);
			pbLikeInAction.setVisibility(View.VISIBLE);
		}
		else {
			if (currentMessage.isUserLikeMessage())
				ivLikeImg.setImageResource(R.drawable.ag_heart_on);
			else
				ivLikeImg.setImageResource(R.drawable._ag_heart_off);

			ivLikeImg.setVisibility(View.VISIBLE);
			pbLikeInAction.setVisibility(View.GONE);
		}

		// check if the message contains an image
		String imgURL = currentMessage.getImageURL();
		// A null URL and the string "-1" are both treated as no image; the else branch hides the
		// image and its name so a recycled row does not keep an earlier picture.
		if (imgURL != null && !imgURL.equals("-1")) {
			// While the image is still pending send, a loading drawable is shown, and the caption
			// becomes the image name, a blank line, and "Loading..."; nothing is fetched from the
			// URL yet.
			if (currentMessage.isImagePendingSend()) {
				String loadingTxt = currentMessage.getImageName()+"\n"+"\n"+"Loading...";
				tvImageName.setText(loadingTxt);
				ivImage.setImageResource(R.drawable.loading);

			} else {
				// Loading goes through the application's shared image fetcher, which writes into
				// ivImage.
				mApp.getImageFetcher().loadImage(imgURL, ivImage);
				tvImageName.setText(currentMessage.getImageName());
			}
			ivImage.setVisibility(View.VISIBLE);
			tvImageName.setVisibility(View.VISIBLE);
		} else {
			ivImage.setVisibility(View.GONE);
			tvImageName.setVisibility(View.GONE);
		}

		return itemView;
	}

	/**
	 * Every control routed here had its position tag set in getView; the view id chooses which
	 * callback receives the message's id.
	 */
	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
		
		GroupMessage currentMessage = itemsList.get(pos);
		switch (v.getId()) {
		case R.id.iv_lobby_list__sender: {
			if (mLobbyMessageClickedListener != null)
				mLobbyMessageClickedListener.onMessageSenderClicked(currentMessage.getUserGroupId());
		}break;
		
		case R.id.tv_lobby__sender_name: {
			if (mLobbyMessageClickedListener != null)
				mLobbyMessageClickedListener.onMessageUsernameClicked(currentMessage.getUserGroupId());
		}break;
		
		case R.id.ib_lobby__delete_message: {
			if (mLobbyMessageClickedListener != null)
				mLobbyMessageClickedListener.onMessageDeleteClicked(currentMessage.getObjectId());
		}break;
		
		case R.id.ib_lobby__block_user: {
			if (mLobbyMessageClickedListener != null)
				mLobbyMessageClickedListener.onMessageBlockUserClicked(currentMessage.getUserGroupId());
		}break;
		
		case R.id.iv_lobbylistItem_comment: {
			if (mLobbyMessageClickedListener != null) 
				mLobbyMessageClickedListener.onMessageCommentClicked(currentMessage.getObjectId());
		}break;
		
		case R.id.ll_lobby__buttons: {
			if (mLobbyMessageClickedListener != null) {
				// The message is marked in action before the callback, and its current
				// isUserLikeMessage value is passed as isLike; the refresh below then swaps the
				// heart for the progress bar.
				currentMessage.setLikeInAction(true);
				mLobbyMessageClickedListener.onMessageLikeClicked(currentMessage.getObjectId(), currentMessage.isUserLikeMessage());
			}
		}break;
		
		default:
			break;
		}
		// need a refresh because setting like in action should refresh display.
		notifyDataSetChanged();
	}

	
	@Override
	public int getCount() {
		return itemsList.size();
	}

	@Override
	public GroupMessage getItem(int position) {
		return itemsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Both setters refresh the list, so every visible row rechecks moderation-button visibility
	 * straight away.
	 */
	public void setAdmin(boolean aIsAdmin) {
		isAdminForGroup = aIsAdmin;
		notifyDataSetChanged();
	}
	
	public void setCreator(boolean aIsCreator) {
		isCreatorForGroup = aIsCreator;
		notifyDataSetChanged();
	}
}
