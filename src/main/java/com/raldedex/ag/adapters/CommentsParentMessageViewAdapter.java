/*
 * Renders GroupMessage items as lobby-style rows with sender name and colored icon, text, date,
 * like and comment counts, and an optional image. Taps are forwarded to an optional
 * onLobbyMessageClicked listener. On inflation each child view is stored as a tag on the row,
 * keyed by its own id, and recycled rows read the views back from those tags. Each clickable child
 * gets a position tag on every bind; onClick reads the tag to find the message, dispatches by view
 * id, then redraws. setParentMessageObject replaces the list with one message, and getCount and
 * getItem read that list directly.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class CommentsParentMessageViewAdapter extends
		ArrayAdapter<GroupMessage> implements View.OnClickListener {

	// ----- Interface for on click ----- //
	public interface onLobbyMessageClicked {
		public void onMessageCommentClicked(String messageId);

		public void onMessageLikeClicked(String messageId, boolean isLiked);

		public void onMessageTextClicked(String messageId);

		public void onMessageUsernameClicked(String userId);

		public void onMessageSenderClicked(String userId);
	}

	private Context mContext;
	/**
	 * The same list is passed to the ArrayAdapter constructor; getCount, getItem and getView all
	 * read this field, so in-place changes show after the next redraw.
	 */
	private ArrayList<GroupMessage> itemsList;
	private UsersColorAllolcation mUsersColorAllolcation;
	private AgApplication mApp;
	/**
	 * May stay null; every dispatch in onClick checks it, so taps on sender, name, comment or like
	 * then do nothing beyond the redraw.
	 */
	private onLobbyMessageClicked mLobbyMessageClickedListener;

	public CommentsParentMessageViewAdapter(Context ctx,
			ArrayList<GroupMessage> listOfItems) {
		super(ctx, R.layout.lobby_list_item_view, listOfItems);
		mContext = ctx;
		itemsList = listOfItems;
		mUsersColorAllolcation = UsersColorAllolcation.getInstance();
		mApp = (AgApplication) mContext.getApplicationContext();
	}

	public void setOnLobbyMessageClickListener(
			onLobbyMessageClicked aMessageClickedListener) {
		mLobbyMessageClickedListener = aMessageClickedListener;
	}

	// ------- overridden method ------- //

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null when itemsList is null or empty, in which case no row is built.
		View lobbyMessageItemView = null;
		if (itemsList != null && itemsList.size() != 0) {
			TextView tvSenderName;
			TextView tvMessageDate;
			TextView tvMessageTxt;
			ImageView ivSenderIcon;
			ImageView ivImage;
			TextView tvImageName;
			TextView tvLikesCounter;
			ProgressBar pbLikeInAction;
			RelativeLayout ll_lobby__buttons;
			ImageView ivLikeImg;
			RelativeLayout rl_lobby_list_item_likes;
			ImageView ivCommentImg;
			TextView tvCommentCount;

			// Each child is looked up once here and cached under its own id, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				lobbyMessageItemView = inflater.inflate(
						R.layout.lobby_list_item_view, parent, false);

				// Variables
				tvSenderName = (TextView) lobbyMessageItemView
						.findViewById(R.id.tv_lobby__sender_name);
				tvMessageDate = (TextView) lobbyMessageItemView
						.findViewById(R.id.tv_lobby__message_date);
				tvMessageTxt = (TextView) lobbyMessageItemView
						.findViewById(R.id.tv_lobby__msg_txt);
				ivSenderIcon = (ImageView) lobbyMessageItemView
						.findViewById(R.id.iv_lobby_list__sender);
				ivImage = (ImageView) lobbyMessageItemView
						.findViewById(R.id.iv_lobby__image);
				tvImageName = (TextView) lobbyMessageItemView
						.findViewById(R.id.tv_lobby__image_name);
				tvLikesCounter = (TextView) lobbyMessageItemView
						.findViewById(R.id.tv_lobby_list_item__likes_comments);
				pbLikeInAction = (ProgressBar) lobbyMessageItemView
						.findViewById(R.id.pb_lobby_list__likeInAction);
				ll_lobby__buttons = (RelativeLayout) lobbyMessageItemView
						.findViewById(R.id.ll_lobby__buttons);
				ivLikeImg = (ImageView) lobbyMessageItemView
						.findViewById(R.id.iv_lobby__likeimg);

				rl_lobby_list_item_likes = (RelativeLayout) lobbyMessageItemView
						.findViewById(R.id.rl_lobby_list_item_likes);

				ivCommentImg = (ImageView) lobbyMessageItemView
						.findViewById(R.id.iv_lobbylistItem_comment);

				tvCommentCount = (TextView) lobbyMessageItemView
						.findViewById(R.id.tv_lobbyListItem_commentsCount);

				// Tags
				lobbyMessageItemView.setTag(R.id.tv_lobby__sender_name,
						tvSenderName);
				lobbyMessageItemView.setTag(R.id.tv_lobby__message_date,
						tvMessageDate);
				lobbyMessageItemView
						.setTag(R.id.tv_lobby__msg_txt, tvMessageTxt);
				lobbyMessageItemView.setTag(R.id.tv_lobby__sender_name,
						tvSenderName);
				lobbyMessageItemView.setTag(R.id.iv_lobby_list__sender,
						ivSenderIcon);
				lobbyMessageItemView.setTag(R.id.iv_lobby__image, ivImage);
				lobbyMessageItemView.setTag(R.id.tv_lobby__image_name,
						tvImageName);
				lobbyMessageItemView.setTag(
						R.id.tv_lobby_list_item__likes_comments, tvLikesCounter);
				lobbyMessageItemView.setTag(
						R.id.pb_lobby_list__likeInAction, pbLikeInAction);
				lobbyMessageItemView.setTag(R.id.iv_lobby__likeimg, ivLikeImg);
				lobbyMessageItemView.setTag(R.id.ll_lobby__buttons,
						ll_lobby__buttons);

				lobbyMessageItemView.setTag(
						R.id.rl_lobby_list_item_likes,
						rl_lobby_list_item_likes);

				lobbyMessageItemView.setTag(R.id.iv_lobbylistItem_comment,
						ivCommentImg);

				lobbyMessageItemView.setTag(
						R.id.tv_lobbyListItem_commentsCount, tvCommentCount);

			} else {
				lobbyMessageItemView = convertView;

				// Variables
				tvSenderName = (TextView) lobbyMessageItemView
						.getTag(R.id.tv_lobby__sender_name);
				tvMessageDate = (TextView) lobbyMessageItemView
						.getTag(R.id.tv_lobby__message_date);
				tvMessageTxt = (TextView) lobbyMessageItemView
						.getTag(R.id.tv_lobby__msg_txt);
				ivSenderIcon = (ImageView) lobbyMessageItemView
						.getTag(R.id.iv_lobby_list__sender);
				tvImageName = (TextView) lobbyMessageItemView
						.getTag(R.id.tv_lobby__image_name);
				ivImage = (ImageView) lobbyMessageItemView
						.getTag(R.id.iv_lobby__image);
				tvLikesCounter = (TextView) lobbyMessageItemView
						.getTag(R.id.tv_lobby_list_item__likes_comments);
				pbLikeInAction = (ProgressBar) lobbyMessageItemView
						.getTag(R.id.pb_lobby_list__likeInAction);
				ivLikeImg = (ImageView) lobbyMessageItemView
						.getTag(R.id.iv_lobby__likeimg);
				ll_lobby__buttons = (RelativeLayout) lobbyMessageItemView
						.getTag(R.id.ll_lobby__buttons);

				rl_lobby_list_item_likes = (RelativeLayout) lobbyMessageItemView
						.getTag(R.id.rl_lobby_list_item_likes);

				ivCommentImg = (ImageView) lobbyMessageItemView
						.getTag(R.id.iv_lobbylistItem_comment);

				tvCommentCount = (TextView) lobbyMessageItemView
						.getTag(R.id.tv_lobbyListItem_commentsCount);

			}

			// Set on click
			ivSenderIcon.setOnClickListener(this);
			ivImage.setOnClickListener(listenerForImage);
			tvSenderName.setOnClickListener(this);
			ll_lobby__buttons.setOnClickListener(this);
			ivCommentImg.setOnClickListener(this);

			// Set tag position
			ivImage.setTag(position);
			ivSenderIcon.setTag(position);
			tvSenderName.setTag(position);
			ll_lobby__buttons.setTag(position);
			ivCommentImg.setTag(position);

			GroupMessage currentMessage = itemsList.get(position);
			if (currentMessage != null) {
				boolean isMe = false;
				String userName;
				// Messages sent by the current user take their name and icon index from shared
				// preferences, under "lobbyUsername" and "lobbyIconIndex", instead of from the
				// message.
				if (currentMessage.getSenderId().equals(
						ModelData.getInstance().getMe().getObjectId())) {
					isMe = true;
					// ----- User Name ------ //
					userName = PreferenceUtils.getSingletonObject(mContext)
							.GetStringFromSharedPrefs("lobbyUsername");
				} else
					// Not Me
					userName = currentMessage.getUserName();

				tvSenderName.setText(userName);

				/* ------- Set image color for the sender id ------ */
				mUsersColorAllolcation.addUser(currentMessage.getUserGroupId());
				Constants.ChatHeadsColors changingColor = mUsersColorAllolcation
						.getColorForUser(currentMessage.getUserGroupId());

				GeneralUtils.setColorForSenderImage(mContext, ivSenderIcon,
						changingColor);

				// ----- Set Sender Icon ------ //
				int iconIndex;
				if (isMe) {
					iconIndex = PreferenceUtils.getSingletonObject(mContext)
							.GetIntFromSharedPrefs("lobbyIconIndex");

				} else {
					iconIndex = currentMessage.getIconIndex();
				}
				// An index at or above the icon count, for example 12 with 10 icons, is logged and
				// replaced by icon 0.
				if (iconIndex < ModelData.getInstance().getListOfUserIcons()
						.size()) {
					ivSenderIcon.setImageResource(ModelData.getInstance()
							.getListOfUserIcons().get(iconIndex));
				} else {
					LoggingUtils
							.getSingletonObject()
							.logE(" OUT OF BOUNDS!! -=> Icon index: "
									+ iconIndex
									+ ", numOfIcons: "
									+ ModelData.getInstance().getListOfUserIcons()
											.size());
					ivSenderIcon.setImageResource(ModelData.getInstance()
							.getListOfUserIcons().get(0));

				}

				// Set msg txt
				tvMessageTxt.setText(currentMessage.getMessageText());

				// Set date
				Date date = new Date(currentMessage.getMessageTimeMS());
				// The user's date format shows only the day, so two messages on the same date show
				// the same text.
				DateFormat dateFormat = android.text.format.DateFormat
						.getDateFormat(mContext);
				tvMessageDate.setText(dateFormat.format(date));

				int numOfLikes = currentMessage.getNumOfLikes();
				// With zero likes the counter is left empty, as on a new row, so a recycled row
				// shows no count from its previous message. The likes block, which holds the like
				// button, stays visible.
				if (numOfLikes > 0) {
					tvLikesCounter.setText(Integer.toString(numOfLikes));
					rl_lobby_list_item_likes.setVisibility(View.VISIBLE);

					if (currentMessage.isUserLikeMessage()) {
						ivLikeImg.setImageResource(R.drawable.ag_heart_on);
					} else {
						ivLikeImg.setImageResource(R.drawable._ag_heart_off);
					}
				} else {
					tvLikesCounter.setText("");
				}

				// Handle comments
				int commentsCount = currentMessage.getCommentsCounter();
				// Zero or negative counts both show "0", unlike likes, where zero leaves the
				// counter blank.
				if (commentsCount > 0) {
					tvCommentCount.setText(Integer.toString(commentsCount));
				} else {
					tvCommentCount.setText("0");
				}

				// Is like in action
				boolean isLikeAction = currentMessage.isLikeInAction();
				if (isLikeAction) {
					ivLikeImg.setVisibility(View.GONE);
					pbLikeInAction.setVisibility(View.VISIBLE);
				} else {
					if (currentMessage.isUserLikeMessage()) {
						ivLikeImg.setImageResource(R.drawable.ag_heart_on);
					} else {
						ivLikeImg.setImageResource(R.drawable._ag_heart_off);
					}
					ivLikeImg.setVisibility(View.VISIBLE);
					pbLikeInAction.setVisibility(View.GONE);
				}

				String imgURL = currentMessage.getImageURL();
				// A null URL or the value "-1" means no image; both hide the image and its name.
				if (imgURL != null && !imgURL.equals("-1")) {
					// An image still being sent shows a placeholder drawable with "Loading..."
					// under its name, and no fetch is started.
					if (currentMessage.isImagePendingSend()) {
						tvImageName.setText(currentMessage.getImageName()
								+ "\n" + "\n" + "Loading...");
						ivImage.setImageResource(R.drawable.loading);
					} else {
						// The app-wide fetcher loads the URL into the ImageView; the name is set
						// next to it.
						mApp.getImageFetcher().loadImage(imgURL, ivImage);
						tvImageName.setText(currentMessage.getImageName());
					}
					ivImage.setVisibility(View.VISIBLE);
					tvImageName.setVisibility(View.VISIBLE);
				} else {
					// Hiding both views here stops a recycled row from showing a previous
					// message's image.
					ivImage.setVisibility(View.GONE);
					tvImageName.setVisibility(View.GONE);
				}

			} // if (currentMessage != null)

		} // itemsList != null

		return lobbyMessageItemView;
	}

	// ----- on click listener for images ----- //
	View.OnClickListener listenerForImage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The position tag set in getView selects the message. Its image URL, text and name go
			// to a DlgImage built with the root view's context.
			int pos = (Integer) v.getTag();
			GroupMessage currentMessage = itemsList.get(pos);
			String imageUUID = currentMessage.getImageURL();
			String messageTxt = currentMessage.getMessageText();
			String imageName = currentMessage.getImageName();
			DlgImage dlgImage = new DlgImage(v.getRootView().getContext(),
					imageUUID, messageTxt, imageName);
			dlgImage.show();
		}
	};

	@Override
	public void onClick(View v) {
		// Every view routed here has a position tag from getView, so the cast and lookup hold.
		int pos = (Integer) v.getTag();
		GroupMessage currentMessage = itemsList.get(pos);

		// Sender icon and name both pass the group id; the comment icon passes the message object
		// id.
		switch (v.getId()) {
		case R.id.iv_lobby_list__sender:
			if (mLobbyMessageClickedListener != null) {
				mLobbyMessageClickedListener.onMessageSenderClicked(currentMessage.getUserGroupId());
			}
			break;
		case R.id.tv_lobby__sender_name:
			if (mLobbyMessageClickedListener != null) {
				mLobbyMessageClickedListener.onMessageUsernameClicked(currentMessage.getUserGroupId());
			}
			break;
		case R.id.iv_lobbylistItem_comment:
			if (mLobbyMessageClickedListener != null) {
				mLobbyMessageClickedListener.onMessageCommentClicked(currentMessage.getObjectId());
			}
			break;
		case R.id.ll_lobby__buttons:
			if (mLobbyMessageClickedListener != null) {
				// The flag is set before the callback so the redraw below shows the spinner. The
				// callback gets the liked state as it was before the tap.
				currentMessage.setLikeInAction(true);
				mLobbyMessageClickedListener.onMessageLikeClicked(
						currentMessage.getObjectId(),
						currentMessage.isUserLikeMessage());
			}
			break;

		default:
			break;
		}// end of switch

		// Mark update
		this.notifyDataSetChanged();
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Reads itemsList directly, so it follows setParentMessageObject even when that method
		// created a new list.
		return itemsList.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public GroupMessage getItem(int position) {
		return itemsList.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	/**
	 * Leaves exactly one message in the list; no notifyDataSetChanged is made here, so the caller
	 * must trigger the redraw.
	 */
	public void setParentMessageObject(GroupMessage parentMessage) {
		if (itemsList != null) {
			itemsList.clear();
			itemsList.add(parentMessage);
		} else {
			itemsList = new ArrayList<GroupMessage>();
			itemsList.add(parentMessage);
		}
	}
}
