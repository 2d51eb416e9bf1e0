/*
 * Builds chat-bubble rows for a list of group messages, putting a message on the right when its
 * sender id matches the current user's object id and on the left otherwise. getView reuses
 * recycled rows and sets each row's side, icon colour, sender line, image thumbnail, badge and
 * text colour. It shows the action strip only for a message whose extended flag is set. The static
 * currentlyOpenPosition records which row is open: the container click listener moves it, and the
 * action button listener reads it to pick the message before forwarding to the
 * onGroupMessageClicked callback. getFilter replaces mMessages with a subset of mOriginalMessages,
 * and every position lookup in the click listeners goes through mMessages.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.AgApplication;
import com.raldedex.ag.R;
import com.raldedex.ag.components.DlgImage;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.Constants.ChatHeadsColors;
import com.raldedex.ag.model.Constants.Directions;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.UsersColorAllolcation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class CommentsAdapter extends ArrayAdapter<GroupMessage> 
{
	
	/**
	 * Shared singleton that gives out a chat-head colour per user group id; getView registers the
	 * user with addUser before asking for its colour.
	 */
	private UsersColorAllolcation usersColorAllolcation;
	/**
	 * Receives sender and action clicks. It is null until setOnGroupMessageClickListener is
	 * called, and the sender, like and comment paths check for null before calling it.
	 */
	private onGroupMessageClicked mGroupMessageClicked;
	public Context context;
	/**
	 * Recomputed for every row in getView, so between calls it only holds the side of the last row
	 * drawn.
	 */
	private Constants.Directions leftOrRight;
	/**
	 * Index into mMessages of the row whose action strip is open, or -1 for none; being static, it
	 * is shared by every instance of this adapter.
	 */
	private static int currentlyOpenPosition;
	
	/**
	 * Only read in this class; when true, getView resizes the sender image to chatHeadSizeInDp.
	 */
	private boolean isChatHeadBig = false;
	private int chatHeadSizeInDp;
	/**
	 * In coupons mode the sender line shows the group name instead of a user name, and calling and
	 * private chat are dimmed.
	 */
	private boolean isCoupons = false;
	
	private AgApplication mApp;
	/**
	 * The list that rows, counts, items and click handlers index into; publishing a filter result
	 * replaces it.
	 */
	private ArrayList<GroupMessage> mMessages;
	/**
	 * Search source for the filter. The constructor stores the same list object here and in
	 * mMessages, so until a filter publishes they are one list.
	 */
	private ArrayList<GroupMessage> mOriginalMessages;
	
	/**
	 * When set, rows by the current user take their name and icon index from this object instead
	 * of from the message.
	 */
	private GroupObject currentGroupObject;
	
	/**
	 * The list also goes to ArrayAdapter, but getView, getItem and getCount here read mMessages.
	 * Resetting the static open position to -1 affects every instance, not just this one.
	 */
	public CommentsAdapter(Context aContext, ArrayList<GroupMessage> aMessages) 
	{
		super(aContext, R.layout.comments_view_both_sides, aMessages);
		context = aContext;
		mApp = ((AgApplication)context.getApplicationContext());
		mMessages = aMessages;
		mOriginalMessages = aMessages;
		leftOrRight = Directions.LEFT;
		usersColorAllolcation = UsersColorAllolcation.getInstance();
		setCurrentlyOpenPosition(-1);
		mGroupMessageClicked = null;
		setIsCoupons(false);
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView;
		boolean isMe = false;
		RelativeLayout rl_chat_msg_container;
		RelativeLayout rl_groupchatlistview_message_stats;
		LinearLayout rl_groupchatlistview_message_txt;
		ImageView iv_sender_left;
		ImageView iv_shpitz_left;
		ImageView iv_sender_right;
		ImageView iv_shpitz_right;
		TextView tv_likesCounter;
		ImageView iv_like_heart_toggle;
		ProgressBar pb_likeAction;
		View v_actionsDevider;
		TextView tvMessage;
		TextView tvSender;
		LinearLayout ll_actionsView;
		ImageView iv_imageThumb;
		ImageView iv_admin;
		
		//holder pattern : each time findviewbyid is called the view does a look up along the tree
		//so we look the views up once and then keep them as tags on the row
		if (convertView == null) 
		{
			LoggingUtils.getSingletonObject().logD("=NEW VIEW=");
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.comments_view_both_sides, parent, false);
			rl_chat_msg_container  =  (RelativeLayout)rowView.findViewById(R.id.rl_chat_msg_container);
			rl_groupchatlistview_message_stats = (RelativeLayout)rowView.findViewById(R.id.rl_groupchatlistview_message_stats);
			rl_groupchatlistview_message_txt = (LinearLayout)rowView.findViewById(R.id.rl_groupchatlistview_message_txt);
			iv_sender_left = (ImageView)rowView.findViewById(R.id.iv_sender_left);
			iv_shpitz_left = (ImageView)rowView.findViewById(R.id.iv_shpitz_left);
			iv_sender_right = (ImageView)rowView.findViewById(R.id.iv_sender_tight);
			iv_shpitz_right = (ImageView)rowView.findViewById(R.id.iv_shpitz_right);
			tv_likesCounter = (TextView)rowView.findViewById(R.id.tv_groupchatlistview_likesCount);
			iv_like_heart_toggle = (ImageView)rowView.findViewById(R.id.iv_groupchatlistview_heart);
			pb_likeAction = (ProgressBar)rowView.findViewById(R.id.pb_likeAction);
			v_actionsDevider = rowView.findViewById(R.id.view_groupchatlistview_actions_devider);
			tvMessage = (TextView)rowView.findViewById(R.id.tv_groupchatlistview_message_txt);
			tvSender = (TextView)rowView.findViewById(R.id.tv_groupchatlistview_sender);
			ll_actionsView = (LinearLayout)rowView.findViewById(R.id.ll_groupchatlistview_actionButtons);
			iv_imageThumb = (ImageView)rowView.findViewById(R.id.ivImageDlgImage);
			iv_admin = (ImageView)rowView.findViewById(R.id.iv_groupcharlistview__admin);

			
			rowView.setTag(R.id.rl_chat_msg_container, rl_chat_msg_container);
			rowView.setTag(R.id.rl_groupchatlistview_message_stats, rl_groupchatlistview_message_stats);
			rowView.setTag(R.id.rl_groupchatlistview_message_txt, rl_groupchatlistview_message_txt);
			rowView.setTag(R.id.iv_sender_left, iv_sender_left);
			rowView.setTag(R.id.iv_shpitz_left, iv_shpitz_left);
			rowView.setTag(R.id.iv_sender_tight ,iv_sender_right);
			rowView.setTag(R.id.iv_shpitz_right ,iv_shpitz_right);
			rowView.setTag(R.id.tv_groupchatlistview_likesCount, tv_likesCounter);
			rowView.setTag(R.id.iv_groupchatlistview_heart, iv_like_heart_toggle);
			rowView.setTag(R.id.pb_likeAction, pb_likeAction);
			rowView.setTag(R.id.view_groupchatlistview_actions_devider, v_actionsDevider);
			rowView.setTag(R.id.tv_groupchatlistview_message_txt, tvMessage);
			rowView.setTag(R.id.tv_groupchatlistview_sender, tvSender);
			rowView.setTag(R.id.ll_groupchatlistview_actionButtons, ll_actionsView);
			rowView.setTag(R.id.ivImageDlgImage, iv_imageThumb);
			rowView.setTag(R.id.iv_groupcharlistview__admin, iv_admin);
		}
		else 
		{
			rowView = convertView;
			
			rl_chat_msg_container = (RelativeLayout)rowView.getTag(R.id.rl_chat_msg_container);
			rl_groupchatlistview_message_stats = (RelativeLayout)rowView.getTag(R.id.rl_groupchatlistview_message_stats);
			rl_groupchatlistview_message_txt = (LinearLayout)rowView.getTag(R.id.rl_groupchatlistview_message_txt);
			iv_sender_left = (ImageView)rowView.getTag(R.id.iv_sender_left);
			iv_shpitz_left = (ImageView)rowView.getTag(R.id.iv_shpitz_left);
			iv_sender_right = (ImageView)rowView.getTag(R.id.iv_sender_tight);
			iv_shpitz_right = (ImageView)rowView.getTag(R.id.iv_shpitz_right);
			tv_likesCounter = (TextView)rowView.getTag(R.id.tv_groupchatlistview_likesCount);
			iv_like_heart_toggle = (ImageView)rowView.getTag(R.id.iv_groupchatlistview_heart);
			pb_likeAction = (ProgressBar)rowView.getTag(R.id.pb_likeAction);
			v_actionsDevider = (View)rowView.getTag(R.id.view_groupchatlistview_actions_devider);
			tvMessage = (TextView)rowView.getTag(R.id.tv_groupchatlistview_message_txt);
			tvSender = (TextView)rowView.getTag(R.id.tv_groupchatlistview_sender);
			ll_actionsView = (LinearLayout)rowView.getTag(R.id.ll_groupchatlistview_actionButtons);
			iv_imageThumb = (ImageView)rowView.getTag(R.id.ivImageDlgImage);
			iv_admin = (ImageView)rowView.getTag(R.id.iv_groupcharlistview__admin);

			
		}
		
		// Read from mMessages, so once a filter has published, position counts within the filtered
		// list.
		final GroupMessage groupMessage = mMessages.get(position);
		String msg;
		ImageView iv_sender;
		final boolean isAdmin = groupMessage.getIsAdmin();
		final boolean isCreator = groupMessage.getIsCreator();
		
		// A row counts as the user's own only when the sender id exactly equals the current user's
		// object id; getSenderId must not return null, since equals is called on it.
		if(groupMessage.getSenderId().equals(ModelData.getInstance().getMe().getObjectId()))
		{
			leftOrRight = Directions.RIGHT;
			isMe = true;
		}
		else
		{
			leftOrRight = Directions.LEFT;
		}
		if(leftOrRight == Directions.RIGHT)
		{
			iv_sender_left.setVisibility(View.GONE);
			iv_shpitz_left.setVisibility(View.GONE);
			iv_sender_right.setVisibility(View.VISIBLE);
			iv_shpitz_right.setVisibility(View.VISIBLE); 
			
			iv_sender = iv_sender_right;
			
			RelativeLayout.LayoutParams prmsShpitz = (RelativeLayout.LayoutParams)rl_groupchatlistview_message_txt.getLayoutParams();
			// addRule adds to the existing params and does not clear them, so the RIGHT_OF rule a
			// recycled row had from the other side is cleared first.
			prmsShpitz.addRule(RelativeLayout.RIGHT_OF, 0);
			prmsShpitz.addRule(RelativeLayout.LEFT_OF, R.id.iv_shpitz_right);
			//Moving the babble again so there will be margin
			rl_groupchatlistview_message_txt.setLayoutParams(prmsShpitz);
			// getLayoutParams hands back the params object just set, so the margin is added on top
			// of the side rules. Right-side bubbles get the minimum margin on their left edge.
			RelativeLayout.LayoutParams prmsMargn = (RelativeLayout.LayoutParams)rl_groupchatlistview_message_txt.getLayoutParams();
			prmsMargn.setMargins((int)getContext().getResources().getDimension(R.dimen.ag_margin_min), 0, 0, 0);
			rl_groupchatlistview_message_txt.setLayoutParams(prmsMargn);
			
		}
		else
		{
			iv_sender_right.setVisibility(View.GONE);
			iv_shpitz_right.setVisibility(View.GONE);
			iv_sender_left.setVisibility(View.VISIBLE);
			iv_shpitz_left.setVisibility(View.VISIBLE); 
			
			iv_sender = iv_sender_left;
			
			RelativeLayout.LayoutParams prmsShpitz = (RelativeLayout.LayoutParams)rl_groupchatlistview_message_txt.getLayoutParams();
			// The same applies here: a LEFT_OF rule left over from a "me" row is cleared.
			prmsShpitz.addRule(RelativeLayout.LEFT_OF, 0);
			prmsShpitz.addRule(RelativeLayout.RIGHT_OF, R.id.iv_shpitz_left);
			//Moving the babble again so there will be margin
			rl_groupchatlistview_message_txt.setLayoutParams(prmsShpitz);
			RelativeLayout.LayoutParams prmsMargn = (RelativeLayout.LayoutParams)rl_groupchatlistview_message_txt.getLayoutParams();
			// Left-side bubbles get the minimum margin on their right edge instead, mirroring the
			// branch above.
			prmsMargn.setMargins(0, 0, (int)getContext().getResources().getDimension(R.dimen.ag_margin_min), 0);
			rl_groupchatlistview_message_txt.setLayoutParams(prmsMargn);
			
		}
		
		if(isChatHeadBig)
		{
			// Converts dp to pixels with the display density, for example 48 dp on a density 2.0
			// screen gives 96 px. Width and height are set the same, so the head stays square.
			int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, chatHeadSizeInDp, getContext().getResources().getDisplayMetrics());
			iv_sender.getLayoutParams().height = sizeInPx;
			iv_sender.getLayoutParams().width = sizeInPx;
			
		}

		
		//Adding tags for identification
		rl_chat_msg_container.setTag(Integer.valueOf(position));
		// The position is stored again on every bind because a recycled row may now show another
		// message; the shared listeners read it back to find the message.
		iv_sender.setTag(Integer.valueOf(position));
		tvMessage.setTag(Integer.valueOf(position));
		rl_chat_msg_container.setOnClickListener(clickedOnMessageContainer);
				
		//now Listeners and global view logic
		if(!isMe)
		{
			// Only other users' heads open the sender callback. The user's own head clears any
			// listener the recycled row kept from an earlier message.
			iv_sender.setOnClickListener(clickedOnMessageSender);
		}
		else
		{
			iv_sender.setOnClickListener(null);
		}
				
		
		// Colours are keyed by user group id, so every message from the same group member gets the
		// same head colour.
		usersColorAllolcation.addUser(groupMessage.getUserGroupId());
		ChatHeadsColors changingColor = usersColorAllolcation.getColorForUser(groupMessage.getUserGroupId());
		GeneralUtils.setColorForSenderImage(context, iv_sender, changingColor);
		
		msg = groupMessage.getMessageText();
		
		// The sender line is built in steps: "@" plus a name, then ", " plus the formatted time,
		// then " (Sending...)" if the message is still pending. In coupons mode iconIndex stays 0.
		String sender = "@";
		int iconIndex = 0;
		if(isCoupons)
		{
			sender = sender + groupMessage.getGroupName();
			//TODO Get the group icon!
		}
		else if(isMe)
		{
			if(currentGroupObject != null)
			{
				sender = sender + currentGroupObject.getUserName();
				iconIndex = currentGroupObject.getIconIndex();
			}
			else
			{
				sender = sender + groupMessage.getUserName();
				iconIndex = groupMessage.getIconIndex();
			}
		}
		else
		{
			sender = sender + groupMessage.getUserName();
			iconIndex = groupMessage.getIconIndex();
		}
		// An icon index at or beyond the icon list size is logged and replaced by the first icon,
		// so the list must hold at least one entry.
		if(iconIndex < ModelData.getInstance().getListOfUserIcons().size())
		{
			iv_sender.setImageResource(ModelData.getInstance().getListOfUserIcons().get(iconIndex));
		}
		else
		{
			LoggingUtils.getSingletonObject().logE(" OUT OF BOUNDS!! -=> Icon index: " + iconIndex + ", numOfIcons: " + ModelData.getInstance().getListOfUserIcons().size());
			iv_sender.setImageResource(ModelData.getInstance().getListOfUserIcons().get(0));
		}
		
		String imgURL = groupMessage.getImageURL();
		// Both null and "-1" mean no image. A pending image shows the loading drawable and adds a
		// third line, for example name "a.jpg" and text "hi" give "a.jpg\nhi\nLoading...". A sent
		// image is fetched from its URL.
		if(imgURL != null && !imgURL.equals("-1"))
		{
			if(groupMessage.isImagePendingSend())
			{
				msg = groupMessage.getImageName() + "\n" + msg +"\nLoading...";
				iv_imageThumb.setImageResource(R.drawable.loading);
			}
			else
			{
				mApp.getImageFetcher().loadImage(imgURL, iv_imageThumb);
				msg = groupMessage.getImageName() + "\n" + msg;
			}
			
			iv_imageThumb.setVisibility(View.VISIBLE);
			iv_imageThumb.setTag(Integer.valueOf(position));
			iv_imageThumb.setOnClickListener(listenerForImage);
			
			//Move text view to the left
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tvMessage.getLayoutParams();
			lp.addRule(RelativeLayout.LEFT_OF, R.id.ivImageDlgImage);
			tvMessage.setLayoutParams(lp);
		}
		else
		{
			iv_imageThumb.setVisibility(View.GONE);
		}
		
		// The stored time is epoch milliseconds, formatted as two-digit year, month and day, then
		// a 24-hour time, with the US locale so the digits do not depend on the device language.
		Date date = new Date();
		date.setTime(groupMessage.getMessageTimeMS());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd, HH:mm", Locale.US);
		String dateStr =dateFormat.format(date) ;
    	sender = sender + ", " + dateStr;
    	
    	// A message still being sent cannot be expanded and does not open its sender; this removes
    	// the listeners set earlier in this method.
    	if(groupMessage.getIsPendingSend())
		{
			sender = sender + " (Sending...)";
			rl_chat_msg_container.setOnClickListener(null);
			iv_sender.setOnClickListener(null);
		}
    	
    	// When both flags are set, the creator icon wins because it is applied second.
    	if (isAdmin) {
    		iv_admin.setImageResource(R.drawable.ag_ic_admin_b_w);
		}
    	
    	if (isCreator) {
    		iv_admin.setImageResource(R.drawable.ag_ic_creator);
		}
    	
    	if(!isCreator && !isAdmin)
    	{
    		iv_admin.setVisibility(View.GONE);
    	}
    	else
    	{
    		iv_admin.setVisibility(View.VISIBLE);
    	}
		
    	tvMessage.setText(msg);
		tvSender.setText(sender);
		
		// The count and heart are filled in here even though the views are hidden further down.
		int numOfLike = groupMessage.getNumOfLikes();
		tv_likesCounter.setText(Integer.toString(numOfLike));
		if(groupMessage.isUserLikeMessage())
		{
			iv_like_heart_toggle.setImageResource(R.drawable.ag_heart_on);
		}
		else
		{
			iv_like_heart_toggle.setImageResource(R.drawable._ag_heart_off);
		}
		
		// Unseen messages are drawn in dark purple and seen ones in black; both colours are set
		// explicitly so a recycled row does not keep the old colour.
		if(!groupMessage.getIsSeen())
		{
			tvMessage.setTextColor(getContext().getResources().getColor(R.color.chat_head_dark_purple));
		}
		else
		{
			tvMessage.setTextColor(getContext().getResources().getColor(android.R.color.black));
		}
		
		boolean isLikeAction = groupMessage.isLikeInAction();
		if(isLikeAction)
		{
			iv_like_heart_toggle.setVisibility(View.INVISIBLE);
			pb_likeAction.setVisibility(View.VISIBLE);
		}
		else
		{
			iv_like_heart_toggle.setVisibility(View.VISIBLE);
			pb_likeAction.setVisibility(View.GONE);
		}
		//the like views are hidden regardless of the state above
		pb_likeAction.setVisibility(View.GONE);
		tv_likesCounter.setVisibility(View.GONE);
		iv_like_heart_toggle.setVisibility(View.GONE);
		
		//GUI ACTIONS HANDLING - IF THIS CHAT HEAD IS TAPPED OPEN IT AND THE REST CLOSE
		boolean isExtended = groupMessage.getIsGUIExtended();
		// The extended flag lives on the message, not on the row, so it follows the message
		// through recycling and filtering.
		ll_actionsView.setVisibility(isExtended?View.VISIBLE:View.GONE);
		if(isExtended)
		{
			v_actionsDevider.setVisibility(View.VISIBLE);
			rl_groupchatlistview_message_stats.setBackgroundResource(R.drawable.chat_bubble_bg_white_no_round);
			
			// Unlike the other views, the action buttons are looked up on each extended bind
			// rather than kept as tags on the row.
			ImageButton iv_makeCall = (ImageButton)rowView.findViewById(R.id.iv_groupchatlistview_makeCall);
			ImageButton iv_privateChat = (ImageButton)rowView.findViewById(R.id.iv_groupchatlistview_privateChat);
			ImageButton iv_like = (ImageButton)rowView.findViewById(R.id.iv_groupchatlistview_like);
			ImageButton iv_comment = (ImageButton)rowView.findViewById(R.id.iv_groupchatlistview_comment);
			
			// Each button's tag is its own view id, so the single action listener can switch on it
			// to tell the buttons apart.
			iv_privateChat.setTag(Integer.valueOf(R.id.iv_groupchatlistview_privateChat));
			iv_makeCall.setTag(Integer.valueOf(R.id.iv_groupchatlistview_makeCall));
			iv_like.setTag(Integer.valueOf(R.id.iv_groupchatlistview_like));
			iv_comment.setTag(Integer.valueOf(R.id.iv_groupchatlistview_comment));
			
			
			// Like and comment are wired for every extended row, including the user's own messages
			// and coupons mode.
			iv_like.setOnClickListener(listenerForActionButtons);
			iv_comment.setOnClickListener(listenerForActionButtons);
			
			RelativeLayout rl_groupchatAction_privateChat = (RelativeLayout)rowView.findViewById(R.id.rl_groupchatAction_privateChat);
			
			if( !isMe && !isCoupons)
			{
				// Calling and private chat are only enabled for other users' messages outside
				// coupons mode. Otherwise the containers are dimmed and the buttons lose any
				// listener a recycled row had; enabled ones get full alpha back.
				iv_makeCall.setOnClickListener(listenerForActionButtons);
				rowView.findViewById(R.id.rl_groupchatAction_makeCall).setAlpha(1);
				
				// Inside a private group, private chat stays dimmed and inactive even for other
				// users' messages.
				if(!ModelData.getInstance().isPrivateGroup())
				{
					iv_privateChat.setOnClickListener(listenerForActionButtons);
					rl_groupchatAction_privateChat.setAlpha(1);
				}
				else
				{
					//else we dim it to 40% alpha
					iv_privateChat.setOnClickListener(null);
					rl_groupchatAction_privateChat.setAlpha((float) 0.4);
				}
			}
			else
			{
				iv_makeCall.setOnClickListener(null);
				iv_privateChat.setOnClickListener(null);
				//else we dim it to 40% alpha
				RelativeLayout rl_groupchatAction_makeCall = (RelativeLayout)rowView.findViewById(R.id.rl_groupchatAction_makeCall);
				rl_groupchatAction_makeCall.setAlpha((float) 0.4);
				
				//else we dim it to 40% alpha
				rl_groupchatAction_privateChat.setAlpha((float) 0.4);
			}
		}
		else
		{
			v_actionsDevider.setVisibility(View.GONE);
			rl_groupchatlistview_message_stats.setBackgroundResource(R.drawable.chat_bubble_bg_white_rounded_down);
		}
				
		return rowView;
	}

	public void setOnGroupMessageClickListener(onGroupMessageClicked aTheListener)
	{
		mGroupMessageClicked = aTheListener;
	}
	
	public interface onGroupMessageClicked
	{
		public void onMessageSenderClicked(String userId);
		public void onMessageMakeCallClicked(String objectId, String userGroupId);
		public void onMessagePrivateChatClicked(String objectId, String userGroupId);
		public void onMessageLikeClicked(String objectId, boolean userLikeMessage);
		public void onMessageCommentClicked(String objectId);
	}
	
	
	@Override
	public GroupMessage getItem(int position) 
	{
		// Reads mMessages, as getView and getCount do, so after filtering it is the row shown.
		return mMessages.get(position);
	}
	
	@Override
	public int getCount() 
	{
		return mMessages.size();
	}
	
	/**
	 * Clears the extended flag on the open message, resets the open position, and redraws. It
	 * notifies even when nothing was open. The stored position must still be a valid index in
	 * mMessages.
	 */
	private void closePreviousExtendedGui()
	{
		if(getCurrentlyOpenPosition() != -1)
		{
			mMessages.get(getCurrentlyOpenPosition()).setIsGUIExtended(false);
    		LoggingUtils.getSingletonObject().logI("Closing # " + getCurrentlyOpenPosition());
    		setCurrentlyOpenPosition(-1);
		}
		notifyDataSetChanged();
	}
	
		/**
		 * The position comes from the tag set in getView; the dialog gets the URL, text and image
		 * name of that message and is built with the root view's context.
		 */
		OnClickListener listenerForImage = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = (Integer)v.getTag();
				String imageUUID = mMessages.get(pos).getImageURL();
				String messageTxt = mMessages.get(pos).getMessageText();
				String imageName = mMessages.get(pos).getImageName();
				DlgImage dlgImage = new DlgImage(v.getRootView().getContext(), imageUUID, messageTxt, imageName);
				dlgImage.show();
			}
		};
	
	
		/**
		 * Handles all four action buttons. It acts on the message at the shared open position, not
		 * on the row the button sits in; this works because the buttons only get listeners in an
		 * extended row, which the container listener has made the open one.
		 */
		OnClickListener listenerForActionButtons = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupMessage messageClicked = mMessages.get(getCurrentlyOpenPosition());
				switch ((Integer)v.getTag()) 
				{
					case R.id.iv_groupchatlistview_makeCall:
						// Both the call and private chat callbacks receive the message's user name
						// as their first argument, together with its user group id.
						mGroupMessageClicked.onMessageMakeCallClicked(mMessages.get(CommentsAdapter.getCurrentlyOpenPosition()).getUserName(),messageClicked.getUserGroupId());
						break;
					case R.id.iv_groupchatlistview_privateChat:
						if(!ModelData.getInstance().isPrivateGroup())
						{
							mGroupMessageClicked.onMessagePrivateChatClicked(mMessages.get(CommentsAdapter.getCurrentlyOpenPosition()).getUserName(),messageClicked.getUserGroupId());
						}
						break;
					case R.id.iv_groupchatlistview_like:
						if(mGroupMessageClicked != null)
						{
							// The in-action flag is set before the callback, so the next bind of
							// this row sees a like request as started.
							mMessages.get(CommentsAdapter.getCurrentlyOpenPosition()).setLikeInAction(true);
							mGroupMessageClicked.onMessageLikeClicked(messageClicked.getObjectId(), messageClicked.isUserLikeMessage());
						}
						break;
					case R.id.iv_groupchatlistview_comment:
						if(mGroupMessageClicked != null)
						{
							mGroupMessageClicked.onMessageCommentClicked(messageClicked.getObjectId());
						}
						break;
				}
				// After any action the open strip is closed and the list redrawn.
				closePreviousExtendedGui();
			}
		};
		
		/**
		 * Hands the callback the user group id of the tapped row's message, not its sender id.
		 */
		OnClickListener clickedOnMessageSender = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LoggingUtils.getSingletonObject().logI("clicked on message at position " + v.getTag());
				if(mGroupMessageClicked != null)
				{
					mGroupMessageClicked.onMessageSenderClicked(mMessages.get((Integer)v.getTag()).getUserGroupId());
				}
				
			}
		};
	
		/**
		 * Toggles the action strip so that at most one row is open. For example, with row 2 open,
		 * tapping row 5 clears 2 and opens 5; tapping row 5 again closes it and the open position
		 * goes back to -1.
		 */
		OnClickListener clickedOnMessageContainer = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LoggingUtils.getSingletonObject().logI("clicked on message at position " + v.getTag());
				int position = ((Integer)v.getTag()).intValue();
				
				if(position != getCurrentlyOpenPosition())
				{
					if(getCurrentlyOpenPosition() != -1)
					{
						// The stored position can point past the end of mMessages, for example
						// after the list shrinks; the error is logged and the open position is
						// still reset.
						try
						{
							mMessages.get(getCurrentlyOpenPosition()).setIsGUIExtended(false);
							LoggingUtils.getSingletonObject().logI("Closing # " + getCurrentlyOpenPosition());
						}catch (IndexOutOfBoundsException ex) {
							ex.printStackTrace();
							LoggingUtils.getSingletonObject().logE("Index error: " + ex.getMessage());
						}
						setCurrentlyOpenPosition(-1);
					}
					
					mMessages.get(position).setIsGUIExtended(true);
					LoggingUtils.getSingletonObject().logI("Opening # " + position);
					setCurrentlyOpenPosition(position);
					notifyDataSetChanged();
				}
				else
				{
					closePreviousExtendedGui();
					setCurrentlyOpenPosition(-1);
				}
			}
		};
	
	
    @Override
	public Filter getFilter() 
	{
		// A new Filter is returned on each call. Results replace mMessages, while
		// mOriginalMessages stays the search source. The open row, an index into the list being
		// replaced, is closed first.
		return new Filter() 
		{
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				closePreviousExtendedGui();
				mMessages = (ArrayList<GroupMessage>) results.values;
				notifyDataSetChanged();
			}
			
			// Uses mOriginalMessages so that each search starts from the full list, not from the
			// last result. The framework runs this step off the UI thread and publishResults on
			// it.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				ArrayList<GroupMessage> filteredList = new ArrayList<GroupMessage>();
				// An empty constraint returns the original list object itself, so mMessages and
				// mOriginalMessages become one list again. The constraint must be non-null and a
				// String, since it is compared with equals and then cast.
				if(constraint.equals(""))
				{
					filteredList = mOriginalMessages;
				}
				else
				{
					// Lower-casing both the constraint and the fields makes the match
					// case-insensitive, for example "cat" matches the text "Concatenate".
					String constraintStr = ((String)constraint).toLowerCase();
					int originalSize = mOriginalMessages.size();
					for(int messageIndex = 0 ; messageIndex < originalSize ; messageIndex ++)
					{
						GroupMessage groupMessage = mOriginalMessages.get(messageIndex);
						// A message matches when its image name or its text contains the
						// constraint; getImageName must not return null. Matches keep their
						// original order.
						if(groupMessage.getImageName().toLowerCase().contains(constraintStr) || groupMessage.getMessageText().toLowerCase().contains(constraintStr))
						{
							filteredList.add(groupMessage);
						}
					}
					
				}
				
				FilterResults results = new FilterResults();
				results.values = filteredList;
				return results;
			}
		};
	}
	
	//Sort messages by time, oldest first
	public Comparator<GroupMessage> timeComparator = new Comparator<GroupMessage>() 
	{
		@Override
		public int compare(GroupMessage lhs, GroupMessage rhs) 
		{
			// Compares the two long times directly rather than subtracting them, since casting a
			// long difference to int could overflow and flip the sign.
			return (lhs.getMessageTimeMS() > rhs.getMessageTimeMS()) ?  1 : (lhs.getMessageTimeMS() < rhs.getMessageTimeMS()) ? -1 : 0;
		}
	};
	
	//Sort messages by time, newest first
	public Comparator<GroupMessage> timeComparatorReverse = new Comparator<GroupMessage>() 
	{
		@Override
		public int compare(GroupMessage lhs, GroupMessage rhs) 
		{
			return (lhs.getMessageTimeMS() > rhs.getMessageTimeMS()) ?  -1 : (lhs.getMessageTimeMS() < rhs.getMessageTimeMS()) ? 1 : 0;
		}
	};
	
	public Comparator<GroupMessage> groupComparator = new Comparator<GroupMessage>() 
	{
		@Override
		public int compare(GroupMessage lhs, GroupMessage rhs) 
		{
			// Orders messages by the natural ordering of their group ids, so messages of one group
			// end up next to each other.
			return lhs.getGroupId().compareTo(rhs.getGroupId());
		}
	};



	/**
	 * Static, so the action listener and any other code read the one value shared across adapters.
	 */
	public static int getCurrentlyOpenPosition() 
	{
		return currentlyOpenPosition;
	}



	/**
	 * Sets the shared open position without touching any message's extended flag; callers keep the
	 * two in step.
	 */
	public static void setCurrentlyOpenPosition(int currentlyOpenPosition) 
	{
		CommentsAdapter.currentlyOpenPosition = currentlyOpenPosition;
	}
	
	/**
	 * Nothing is redrawn here, so rows already on screen keep their old look until the list next
	 * binds them.
	 */
	public void setIsCoupons(boolean aIsCoupons)
	{
		isCoupons = aIsCoupons;
	}
	
	/**
	 * Read only for the user's own messages in getView; null falls back to the name and icon
	 * stored on each message.
	 */
	public void setCurrentGroupObject(GroupObject aCurGroup)
	{
		currentGroupObject = aCurGroup;
	}

}
