/*
 * Acts as the app's single controller between the screens, the local database (DBLogic) and the
 * Parse backend. Most public methods start a cloud function or query in the background, copy the
 * results into the shared ModelData lists and the database, then report the outcome through
 * ModelData.fireUpdateChange with a UI action, a success flag and sometimes an Intent of extras.
 * Outgoing messages and pictures are first written to the database and then drained by
 * triggerSendMessages and triggerSendPicture, each guarded by an in-action flag so one batch of
 * each kind runs at a time, with pending flags or a retry timer to resume. Per-group message
 * fetches and notification fetches are serialized the same way, with later requests queued or
 * marked pending until the running one finishes. Group lists are rebuilt by AsyncTask subclasses
 * that parse on a worker thread and swap the model lists on the main thread.
 */
package com.raldedex.ag.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.view.Display;
import android.view.WindowManager;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.raldedex.ag.AgApplication;
import com.raldedex.ag.AppConfiguration;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.db.DBLogic;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the instance itself can be posted to messageSendingRetryHandler; run() is
 * the entry point that a retry timer uses to resend messages.
 */
public class ModelLogic implements Runnable {

	/**
	 * The one shared instance, created lazily by getInstance and kept for the life of the process.
	 */
	private static ModelLogic ref = null;
	/**
	 * These initializers run before the constructor body, so ModelData must already hold a usable
	 * Context when getInstance is first called; the preferences singleton is built from that
	 * Context.
	 */
	private ModelData mModelData = ModelData.getInstance();
	private LoggingUtils mLoggingUtils = LoggingUtils.getSingletonObject();
	private PreferenceUtils mPreferenceUtils = PreferenceUtils
			.getSingletonObject(mModelData.getContext());
	/**
	 * Local store for messages, groups and notifications; nearly every model change is written
	 * here as well as to the in-memory ModelData lists.
	 */
	private DBLogic dbLogic;
	/**
	 * Application object, used only to reach the analytics tracker in joinGroup.
	 */
	private AgApplication mApp;
	/**
	 * True while a sendNewMessages cloud call is outstanding; triggerSendMessages checks it so a
	 * second batch is not sent in parallel.
	 */
	private boolean messageSendingIsInAction;
	/**
	 * True from the moment getLastMessages starts a fetch until its callback runs; requests
	 * arriving meanwhile are queued instead of sent.
	 */
	private boolean newMessagesGettingIsInAction;
	/**
	 * Set when triggerSendMessages is called during a running send; the success callback clears it
	 * and sends again, so the request is not lost.
	 */
	private boolean pendingSendingMessages;
	/**
	 * True while one picture upload is in progress; triggerSendPicture returns immediately while
	 * it is set.
	 */
	private boolean pictureSendingIsInAction;
	/**
	 * FIFO queue of group ids whose message fetch was requested during another fetch; duplicates
	 * are kept, so a group asked for twice is fetched twice.
	 */
	private ArrayList<String> pendingGettingNewMessageGroupIdArrayList;
	/**
	 * Timer for the next send retry; a fresh one is created on each failure, because a cancelled
	 * java.util.Timer cannot schedule new tasks.
	 */
	private Timer messageSendingRetryTimer;
	/**
	 * Count of consecutive failed sends, used to lengthen the retry delay; reset to 0 on success,
	 * on cancel, and when a retry finds no network.
	 */
	private int numOfSendingMessagesRetries;
	/**
	 * Handler created in ClearModel on the thread that builds this object; retry timer tasks post
	 * to it so the resend does not run on the Timer's own thread.
	 */
	private Handler messageSendingRetryHandler;
	/**
	 * True while a notifications query or its result processing is running.
	 */
	private boolean getNotificationsIsInAction;
	/**
	 * Set when notifications are requested during a running fetch; the fetch's completion clears
	 * it and runs exactly one more fetch, so several requests collapse into one.
	 */
	private boolean pendingGetNotifications;

	/**
	 * Returns the singleton, creating it on first use; whichever thread makes the first call also
	 * owns the retry Handler, so that thread must have a Looper.
	 */
	public static ModelLogic getInstance() {
		if (ref == null) {
			ref = new ModelLogic();
		}
		return ref;
	}

	/**
	 * Builds the database helper from the ModelData context, casts its application context to
	 * AgApplication, then resets all flags and queues.
	 */
	private ModelLogic() {
		dbLogic = new DBLogic(mModelData.getContext());
		mApp = (AgApplication) mModelData.getContext()
				.getApplicationContext();
		// Called last so the Handler and queue exist before any public method can use them.
		ClearModel();
	}

	/**
	 * Resets every send and fetch flag, empties the message fetch queue and the retry counter, and
	 * creates a new Handler bound to the calling thread's Looper.
	 */
	private void ClearModel() {
		setMessageSendingIsInAction(false);
		setPendingSendingMessages(false);
		setPictureSendingIsInAction(false);
		setGetNotificationsIsInAction(false);
		setPendingGetNotifications(false);
		this.newMessagesGettingIsInAction = false;
		// Replacing the list drops any group fetches still waiting in the queue.
		pendingGettingNewMessageGroupIdArrayList = new ArrayList<String> ();
		numOfSendingMessagesRetries = 0;
		// new Handler() binds to the current thread's Looper and throws if that thread has none,
		// which is why the constructing thread matters.
		messageSendingRetryHandler = new Handler();		
	}

	/**
	 * Looks a single message up by its server object id in the local database; no network call is
	 * made.
	 */
	public GroupMessage getSpecificGroupMessageFromDb(String objectId) {
		return dbLogic.getGroupMessage(objectId);
	}

	/**
	 * Reloads the open chat's in-memory message list from the database for one group, in the order
	 * DBLogic returns them.
	 */
	public void prepareMessages(String groupId) {
		// Clearing first keeps messages from a previously opened group, or from an earlier load of
		// the same group, out of the list.
		mModelData.getChatMessages().clear();
		ArrayList<GroupMessage> chatMessages = dbLogic
				.getGroupMessages(groupId);
		mModelData.getChatMessages().addAll(chatMessages);
		mLoggingUtils.logI("Added " + chatMessages.size()
				+ " messages for group id: " + groupId);
	}

	/**
	 * Same reload pattern as prepareMessages, but for the comment list of one parent message.
	 */
	public void prepareComments(String parentMessageId) {
		mModelData.getComments().clear();
		ArrayList<GroupMessage> comments = dbLogic
				.getCommentsForMessage(parentMessageId);
		mModelData.getComments().addAll(comments);
		mLoggingUtils.logI("Added " + comments.size()
				+ " comments for parent id: " + parentMessageId);
	}

	/**
	 * Serializes per-group message fetches: only one getLastMessagesForGroup call runs at a time.
	 * Example: calls for groups A, B, A while A is loading give queue [B, A]; when A's callback
	 * finishes it dequeues B and starts it, and B's callback then starts A again.
	 */
	public void getLastMessages(String groupId) {
		if (newMessagesGettingIsInAction) {
			// The id is appended as is, with no check for an id already waiting in the queue.
			pendingGettingNewMessageGroupIdArrayList.add(groupId);
			mLoggingUtils.logI("Currently a transaction is in progress, queueing request (in queue: " + pendingGettingNewMessageGroupIdArrayList.size() + ")");
		} else {
			// The flag is set before the call so any request made before the callback runs,
			// including one from the callback itself, is queued.
			newMessagesGettingIsInAction = true;
			getLastMessagesFromParseCloudFunction(groupId);
		}
	}

	/**
	 * Builds a locally authored message, marks it seen since the user wrote it, and passes it to
	 * addMessage with sending enabled. Only type 1 (comment) and type 0 (message) are handled; any
	 * other type creates nothing.
	 */
	public void createNewMessageObject(String groupId, String messageText,
			int type, String parentId, String groupName) {

		// type 1 is a comment, type 0 is a regular message
		if (type == 1) {
			// A comment records its parent id and type 1 but carries no admin or creator flags.
			GroupMessage groupMessage = new GroupMessage();
			groupMessage.setType(type);
			groupMessage.setParentMessageId(parentId);
			groupMessage.setGroupId(groupId);
			groupMessage.setGroupName(groupName);
			groupMessage.setMessageText(messageText);
			groupMessage.setIsSeen(true);
			groupMessage.setSenderId(mModelData.getMe().getObjectId());
			addMessage(groupMessage, true);
		} else if (type == 0) {
			
			// A regular message copies the user's admin and creator status from the currently open
			// group, so ModelData must have a current group when type is 0.
			GroupObject currentGroup = ModelData.getInstance().getCurrentGroup();
			GroupMessage groupMessage =	new GroupMessage();
			groupMessage.setGroupId(groupId);
			groupMessage.setGroupName(groupName);
			groupMessage.setMessageText(messageText);
			groupMessage.setSenderId(mModelData.getMe().getObjectId());
			groupMessage.setIsSeen(true);
			groupMessage.setAdmin(currentGroup.isCurrentUserAdmin());
			groupMessage.setCreator(currentGroup.isCurrentUserCreator());
			// The type is not set here, so the message keeps whatever default GroupMessage starts
			// with; addMessage then branches on that value.
			addMessage(groupMessage, true);
		}
	}

	/**
	 * Stores a message locally, mirrors it into the in-memory group and chat or comment lists,
	 * fires the matching UI event, and optionally starts sending. Both locally created messages
	 * and any other caller's messages go through this path.
	 */
	public void addMessage(GroupMessage groupMessage, boolean triggerSend) {

		// The database assigns the internal id; it is later sent to the server as tempId and used
		// to match the server's reply back to this row.
		groupMessage.setInternalId(dbLogic.addGroupMessage(groupMessage));

		// Stays 0 for regular messages; only a comment sets it and puts it in the event extras.
		int numOfComments = 0;
		if (groupMessage.getType() == 0) {
			// Keeps the stored group row's last-message text and time in step with the newest
			// message.
			dbLogic.updateGroupLastMessageParams(groupMessage.getGroupId(),
					groupMessage.getMessageTimeMS(),
					groupMessage.getMessageText());


			//go over myGroupsObjects and update the message time
			boolean foundGroup = false;
			// The group's in-memory copy is searched in my groups, then all groups, then private
			// groups, stopping at the first match, so its last message and time show in whichever
			// list holds it.
			for(int i=0;i<mModelData.getMyGroupsObjects().size();i++) {
				GroupObject groupObject = mModelData.getMyGroupsObjects().get(i);
				if(groupObject.getGroupId().equals(groupMessage.getGroupId())) {
					groupObject.setLastMessage(groupMessage.getMessageText());
					groupObject.setLastMessageTime(groupMessage.getMessageTimeMS());
					foundGroup = true;
					break;
				}
			}

			//in case not found in myGroupsObjects, let's look in allGroupsObjects
			if(!foundGroup) {
				for(int i=0;i<mModelData.getAllGroupsObjects().size();i++) {
					GroupObject groupObject = mModelData.getAllGroupsObjects().get(i);
					if(groupObject.getGroupId().equals(groupMessage.getGroupId())) {
						groupObject.setLastMessage(groupMessage.getMessageText());
						groupObject.setLastMessageTime(groupMessage.getMessageTimeMS());
						foundGroup = true;
						break;
					}
				}
			}

			//in case not found in myGroupsObjects and allGroupsObject, let's look in private groups
			if(!foundGroup) {
				for(int i=0;i<mModelData.getMyPrivateGroupsObjects().size();i++) {
					GroupObject groupObject = mModelData.getMyPrivateGroupsObjects().get(i);
					if(groupObject.getGroupId().equals(groupMessage.getGroupId())) {
						groupObject.setLastMessage(groupMessage.getMessageText());
						groupObject.setLastMessageTime(groupMessage.getMessageTimeMS());
						break;
					}
				}
			}

			// The message joins the live chat list only when its group is the open one; otherwise
			// it is shown when that chat is loaded from the database.
			if (mModelData.getCurrentGroup() != null
					&& mModelData.getCurrentGroup().getGroupId()
					.equals(groupMessage.getGroupId())) {
				mModelData.getChatMessages().add(groupMessage);
			}


		} else if (groupMessage.getType() == 1) {
			// The database increments the parent's comment count and returns the new total, which
			// is passed to listeners in the Intent below.
			numOfComments = updateNumOfCommentsForMessage(groupMessage
					.getParentMessageId());

			// The comment is added to the visible comment list only when that parent message's
			// comments are the ones open.
			if (mModelData.getCurrentCommentFragmentParentId().equals(
					groupMessage.getParentMessageId())) {
				mModelData.getComments().add(groupMessage);
			}
		}

		// Regular messages fire a plain message event; comments fire a comment event carrying the
		// parent id and new count so the parent row can update its counter.
		if (groupMessage.getType() == 0) {
			mModelData.fireUpdateChange(Constants.UIActions.uiaGotMessages,
					true);
		} else if (groupMessage.getType() == 1) {
			Intent data = new Intent();
			data.putExtra("parentMessageId", groupMessage.getParentMessageId());
			data.putExtra("numOfComments", numOfComments);
			mModelData.fireUpdateChange(Constants.UIActions.uiaGotComment,
					true, data);
		}

		// Callers that only want the message stored and shown pass false, and the message waits in
		// the database for a later triggerSendMessages.
		if (triggerSend) {
			triggerSendMessages();
		}
	}

	/**
	 * Delegates to the database, which increments the stored counter and returns the resulting
	 * count.
	 */
	public int updateNumOfCommentsForMessage(String parentMessageId) {
		return dbLogic.updateNumOfCommentsForMessage(parentMessageId);
	}

	/**
	 * Fetches all comments for one message through the getCommentsForMessage cloud function and
	 * stores each one not yet known locally. Comments are added through the comments adapter only
	 * if that message's comments are open, and one comment event is fired after the whole list is
	 * processed.
	 */
	public void getCommentsForMessage(final String messageId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("messageId", messageId);
		ParseCloud.callFunctionInBackground("getCommentsForMessage", params,
				new FunctionCallback<ArrayList<ParseObject>>() {

					@Override
					public void done(ArrayList<ParseObject> comments,
							ParseException ex) {
						if (ex == null) {
							// comments is read without a null check, so the cloud function is
							// expected to return a list (possibly empty) on success.
							mLoggingUtils.logD("Got " + comments.size()
									+ " comments for message " + messageId);
							for (int currentCommentIndex = 0; currentCommentIndex < comments
									.size(); currentCommentIndex++) {
								GroupMessage groupMessage = new GroupMessage();
								ParseObject messageObject = comments
										.get(currentCommentIndex);
								ParseObject userGroupObject = messageObject
										.getParseObject("userGroup");
								String messageObjectId = messageObject
										.getObjectId();
								// Duplicates are skipped by server object id, so fetching the same
								// comments again adds nothing to the database or the screen.
								if (!dbLogic.hasMessage(messageObjectId)) {
									if (messageObject != null && userGroupObject != null) {
										groupMessage.setGroupId(messageObject
												.getString("groupID"));
										// The parent id comes from the argument rather than the
										// server object, tying every fetched comment to the
										// message that was asked for.
										groupMessage.setParentMessageId(messageId);
										groupMessage.setIsPendingSend(false);
										groupMessage
												.setMessageText(messageObject
														.getString("messageText"));
										groupMessage
												.setMessageTimeMS(messageObject
														.getCreatedAt().getTime());
										groupMessage
												.setObjectId(messageObjectId);
										groupMessage
												.setUserGroupId(userGroupObject
														.getObjectId());
										
										// Admin and creator flags come from the sender's
										// user-group record, not from the message itself.
										boolean isAdmin = userGroupObject.getBoolean("isAdmin");
										boolean isCreator = userGroupObject.getBoolean("isCreator");
										mLoggingUtils.logD("isAdmin: " + isAdmin + "\tisCreator: " + isCreator);										
										
										groupMessage.setAdmin(isAdmin);
										groupMessage.setCreator(isCreator);
										
										// The likers list of user ids is copied into the message's
										// like ids so the like state shows without another query.
										List<String> likers = messageObject.getList("likers");
										groupMessage.getLikeIds().addAll(likers);

										// The name defaults to an empty string and the icon keeps
										// its default if the user-group record is missing.
										String userName = "";
										if (userGroupObject != null) {
											userName = userGroupObject
													.getString("userName");
											int iconIndex = userGroupObject
													.getInt("iconIndex");
											groupMessage.setIconIndex(iconIndex);
										}
										groupMessage.setUserName(userName);
										groupMessage.setSenderId(messageObject
												.getString("senderId"));
										groupMessage.setIsCustom(messageObject
												.getBoolean("isCustom"));
										groupMessage.setImageURL(messageObject
												.getString("imageURL"));
										// Fetched comments are marked seen, so they add nothing to
										// unread counts.
										groupMessage.setIsSeen(true);

										dbLogic.addGroupMessage(groupMessage);

										// comments will be added only if user
										// if watching the comments for
										// this message
										if (mModelData
												.getCurrentCommentFragmentParentId()
												.equals(messageId)) {
											// Unlike addMessage, which appends to
											// ModelData.getComments, this path adds through the
											// adapter.
											mModelData.getCommentsAdapter()
													.add(groupMessage);
										}
										
									} else {
										mLoggingUtils.logE("userGroup object from message object " + messageObject.getObjectId() + " is null");
									}
								} else {
									mLoggingUtils
											.logI("We already have this message");
								}
							}
							// Fired once after the loop with success, even when every comment was
							// already known and nothing was added.
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaGotComment, true);
						} else {
							mLoggingUtils.logE("error fetching comments for message " + messageId);
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaGotComment, false);
						}
					}
				});
	}

	/**
	 * Fetches the latest messages of one group through getLastMessagesForGroup, stores the new
	 * ones, appends those for the open chat, then releases the fetch lock and starts the next
	 * queued group. Only getLastMessages calls this, after setting newMessagesGettingIsInAction.
	 */
	private void getLastMessagesFromParseCloudFunction(final String groupId) {
		mLoggingUtils.logI("");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("groupId", groupId);
		// At most 40 messages are requested per fetch; older history is not loaded by this call.
		params.put("numOfLastMessages", 40);
		
		ParseCloud.callFunctionInBackground("getLastMessagesForGroup", params,
				new FunctionCallback<ArrayList<ParseObject>>() {

					@Override
					public void done(ArrayList<ParseObject> messagesObjects,
							ParseException ex) {
						if (ex == null) {
							int numOfMessages = messagesObjects.size();
							mLoggingUtils.logI("got " + numOfMessages + " messages");
							for (int messageIndex = 0; messageIndex < numOfMessages; messageIndex++) {
								GroupMessage groupMessage = new GroupMessage();
								ParseObject messageObject = messagesObjects
										.get(messageIndex);
								ParseObject userGroupObject = messageObject
										.getParseObject("userGroup");
								String messageObjectId = messageObject
										.getObjectId();
								// Messages already stored under the same server object id are
								// skipped, so repeated fetches of the same window add nothing.
								if (!dbLogic.hasMessage(messageObjectId)) {
									if (messageObject != null && userGroupObject != null) {
										// The group id comes from the request, not from the
										// message object.
										groupMessage.setGroupId(groupId);
										// the coupons list labels a message with its group
										groupMessage.setGroupName(messageObject.getString("groupName"));
										groupMessage.setIsPendingSend(false);
										groupMessage
												.setMessageText(messageObject
														.getString("messageText"));
										groupMessage
												.setMessageTimeMS(messageObject
														.getCreatedAt().getTime());
										groupMessage
												.setObjectId(messageObjectId);
										groupMessage
												.setUserGroupId(userGroupObject
														.getObjectId());
		
										boolean isAdmin = userGroupObject.getBoolean("isAdmin");
										boolean isCreator = userGroupObject.getBoolean("isCreator");
										mLoggingUtils.logD("isAdmin: " + isAdmin + "\tisCreator: " + isCreator);										
										
										groupMessage.setAdmin(isAdmin);
										groupMessage.setCreator(isCreator);

										List<String> likers = messageObject.getList("likers");
										groupMessage.getLikeIds().addAll(likers);
										
										String userName = "";
										if (userGroupObject != null) {
											userName = userGroupObject
													.getString("userName");
											int iconIndex = userGroupObject
													.getInt("iconIndex");
											groupMessage.setIconIndex(iconIndex);
										}
										groupMessage.setUserName(userName);
		
										// The server's comment count is stored with each message
										// so the counter shows without fetching the comments.
										groupMessage
												.setCommentsCounter(messageObject
														.getInt("commentsCount"));
										groupMessage.setSenderId(messageObject
												.getString("senderId"));
										groupMessage.setIsCustom(messageObject
												.getBoolean("isCustom"));
										groupMessage.setImageURL(messageObject
												.getString("imageURL"));
										// Fetched messages are marked seen here; unseen counts
										// depend on how other paths store their messages.
										groupMessage.setIsSeen(true);
		
										dbLogic.addGroupMessage(groupMessage);
		
										// Only messages of the chat currently on screen go into
										// the live list; the rest are shown when that chat is
										// loaded from the database.
										if (mModelData.getCurrentChatGroupId()
												.equals(groupId)) {
											mModelData.getChatMessages().add(
													groupMessage);
										}
									} else {
										mLoggingUtils.logE("userGroup object from message object " + messageObject.getObjectId() + " is null");
									}
								} else {
									mLoggingUtils
											.logI("We already have this message");
								}
							}
							
							// Records that this group has been fetched at least once; this is set
							// on every successful fetch, even one that returns no new messages.
							mPreferenceUtils.setGroupGotMessagesFirstTime(groupId, true);

							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaGotMessages,
											true);
							// The lock is released before dequeuing so that getLastMessages below
							// starts the next fetch instead of queuing it again.
							newMessagesGettingIsInAction = false;
							
							if (pendingGettingNewMessageGroupIdArrayList.size() > 0) {
								// remove(0) takes the oldest request first, keeping the queue
								// first-in, first-out.
								final String pendingGroupId = pendingGettingNewMessageGroupIdArrayList.remove(0);
								mLoggingUtils.logI("Processing next pending request (in queue: " + pendingGettingNewMessageGroupIdArrayList.size() + ")");
								getLastMessages(pendingGroupId);
							}							
						} else {
							// On failure the lock is released but the queue is left as it is;
							// queued groups are fetched only after a later successful fetch drains
							// them.
							newMessagesGettingIsInAction = false;
							mLoggingUtils.logE("error fetching messages for group: " + groupId + ", error: " + ex.getMessage());
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaGotMessages,
											false);													
						}
					}
				});
	}

	/**
	 * Sends this device's installation object id to the saveInstallation cloud function. On
	 * success the isSavedUserToInstallation preference is set to true; on failure nothing is
	 * recorded, so the flag stays unset.
	 */
	public void setUserPointerInInstallationObject() {
		mLoggingUtils.logI("");
		ParseInstallation aInstallation = ParseInstallation
				.getCurrentInstallation();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("installationId", aInstallation.getObjectId());
		ParseCloud.callFunctionInBackground("saveInstallation", params,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object o, ParseException ex) {
						mLoggingUtils.logI("");
						if (ex == null) {
							mPreferenceUtils.SaveBooleanToSharedPrefs(
									"isSavedUserToInstallation", true);
						}
					}
				});
	}

	/**
	 * Requests suggested groups through getSuggestedGroups and hands the result to
	 * HandleGetAllGroupsResults, which does the parsing and storage off the main thread.
	 */
	public void getAllGroupsFromParse() {
		HashMap<String, String> params = new HashMap<String, String>();
		mLoggingUtils.logI("");
		ParseCloud.callFunctionInBackground("getSuggestedGroups", params,
				new FunctionCallback<ArrayList<ParseObject>>() {

					@Override
					public void done(ArrayList<ParseObject> groupsArray,
							ParseException ex) {
						if (ex == null) {
							// A generic array cannot be created directly, so a raw ArrayList array
							// is passed as the task's single varargs parameter.
							new HandleGetAllGroupsResults()
									.execute(new ArrayList[] { groupsArray });
						} else {
							// On failure the current all-groups list is kept and listeners get
							// uiaAllGroupsRefreshed with false.
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaAllGroupsRefreshed,
											false);
							mLoggingUtils
									.logE("error getting groups from parse with "
											+ ex.getMessage());
						}
					}
				});
	}

	/**
	 * Creates a private group for the given users through createNewPrivateGroup. On success the
	 * returned group and the user's user-group record become a GroupObject stored through
	 * addGroup, and listeners get its name, id and the joined count.
	 */
	public void createNewPrivateGroup(String groupId,
			ArrayList<String> usersId, final String groupName) {

		mLoggingUtils.logI("group does not exist.. creating new group");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theGroup", groupId);
		params.put("theUsers", usersId);
		params.put("theName", groupName);

		ParseCloud.callFunctionInBackground("createNewPrivateGroup", params,
				new FunctionCallback<HashMap<String, Object>>() {

					@SuppressWarnings("boxing")
					@Override
					public void done(HashMap<String, Object> params,
							ParseException ex) {
						if (ex == null) {
							mLoggingUtils
									.logI("success - refreshing private groups");
							ParseObject userGroupObject = (ParseObject) params
									.get("theUserGroup");
							ParseObject groupParseObject = (ParseObject) params
									.get("theGroup");

							// The group is built as MY_GROUPS; addGroup then places it in the
							// private or regular my-groups list depending on the group's own
							// private flag.
							GroupObject groupObject = GroupObject.fromParseObject(groupParseObject, GroupObject.GroupType.MY_GROUPS);
							groupObject.setUserName(userGroupObject.getString("userName"));
							groupObject.setIconIndex(userGroupObject.getInt("iconIndex"));
							groupObject.setJoinTimeMS(userGroupObject.getCreatedAt().getTime());
							addGroup(groupObject);
							Intent data = new Intent();
							data.putExtra("groupName", groupObject.getGroupName());
							data.putExtra("groupID", groupObject.getGroupId());
							// The cast unboxes an Integer, so the cloud result must contain
							// joinedCount for this line to succeed.
							int numOfUsers = (Integer) params.get("joinedCount");
							data.putExtra("allJoined", (Boolean) params.get("allJoined"));
							data.putExtra("joinedCount", numOfUsers);

							mModelData.fireUpdateChange(
									Constants.UIActions.uiaCreatePrivateGroup,
									true, data);
						} else {
							// The error message is parsed as JSON to read a numeric code; if it is
							// not JSON the code stays -1 and the generic failure branch runs. The
							// same pattern is used by several methods below.
							int code = -1;
							String msg = ex.getMessage();
							try {
								JSONObject msgJSON = new JSONObject(msg);
								code = msgJSON.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Only this code adds a noUsersJoined extra; every other failure is
							// reported with no extras.
							if (code == 152) {
								Intent data = new Intent();
								data.putExtra("noUsersJoined", true);

								mModelData.fireUpdateChange(
										Constants.UIActions.uiaCreatePrivateGroup,
										false, data);
							} else {
								mLoggingUtils
								.logE("error creating private group in parse");
								mModelData.fireUpdateChange(
										Constants.UIActions.uiaCreatePrivateGroup,
										false);
							}
						}
					}
				});
	}

	/**
	 * Linear scan of my groups by id; used by HandleGetAllGroupsResults to drop groups the user
	 * already belongs to.
	 */
	private boolean isGroupInMyGroups(String groupId) {
		boolean foundGroup = false;
		for (int myGroupsIndex = 0; myGroupsIndex < mModelData
				.getMyGroupsObjects().size(); myGroupsIndex++) {
			if (mModelData.getMyGroupsObjects().get(myGroupsIndex).getGroupId()
					.equals(groupId)) {
				foundGroup = true;
				break;
			}
		}
		return foundGroup;
	}

	/**
	 * Returns the first all-groups entry with the given id, or null if there is none.
	 */
	private GroupObject FindGroupInAllGroups(String groupId) {
		GroupObject foundGroup = null;
		for (int myGroupsIndex = 0; myGroupsIndex < mModelData
				.getAllGroupsObjects().size(); myGroupsIndex++) {
			if (mModelData.getAllGroupsObjects().get(myGroupsIndex).getGroupId()
					.equals(groupId)) {
				foundGroup = mModelData.getAllGroupsObjects().get(myGroupsIndex);
				break;
			}
		}
		return foundGroup;
	}

	/**
	 * Requests the user's private user-group records through getMyPrivateGroups and hands them to
	 * HandleGetMyPrivateGroupsResults for parsing and storage.
	 */
	public void getMyPrivateGroupsFromParse() {
		HashMap<String, String> params = new HashMap<String, String>();
		ParseCloud.callFunctionInBackground("getMyPrivateGroups", params,
				new FunctionCallback<ArrayList<ParseObject>>() {

					@Override
					public void done(
							ArrayList<ParseObject> myPrivateUserGroupsArray,
							ParseException ex) {
						if (ex == null) {
							new HandleGetMyPrivateGroupsResults()
									.execute(new ArrayList[] { myPrivateUserGroupsArray });
						} else {
							mLoggingUtils
									.logE("error getting private groups from parse");
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaPrivateGroupsRefreshed,
											false);
						}
					}
				});
	}

	/**
	 * Rebuilds the parent-id-to-children map of private groups in ModelData. Example: private
	 * groups P1 (parent A), P2 (parent B), P3 (parent A) give {A: [P1, P3], B: [P2]}, each child
	 * list keeping the order of the private groups list.
	 */
	public void createPrivateGroupsHashMap() {
		// Clearing first lets this run after every change to the private groups list without
		// leaving removed groups behind.
		mModelData.GetPrivateGroupsMenuItems().clear();
		int privateGroupsSize = mModelData.getMyPrivateGroupsObjects().size();
		for (int myGroupsIndex = 0; myGroupsIndex < privateGroupsSize; myGroupsIndex++) {
			GroupObject privatGroup = mModelData.getMyPrivateGroupsObjects().get(
					myGroupsIndex);
			String parentGroupId = privatGroup.getParentGroupId();
			if (mModelData.GetPrivateGroupsMenuItems().containsKey(parentGroupId)) {
				List<GroupObject> parentGroupChildren = mModelData
						.GetPrivateGroupsMenuItems().get(parentGroupId);
				parentGroupChildren.add(privatGroup);
			} else {
				List<GroupObject> parentGroupChildren = new ArrayList<GroupObject>();
				parentGroupChildren.add(privatGroup);
				mModelData.GetPrivateGroupsMenuItems().put(parentGroupId,
						parentGroupChildren);
			}
		}
	}

	/**
	 * Appends a "Chats" title and then one PARENT_GROUP item per parent to the navigation drawer,
	 * and the same parent items to the private-only list. Each item shows the parent's name and,
	 * if above zero, the total unseen count of its children. Example: children with 2 and 3 unseen
	 * messages give "Name (5)".
	 */
	public void createPrivateParentGroupItems() {
		mModelData
				.getNavDrawerItems()
				.add(new NavDrawerItem("Chats", NavDrawerItem.ItemType.TITLE));

		for (Map.Entry<String, List<GroupObject>> entry : mModelData
				.GetPrivateGroupsMenuItems().entrySet()) {
			String parentGroupId = entry.getKey();
			List<GroupObject> theChildGroups = entry.getValue();

			int numOfUnseenMsgTotal = 0;

			for (int currentPrivateGroupIndex = 0; currentPrivateGroupIndex < theChildGroups
					.size(); currentPrivateGroupIndex++) {
				GroupObject curPrivateGroup = theChildGroups.get(currentPrivateGroupIndex);

				// One database count per child group, so the cost grows with the number of private
				// groups.
				int curGroupUnseenMsg = getNumOfGroupUnseenMessages(curPrivateGroup.getGroupId());
				numOfUnseenMsgTotal += curGroupUnseenMsg;
			}

			// Every list in the map has at least one child, because createPrivateGroupsHashMap
			// only creates a list when adding a group to it, so get(0) is always present.
			String parentGroupName = theChildGroups.get(0).getParentGroupName();
			String nameToShow = parentGroupName;
			if (numOfUnseenMsgTotal > 0) {
				nameToShow += " (" + numOfUnseenMsgTotal + ")";
			}

			NavDrawerItem theParentGrouupItem = new NavDrawerItem(nameToShow,
					NavDrawerItem.ItemType.PARENT_GROUP);
			// The parent group id is stored on the item so a tap can find its children in the map.
			theParentGrouupItem.setID(parentGroupId);
			mModelData.getNavDrawerItems().add(theParentGrouupItem);
			mModelData.getNavDrawerItemsOnlyPrivateGroups().add(theParentGrouupItem);
		}
	}

	/**
	 * Removes every navigation drawer item after the first six, one at a time from index 6, so the
	 * first six entries are kept as they are. The private-only list filled by
	 * createPrivateParentGroupItems is not changed here.
	 */
	public void clearPrivateParentGroupItems() {
		while (true) {
			if (mModelData.getNavDrawerItems().size() > 6) {
				mModelData.getNavDrawerItems().remove(6);
			} else {
				break;
			}
		}
	}

	/**
	 * Same grouping as the no-argument createPrivateGroupsHashMap, but over a caller-supplied list
	 * and into a new map that is returned; ModelData is not touched.
	 */
	public HashMap<String, List<GroupObject>> createPrivateGroupsHashMap(
			ArrayList<GroupObject> filteredList) {
		HashMap<String, List<GroupObject>> results = new HashMap<String, List<GroupObject>>();

		int privateGroupsSize = filteredList.size();
		for (int myGroupsIndex = 0; myGroupsIndex < privateGroupsSize; myGroupsIndex++) {
			GroupObject privatGroup = filteredList.get(myGroupsIndex);
			String parentGroupId = privatGroup.getParentGroupId();
			if (results.containsKey(parentGroupId)) {
				List<GroupObject> parentGroupChildren = results.get(parentGroupId);
				parentGroupChildren.add(privatGroup);
			} else {
				List<GroupObject> parentGroupChildren = new ArrayList<GroupObject>();
				parentGroupChildren.add(privatGroup);
				results.put(parentGroupId, parentGroupChildren);
			}
		}

		return results;
	}

	/**
	 * Same item building as the no-argument createPrivateParentGroupItems, but it returns the
	 * parent items for the given map without the "Chats" title and without changing ModelData.
	 */
	public ArrayList<NavDrawerItem> createPrivateParentGroupItems(
			HashMap<String, List<GroupObject>> privateGroupItems) {
		ArrayList<NavDrawerItem> results = new ArrayList<NavDrawerItem>();

		for (Map.Entry<String, List<GroupObject>> entry : privateGroupItems
				.entrySet()) {
			String parentGroupId = entry.getKey();
			List<GroupObject> theChildGroups = entry.getValue();

			int numOfUnseenMsgTotal = 0;

			for (int currentPrivateGroupIndex = 0; currentPrivateGroupIndex < theChildGroups
					.size(); currentPrivateGroupIndex++) {
				GroupObject curPrivateGroup = theChildGroups.get(currentPrivateGroupIndex);

				int curGroupUnseenMsg = getNumOfGroupUnseenMessages(curPrivateGroup.getGroupId());
				numOfUnseenMsgTotal += curGroupUnseenMsg;
			}

			// The map's lists are expected to be non-empty, as createPrivateGroupsHashMap produces
			// them.
			String parentGroupName = theChildGroups.get(0).getParentGroupName();
			String nameToShow = parentGroupName;
			if (numOfUnseenMsgTotal > 0) {
				nameToShow += " (" + numOfUnseenMsgTotal + ")";
			}

			NavDrawerItem theParentGrouupItem = new NavDrawerItem(nameToShow,
					NavDrawerItem.ItemType.PARENT_GROUP);
			theParentGrouupItem.setID(parentGroupId);
			results.add(theParentGrouupItem);
		}
		return results;
	}

	/**
	 * Requests the user's user-group records through getMyGroups and hands them to
	 * HandleGetMyGroupsResults for parsing and storage.
	 */
	public void getMyGroupsFromParse() {
		HashMap<String, String> params = new HashMap<String, String>();
		mLoggingUtils.logI("");
		ParseCloud.callFunctionInBackground("getMyGroups", params,
				new FunctionCallback<ArrayList<ParseObject>>() {

					@Override
					public void done(ArrayList<ParseObject> myUserGroupsArray,
							ParseException ex) {
						if (ex == null) {
							new HandleGetMyGroupsResults()
									.execute(new ArrayList[] { myUserGroupsArray });

						} else {
							mLoggingUtils
									.logE("error getting my groups from parse with "
											+ ex.getMessage());
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaMyGroupsRefreshed,
											false);
						}
					}
				});
	}

	/**
	 * Asks the makeCall cloud function to place a call to the given target. Two specific error
	 * codes are passed to listeners as the makeCallError extra, so the screen can tell them apart;
	 * any other error is reported with no extras.
	 */
	public void makeCallInParse(String to) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("to", to);
		ParseCloud.callFunctionInBackground("makeCall", params,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object result, ParseException ex) {
						if (ex == null) {
							mLoggingUtils.logI("call success!");
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaMakeCall, true);
						} else {
							int code = -1;
							String msg = ex.getMessage();
							try {
								JSONObject msgJSON = new JSONObject(msg);
								code = msgJSON.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							if (code == 147) {
								Intent data = new Intent();
								data.putExtra("makeCallError", 147);
								mModelData.fireUpdateChange(
										Constants.UIActions.uiaMakeCall, false, data);
								mLoggingUtils.logE("call disabled: " + msg);
							} else if (code == 151) {
								Intent data = new Intent();
								data.putExtra("makeCallError", 151);
								mModelData.fireUpdateChange(
										Constants.UIActions.uiaMakeCall, false, data);
								mLoggingUtils.logE("call disabled: " + msg);
							} else {
								mModelData.fireUpdateChange(
										Constants.UIActions.uiaMakeCall, false);
								mLoggingUtils.logE("call error: " + ex.getMessage());
							}
						}
					}
				});
	}

	/**
	 * Uploads pending pictures one at a time and chains to the next. The next pending picture's
	 * imageURL is read as a local file path; its bytes go up as a ParseFile inside a new Images
	 * object, and once saved the row gets the remote URL and the message send is triggered so the
	 * message can go out with it.
	 */
	public void triggerSendPicture() {
		if (!isPictureSendingIsInAction()) {
			// The flag is set before reading the database, so a call arriving during the upload
			// returns without doing anything.
			setPictureSendingIsInAction(true);
			final GroupMessage groupMessage = dbLogic.getNextPicToSendToServer();
			if (groupMessage != null) {
				byte[] imageByteArray = GeneralUtils.loadImageFromStorage(groupMessage.getImageURL());
				if (imageByteArray != null) {
					final ParseFile theImage = new ParseFile(imageByteArray);
					final ParseObject imageObject = new ParseObject("Images");
					imageObject.put("image", theImage);
					imageObject.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException ex) {
							if(ex == null) {
								// The URL is read from the saved object's file, which now has a
								// server address.
								ParseFile theImage = imageObject.getParseFile("image");
								String url = theImage.getUrl();
								// The local file is deleted only after the upload succeeds, so a
								// failed upload can be retried from the same file.
								GeneralUtils.deleteImage(groupMessage.getImageURL());
								dbLogic.updateGroupMessageAfterPicSend(groupMessage.getInternalId(), url);
								setPictureSendingIsInAction(false);
								// The flag is cleared before recursing, otherwise the recursive
								// call would return immediately; pictures are chained first, then
								// text messages are sent.
								triggerSendPicture();
								triggerSendMessages();
							} else {
								mLoggingUtils.logE("Error uploading image with " + ex.getMessage());
								// No retry is scheduled for a failed upload; the picture stays
								// pending until something calls triggerSendPicture again.
								setPictureSendingIsInAction(false);
							}
							
						}
					});
						
				}else {
					mLoggingUtils.logE("Error reading the file, removing record");
					// A row whose file cannot be read is deleted with its file, so it does not
					// block every picture queued behind it.
					dbLogic.deleteGroupMessages(groupMessage.getInternalId());
					GeneralUtils.deleteImage(groupMessage.getImageURL());
					setPictureSendingIsInAction(false);
					triggerSendPicture();				
				}
			} else {
				mLoggingUtils.logI("There are no more pictures to send to server");
				setPictureSendingIsInAction(false);
			}
		}
	}
	
	
	/**
	 * Sends pending messages in batches of up to five through sendNewMessages. While a batch is in
	 * flight, further calls only set the pending flag; when the batch succeeds the server ids are
	 * written back and the next batch starts. Example: 12 pending messages go out as 5, 5 and 2,
	 * after which getNewMessages(1) returns nothing and sending stops.
	 */
	public void triggerSendMessages() {
		if (isMessageSendingIsInAction()) {
			// Recorded so the running batch's success callback sends again instead of dropping
			// this request.
			setPendingSendingMessages(true);
		} else {
			ArrayList<GroupMessage> newMessages = dbLogic
					.getNewMessages(5);

			if (newMessages.size() > 0) {
				// Without network nothing is sent and no retry is scheduled; the messages stay
				// pending in the database until the next trigger.
				if (mModelData.isConnectedToNetwork()) {
					// The flag is set only once there is both something to send and a network, so
					// the no-work paths leave it clear.
					setMessageSendingIsInAction(true);
					ArrayList<HashMap<String, Object>> newMessagesForParse = new ArrayList<HashMap<String, Object>>();
					for (int messageIndex = 0; messageIndex < newMessages.size(); messageIndex++) {
						HashMap<String, Object> theMessage = new HashMap<String, Object>();
						GroupMessage groupMessage = newMessages.get(messageIndex);
						String theMessagetext = groupMessage.getMessageText();
						theMessage.put("messageText", theMessagetext);
						theMessage.put("groupId", groupMessage.getGroupId());
						// The local internal id goes as tempId; the server returns it on each
						// saved object so the reply can be matched back to the local row.
						theMessage.put("tempId", groupMessage.getInternalId());
						theMessage.put("imageURL", groupMessage.getImageURL());
						theMessage.put("imageName", groupMessage.getImageName());
						theMessage.put("isCustom", groupMessage.isCustom());
						theMessage.put("commentsCounter", groupMessage.getCommentsCounter());
						theMessage.put("parentId", groupMessage.getParentMessageId());
						theMessage.put("type", groupMessage.getType());

						// Custom messages also carry their targeting options; each option's
						// details are sent only when that option is enabled.
						if (groupMessage.isCustom()) {
							mLoggingUtils.logI("got custom message to send");
							theMessage.put("isUserInfo", groupMessage.isUserInfo());
							theMessage.put("isLocation", groupMessage.isLocation());
							theMessage.put("isSegments", groupMessage.isSegments());
							theMessage.put("isPSegments", groupMessage.isPrivateSegments());

							if (groupMessage.isUserInfo()) {
								theMessage.put("toGender", groupMessage.getToGender());
								theMessage.put("ageRange", groupMessage.getAgeRange());
							}

							if (groupMessage.isLocation()) {
								theMessage.put("homeOrCurrent", groupMessage.getLocationCurrentOrHome());
								LatLng locationLatLng = groupMessage.getLocationGeoPoint();
								// The LatLng is converted to a ParseGeoPoint so the cloud function
								// receives a geo point value.
								ParseGeoPoint locationGroPoint = new ParseGeoPoint(locationLatLng.latitude,locationLatLng.longitude);
								theMessage.put("locationGeoPoint", locationGroPoint);
							}

							if (groupMessage.isSegments()) {
								theMessage.put("segmentsIdList", groupMessage.getSegmentsIds());
							}

							if (groupMessage.isPrivateSegments()) {
								// As JSON text: this Parse SDK takes no org.json values as parameters.
								theMessage.put("pSegmentsAnsweres", groupMessage.getPrivateSegmentsAnswers().toString());
							}
						}

						newMessagesForParse.add(theMessage);
					}

					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("theMessages", newMessagesForParse);

					mLoggingUtils.logI("Sending " + newMessages.size() + " messages to server");

					ParseCloud.callFunctionInBackground("sendNewMessages", params,
							new FunctionCallback<ArrayList<ParseObject>>() {

						@Override
						public void done(ArrayList<ParseObject> results,
								ParseException ex) {
							if (ex == null) {
								mLoggingUtils.logI("messages sent succussfuly");
								// Success resets the retry count and cancels any scheduled retry,
								// so the next failure starts again at the shortest delay.
								numOfSendingMessagesRetries = 0;
								CancelMessageSendingRetry();

								for (int serverMessagesIndex = 0; serverMessagesIndex < results.size(); serverMessagesIndex++) {
									ParseObject serverMessageParseObject = results.get(serverMessagesIndex);
									String messageObjectId = serverMessageParseObject.getObjectId();
									// The echoed tempId links each saved server object to its
									// local row, whose server object id is then stored.
									int messageInternalId = serverMessageParseObject.getInt("tempId");
									dbLogic.updateObjectIdToMessage(messageInternalId, messageObjectId);

									// The live chat and comment lists hold their own GroupMessage
									// objects, so the server id is copied into them too; only the
									// first match in each list is updated.
									int numOfChatMessages = mModelData.getChatMessages().size();
									for (int chatMessagesIndex = 0; chatMessagesIndex < numOfChatMessages; chatMessagesIndex++) {
										GroupMessage chatMessage = mModelData.getChatMessages().get(chatMessagesIndex);
										if (chatMessage.getInternalId() == messageInternalId) {
											chatMessage.setObjectId(messageObjectId);
											break;
										}
									}

									int numOfComments = mModelData.getComments().size();
									for (int chatMessagesIndex = 0; chatMessagesIndex < numOfComments; chatMessagesIndex++) {
										GroupMessage chatMessage = mModelData.getComments().get(chatMessagesIndex);
										if (chatMessage.getInternalId() == messageInternalId) {
											chatMessage.setObjectId(messageObjectId);
											break;
										}
									}
								}
								
								// Every message in the batch is marked sent in the database, not
								// only the ones that came back in results.
								dbLogic.markPendingMessagesAsSent(newMessages);
								
								// The on-screen copies lose their pending flags and take the image
								// URL from the batch copy read from the database.
								int numOfMessages = mModelData.getChatMessages().size();
								for (int messageIndex = 0; messageIndex < numOfMessages; messageIndex++) {
									GroupMessage chatMessage = mModelData.getChatMessages().get(messageIndex);
									
									
									for (int sentMessagesIndex = 0; sentMessagesIndex < newMessages.size(); sentMessagesIndex++) {
										GroupMessage newMessage = newMessages.get(sentMessagesIndex);
										if (chatMessage.getInternalId() == newMessage.getInternalId()) {
											chatMessage.setIsPendingSend(false);
											chatMessage.setImagePendingSend(false);
											chatMessage.setImageURL(newMessage.getImageURL());
											break;
										}
									}			
								}
								
								int numOfComments = mModelData.getComments().size();
								for (int messageIndex = 0; messageIndex < numOfComments; messageIndex++) {
									GroupMessage currentComment = mModelData.getComments().get(messageIndex);
									
									for (int sentMessagesIndex = 0; sentMessagesIndex < newMessages.size(); sentMessagesIndex++) {
										GroupMessage newMessage = newMessages.get(sentMessagesIndex);
										if (currentComment.getInternalId() == newMessage.getInternalId()) {
											currentComment.setIsPendingSend(false);
											currentComment.setImagePendingSend(false);
											currentComment.setImageURL(newMessage.getImageURL());
											break;
										}
									}			
								}								
								
								mModelData.fireUpdateChange(Constants.UIActions.uiaAllMessagesSent, true);
								// The flag must be cleared before the re-trigger below; otherwise
								// triggerSendMessages would only set the pending flag again.
								setMessageSendingIsInAction(false);

								if (isPendingSendingMessages()) {
									setPendingSendingMessages(false);
									triggerSendMessages();
								} else {
									// Even with no pending request, one more pending row left in
									// the database (beyond the five just sent) starts another
									// batch.
									ArrayList<GroupMessage> tmpMessages = dbLogic.getNewMessages(1);
									if (tmpMessages.size() > 0) {
										mLoggingUtils.logI("There are still more messages to send, triggering send message again");
										triggerSendMessages();
									}
								}
							} else {
								// On failure the batch stays pending in the database and a delayed
								// retry is scheduled.
								setMessageSendingIsInAction(false);
								HandleMessageSendingRetry();
								mModelData.fireUpdateChange(
										Constants.UIActions.uiaAllMessagesSent, false);
								mLoggingUtils.logE("error: " + ex.getMessage());
							}
						}
					});
				} else {
					mLoggingUtils.logI("Not connected to network, skipping the sending (we will get back to it when network come back)");
				}
			} else {
				mLoggingUtils.logI("no messages to send");
			}
		}
	}

	/**
	 * Schedules one retry with a delay that grows linearly: retries × 4 × 1000 milliseconds.
	 * Example: the first failure waits 4000 ms, the second 8000 ms, the third 12000 ms. Any
	 * earlier timer is cancelled first, so at most one retry is pending.
	 */
	private void HandleMessageSendingRetry() {
		numOfSendingMessagesRetries++;
		if(messageSendingRetryTimer!= null) {
			messageSendingRetryTimer.cancel();
		}
		// A new Timer is needed every time because a cancelled Timer throws on schedule.
		messageSendingRetryTimer = new Timer();
		
		int timeForRetry = numOfSendingMessagesRetries * 4 * 1000;
		mLoggingUtils.logI("Num of retries: " + numOfSendingMessagesRetries + ", setting a timer to retry sending in " + timeForRetry + " seconds");
		MessageSendingRetryTimerTask messageSendingRetryTimerTask = new MessageSendingRetryTimerTask();
		messageSendingRetryTimer.schedule(messageSendingRetryTimerTask, timeForRetry);		
	}
	
	/**
	 * Resets the backoff and stops any scheduled retry; the cancelled Timer stays in the field and
	 * is replaced on the next failure.
	 */
	private void CancelMessageSendingRetry() {
		numOfSendingMessagesRetries = 0;
		if(messageSendingRetryTimer!= null) {
			messageSendingRetryTimer.cancel();
		}		
	}
	
	/**
	 * Runs on the Timer's background thread and only posts this ModelLogic to the Handler, so
	 * run() executes on the Handler's thread.
	 */
	private class MessageSendingRetryTimerTask extends TimerTask{
		@Override
		public void run() {
			mLoggingUtils.logI("Retry timer, trying to trigger messages again");
			messageSendingRetryHandler.post(ModelLogic.this);
		}
	}

	/**
	 * Retry entry point, reached through the Handler. With network it sends again; without network
	 * it only resets the retry count, so the next failure starts again at the shortest delay.
	 */
	@Override
	public void run() {
		if(mModelData.isConnectedToNetwork()) {
			mLoggingUtils.logI("After retry timer, trying to send again");
			triggerSendMessages();
		} else {
			numOfSendingMessagesRetries = 0;
			mLoggingUtils.logI("After retry timer, there is not network connection, will try again when the connection is back");
		}
		
	}	

	/**
	 * All-groups entries go to the all-groups list. My-groups entries go to my groups, private
	 * ones to my private groups with a rebuild of the parent map. Every group is stored in the
	 * database, whatever its type.
	 */
	public void addGroup(GroupObject groupObject) {		
		// Groups of any other type are not added to a list but are still stored in the database
		// below.
		if(groupObject.getGroupType().equals(GroupObject.GroupType.ALL_GROUPS)) {
			mModelData.getAllGroupsObjects().add(groupObject);
		} else if(groupObject.getGroupType().equals(GroupObject.GroupType.MY_GROUPS)) {
			(groupObject.isPrivate() ? mModelData.getMyPrivateGroupsObjects() : mModelData.getMyGroupsObjects()).add(groupObject);
			if(groupObject.isPrivate()) {
				// The parent-to-children map is derived from the private list, so it must be
				// rebuilt after every addition.
				createPrivateGroupsHashMap();
			}
		}
		
		dbLogic.addGroup(groupObject);
	}

	/**
	 * Leaves a group through a cloud function and, on success, removes its messages, its stored
	 * row and its in-memory entry. One fixed group id is refused at once with leaveGroupResult 0
	 * and no network call, and being offline gives leaveGroupResult 666; a private group uses
	 * unsubscribeFromGroup, any other group the variant that also covers private groups.
	 */
	public void unsubscribeFromGroupAndPrivateGroups(final String aGroupID,
			final boolean isPrivate) {
		if (aGroupID.equals("tyhlO1qDSS")) { // can't unsubscribe from default
			// group
			Intent intentResult = new Intent();
			intentResult.putExtra("leaveGroupResult", 0);
			mModelData.fireUpdateChange(
					Constants.UIActions.uiaUnsubscribeFromGroup, false,
					intentResult);
		} else {
			if (mModelData.isConnectedToNetwork()) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("groupID", aGroupID);
				// The cloud function name is picked by isPrivate; both receive the same groupID
				// parameter.
				ParseCloud.callFunctionInBackground(isPrivate ? "unsubscribeFromGroup"
						: "unsubscribeFromGroupAndPrivateGroups", params,
						new FunctionCallback<Object>() {

							@Override
							public void done(Object foreverNull,
									ParseException ex) {
								if (ex == null) {
									mLoggingUtils
											.logI("Unsubscribed from group successfuly");
									// Messages are deleted before the group row, so no stored
									// message is left pointing at a group that is gone.
									deleteGroupMessages(aGroupID);									
									dbLogic.deleteGroup(aGroupID);
									
									// Only the first matching entry is removed, then the loop
									// stops. Stopping also prevents reading past the shortened
									// list. A private group is looked for in the private groups,
									// whose parent map is then rebuilt.
									ArrayList<GroupObject> groups = isPrivate ? mModelData.getMyPrivateGroupsObjects() : mModelData.getMyGroupsObjects();
									int myGroupSize = groups.size();
									for(int myGroupIndex=0;myGroupIndex<myGroupSize;myGroupIndex++) {
										GroupObject groupObject = groups.get(myGroupIndex);
										if(groupObject.getGroupId().equals(aGroupID)) {
											groups.remove(myGroupIndex);
											break;
										}
									}
									if (isPrivate) {
										createPrivateGroupsHashMap();
									}
									
									// Clearing the first-fetch flag makes a later rejoin behave as
									// if the group had never been fetched.
									if (!isPrivate) {
										mPreferenceUtils
												.setGroupGotMessagesFirstTime(aGroupID, false);
									}
									Intent data = new Intent();
									data.putExtra("groupID", aGroupID);
									mModelData
											.fireUpdateChange(
													Constants.UIActions.uiaUnsubscribeFromGroup,
													true, data);
								} else {
									Intent intentResult = new Intent();

									int code = -1;
									String msg = ex.getMessage();
									try {
										JSONObject msgJSON = new JSONObject(msg);
										code = msgJSON.getInt("code");
									} catch (JSONException e) {
										e.printStackTrace();
									}

									// This code is reported with the same leaveGroupResult 0 extra
									// as the fixed group; other failures carry no extras and are
									// logged.
									if (code == 144) {
										intentResult.putExtra(
												"leaveGroupResult", 0);
										mModelData
												.fireUpdateChange(
														Constants.UIActions.uiaUnsubscribeFromGroup,
														false, intentResult);
									} else {
										mModelData
												.fireUpdateChange(
														Constants.UIActions.uiaUnsubscribeFromGroup,
														false);
										mLoggingUtils
												.logE("Error unsubscribing from group id "
														+ aGroupID
														+ ", "
														+ ex.getMessage());
									}
								}
							}
						});
			} else {
				Intent intentResult = new Intent();
				// 666 marks the no-network case for listeners and is the only failure raised
				// without calling the server.
				intentResult.putExtra("leaveGroupResult", 666);
				mModelData
						.fireUpdateChange(
								Constants.UIActions.uiaUnsubscribeFromGroup,
								false, intentResult);
			}
		}
	}

	/**
	 * Fetches notifications newer than the latest stored one, at most 50, newest first, and hands
	 * them to HandleGetNotificationsResult. Calls made while a fetch runs only set the pending
	 * flag, so any number of them result in a single follow-up fetch.
	 */
	public void getNotificationsFromParse() {
		
		if(!isGetNotificationsIsInAction()) {
			mLoggingUtils.logI("getting notifications from parse");
			setGetNotificationsIsInAction(true);
			// The lower bound is the newest stored notification's time in milliseconds;
			// whereGreaterThan is strict, so the notification at exactly that time is not fetched
			// again.
			long fromTime = dbLogic.getLastNotificationTime();
			Date theTime = new Date(fromTime);
			mLoggingUtils.logI("date is " + theTime.toString() + ", long: " + fromTime);
	
			ParseQuery<ParseObject> queryForNoti = ParseQuery.getQuery("Notifications");
			queryForNoti.whereGreaterThan("createdAt", theTime);
			// With the limit and descending order, the 50 most recent notifications after that
			// time are returned.
			queryForNoti.setLimit(50);
			queryForNoti.addDescendingOrder("createdAt");
			queryForNoti.findInBackground(new FindCallback<ParseObject>() {
	
				@Override
				public void done(List<ParseObject> notificationsParseObjectsList,
						ParseException ex) {
					if (ex == null) {
						mLoggingUtils.logI("got "
								+ notificationsParseObjectsList.size()
								+ " notifications");
						// As with the group tasks, a raw List array carries the results as the
						// single varargs parameter.
						new HandleGetNotificationsResult().execute(new List[] { notificationsParseObjectsList });
					} else {
						mLoggingUtils.logE("Error getting notifications with: "
								+ ex.getMessage());
						// On error both flags are cleared, so a pending request is dropped instead
						// of retried.
						setGetNotificationsIsInAction(false);
						setPendingGetNotifications(false);
						mModelData.fireUpdateChange(
								Constants.UIActions.uiaGotNotifications, false);
					}
	
				}
			});
		} else {
			mLoggingUtils.logI("Already in action, making pending request");
			setPendingGetNotifications(true);
		}
	}

	/**
	 * Marks every notification seen in the database, in memory and on the server. Only those
	 * unseen in memory produce a server update, each built as a Notifications object with an
	 * existing object id so the batch save updates those rows. The unread counter is set to 0 at
	 * once, without waiting for the save.
	 */
	public void markAllNotificationsAsSeen() {
		
		mLoggingUtils.logI("marking all notifications as seen");
		
		//persistency
		dbLogic.markAllNotificationsAsSeen();
		
		//model data
		ArrayList<ParseObject> objectsToUpdate = new ArrayList<ParseObject>();
		for(int currentNotification=0;currentNotification<mModelData.getNotificationsList().size();currentNotification++) {
			NotificationObject notificationObject = mModelData.getNotificationsList().get(currentNotification);
			if(!notificationObject.isSeen()) {
				notificationObject.setSeen(true);
				ParseObject parseObject = new ParseObject("Notifications");
				// Setting the object id makes the save an update of the existing row; only the
				// seen field is sent.
				parseObject.setObjectId(notificationObject.getObjectId());
				parseObject.put("seen", true);
				objectsToUpdate.add(parseObject);
			}
		}
		
		//parse
		if(objectsToUpdate.size()>0) {
			// One batched save covers all changed notifications; a failure is only logged, and the
			// local state stays marked as seen.
			ParseObject.saveAllInBackground(objectsToUpdate, new SaveCallback() {
				
				@Override
				public void done(ParseException ex) {
					if(ex==null){
						mLoggingUtils.logI("finished marking all notifications");
					} else {
						mLoggingUtils.logE("error marking notifications");
					}
				}
			});
		}
		
		mPreferenceUtils.setNumberOfUnreadNotifications(0);
	}

	
	
	/**
	 * Loads up to 40 user-group rows of a group, excluding banned ones, with each user included,
	 * into the search results. The current user's own row is left out, and rows with no user are
	 * skipped; nothing happens for a null or empty group id.
	 */
	public void getAllGroupUsersGroup(String groupId) {
		mLoggingUtils.logI("GroupId: " + groupId);
		
		if(groupId != null && !groupId.isEmpty()) {
		
			ParseQuery<ParseObject> queryForUsersGroup = ParseQuery.getQuery("UsersGroups");
			// A pointer built from the id is enough to match the group column without fetching the
			// group.
			ParseObject fakeGroupObject = ParseObject.createWithoutData("Groups", groupId);
			queryForUsersGroup.whereEqualTo("group", fakeGroupObject);
			// Not-equal-to-true keeps rows whose isBanned is false as well as rows where it was
			// never set.
			queryForUsersGroup.whereNotEqualTo("isBanned", true);
			queryForUsersGroup.include("user");
			queryForUsersGroup.setLimit(40);
			queryForUsersGroup.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> listOfUsersGroups,
						ParseException ex) {
					if (ex == null) {
						mLoggingUtils.logI("got " + listOfUsersGroups.size()
								+ " UsersGroups objects");
						// The results hold whole user-group rows rather than users, so the screen
						// gets each member's group name and icon.
						mModelData.getSearchResultsUsers().clear();
						for (int currentUser = 0; currentUser < listOfUsersGroups
								.size(); currentUser++) {
							ParseObject user = listOfUsersGroups.get(currentUser)
									.getParseObject("user");
							if (user != null) {
								if (!user.getObjectId().equals(
										mModelData.getMe().getObjectId())) {
									mModelData.getSearchResultsUsers().add(
											listOfUsersGroups.get(currentUser));
								} else {
									mLoggingUtils
											.logD("this is me - not adding currnet user to result list");
								}
							} else {
								mLoggingUtils.logW("user is null");
							}
						}
						mModelData.fireUpdateChange(
								Constants.UIActions.uiaGotAllUsersGroup, true);
					} else {
						mModelData.fireUpdateChange(
								Constants.UIActions.uiaGotAllUsersGroup, false);
					}
				}
			});
		} else {
			mLoggingUtils.logE("Invalid group id");
		}
	}

	/**
	 * Filters the locally known private groups by parent id into the search results; no network is
	 * used, and the event always reports success.
	 */
	public void getAllGroupPrivateGroups(String groupId) {
		int numberOfPrivateGroups = mModelData.getMyPrivateGroupsObjects().size();
		mModelData.getSearchResultsPrivateGroups().clear();
		for (int currentIndex = 0; currentIndex < numberOfPrivateGroups; currentIndex++) {
			String currentGroupParentGroupId = mModelData.getMyPrivateGroupsObjects().get(currentIndex).getParentGroupId();
			if (currentGroupParentGroupId.equals(groupId)) {
				mModelData.getSearchResultsPrivateGroups().add(mModelData.getMyPrivateGroupsObjects().get(currentIndex));
			}
		}
		mModelData.fireUpdateChange(Constants.UIActions.uiaGotAllGroupPrivateGroups, true);
	}
		
	/**
	 * Server-side member search in a group through searchUsers; results replace the user search
	 * list.
	 */
	public void SearchUsers(String theGroupId, String theSearchString) {
		mLoggingUtils.logI("GroupId: " + theGroupId + ", text: "
				+ theSearchString);

		// Listeners are told a search started before the request goes out, so they can show
		// progress.
		mModelData.fireUpdateChange(Constants.UIActions.uiaSearching);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theGroup", theGroupId);
		params.put("theSearch", theSearchString);

		ParseCloud.callFunctionInBackground("searchUsers", params,
				new FunctionCallback<ArrayList<ParseObject>>() {
					@Override
					public void done(ArrayList<ParseObject> userGroups,
							ParseException ex) {
						mLoggingUtils.logI("");
						if (ex == null) {
							mModelData.getSearchResultsUsers().clear();
							mModelData.getSearchResultsUsers().addAll(userGroups);
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaUserSearchingFinished,
											true);
						} else {
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaUserSearchingFinished,
											false);
						}
					}
				});
	}

	/**
	 * Client-built variant of the member search: it cancels the previous query held in ModelData,
	 * then queries UsersGroups rows of the group that are not banned, not the current user, and
	 * whose lowercase name contains the lowercase search text.
	 */
	public void SearchUsersManual(String theGroupId, String theSearchString) {
		mLoggingUtils.logI("GroupId: " + theGroupId + ", text: "
				+ theSearchString);

		mModelData.fireUpdateChange(Constants.UIActions.uiaSearching);

		// Cancelling the previous query keeps its results from arriving after, and overwriting,
		// the newer search.
		if (mModelData.getQuerySearchUsers() != null) {
			try {
				mModelData.getQuerySearchUsers().cancel();
			} catch (NetworkOnMainThreadException e) {
				mLoggingUtils
						.logE("Exception caught while canceling search with "
								+ e.getMessage());
				e.printStackTrace();
			}
		}
		mModelData.setQuerySearchUsers(ParseQuery.getQuery("UsersGroups"));
		ParseObject fakeGroup = ParseObject.createWithoutData("Groups",
				theGroupId);
		mModelData.getQuerySearchUsers().whereEqualTo(
				"group", fakeGroup);
		mModelData.getQuerySearchUsers().whereEqualTo(
				"isBanned", false);
		mModelData.getQuerySearchUsers()
				.whereNotEqualTo("user",
						mModelData.getMe());
		// Lowercasing with Locale.ROOT keeps matching independent of the device language; the
		// stored userNameLowerCase field is expected to be lowercase already.
		mModelData.getQuerySearchUsers().whereContains(
				"userNameLowerCase",
				theSearchString.toLowerCase(Locale.ROOT));
		mModelData.getQuerySearchUsers().include("user");

		mModelData.getQuerySearchUsers().findInBackground(
				new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> userGroups,
							ParseException ex) {
						if (ex == null) {
							mLoggingUtils.logI("SearchUsersManual, Found "
									+ userGroups.size() + " results");

							mModelData.getSearchResultsUsers().clear();
							mModelData.getSearchResultsUsers().addAll(userGroups);
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaUserSearchingFinished,
											true);
						} else {
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaUserSearchingFinished,
											false);
						}
					}

				});

	}

	/**
	 * Searches the private groups under one parent group by name, locally and case-insensitively.
	 * Example: text "ch" matches a group named "Chess Club". Results reuse the
	 * uiaGotAllGroupPrivateGroups event.
	 */
	public void SearchPrivateGroups(String currentChatGroupId, String searchText) {
		mLoggingUtils.logI("GroupId: " + currentChatGroupId + ", text: " + searchText);
		
		int numberOfPrivateGroups = mModelData.getMyPrivateGroupsObjects().size();
		
		mModelData.getSearchResultsPrivateGroups().clear();
		
		for (int currentIndex = 0; currentIndex < numberOfPrivateGroups; currentIndex++) {
			GroupObject currentGroupObject = mModelData.getMyPrivateGroupsObjects().get(currentIndex);
			String currentGroupParentGroupId = currentGroupObject.getParentGroupId();
			if (currentGroupParentGroupId.equals(currentChatGroupId)) {
				String groupName = currentGroupObject.getGroupName();
				// Uppercasing both sides makes the match case-insensitive; repeating it on each
				// pass changes nothing after the first.
				searchText = searchText.toUpperCase();
				if (groupName.toUpperCase().contains(searchText)) {
					mModelData.getSearchResultsPrivateGroups().add(mModelData.getMyPrivateGroupsObjects().get(currentIndex));
				}
			}

		}
		mModelData.fireUpdateChange(Constants.UIActions.uiaGotAllGroupPrivateGroups, true);
	}	

	/**
	 * Asks the isAdmin cloud function about the current user in a group and passes the whole
	 * result map to listeners under isAdminResult.
	 */
	public void isAdminForGroup(String groupId) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("groupId", groupId);

		ParseCloud.callFunctionInBackground("isAdmin", params,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> resultMap,
							ParseException ex) {
						if (ex == null) {
							Intent data = new Intent();
							data.putExtra("isAdminResult", resultMap);

							mModelData.fireUpdateChange(
									Constants.UIActions.uiaIsAdmin, true, data);
						} else {
							mLoggingUtils.logE("error from parse");
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaIsAdmin, false);
						}
					}
				});
	}

	/**
	 * Fetches a group's banned users through getBannedUsersForGroup and passes the list to
	 * listeners. On error the parsed code only changes the log; listeners get a plain failure in
	 * every case.
	 */
	public void getBannedUsersForGroup(String groupId) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("groupId", groupId);

		ParseCloud.callFunctionInBackground("getBannedUsersForGroup", params,
				new FunctionCallback<ArrayList<ParseObject>>() {
					@Override
					public void done(ArrayList<ParseObject> bannedUsers,
							ParseException ex) {
						if (ex == null) {
							mLoggingUtils.logI("");
							Intent data = new Intent();
							data.putExtra("bannedUsers", bannedUsers);

							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaGotBannedUsers,
											true, data);
						} else {
							String msg = ex.getMessage();
							try {
								JSONObject msgJSON = new JSONObject(msg);
								int code = msgJSON.getInt("code");
								if (code == 150) {
									mLoggingUtils.logE("user must be admin");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaGotBannedUsers,
											false);
						}
					}
				});
	}

	/**
	 * Sets the given users as admins of a group through setGroupAdmins; the returned group is not
	 * used.
	 */
	public void setAdminForGroup(String groupid, ArrayList<String> usersId) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theGroup", groupid);
		params.put("theIds", usersId);

		ParseCloud.callFunctionInBackground("setGroupAdmins", params,
				new FunctionCallback<ParseObject>() {
					@Override
					public void done(ParseObject groupObject,
							ParseException ex) {
						if (ex == null) {
							mLoggingUtils.logI("set admins success");
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaSetGroupAdmins,
											true);
						} else {
							mLoggingUtils.logE("error setting admins from parse");
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaSetGroupAdmins,
											false);
						}
					}
				});
	}	

	/**
	 * Group search through searchForGroups. Only the enabled criteria add their parameters, and
	 * isSave is always sent. The reply map may hold allGroups and myGroups lists, each optional.
	 */
	public void SearchGroups(boolean isSegments, boolean isLocation,
			boolean isOpenSearch, ArrayList<String> segmentsIdsList,
			double locationLat, double locationLong, String openText, boolean isSaveTheSearch) {
		mLoggingUtils.logI("isSegments: " + isSegments + ", isLocation: "
				+ isLocation + ", isOpenSearch: " + isOpenSearch
				+ ", segmentsIdsList: " + segmentsIdsList + ", locationLat: "
				+ locationLat + ". locationLong: " + locationLong
				+ ", openText: " + openText + ", isSaveTheSearch: " + isSaveTheSearch);

		mModelData.fireUpdateChange(Constants.UIActions.uiaSearching);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("searchSegments", isSegments);
		params.put("searchLocation", isLocation);
		params.put("searchWords", isOpenSearch);
		params.put("isSave", isSaveTheSearch);

		if (isSegments) {
			params.put("segmentsIdList", segmentsIdsList);
		}

		if (isLocation) {
			params.put("theLocationLat", locationLat);
			params.put("theLocationLong", locationLong);
		}

		if (isOpenSearch) {
			params.put("theOpenText", openText);
		}

		ParseCloud.callFunctionInBackground("searchForGroups", params,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> results,
							ParseException ex) {
						mLoggingUtils.logD("");
						if (ex == null) {
							HashMap<String, Object> resultMap = results;

							mLoggingUtils.logI("got results");
							// Both result lists are cleared first, so a key missing from the reply
							// leaves that list empty rather than stale.
							mModelData.getSearchResultsAllGroups().clear();
							mModelData.getSearchResultsMyGroups().clear();

							// all groups results
							if (resultMap.get("allGroups") != null) {
								ArrayList<ParseObject> allGroups = 
										(ArrayList<ParseObject>) resultMap.get("allGroups");
								mLoggingUtils.logI("got " + allGroups.size()
										+ " results that are all groups");
								mModelData.getSearchResultsAllGroups().addAll(
										allGroups);
							} else {
								mLoggingUtils.logW("no results for all groups");
							}

							// my groups results
							if (resultMap.get("myGroups") != null) {
								ArrayList<ParseObject> myGroups = 
										(ArrayList<ParseObject>) resultMap
										.get("myGroups");
								mLoggingUtils.logI("got " + myGroups.size()
										+ " results that are my groups");
								mModelData.getSearchResultsMyGroups().addAll(
										myGroups);
							} else {
								mLoggingUtils.logI("no result for my groups");
							}

							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaGroupSearchingFinished,
											true);
						} else {
							mLoggingUtils.logE("error getting search results with: "
									+ ex.getMessage());
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaGroupSearchingFinished,
											false);
						}

					}
				});
	}

	/**
	 * Deletes all stored messages of a group; the in-memory lists are not changed.
	 */
	public void deleteGroupMessages(String aGroupID) {
		dbLogic.deleteGroupMessages(aGroupID);
	}

	/**
	 * Deletes one stored message by server id and tells listeners so the screen can reload.
	 */
	public void deleteMessage(String messaegObjectId) {
		dbLogic.deleteMessage(messaegObjectId);
		mModelData.fireUpdateChange(Constants.UIActions.uiaMessageDeleted, true);
	}	

	/**
	 * Joins a group through the joinGroup cloud function, sending analytics events for start,
	 * success and failure. On success the group's all-groups copy is removed from the database and
	 * memory and the joined group is stored as one of my groups. Two known error codes are
	 * reported as success with joinGroupResult 1 or 2; other failures report false.
	 */
	public void joinGroup(final String aGroupID) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("groupID", aGroupID);

		mModelData.fireUpdateChange(Constants.UIActions.uiaJoiningGroup);
		
		// Analytics event, sent before the cloud call; it does not affect the join.
		mApp.getEasyTracker().send(MapBuilder
			      .createEvent("createGroup",            		// Event category (required)
			                   "modelLogic",          			// Event action (required)
			                   "start",  				        // Event label
			                   1l)               				// Event value
			      .build());		
		
		ParseCloud.callFunctionInBackground("joinGroup", params,
				new FunctionCallback<HashMap<String, Object>>() {

					@SuppressWarnings("boxing")
					@Override
					public void done(HashMap<String, Object> params,
							ParseException ex) {
						Intent intentResult = new Intent();
						
						if (ex == null) {						
							
							mApp.getEasyTracker().send(MapBuilder
								      .createEvent("createGroup",           			// Event category (required)
								                   "modelLogic",          			// Event action (required)
								                   "success",  				        	// Event label
								                   1l)               				// Event value
								      .build());
							
							ParseObject userGroupObject = (ParseObject) params
									.get("theUserGroup");
							ParseObject groupParseObject = (ParseObject) params
									.get("theGroup");

							GroupObject groupObject = GroupObject.fromParseObject(groupParseObject,
									GroupObject.GroupType.MY_GROUPS);
							groupObject.setUserName(userGroupObject.getString("userName"));
							// Unlike createNewPrivateGroup, the icon index is not copied from the
							// user-group record here.
							groupObject.setJoinTimeMS(userGroupObject.getCreatedAt().getTime());
							
							//deleete record with the same group id from DB
							dbLogic.deleteGroup(aGroupID);							
							
							//remove usergroup from all groups in model
							int numOfAllGroupItems = mModelData.getAllGroupsObjects().size();
							for(int allGroupsIndex=0;allGroupsIndex<numOfAllGroupItems;allGroupsIndex++) {
								GroupObject allGroupObject = mModelData.getAllGroupsObjects().get(allGroupsIndex);
								if(allGroupObject.getGroupId().equals(aGroupID)) {
									// Removing by object then breaking right away means the
									// shortened list is never read at an index past its end.
									mModelData.getAllGroupsObjects().remove(allGroupObject);
									break;
								}
							}
							addGroup(groupObject);	
								
							intentResult.putExtra("joinGroupResult", 0);
							intentResult.putExtra("joinGroupId", groupObject.getGroupId());
							intentResult.putExtra("joinGroupName", groupObject.getGroupName());

							mModelData.fireUpdateChange(
									Constants.UIActions.uiaJoiningGroupFinished,
									true, intentResult);
						} else {
							
							mApp.getEasyTracker().send(MapBuilder
								      .createEvent("createGroup",            			// Event category (required)
								                   "modelLogic",          				// Event action (required)
								                   "fail",  				        	// Event label
								                   1l)               					// Event value
								      .build());								

							String msg = ex.getMessage();
							JSONObject msgJSON = null;
							int code = -1;
							try {
								msgJSON = new JSONObject(msg);
								code = msgJSON.getInt("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Reaching this branch means the message parsed as JSON, so msgJSON is
							// set; the group id and name come from the error body and default to
							// empty strings if missing.
							if (code == 143) {
								mLoggingUtils.logW("user already joined to group "
										+ aGroupID);
								String groupId = "";
								String groupName = "";
								try {
									groupId = msgJSON.getString("groupId");
									groupName = msgJSON.getString("groupName");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Result 1 is still reported with the success flag true, so the
								// screen can open the group the user already belongs to.
								intentResult.putExtra("joinGroupResult", 1);
								intentResult.putExtra("joinGroupId", groupId);
								intentResult.putExtra("joinGroupName", groupName);								
								mModelData
										.fireUpdateChange(
												Constants.UIActions.uiaJoiningGroupFinished,
												true, intentResult);
							} else if (code == 142) {
								mLoggingUtils.logW("user is banned from group " + aGroupID);
								// Result 2 is also reported with the success flag true, with no
								// group id or name.
								intentResult.putExtra("joinGroupResult", 2);
								mModelData.fireUpdateChange(
										Constants.UIActions.uiaJoiningGroupFinished,
										true, intentResult);
							} else {
								mModelData
										.fireUpdateChange(
												Constants.UIActions.uiaJoiningGroupFinished,
												false);
								mLoggingUtils.logE("error joining group "
										+ aGroupID + " with " + ex.getMessage());
							}
						}
					}
				});
	}

	/**
	 * Integer average of messagePerTime over a list of groups; a null or empty list gives 0.
	 * Example: values 3, 4 and 6 sum to 13, and 13 / 3 truncates to 4.
	 */
	private int getAverageHotness(List<ParseObject> groupObjectList) {
		int averageHotness = 0;
		if(groupObjectList != null && groupObjectList.size()>0) {
			mLoggingUtils.logI("calculating avrage of " + groupObjectList.size() + " objects");
			int hotnessSum = 0;
			for (int currentIndex = 0; currentIndex < groupObjectList.size(); currentIndex++) {
				if (groupObjectList.get(currentIndex) != null) {
					int currentHotness = groupObjectList.get(currentIndex).getInt(
							"messagePerTime");
					hotnessSum = hotnessSum + currentHotness;
				} else {
					mLoggingUtils.logW("group is null");
				}
			}
			// Integer division drops the fraction; the divisor is the list size.
			averageHotness = hotnessSum / groupObjectList.size();
			mLoggingUtils.logI("avrage messages per time is " + averageHotness);
		}
		return averageHotness;
	}

	/**
	 * Integer average of numberOfUsers, computed like getAverageHotness. The list itself must not
	 * be null, since only its size is checked. Example: sizes 10 and 15 give 25 / 2 = 12.
	 */
	private int getAverageGroupSize(List<ParseObject> groupObjectList) {
		int averageGroupSize = 0;

		if (groupObjectList.size() > 0) {
			mLoggingUtils.logI("calculating avrage of " + groupObjectList.size() + " objects");
			int sizeSum = 0;

			for (int currentIndex = 0; currentIndex < groupObjectList.size(); currentIndex++) {
				if (groupObjectList.get(currentIndex) != null) {
					int currentSize = groupObjectList.get(currentIndex).getInt("numberOfUsers");
					sizeSum = sizeSum + currentSize;
				} else {
					mLoggingUtils.logW("groupObject is null");
				}
			}
			averageGroupSize = sizeSum / groupObjectList.size();
			mLoggingUtils.logI("avrage size is " + averageGroupSize);
		}
		return averageGroupSize;
	}

	/**
	 * Loads system segments sorted by name into the segments list once. It returns true when they
	 * were already loaded, and false when a fetch has just been started, whose result arrives as
	 * uiaGotSystemSegmentsFromParse.
	 */
	public boolean GetSystemSegmentsFromParseToModel() {
		
		boolean isDataAlreadyHere = mModelData.isGotSystemSegmentsFromParse();
		
		if(!isDataAlreadyHere) {
			ParseQuery<ParseObject> segments = ParseQuery.getQuery("Segments");
			segments.whereEqualTo("isSystemSegment", true);
			segments.orderByAscending("segmentName");
	
			segments.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> systemSegments, ParseException ex) {
					if(ex==null) {
						
						mLoggingUtils.logI("got " + systemSegments.size() + " system segments from server");
						
						int aSize = systemSegments.size();
						
						for(int currentObject=0;currentObject<aSize;currentObject++) {
							String name = systemSegments.get(currentObject).getString("segmentName");
							String id = systemSegments.get(currentObject).getObjectId();
							
							SegmentObject newSegmentObject = new SegmentObject(name,id);
							// Segments are appended, so the list is expected to be empty before
							// the first successful load.
							mModelData.getSegmentsList().add(newSegmentObject);
						}
						// The loaded flag is set only on success, so after an error the next call
						// fetches again.
						mModelData.setGotSystemSegmentsFromParse(true);
						mModelData.fireUpdateChange(Constants.UIActions.uiaGotSystemSegmentsFromParse, true);
					} else {
						mLoggingUtils.logE("Error getting system segments from parse with message: " + ex.getMessage());
						mModelData.fireUpdateChange(Constants.UIActions.uiaGotSystemSegmentsFromParse, false);
					}
				}
			});
		} else {
			mLoggingUtils.logI("Got segments already");
		}
		return isDataAlreadyHere;
	}
	
	/**
	 * Appends stored all groups, my groups and private groups to their model lists and rebuilds
	 * the private map. The lists are not cleared, so calling this again would add the same groups
	 * twice.
	 */
	public void loadGroupsDataFromDatabase() {
		
		ArrayList<GroupObject> groupObjects = dbLogic.getGroups(GroupObject.GroupType.ALL_GROUPS, false);
		mModelData.getAllGroupsObjects().addAll(groupObjects);
		mLoggingUtils.logI("Loaded " + groupObjects.size() + " groups to ALL groups");
		
		groupObjects = dbLogic.getGroups(GroupObject.GroupType.MY_GROUPS, false);
		mModelData.getMyGroupsObjects().addAll(groupObjects);
		mLoggingUtils.logI("Loaded " + groupObjects.size() + " groups to MY groups");
		
		groupObjects = dbLogic.getGroups(GroupObject.GroupType.MY_GROUPS, true);
		mModelData.getMyPrivateGroupsObjects().addAll(groupObjects);
		mLoggingUtils.logI("Loaded " + groupObjects.size() + " groups to MY private groups");
		
		//create the private groups hash map
		createPrivateGroupsHashMap();
	}

	/**
	 * Appends the stored notifications to the model list without clearing it first.
	 */
	public void loadNotificationsDataFromDatabase() {
		ArrayList<NotificationObject> notificationObjects = dbLogic.getNotifications();
		mModelData.getNotificationsList().addAll(notificationObjects);
		mLoggingUtils.logI("Loaded " + notificationObjects.size() + " notifications to notification model data");
	}

	/**
	 * Looks a group up by id in my groups, then in private groups; all groups are not searched,
	 * and null is returned when neither list has it.
	 */
	public GroupObject getGroupObject(String groupId) {
		GroupObject relevantGroupObject = null;
		boolean foundGroup = false;
		
		int groupsListSize = mModelData.getMyGroupsObjects().size();
		for(int groupIndex=0;groupIndex<groupsListSize;groupIndex++){
			GroupObject groupObject = mModelData.getMyGroupsObjects().get(groupIndex);
			if(groupObject.getGroupId().equals(groupId)) {
				foundGroup=true;
				relevantGroupObject = groupObject;
				break;
			}
		}
		
		if(!foundGroup) {
			groupsListSize = mModelData.getMyPrivateGroupsObjects().size();
			for(int groupIndex=0;groupIndex<groupsListSize;groupIndex++){
				GroupObject groupObject = mModelData.getMyPrivateGroupsObjects().get(groupIndex);
				if(groupObject.getGroupId().equals(groupId)) {
					relevantGroupObject = groupObject;
					return relevantGroupObject;
				}
			}		
		}
		
		return relevantGroupObject;
	}	
	
	/**
	 * Bans several members: the object ids of the selected user-group rows are sent to
	 * banFromGroup in one call.
	 */
	public void banUsers(ArrayList<ParseObject> selectedUsersGroups) {

		ArrayList<String> theUsersToBan = new ArrayList<String>();
		
		for (int currentUserGroupIndex = 0; currentUserGroupIndex < selectedUsersGroups
				.size(); currentUserGroupIndex++) {
			ParseObject currentUserGroupObject = selectedUsersGroups
					.get(currentUserGroupIndex);
			String objId = currentUserGroupObject.getObjectId();
			theUsersToBan.add(objId);
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userToBan", theUsersToBan);

		ParseCloud.callFunctionInBackground("banFromGroup", params,
				new FunctionCallback<ParseObject>() {
					@Override
					public void done(ParseObject groupObject,
							ParseException ex) {
						if (ex == null) {

							mLoggingUtils.logI("");
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaBanUsers, true);
						} else {
							mLoggingUtils.logE("error banning users from group");
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaBanUsers, false);
						}
					}
				});
	}
	
	/**
	 * Single-member form of banUsers, wrapping the one user-group id in a list for the same cloud
	 * call.
	 */
	public void banUsers(String selectedUsersGroup) {
		
		ArrayList<String> theUsersToBan = new ArrayList<String>();
		theUsersToBan.add(selectedUsersGroup);
		
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userToBan", theUsersToBan);
		
		ParseCloud.callFunctionInBackground("banFromGroup", params,
				new FunctionCallback<ParseObject>() {
					@Override
					public void done(ParseObject groupObject,
							ParseException ex) {
						if (ex == null) {
							
							mLoggingUtils.logI("");
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaBanUsers, true);
						} else {
							mLoggingUtils.logE("error banning users from group");
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaBanUsers, false);
						}
					}
				});
	}	
	
	/**
	 * Lifts bans in the currently open chat group; the list the cloud function returns is passed
	 * on under bannedUsers.
	 */
	public void unBanUsers(ArrayList<String> usersToUnBan) {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("usersId", usersToUnBan);
		params.put("groupId", mModelData.getCurrentChatGroupId());

		ParseCloud.callFunctionInBackground("unBanFromGroup", params,
				new FunctionCallback<ArrayList<ParseObject>>() {
					@Override
					public void done(ArrayList<ParseObject> bannedUsers,
							ParseException ex) {
						if(ex == null) {
							Intent data = new Intent();
							data.putExtra("bannedUsers", bannedUsers);

							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaUnBannedUsers,
											true, data);
						} else {
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaUnBannedUsers,
											false);
						}
					}
				});
	}

	/**
	 * Blocks the given users within the currently open chat group through blockUsers.
	 */
	public void blockUsers(ArrayList<String> usersToBlock) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("usersId", usersToBlock);		
		params.put("theGroupId", mModelData.getCurrentChatGroupId());

		ParseCloud.callFunctionInBackground("blockUsers", params,
				new FunctionCallback<ParseObject>() {
					@Override
					public void done(ParseObject myUserGroup,
							ParseException ex) {
						mLoggingUtils.logI("");
						if (ex == null) {
							mLoggingUtils.logI("success blocking users");							
							
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaBlockedUsers,
											true);
						} else {
							mLoggingUtils.logE("error blocking users");
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaBlockedUsers,
											false);
						}
					}
				});
	}			
	
	/**
	 * Reverses blockUsers for the given users in the currently open chat group.
	 */
	public void unBlockUsers(ArrayList<String> usersToUnBlock) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theGroupId", mModelData.getCurrentChatGroupId());
		params.put("usersId", usersToUnBlock);

		ParseCloud.callFunctionInBackground("unBlockUsers", params,
				new FunctionCallback<ParseObject>() {
					@Override
					public void done(ParseObject myUserGroup,
							ParseException ex) {
						if (ex == null) {
							mLoggingUtils.logI("unblocked user success");
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaUnBlockedUsers,
											true);
						} else {
							mLoggingUtils.logE("unblocked user error: " + ex.getMessage());
							mModelData
									.fireUpdateChange(
											Constants.UIActions.uiaUnBlockedUsers,
											false);
						}
					}
				});
	}	
	
	/**
	 * Fetches the blocked users of a group and passes them to listeners under blockedUsers.
	 */
	public void getBlockedUsers(String groupId) {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("groupId", groupId);
		
		ParseCloud.callFunctionInBackground("getBlockedUsers", params, new FunctionCallback<ArrayList<ParseObject>>() {
			
			@Override
			public void done(ArrayList<ParseObject> blockedUsers, ParseException ex) {
				if(ex == null) {
					mLoggingUtils.logI("got " + blockedUsers.size() + " blocked users");
					
					Intent data = new Intent();
					data.putExtra("blockedUsers", blockedUsers);
	
					mModelData
							.fireUpdateChange(
									Constants.UIActions.uiaGotBlockedUsers,
									true, data);					
				} else {
					mLoggingUtils.logE("error getting blocked users");
					mModelData
							.fireUpdateChange(
									Constants.UIActions.uiaGotBlockedUsers,
									false);				
				}
			}
		});
	}	
	
	/**
	 * Toggles a like: when isUserLikeMessage is true the user already likes the message, so
	 * dislikeMessage is called; otherwise likeMessage. The reply's likers list decides the
	 * reported state, so the screen shows what the server holds. One error code is passed as
	 * likeError; other errors send a null Intent.
	 */
	public void likeMessage(final String messageId, boolean isUserLikeMessage) {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("messageId", messageId);
		
		String functionName = isUserLikeMessage ? "dislikeMessage" : "likeMessage";
		mLoggingUtils.logI("likeMessage function: " + functionName);
		ParseCloud.callFunctionInBackground(functionName, params, new FunctionCallback<ParseObject>() {

			@Override
			public void done(ParseObject theMessageObject, ParseException ex) {
				if(ex == null) {
					
					boolean userLikedMessage = false;
					
					Intent data = new Intent();
					List<Object> usersLikers = theMessageObject.getList("likers");
					// Membership of the user's id in the returned likers gives the final liked
					// state, rather than assuming the toggle took effect.
					if(usersLikers.contains(mModelData.getMe().getObjectId())) {
						userLikedMessage = true;
					}
					data.putExtra("userLikedMessage", userLikedMessage);
					data.putExtra("like__theMessage", theMessageObject.getObjectId());

					mModelData.fireUpdateChange(Constants.UIActions.uiaLikeMessage, true, data);
				} else {
					Intent data = null;
					String msg = ex.getMessage();
					int code = -1;
					try {
						JSONObject msgJSON = new JSONObject(msg);
						code = msgJSON.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(code == 146) {
						data = new Intent();
						data.putExtra("likeError", code);
					} 
					
					mModelData.fireUpdateChange(Constants.UIActions.uiaLikeMessage, false, data);
				}
			}
		});
	}

	/**
	 * Marks a group's stored messages as seen, which lowers its unseen count to zero.
	 */
	public void markGroupMessagesAsSeen(String groupId) {
		dbLogic.markGroupMessagesAsSeen(groupId);
	}

	public int getNumOfGroupUnseenMessages(String groupId) {
		return dbLogic.getNumOfGroupUnseenMessages(groupId);
	}
	
	/**
	 * Sums unseen messages over all private groups, with one database count per group. Example:
	 * three groups with 0, 2 and 5 unseen give 7.
	 */
	public int getNumOfPrivateGroupsUnseenMessages() {
		ArrayList<GroupObject> groupObjects = mModelData.getMyPrivateGroupsObjects();
		
		int totalUnseenMessages = 0;
		for(int index=0;index<groupObjects.size();index++) {
			GroupObject groupObject = groupObjects.get(index);
			totalUnseenMessages = totalUnseenMessages + dbLogic.getNumOfGroupUnseenMessages(groupObject.getGroupId());
		}
		
		return totalUnseenMessages;
	}

	public GroupMessage getLastGroupMessage(String groupId) {
		return dbLogic.getLastGroupMessage(groupId);
	}

	/**
	 * Read and cleared by the send success callback to decide whether to send again.
	 */
	public boolean isPendingSendingMessages() {
		return pendingSendingMessages;
	}

	public void setPendingSendingMessages(boolean value) {
		mLoggingUtils.logI("new value: " + value);
		pendingSendingMessages = value;
	}

	/**
	 * Checked by triggerSendMessages to decide whether to start a batch or only mark one pending.
	 */
	public boolean isMessageSendingIsInAction() {
		return messageSendingIsInAction;
	}

	public void setMessageSendingIsInAction(boolean value) {
		mLoggingUtils.logI("new value: " + value);
		messageSendingIsInAction = value;
	}

	/**
	 * Renames the user within a group in the database, then in memory, searching my groups first
	 * and private groups second; the all-groups list is not updated.
	 */
	public void changeGroupUserName(String groupId, String userName) {
		dbLogic.changeGroupUserName(groupId, userName);
		
		boolean foundGroup = false;
		int groupsListSize = mModelData.getMyGroupsObjects().size();
		for(int groupIndex=0;groupIndex<groupsListSize;groupIndex++) {
			GroupObject groupObject = mModelData.getMyGroupsObjects().get(groupIndex);
			if(groupObject.getGroupId().equals(groupId)) {
				groupObject.setUserName(userName);
				foundGroup = true;
				break;
			}
		}
			
		if(!foundGroup) {
			groupsListSize = mModelData.getMyPrivateGroupsObjects().size();
			for(int groupIndex=0;groupIndex<groupsListSize;groupIndex++) {
				GroupObject groupObject = mModelData.getMyPrivateGroupsObjects().get(groupIndex);
				if(groupObject.getGroupId().equals(groupId)) {
					groupObject.setUserName(userName);
					break;
				}
			}					
		}
	}
	
	/**
	 * Same lookup order as changeGroupUserName, applied to the icon index.
	 */
	public void changeGroupIconIndex(String groupId, int aIconIndex) {
		// Stored first, then mirrored into the first matching in-memory group.
		dbLogic.changeGroupIconIndex(groupId, aIconIndex);
		
		boolean foundGroup = false;
		int groupsListSize = mModelData.getMyGroupsObjects().size();
		for(int groupIndex=0;groupIndex<groupsListSize;groupIndex++) {
			GroupObject groupObject = mModelData.getMyGroupsObjects().get(groupIndex);
			if(groupObject.getGroupId().equals(groupId)) {
				groupObject.setIconIndex(aIconIndex);
				foundGroup = true;
				break;
			}
		}
			
		if(!foundGroup) {
			groupsListSize = mModelData.getMyPrivateGroupsObjects().size();
			for(int groupIndex=0;groupIndex<groupsListSize;groupIndex++) {
				GroupObject groupObject = mModelData.getMyPrivateGroupsObjects().get(groupIndex);
				if(groupObject.getGroupId().equals(groupId)) {
					groupObject.setIconIndex(aIconIndex);
					break;
				}
			}					
		}
	}

	/**
	 * Adds or removes a user id in a message's likes in the database, then in the first matching
	 * message of the chat list and of the coupons list. In the chat list an add is skipped when
	 * the id is already present; removal deletes one occurrence.
	 */
	public void updateLikeForMessage(String messageId, String userObjectId, boolean add) {
		dbLogic.updateLikeForMessage(messageId, userObjectId, add);
		
		int chatMessagesSize = mModelData.getChatMessages().size();
		for(int messagesIndex = 0;messagesIndex<chatMessagesSize;messagesIndex++) {
			GroupMessage groupMessage = mModelData.getChatMessages().get(messagesIndex);
			if(groupMessage.getObjectId().equals(messageId)) {
				if(add) {
					if(!groupMessage.getLikeIds().contains(userObjectId)) {
						groupMessage.getLikeIds().add(userObjectId);
					}
				} else {
					groupMessage.getLikeIds().remove(userObjectId);
				}
				break;
			}
		}
		
		int coupnsMessagesSize = mModelData.getCouponsMessages().size();
		for(int messagesIndex = 0;messagesIndex<coupnsMessagesSize;messagesIndex++) {
			GroupMessage groupMessage = mModelData.getCouponsMessages().get(messagesIndex);
			if(groupMessage.getObjectId().equals(messageId)) {
				if(add) {
					groupMessage.getLikeIds().add(userObjectId);
				} else {
					groupMessage.getLikeIds().remove(userObjectId);
				}
				break;
			}
		}		
	}

	/**
	 * Returns the database's array of new message counts; its layout is defined by DBLogic.
	 */
	public int[] getNumOfNewMessages() {
		return dbLogic.getNumOfNewMessages();
	}

	/**
	 * Reloads the current user from the _User class by object id and replaces ModelData's copy, so
	 * fields changed on the server show up. With no stored id only an error is logged and no event
	 * fires.
	 */
	public void updateMeUserFromParse() {
		String myObjectId = mModelData.getMe().getObjectId();
		if(myObjectId != null && !myObjectId.isEmpty()) {
			
			ParseQuery<ParseObject> queryForMeUser = ParseQuery.getQuery("_User");
			queryForMeUser.getInBackground(myObjectId, new GetCallback<ParseObject>() {
				
				@Override
				public void done(ParseObject theUser,ParseException ex) {
					if(ex==null){
						mLoggingUtils.logI("got user " + theUser.getObjectId() + " from parse");
						mModelData.setMe((ParseUser)theUser);
						mModelData.fireUpdateChange(Constants.UIActions.uiaUserDataUpdatedFromParse, true);
					} else {
						mLoggingUtils.logE("error getting me user from parse");
						mModelData.fireUpdateChange(Constants.UIActions.uiaUserDataUpdatedFromParse, false);
					}
				}
			});
		} else {
			mLoggingUtils.logWTF("NO USER ?!");
		}
	}
	
	/**
	 * Shows cached statistics first, then refreshes them. Listeners get uiaGotStats right away
	 * with the stored values and no extras, and on success a second time with the new values as
	 * extras, which are also saved for next time.
	 */
	public void getStatsFromParse() {
		
		int numOfUsers = PreferenceUtils.getSingletonObject(mModelData.getContext()).GetIntFromSharedPrefs("stats_NumOfUsers");
		int numOfGroups = PreferenceUtils.getSingletonObject(mModelData.getContext()).GetIntFromSharedPrefs("stats_NumOfGroups");
		int numOfGroupsNearby = PreferenceUtils.getSingletonObject(mModelData.getContext()).GetIntFromSharedPrefs("stats_NumOfGroupsNearby");
		
		//set saved data to model data
		mModelData.setmNumOfUsers(numOfUsers);
		mModelData.setmNumOfChats(numOfGroups);
		mModelData.setmNumOfChatsNearby(numOfGroupsNearby);
		// The first event comes from stored preferences, so the screen shows numbers before the
		// network answers; on the very first run those are the preference defaults.
		mModelData.fireUpdateChange(Constants.UIActions.uiaGotStats, true);		
		
		

		HashMap<String, Object> params = new HashMap<String, Object>();
		
		ParseCloud.callFunctionInBackground("getStats", params, new FunctionCallback<HashMap<String, Integer>>() {
			
			@Override
			public void done(HashMap<String, Integer> returnParams, ParseException ex) {
				if(ex == null) {
					mLoggingUtils.logI("got stats from parse");
					
					// Each value is unboxed from the map, so all three keys must be present in the
					// reply.
					int numOfUsers = returnParams.get("numberOfUsers");
					int numOfGroups = returnParams.get("numberOfGroups");
					int numOfGroupsNearby = returnParams.get("numberOfGroupsNearby");
					
					mModelData.setmNumOfUsers(numOfUsers);
					mModelData.setmNumOfChats(numOfGroups);
					mModelData.setmNumOfChatsNearby(numOfGroupsNearby);
					
					PreferenceUtils.getSingletonObject(mModelData.getContext()).SaveIntToSharedPrefs("stats_NumOfUsers", numOfUsers);
					PreferenceUtils.getSingletonObject(mModelData.getContext()).SaveIntToSharedPrefs("stats_NumOfGroups", numOfGroups);
					PreferenceUtils.getSingletonObject(mModelData.getContext()).SaveIntToSharedPrefs("stats_NumOfGroupsNearby", numOfGroupsNearby);
					
					Intent data = new Intent();
					data.putExtra("numOfUsers", numOfUsers);
					data.putExtra("numOfGroups", numOfGroups);
					data.putExtra("numOfGroupsNearby",numOfGroupsNearby);
					
					mModelData.fireUpdateChange(Constants.UIActions.uiaGotStats, true, data);
				} else {
					mModelData.fireUpdateChange(Constants.UIActions.uiaGotStats, false);
					mLoggingUtils.logE("error getting stats from parse");
				}
			}
		});
	}

	/**
	 * Fetches a group's segments through getUnansweredGroupSegments and passes four lists to
	 * listeners. A successful call with a null result fires no event at all.
	 */
	public void getGroupSegments(String groupId) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theGroup", groupId);

		ParseCloud.callFunctionInBackground("getUnansweredGroupSegments", params, new FunctionCallback<HashMap<String, Object>>() {

			@Override
			public void done(HashMap<String, Object> params, ParseException ex) {
				if (ex == null) {
					if (params != null) {
						ArrayList<ParseObject> answeredSegments = (ArrayList<ParseObject>) params.get("theAnsweredSegments");
						ArrayList<ParseObject> unAnsweredSegments = (ArrayList<ParseObject>) params.get("theUnAnsweredSegments");
						ArrayList<ParseObject> theAnsweres = (ArrayList<ParseObject>) params.get("theAnswers");
						ArrayList<ParseObject> allSegments = (ArrayList<ParseObject>) params.get("allSegments");


						// Only the log message depends on whether there are unanswered segments;
						// the event is the same either way.
						if (unAnsweredSegments.size() > 0) {
							mLoggingUtils.logI("answered " + answeredSegments.size() + " segments...got " + unAnsweredSegments.size() + " segments to answer");
						} else {
							mLoggingUtils.logI("answered " + answeredSegments.size() + " segments...no new segments to answer");
						}

						Intent data = new Intent();
						data.putExtra("theAnsweredSegments", answeredSegments);
						data.putExtra("theUnAnsweredSegments",unAnsweredSegments);
						data.putExtra("theAnsweres", theAnsweres);
						data.putExtra("allSegments", allSegments);

						mModelData.fireUpdateChange(Constants.UIActions.uiaGotGroupSegments, true, data);
					}
				} else {
					mLoggingUtils.logE(ex.getMessage());
					mModelData.fireUpdateChange(Constants.UIActions.uiaGotGroupSegments, false);
				}
			}
		});
	}

	/**
	 * Fetches a user's info through getUserInfo. One error code means the user does not share
	 * info: it is sent as userInfo with the username taken from the error body, under the failure
	 * flag.
	 */
	public void getUserInfo(String userId) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theUserId", userId);

		ParseCloud.callFunctionInBackground("getUserInfo", params, new FunctionCallback<HashMap<String, Object>>() {

			@Override
			public void done(HashMap<String, Object> resultMap, ParseException ex) {
				if (ex == null) {
					Intent data = new Intent();
					// The map extra is added only when the reply is not null, so listeners must
					// allow for it to be missing.
					if (resultMap != null) {
						data.putExtra("theMap", resultMap);
					}
					mModelData.fireUpdateChange(Constants.UIActions.uiaGotUserInfo, true, data);
				} else {
					String msg = ex.getMessage();
					JSONObject msgJSON = null;
					int code = -1;
					try {
						msgJSON = new JSONObject(msg);
						code = msgJSON.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (code == 149) {

						mLoggingUtils.logI("user is not sharing info");

						String username = "";
						try {
							username = msgJSON.getString("username");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Intent data = new Intent();
						data.putExtra("userInfo", 149);
						data.putExtra("username", username);

						mModelData.fireUpdateChange(Constants.UIActions.uiaGotUserInfo, false, data);
					} else {
						mLoggingUtils.logE(
								"error getting user info with " + ex.getMessage());
						mModelData.fireUpdateChange(Constants.UIActions.uiaGotUserInfo, false);
					}
				}
			}
		});
	}

	/**
	 * Sends phone numbers to inviteUsersToGroup; the outcome is only logged and no UI event fires.
	 */
	public void inviteUsersToGroup(ArrayList<String> phoneNumbers, String groupId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theGroup", groupId);
		params.put("phoneList", phoneNumbers);

		ParseCloud.callFunctionInBackground("inviteUsersToGroup", params, new FunctionCallback<Object>() {

			@Override
			public void done(Object result, ParseException ex) {
				if (ex == null) {
					mLoggingUtils.logI("Invited user success");
				} else {
					mLoggingUtils.logE("error inviting users with " + ex.getMessage());
				}
			}
		});
	}

	/**
	 * Asks the server to handle pending invitations. On success the preference records that this
	 * was done, and if the server reports a notification to collect, a notification fetch starts.
	 */
	public void handlePendingInvitations() {
		mLoggingUtils.logI("");
		HashMap<String, Object> params = new HashMap<String, Object>();

		ParseCloud.callFunctionInBackground("handleAllPendingInvitations", params, new FunctionCallback<Boolean>() {

			@Override
			public void done(Boolean hasNotificationToGet, ParseException ex) {
				if (ex == null) {
					mPreferenceUtils.setGetPendingInvitationsSent(true);
					// The Boolean reply is unboxed here, so the function must return a value
					// whenever it succeeds.
					if(hasNotificationToGet) {
						// get the notification
						getNotificationsFromParse(); 
					}
				} else {
					mLoggingUtils.logE("error handeling pending invitations");
				}
			}
		});
	}

	/**
	 * Reloads every stored custom message into the coupons list, then sorts it through the coupons
	 * adapter using its group comparator.
	 */
	public void prepareCustomMessages() {
		mModelData.getCouponsMessages().clear();
		ArrayList<GroupMessage> coupons = dbLogic.getAllCustomMessages();
		mModelData.getCouponsMessages().addAll(coupons);
		mModelData.getCouponsChatAdapter().sort(mModelData.getCouponsChatAdapter().groupComparator);
	}

	public int getNumOfCustomMessages() {
		return dbLogic.getNumOfCustomMessages();
	}

	/**
	 * Reads the active network from ConnectivityManager and stores the result in ModelData. Only
	 * the disconnected case fires uiaNetworkStateChanged; a connected result is stored without an
	 * event.
	 */
	public boolean checkConnectivity(Context context) {

		boolean connected = false;

		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			connected = true;
			mModelData.setConnectedToNetwork(true);
			mLoggingUtils.logI("we have internet!");

		} else {
			mModelData.setConnectedToNetwork(false);
			mModelData.fireUpdateChange(Constants.UIActions.uiaNetworkStateChanged);
			mLoggingUtils.logI("no internet");
		}
		return connected;
	}

	/**
	 * Searches groups around the current location within the radius set in AppConfiguration.
	 * Without a known location only an error is logged and no event fires.
	 */
	public void getGroupNearMe() {

		Location currentLocation = mModelData.getCurrentLocation();

		if (currentLocation != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("lat", currentLocation.getLatitude());
			params.put("long", currentLocation.getLongitude());
			params.put("radius", AppConfiguration.getSingletonObject().radiusToGetGroupsNearMeInKm);

			ParseCloud.callFunctionInBackground(
					"searchGroupsInLocation", params,
					new FunctionCallback<ArrayList<ParseObject>>() {

						@Override
						public void done(ArrayList<ParseObject> groups, ParseException ex) {
							mLoggingUtils.logD("");
							if (ex == null) {
								mLoggingUtils.logD("got " + groups.size() + " groups near me");
								// The result count is saved under the same key getStatsFromParse
								// reads, so the next stats screen shows this number before its own
								// fetch returns.
								mPreferenceUtils.SaveIntToSharedPrefs("stats_NumOfGroupsNearby", groups.size());
								
								Intent data = new Intent();
								data.putExtra("groupsInLocation", groups);

								mModelData.fireUpdateChange(
										Constants.UIActions.uiaGotGroupsNearMe,
										true, data);

							} else {
								mModelData.fireUpdateChange(
										Constants.UIActions.uiaGotGroupsNearMe,
										false);
							}
						}
					});

		} else {
			mLoggingUtils.logE("NO LOCATION");
		}
	}

	/**
	 * Same search as getGroupNearMe, but with explicit coordinates and radius, and reported as
	 * uiaGotGroupsInLocation.
	 */
	public void getGroupsInLocation(double aLat, double aLong, int aRadius) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("lat", aLat);
		params.put("long", aLong);
		params.put("radius", aRadius);

		ParseCloud.callFunctionInBackground("searchGroupsInLocation", params,
				new FunctionCallback<ArrayList<ParseObject>>() {

					@Override
					public void done(ArrayList<ParseObject> groups, ParseException ex) {
						mLoggingUtils.logD("");
						if (ex == null) {
							mLoggingUtils.logD("got " + groups.size() + " groups in location");
							mPreferenceUtils.SaveIntToSharedPrefs("stats_NumOfGroupsNearby", groups.size());
							
							Intent data = new Intent();
							data.putExtra("groupsInLocation", groups);

							mModelData.fireUpdateChange(
									Constants.UIActions.uiaGotGroupsInLocation,
									true, data);

						} else {
							mModelData.fireUpdateChange(
									Constants.UIActions.uiaGotGroupsInLocation,
									false);
						}
					}
				});
	}

	/**
	 * Stores whether the group shows notifications; only the database is changed.
	 */
	public void updateGroupSettings(String mCurrentGroupId, boolean checked) {
		dbLogic.updateGroupSettings(mCurrentGroupId, checked);
	}

	public boolean getGroupShowNotifications(String mCurrentGroupId) {
		return dbLogic.getGroupShowNotifications(mCurrentGroupId);
	}

	public boolean isPictureSendingIsInAction() {
		return pictureSendingIsInAction;
	}

	public void setPictureSendingIsInAction(boolean aPictureSendingIsInAction) {
		this.pictureSendingIsInAction = aPictureSendingIsInAction;
	}

	/**
	 * Removes a temporary user on the server; on success the stored temporary login id is cleared,
	 * and on failure it is kept.
	 */
	public void deleteUser(String userObjectId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userObjectId);


		ParseCloud.callFunctionInBackground("destroyTempUser", params,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object foreverNull, ParseException ex) {
						if(ex == null) {
							mLoggingUtils.logI("deleted temp user succesfully");
							mPreferenceUtils.SaveStringToSharedPrefs("tempLoginObjectId", "");
						} else {
							mLoggingUtils.logW("Temp user not deleted");
						}
					}
				});
	}

	public boolean isGetNotificationsIsInAction() {
		return getNotificationsIsInAction;
	}

	public void setGetNotificationsIsInAction(boolean getNotificationsIsInAction) {
		this.getNotificationsIsInAction = getNotificationsIsInAction;
	}

	public boolean isPendingGetNotifications() {
		return pendingGetNotifications;
	}

	public void setPendingGetNotifications(boolean value) {
		this.pendingGetNotifications = value;
	}

	/**
	 * Finds the current user's user-group row in one fixed group (the same id unsubscribe refuses)
	 * and saves its id, name, icon, admin and creator flags to preferences, plus a flag that it
	 * was found. If the query fails or finds no row, nothing is saved and no event fires.
	 */
	public void getLobbyUsergroupObjectId() {
		ParseQuery<ParseObject> queryUsersGroups= ParseQuery.getQuery("UsersGroups");
		ParseObject fakeGroupObject = ParseObject.createWithoutData("Groups","tyhlO1qDSS");
		ParseObject fakeUserObject = ParseObject.createWithoutData("_User",mModelData.getMe().getObjectId());
		queryUsersGroups.whereEqualTo("group", fakeGroupObject);
		queryUsersGroups.whereEqualTo("user", fakeUserObject);
		
		queryUsersGroups.getFirstInBackground(new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject lobbyUsergroup, ParseException ex) {
				if(ex == null && lobbyUsergroup!= null) {
					mLoggingUtils.logI("Got the lobby usergroup to shared preference");
					mPreferenceUtils.SaveStringToSharedPrefs("lobbyUserGroupObjectId",lobbyUsergroup.getObjectId());
					mPreferenceUtils.SaveStringToSharedPrefs("lobbyUsername",lobbyUsergroup.getString("userName"));
					mPreferenceUtils.SaveIntToSharedPrefs("lobbyIconIndex",lobbyUsergroup.getInt("iconIndex"));
					mPreferenceUtils.SaveBooleanToSharedPrefs("gotLobbyUserGroupObjectId", true);
					mPreferenceUtils.SaveBooleanToSharedPrefs("isLobbyAdmin", lobbyUsergroup.getBoolean("isAdmin"));
					mPreferenceUtils.SaveBooleanToSharedPrefs("isLobbyCreator", lobbyUsergroup.getBoolean("isCreator"));
					// the settings screen shows the lobby name and icon once they are known
					mModelData.fireUpdateChange(Constants.UIActions.uiaUserDataUpdatedFromParse, true);
					
				}
			}
		});
	}	
	
	/**
	 * Case-insensitive substring search of my groups by name or description. Example: "run"
	 * matches a group named "Running Club" or one whose description mentions "fun runs".
	 */
	public ArrayList<GroupObject> getMyGroupsByName(String name) {
		ArrayList<GroupObject> resultList = new ArrayList<GroupObject>();
		String lowerCaseName = name.toLowerCase();
		for (int currentGroupIndex = 0; currentGroupIndex < mModelData.getMyGroupsObjects().size(); currentGroupIndex++) { 
			GroupObject currentGroupObject = mModelData.getMyGroupsObjects().get(currentGroupIndex);
			
			if (currentGroupObject.getGroupName().toLowerCase().contains(lowerCaseName) ||
				currentGroupObject.getGroupDescription().toLowerCase().contains(lowerCaseName)){
				resultList.add(currentGroupObject);
			}			
		}		
		return resultList;
	}

	/**
	 * Case-insensitive substring search of private groups by name only; descriptions are not
	 * checked.
	 */
	public ArrayList<GroupObject> getMyPrivateGroupsByName(String name) { 
		ArrayList<GroupObject> resultList = new ArrayList<GroupObject>();
		String lowerCaseName = name.toLowerCase();
		for (int currentGroupIndex = 0; currentGroupIndex < mModelData.getMyPrivateGroupsObjects().size(); currentGroupIndex++) { 
			GroupObject currentGroupObject = mModelData.getMyPrivateGroupsObjects().get(currentGroupIndex);
			if (currentGroupObject.getGroupName().toLowerCase().contains(lowerCaseName)){
				resultList.add(currentGroupObject);
			}			
		}		
		return resultList;
	}	
	
	/**
	 * Same name-or-description search as getMyGroupsByName, limited to my groups marked closed.
	 */
	public ArrayList<GroupObject> getClosedGroupsByName(String name) {
		ArrayList<GroupObject> resultList = new ArrayList<GroupObject>();
		String lowerCaseName = name.toLowerCase();
		for (int currentGroupIndex = 0; currentGroupIndex < mModelData.getMyGroupsObjects().size(); currentGroupIndex++) {
			GroupObject currentGroupObject = mModelData.getMyGroupsObjects().get(currentGroupIndex);
			
			if(currentGroupObject.isClosedGroup()) { 
				if (currentGroupObject.getGroupName().toLowerCase().contains(lowerCaseName) ||
					currentGroupObject.getGroupDescription().toLowerCase().contains(lowerCaseName)){
					resultList.add(currentGroupObject);
				}			
			}			
		}		
		return resultList;
	}

	/**
	 * Same name-or-description search over the all-groups (suggested) list.
	 */
	public ArrayList<GroupObject> getSuggestedGroupsByName(String name) {
		ArrayList<GroupObject> resultList = new ArrayList<GroupObject>();
		String lowerCaseName = name.toLowerCase();
		for (int currentGroupIndex = 0; currentGroupIndex < mModelData.getAllGroupsObjects().size(); currentGroupIndex++) {
			GroupObject currentGroupObject = mModelData.getAllGroupsObjects().get(currentGroupIndex);
			
			if (currentGroupObject.getGroupName().toLowerCase().contains(lowerCaseName) ||
				currentGroupObject.getGroupDescription().toLowerCase().contains(lowerCaseName)){
				resultList.add(currentGroupObject);
			}			
		}		
		return resultList;
	}	
	
	/**
	 * Reads the display size once: -1 in either dimension means it has not been read yet, and
	 * later calls do nothing.
	 */
	public void getScreenSizeToModel() {
		if (mModelData.getScreenHeight() == -1
				|| mModelData.getScreenWidth() == -1) {
			mLoggingUtils.logI("getting device screen size");

			WindowManager wm = (WindowManager) mModelData.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			Display display = wm.getDefaultDisplay();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			mModelData.setScreenHeight(height);
			mModelData.setScreenWidth(width);

			mLoggingUtils.logI("screen size: w: " + mModelData.getScreenWidth() + ", h: " + mModelData.getScreenHeight());

		}
	}

	/**
	 * Deletes a message on the server first and only then from the local database, so a failed
	 * server call leaves the local copy in place and reports failure.
	 */
	public void deleteMessageFromGroupInParse(final String messageObjectId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("messageId", messageObjectId);

		ParseCloud.callFunctionInBackground("deleteMessage", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object foreverNull, ParseException ex) {
				if(ex == null) {
					deleteMessage(messageObjectId);
				} else {
					mLoggingUtils.logE("error sending delete gcm to group for message: " + messageObjectId);
					mModelData.fireUpdateChange(Constants.UIActions.uiaMessageDeleted, false);
				}
			}
		});
	}
	
	/**
	 * Asks blockFromLobby to block the user behind the given user-group record and reports the
	 * result.
	 */
	public void blockFromLobby(String userGroupId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userGroupId", userGroupId);
		
		ParseCloud.callFunctionInBackground("blockFromLobby", params, new FunctionCallback<Object>() {

			@Override
			public void done(Object foreverNull, ParseException ex) {
				if(ex == null) {
					mLoggingUtils.logI("blocked user success");
					mModelData.fireUpdateChange(Constants.UIActions.uiaBlockedUserFromLobby, true);
				}
				else {
					mLoggingUtils.logE("blocked user error");
					mModelData.fireUpdateChange(Constants.UIActions.uiaBlockedUserFromLobby, false);					
				}
			}
		});
	}	
	
	/**
	 * Refreshes the current user from the server and saves the isBlockedFromLobby flag to
	 * preferences. A failure is silent: no event and no change.
	 */
	public void updateLobbyBlockFromParse() {
		mModelData.getMe().fetchInBackground(new GetCallback<ParseUser>() {
			
			@Override
			public void done(ParseUser me, ParseException ex) {
				if(ex == null) {
					mModelData.setMe(me);
					mPreferenceUtils.SaveBooleanToSharedPrefs("isBlockedFromLobby", me.getBoolean("isBlockedFromLobby"));
					mLoggingUtils.logI("updated me object");
					mModelData.fireUpdateChange(Constants.UIActions.uiaBlockedInLobbyStateChanged);
				}
			}
		});
	}

	/**
	 * Stores fetched notifications and adds them to the front of the model list. The query returns
	 * newest first, so the loop runs from the end and each insert at index 0 leaves the list
	 * newest first. Example: results [N3, N2, N1] are inserted as N1, N2, then N3, giving [N3, N2,
	 * N1, older...]. The return value is how many of them were unseen.
	 */
	private class HandleGetNotificationsResult
			extends
			AsyncTask<List<ParseObject>, Void, Integer> {
		@Override
		protected Integer doInBackground(List<ParseObject>... params) {
			List<ParseObject> notificationsParseObjectsList = params[0];
			
			int numOfUnreadNotificationsToAdd = 0;
			
			for (int currentNotification = notificationsParseObjectsList.size()-1; currentNotification >= 0; currentNotification--) {
				NotificationObject aNotificationObject = new NotificationObject(
						notificationsParseObjectsList.get(currentNotification));
				
				if(!aNotificationObject.isSeen()) {
					numOfUnreadNotificationsToAdd++;
				}
				
				// Every fetched notification is stored; the next fetch starts after the newest
				// stored time, so these are not fetched again.
				dbLogic.addNotification(aNotificationObject);

				mModelData.getNotificationsList().add(0, aNotificationObject);
				
			}
			
			return numOfUnreadNotificationsToAdd;
		}

		/**
		 * Runs on the main thread: adds the new unread count to the stored total, releases the
		 * fetch lock, starts one pending fetch if any, and then reports the new count.
		 */
		@Override
		protected void onPostExecute(Integer numOfUnreadNotificationsToAdd) {
			
			mLoggingUtils.logI("had " + mPreferenceUtils.getNumberOfUnreadNotifications() + " unread notifications before call. adding " + numOfUnreadNotificationsToAdd);
			
			// The count is added to, not replaced, so unread notifications from earlier fetches
			// still count.
			mPreferenceUtils.setNumberOfUnreadNotifications(mPreferenceUtils.getNumberOfUnreadNotifications() + numOfUnreadNotificationsToAdd); 
			
			mLoggingUtils.logI("sharedPrefs now has unread notification count of: " + mPreferenceUtils.getNumberOfUnreadNotifications());
			
			Intent intent = new Intent();
			intent.putExtra("newNotifications", numOfUnreadNotificationsToAdd);
			
			// The lock must be released before the pending check; otherwise
			// getNotificationsFromParse would only set the pending flag again.
			setGetNotificationsIsInAction(false);
			
			if(isPendingGetNotifications()){
				mLoggingUtils.logI("There is a pending request for getNotifications");
				setPendingGetNotifications(false);
				getNotificationsFromParse();
			}
			
			mModelData.fireUpdateChange(
					Constants.UIActions.uiaGotNotifications,
					true,
					intent);
			super.onPostExecute(numOfUnreadNotificationsToAdd);
		}
	}	

	/**
	 * Replaces the all-groups list with suggested groups that are not already in my groups. It
	 * then rewrites the stored non-private all-groups rows to match, and records the fetch time.
	 * The list is built on the worker thread and put into the model on the main thread.
	 */
	private class HandleGetAllGroupsResults extends
			AsyncTask<ArrayList<ParseObject>, Void, String> {
		/**
		 * Built on the worker thread and handed to the model only in onPostExecute, so the shared
		 * list is replaced in one step on the main thread.
		 */
		private final ArrayList<GroupObject> mAllGroups = new ArrayList<GroupObject>();

		@Override
		protected String doInBackground(ArrayList<ParseObject>... params) {
			ArrayList<ParseObject> groupsArray = params[0];
			mLoggingUtils.logI("got " + groupsArray.size()
					+ " group from parse");
			// The averages cover every returned group, including those dropped below for already
			// being in my groups.
			mModelData.setAverageHotnessAllGroups(getAverageHotness(groupsArray));
			mModelData.setAverageSizeAllGroups(getAverageGroupSize(groupsArray));

			for (int allGroupsIndex = 0; allGroupsIndex < groupsArray.size(); allGroupsIndex++) {
				if (groupsArray.get(allGroupsIndex) != null) {
					// The search results will return "my" groups as well and we
					// are interested only in other groups
					GroupObject groupObject = GroupObject.fromParseObject(groupsArray
							.get(allGroupsIndex), GroupObject.GroupType.ALL_GROUPS);
					// The check reads my groups as they are at this moment, so a group joined
					// after this check can still appear in the suggestions.
					if (!isGroupInMyGroups(groupObject.getGroupId())) {
						mAllGroups.add(groupObject);
					} else {
						mLoggingUtils.logW("Group ("
								+ groupObject.getGroupId()
								+ ") already found in my groups");
					}
				} else {
					mLoggingUtils.logW("group is null");
				}
			}

			// persistency
			dbLogic.deleteGroups(GroupObject.GroupType.ALL_GROUPS, false);
			dbLogic.addGroups(mAllGroups);
			mPreferenceUtils.setLastAllGroupsFetchTimeMs((new Date()).getTime());			
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The clear and the addAll run together on the main thread, so the list seen by the
			// screens goes straight from old to new contents.
			mModelData.getAllGroupsObjects().clear();
			mModelData.getAllGroupsObjects().addAll(mAllGroups);
			mModelData.fireUpdateChange(
					Constants.UIActions.uiaAllGroupsRefreshed, true);
			super.onPostExecute(result);
		}
	}

	/**
	 * Rebuilds my groups from user-group records. Each record's group supplies the group data, and
	 * the record itself supplies the user name, icon, join time and notification setting. The lists
	 * are built on the worker thread and put into the model on the main thread.
	 */
	private class HandleGetMyGroupsResults extends
			AsyncTask<ArrayList<ParseObject>, Void, String> {
		/**
		 * The new my-groups list, built on the worker thread and swapped in on the main thread.
		 */
		private final ArrayList<GroupObject> mMyGroups = new ArrayList<GroupObject>();
		/**
		 * All-groups entries the user has joined since; they are removed from the all-groups list
		 * in onPostExecute.
		 */
		private final ArrayList<GroupObject> mJoinedFromAllGroups = new ArrayList<GroupObject>();

		@Override
		protected String doInBackground(ArrayList<ParseObject>... params) {
			ArrayList<ParseObject> myUserGroupsArray = params[0];
			ArrayList<ParseObject> myGroupsArray = new ArrayList<ParseObject>();

			// One group pointer per user-group record, kept in the same order, so index i in both
			// lists refers to the same membership, which the loop below relies on.
			for (int userGroupIndex = 0; userGroupIndex < myUserGroupsArray.size(); userGroupIndex++) {
				ParseObject myGroup = myUserGroupsArray.get(userGroupIndex)
						.getParseObject("group");

				myGroupsArray.add(myGroup);
			}

			mLoggingUtils.logI("got " + myGroupsArray.size()
					+ " my group from parse");
			mModelData.setAverageHotnessMyGroups(getAverageHotness(myGroupsArray));
			mModelData.setAverageSizeMyGroups(getAverageGroupSize(myGroupsArray));

			for (int myGroupsIndex = 0; myGroupsIndex < myGroupsArray.size(); myGroupsIndex++) {
				if (myGroupsArray.get(myGroupsIndex) != null) {
					GroupObject groupObject = GroupObject.fromParseObject(myGroupsArray.get(
							myGroupsIndex), GroupObject.GroupType.MY_GROUPS);
					groupObject
							.setUserName(myUserGroupsArray
									.get(myGroupsIndex)
									.getString(
											"userName"));
					groupObject
							.setIconIndex(myUserGroupsArray
									.get(myGroupsIndex)
									.getInt(
											"iconIndex"));
					groupObject.setJoinTimeMS(myUserGroupsArray.get(
									myGroupsIndex).getCreatedAt().getTime());
					// The per-membership notification setting comes from the user-group record's
					// getNotifications field.
					groupObject.setShowNotifications(myUserGroupsArray.get(myGroupsIndex)
							.getBoolean("getNotifications"));
					
					mMyGroups.add(groupObject);

					// if the group is found in all groups object then it needs
					// to be removed from there
					GroupObject testToSeeIfInAllGroups = FindGroupInAllGroups(groupObject.getGroupId());

					if (testToSeeIfInAllGroups != null) {
						mLoggingUtils
								.logW("Group ("
										+ groupObject.getGroupId()
										+ ") found in all groups - removeing it");
						// Only collected here; removal from the shared list waits for the main
						// thread.
						mJoinedFromAllGroups.add(testToSeeIfInAllGroups);

						//delete from DB
						dbLogic.deleteGroup(groupObject.getGroupId());
					}
				} else {
					mLoggingUtils.logW("group is null");
				}
			}

			// On the first successful load, the device subscribes to a push channel named "g_"
			// plus the group id for each of my groups; the preference is then cleared so this
			// happens once.
			boolean firstTimeGotMyGroups = PreferenceUtils.getSingletonObject(mModelData.getContext()).firstTimeGotMyGroups();
			if (firstTimeGotMyGroups) {
				mLoggingUtils.logI("This is the first time we get the myGroups, subscribing to channels");
				for (int myGroupsIndex = 0; myGroupsIndex < mMyGroups.size(); myGroupsIndex++) {
					GroupObject groupObject = mMyGroups.get(myGroupsIndex);
					String groupNameForChannelSubscription = "g_"
							+ groupObject.getGroupId();

					ParsePush.subscribeInBackground(groupNameForChannelSubscription);
				}
				PreferenceUtils.getSingletonObject(mModelData.getContext()).setFirstTimeGotMyGroups(false);
			}

			// persistency
			dbLogic.deleteGroups(GroupObject.GroupType.MY_GROUPS, false);
			dbLogic.addGroups(mMyGroups);
			// The temporary banned group ids are cleared, so they last only until my groups are
			// next refreshed.
			mModelData.getTmpBannedGroupIds().clear();			
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mModelData.getMyGroupsObjects().clear();
			mModelData.getMyGroupsObjects().addAll(mMyGroups);
			// The removed entries are the same objects found in the all-groups list, so removeAll
			// finds them whatever GroupObject's equality rules are.
			mModelData.getAllGroupsObjects().removeAll(mJoinedFromAllGroups);
			mModelData.fireUpdateChange(
					Constants.UIActions.uiaMyGroupsRefreshed, true);
			super.onPostExecute(result);
		}
	}

	/**
	 * Rebuilds the private groups list. Unlike my groups, the join time here comes from the
	 * group's creation time rather than the user-group record. The list is built on the worker
	 * thread; on the main thread it is put into the model and the parent-to-children map is rebuilt.
	 */
	private class HandleGetMyPrivateGroupsResults extends
			AsyncTask<ArrayList<ParseObject>, Void, String> {
		/**
		 * The new private groups list, built on the worker thread and swapped in on the main
		 * thread.
		 */
		private final ArrayList<GroupObject> mPrivateGroups = new ArrayList<GroupObject>();

		@Override
		protected String doInBackground(ArrayList<ParseObject>... params) {
			mLoggingUtils.logI("");
			ArrayList<ParseObject> myPrivateUserGroupsArray = params[0];
			ArrayList<ParseObject> myPrivateGroupsArray = new ArrayList<ParseObject>();
			for (int currentPrivateGroupIndex = 0; currentPrivateGroupIndex < myPrivateUserGroupsArray
					.size(); currentPrivateGroupIndex++) {
				ParseObject myGroup = myPrivateUserGroupsArray
						.get(currentPrivateGroupIndex).getParseObject(
								"group");

				// Group pointers keep the order of the user-group records, so index i gives the
				// matching membership's name and icon below.
				myPrivateGroupsArray.add(myGroup);
			}
			for (int myGroupsIndex = 0; myGroupsIndex < myPrivateGroupsArray
					.size(); myGroupsIndex++) {
				if (myPrivateGroupsArray.get(myGroupsIndex) != null) {
					ParseObject currentGroupObject = myPrivateGroupsArray
							.get(myGroupsIndex);
					GroupObject groupObject = GroupObject.fromParseObject(currentGroupObject,
							GroupObject.GroupType.MY_GROUPS);
					String userName = myPrivateUserGroupsArray.get(myGroupsIndex).getString(
							"userName");
					groupObject.setUserName(userName);					
					groupObject.setIconIndex(myPrivateUserGroupsArray.get(myGroupsIndex).getInt(
							"iconIndex"));
					groupObject.setJoinTimeMS(currentGroupObject.getCreatedAt().getTime());
					
					mPrivateGroups.add(groupObject);
				} else {
					mLoggingUtils.logW("group is null");
				}
			}

			// Same one-time push channel subscription as for my groups, with its own first-time
			// preference.
			boolean firstTimeGotPrivateGroups = PreferenceUtils.getSingletonObject(mModelData.getContext()).firstTimeGotPrivateGroups();
			if (firstTimeGotPrivateGroups) {
				mLoggingUtils.logI("This is the first time we get the private groups, subscribing to channels");
				for (int privateGroupsIndex = 0; privateGroupsIndex < mPrivateGroups
						.size(); privateGroupsIndex++) {
					GroupObject groupObject = mPrivateGroups.get(privateGroupsIndex);
					String groupNameForChannelSubscription = "g_"
							+ groupObject.getGroupId();

					ParsePush.subscribeInBackground(groupNameForChannelSubscription);
				}
				PreferenceUtils.getSingletonObject(mModelData.getContext()).setFirstTimeGotPrivateGroups(false);
			}
			
			//dbLogic
			dbLogic.deleteGroups(GroupObject.GroupType.MY_GROUPS, true);
			dbLogic.addGroups(mPrivateGroups);
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The list is replaced before the map is rebuilt, because createPrivateGroupsHashMap
			// reads the private groups list.
			mModelData.getMyPrivateGroupsObjects().clear();
			mModelData.getMyPrivateGroupsObjects().addAll(mPrivateGroups);

			//update hashmap
			createPrivateGroupsHashMap();

			mModelData.fireUpdateChange(
					Constants.UIActions.uiaPrivateGroupsRefreshed, true);
			super.onPostExecute(result);
		}
	}	
}
