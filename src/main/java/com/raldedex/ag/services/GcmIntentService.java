/*
 * Processes the push JSON forwarded by GCMBroadcastReceiver on the IntentService worker thread.
 * Every push is dropped until ModelData has a current user; after that, a partial wake lock is
 * held while HandlePushNotification reads the custom object and dispatches on its integer type.
 * Handlers update the shared ModelData and ModelLogic singletons, fire UI change events or post a
 * system notification through sendNotification. Several types then ask ModelLogic to reload
 * notifications from Parse.
 */
package com.raldedex.ag.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.raldedex.ag.AgApplication;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.PreferenceUtils;
import com.raldedex.ag.utils.SoundManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the push data forwarded by {@code GCMBroadcastReceiver}, holding a partial wake lock while it works.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Assigned on each handled push before dispatch, because handleNewMessage passes it to
	 * SoundManager.
	 */
	private AgApplication mApp;
	/**
	 * Created lazily on the first handled push and reused; IntentService handles one intent at a
	 * time, so each acquire is matched by a release before the next intent.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private ModelData mModelData = ModelData.getInstance();
	private LoggingUtils loggingUtils = LoggingUtils.getSingletonObject();

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// handleNewMessage dereferences getMe when it compares sender ids, so without a user the
		// push is skipped and no wake lock is taken.
		if (ModelData.getInstance().getMe() != null) {
			if (mWakeLock == null) {
				// First push: create the wake lock once and reuse it
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

				mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
			}
			
			mWakeLock.acquire();
			mApp = (AgApplication) this.getApplication();
								
			// jsonParams is the key that GCMBroadcastReceiver stores the push JSON text under.
			String parametersJsonStr = intent.getStringExtra("jsonParams");
			HandlePushNotification(parametersJsonStr);
			
			mWakeLock.release();
		}
	}

	/**
	 * Types 102, 104, 105 and 106 always request a notifications reload. Type 107 requests one
	 * only when handleNewMessage returns true, while 101, 103, 108 and 109 never do, and unknown
	 * types are only logged. Bad JSON or a missing key, here or in any handler, throws
	 * JSONException, which is caught below, so the reload is skipped.
	 */
	private void HandlePushNotification(String jsonData) {
		boolean updateNotifications = false;
		int type;
		try {
			JSONObject customJSON = new JSONObject(jsonData).getJSONObject("custom");
			type = customJSON.getInt("type");

			loggingUtils.logI("Message type: " + type);
			if (type == 101) {
				handleNewMessage(customJSON);
			} else if (type == 102) {
				handleNewLikeToMessageOwner(customJSON);
				updateNotifications = true;
			} else if (type == 103) {
				handleSilentNewLikeMessage(customJSON);
			} else if (type == 104) {
				handleBannedFromGroup(customJSON);
				updateNotifications = true;
			} else if (type == 105) {
				// Type 105 has no handler of its own and only triggers the reload.
				updateNotifications = true;
			} else if (type == 106) {
				handleGetNotification(customJSON);
				updateNotifications = true;
			} else if (type == 107) {
				// Unlike 101, the result is kept here, so a comment on the current user's message
				// leads to a reload.
				updateNotifications = handleNewMessage(customJSON);
			} else if (type == 108) {
				handleDeleteMessage(customJSON);
			} else if (type == 109) {
				handleBlockedFromLobby();
			}

			if (updateNotifications) {
				ModelLogic.getInstance().getNotificationsFromParse();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleBlockedFromLobby() {
		ModelLogic.getInstance().updateLobbyBlockFromParse();
	}

	/**
	 * A missing messageId throws before anything is deleted.
	 */
	private void handleDeleteMessage(JSONObject customJSON) throws JSONException {
		String messageId = customJSON.getString("messageId");
		LoggingUtils.getSingletonObject().logD("");
		ModelLogic.getInstance().deleteMessage(messageId);
	}

	/**
	 * The UI is told at once through uiaUserBannedFromGroup only when the app is in the foreground
	 * and the banned group is the current chat. In every other case the group id is added to
	 * ModelData's temporary banned-group list.
	 */
	private void handleBannedFromGroup(JSONObject customJSON) throws JSONException {
		String groupId = customJSON.getString("groupId");

		if (GeneralUtils.isAppInForeground(GcmIntentService.this)) {
			if (mModelData.getCurrentChatGroupId().equals(groupId)) {
				mModelData.fireUpdateChange(Constants.UIActions.uiaUserBannedFromGroup);
			} else {
				mModelData.getTmpBannedGroupIds().add(groupId);
			}
		} else {
			mModelData.getTmpBannedGroupIds().add(groupId);
		}
	}

	/**
	 * 
	 * @param customJSON
	 * @return true - need to update notifications
	 * @throws JSONException
	 */
	private boolean handleNewMessage(JSONObject customJSON) throws JSONException {
		// Returns true only for a comment (messageType 1) whose parent, as found in the local
		// database, was sent by the current user, and only on the path where a notification would
		// pop up.
		boolean updateNotifications = false;

		// Each of these keys is required: a missing one makes the getter throw JSONException, so
		// the message is never stored.
		String messageText = customJSON.getString("messageText");
		String groupId = customJSON.getString("groupId");
		long messageTime = customJSON.getLong("messageTime");
		String objectId = customJSON.getString("objectId");
		String userGroupId = customJSON.getString("userGroupId");
		Boolean isAdmin = customJSON.getBoolean("isAdmin");
		Boolean isCreator = customJSON.getBoolean("isCreator");
		int iconIndex = customJSON.getInt("iconIndex");
		String userName = customJSON.getString("userName");
		String senderId = customJSON.getString("senderId");
		String imageName = customJSON.getString("imageName");

		String imageURL;
		// isNull is true for both a JSON null and an absent key; in either case the string -1 is
		// stored as the URL.
		if (customJSON.isNull("imageURL")) {
			imageURL = "-1";
		} else {
			imageURL = customJSON.getString("imageURL");
		}

		String groupName = customJSON.getString("groupName");
		Boolean isCustom = customJSON.getBoolean("isCustom");
		Boolean isPrivateGroup = customJSON.getBoolean("isPrivate");
		int messageType = customJSON.getInt("messageType");
		int commentsCounter = customJSON.getInt("commentsCounter");
		String parentId = "";
		// parentId is read only for messageType 1, and every other type keeps an empty parent id.
		if (messageType == 1) {
			parentId = customJSON.getString("parentId");
		}

		try {
			// Each string is turned back into bytes as ISO-8859-1, one byte per char, and those
			// bytes are decoded as UTF-8; for example, the two chars Ã© become é.
			messageText = new String(messageText.getBytes("ISO-8859-1"), "UTF-8");
			userName = new String(userName.getBytes("ISO-8859-1"), "UTF-8");
			imageName = new String(imageName.getBytes("ISO-8859-1"), "UTF-8");
			groupName = new String(groupName.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			loggingUtils.logE("Error encoding text");
		}

		// A push for the current user's own message is skipped entirely: nothing is stored,
		// notified or fetched, and false is returned.
		if (senderId.equals(mModelData.getMe().getObjectId())) {
			loggingUtils.logD("This is my own message, ignorring");
		} else {
			loggingUtils.logI("Message text: " + messageText + ", groupId: " + groupId);

			GroupMessage groupMessage = new GroupMessage();
			groupMessage.setGroupId(groupId);
			groupMessage.setIsCustom(isCustom);
			groupMessage.setIsPendingSend(false);
			groupMessage.setIsSeen(false);
			groupMessage.setMessageText(messageText);
			groupMessage.setMessageTimeMS(messageTime);
			groupMessage.setObjectId(objectId);
			groupMessage.setUserGroupId(userGroupId);
			groupMessage.setAdmin(isAdmin);
			groupMessage.setCreator(isCreator);
			groupMessage.setIconIndex(iconIndex);
			groupMessage.setUserName(userName);
			groupMessage.setSenderId(senderId);

			groupMessage.setImageName(imageName);

			if (imageURL == null) {
				imageURL = "-1";
			}

			groupMessage.setImageURL(imageURL);

			groupMessage.setGroupName(groupName);
			groupMessage.setType(messageType);
			groupMessage.setParentMessageId(parentId);
			groupMessage.setCommentsCounter(commentsCounter);

			// The message is added before the new-message counts are read below.
			ModelLogic.getInstance().addMessage(groupMessage, false);

			// A system notification is suppressed only when the app is in the foreground and the
			// current chat group (type 0) or comment parent (type 1) matches. In that case only
			// the received sound plays.
			boolean popUpNotification = true;
			if (GeneralUtils.isAppInForeground(GcmIntentService.this)) {
				LoggingUtils.getSingletonObject().logI("Got push notification, app is in foreground - refreshing notifications");

				if (messageType == 0) {
					if (mModelData.getCurrentChatGroupId().equals(groupId)) {
						popUpNotification = false;
						SoundManager.playReceivedNotificationSound(mApp);
					}
				} else if (messageType == 1) {
					if (mModelData.getCurrentCommentFragmentParentId().equals(parentId)) {
						popUpNotification = false;
						SoundManager.playReceivedNotificationSound(mApp);
					}
				}
			}

			if (popUpNotification) {
				boolean addSoundToNotification;
				// Sound is requested only when the global settingsGetNotifications preference
				// (default true) and the group's own setting are both on.
				if (PreferenceUtils.getSingletonObject(getApplicationContext()).GetBooleanFromSharedPrefs("settingsGetNotifications", true) && ModelLogic.getInstance().getGroupShowNotifications(groupId)) {
					addSoundToNotification = true;
				} else {
					addSoundToNotification = false;
				}

				if (messageType == 0) {
					Intent intent = new Intent(GcmIntentService.this, MainActivity.class);
					intent.putExtra("intentExtraNewMessage", true);
					intent.putExtra("intentExtraGroupId", groupId);

					// Handle multiple messages in a certain group
					String textToShowInNotification;
					// The array needs at least two entries, since index 1 is read. For example,
					// {5, 3} gives the gcm_new_messages summary and sets the multiple-messages
					// flag, while {2, 1} shows userName: messageText.
					int[] newMessages = ModelLogic.getInstance().getNumOfNewMessages();
					if (newMessages[1] > 1) {
						textToShowInNotification = String.format(getString(R.string.gcm_new_messages), Integer.toString(newMessages[0]), Integer.toString(newMessages[1]));
						intent.putExtra("intentExtraMultipleMessages", true);
					} else {
						textToShowInNotification = userName + ": " + messageText;
					}

					// Every chat notification reuses id 703, so a newer one replaces the previous
					// one instead of stacking.
					sendNotification(intent, textToShowInNotification, addSoundToNotification, null, 703);
				} else if (messageType == 1) {
					// Check if the parent is my message
					GroupMessage parentMessage = ModelLogic.getInstance().getSpecificGroupMessageFromDb(parentId);

					// Comments never post a notification here, and a parent missing from the local
					// database counts as someone else's.
					if (parentMessage != null && parentMessage.getSenderId().equals(mModelData.getMe().getObjectId())) {
						loggingUtils.logD("This is comment for my message");
						updateNotifications = true;
					}
				}
			}

			// This runs whether or not a notification was shown.
			if (isPrivateGroup && ModelLogic.getInstance().getGroupObject(groupId) == null) {
				loggingUtils.logI("We don't have this private group yet, getting my private groups");
				ModelLogic.getInstance().getMyPrivateGroupsFromParse();
			}
		}

		return updateNotifications;
	}

	/**
	 * Only 06_GROUP_INVITE is acted on, and only while the app is in the background; it posts a
	 * notification that opens MainActivity with the join-dialog extras. Other notification types
	 * and foreground invites are only logged.
	 */
	private void handleGetNotification(JSONObject customJSON) throws JSONException {
		String notificationType = customJSON.getString("notificationType");
		loggingUtils.logI("Type = " + notificationType);
		if (notificationType.equals("06_GROUP_INVITE")) {
			if (!GeneralUtils.isAppInForeground(GcmIntentService.this)) {
				String notificationText = customJSON.getString("messageText");
				String groupId = customJSON.getString("groupId");
				String groupName = customJSON.getString("groupName");

				loggingUtils.logI("notificationText = " + notificationText + ", groupId: " + groupId + ", groupName: " + groupName);

				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("intentExtraOpenJoinDialog", true);
				intent.putExtra("intentExtraGroupId", groupId);
				intent.putExtra("intentExtraGroupName", groupName);

				boolean addSoundToNotification = PreferenceUtils.getSingletonObject(getApplicationContext()).GetBooleanFromSharedPrefs("settingsGetNotifications", true);

				// Invites use id 704, so they replace only earlier invites and not chat
				// notifications. Their sound depends only on the global setting.
				sendNotification(intent, notificationText, addSoundToNotification, null, 704);
			} else {
				loggingUtils.logI("App is not in foreground...");
			}
		}

	}

	/**
	 * Only reads and logs the like details; a missing key throws, which also skips the caller's
	 * reload.
	 */
	private void handleNewLikeToMessageOwner(JSONObject customJSON) throws JSONException {
		String messageId = customJSON.getString("messageId");
		String groupId = customJSON.getString("groupId");
		int numOfLikes = customJSON.getInt("numOfLikes");
		String likerObjectId = customJSON.getString("likerObjectId");
		boolean likeAdded = customJSON.getBoolean("likeAdded");

		loggingUtils.logI("messageId: " + messageId + ", groupId: " + groupId + ", numOfLikes: " + numOfLikes + ", likerObjectId: " + likerObjectId + ", likeAdded: " + likeAdded);
	}

	private void handleSilentNewLikeMessage(JSONObject customJSON) throws JSONException {
		String messageId = customJSON.getString("messageId");
		String groupId = customJSON.getString("groupId");
		int numOfLikes = customJSON.getInt("numOfLikes");
		String likerObjectId = customJSON.getString("likerObjectId");
		boolean likeAdded = customJSON.getBoolean("likeAdded");

		loggingUtils.logI("messageId: " + messageId + ", groupId: " + groupId + ", numOfLikes: " + numOfLikes + ", likerObjectId: " + likerObjectId + ", likeAdded: " + likeAdded);

		// The model is updated first, and then uiaGotNewLike is fired with an intent carrying the
		// message id, group id and like count.
		ModelLogic.getInstance().updateLikeForMessage(messageId, likerObjectId, likeAdded);

		Intent intentData = new Intent();
		intentData.putExtra("intentExtraMessageId", messageId);
		intentData.putExtra("intentExtraGroupId", groupId);
		intentData.putExtra("intentExtraNumOfLIkes", numOfLikes);
		mModelData.fireUpdateChange(Constants.UIActions.uiaGotNewLike, true, intentData);
	}

	/**
	 * A non-null userImageBitmap becomes the large icon, though both callers here pass null.
	 * Tapping the notification opens the intent and auto-cancel dismisses it.
	 */
	private void sendNotification(Intent intent, String aText, boolean playDefaultSound, Bitmap userImageBitmap, int notificationid) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// For example, a count of 2 keeps the requested sound, while 3 silences it.
		int numOfUnseenMessages = ModelLogic.getInstance().getNumOfNewMessages()[0];
		// Only play sound for the first 2 unseen messages
		if (numOfUnseenMessages > 2) {
			playDefaultSound = false;
		}

		// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so a tap delivers this
		// intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// The light blinks green, 500 ms on and 5000 ms off, and the big-text style lets long text
		// expand past the one-line content text.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notofication_icon).setLights(Color.GREEN, 500, 5000).setContentTitle(getResources().getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(aText)).setContentText(aText);

		if (userImageBitmap != null) {
			mBuilder.setLargeIcon(userImageBitmap);
		}

		if (playDefaultSound) {

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(soundUri);

		}

		mBuilder.setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(notificationid, mBuilder.build());
	}
}
