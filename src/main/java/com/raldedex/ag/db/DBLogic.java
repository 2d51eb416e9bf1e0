/*
 * Keeps the app's groups, group messages and notifications in a local SQLite database opened
 * through DBHelper, turning GroupObject, GroupMessage and NotificationObject into rows of
 * groupInfoTable, groupMessagesTable and notificationsTable and back. Every query in the class
 * runs on the read handle and every insert, update and delete runs on the write handle; both are
 * opened once in the constructor and kept for the object's life. Reads share one pattern: run a
 * query, walk the cursor from the first row until it is past the last, turn each row into a model
 * object with a private FromCursor mapper, then close the cursor. Writes build ContentValues from
 * the model getters, so the insert methods and the mappers must agree on column names and on
 * encodings such as booleans stored as 1 or 0, group type stored as 0 or 1, and likes stored as
 * comma-joined ids. Outgoing messages wait in the table under the pendingSend and imagePendingSend
 * flags until the mark and update methods clear those flags.
 */
package com.raldedex.ag.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.NotificationObject;
import com.raldedex.ag.utils.LoggingUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no cached data of its own: each public method goes straight to the database, so two
 * instances built on the same context see each other's writes through the same database file.
 */
public class DBLogic {
	
	/**
	 * Shared logger, fetched once in the constructor and used by every method to report row counts
	 * and insert errors.
	 */
	private  LoggingUtils mLoggingUtils;
	private Context selfContext;

	/**
	 * Handle used only for rawQuery calls; the write handle below is used for everything that
	 * changes rows.
	 */
	private SQLiteDatabase fDBMinglerRO;
	private SQLiteDatabase fDBMinglerRW;
	/**
	 * Owns both handles; finalize closes it after them.
	 */
	public DBHelper fDatabaseHelper;
	
	/**
	 * Opens both handles right away, so any failure to open the database for writing comes out of
	 * the constructor rather than out of a later query.
	 */
	public DBLogic(Context context){
		selfContext = context;
		mLoggingUtils = LoggingUtils.getSingletonObject();
		mLoggingUtils.logD("");
		fDatabaseHelper = new DBHelper(selfContext);
		fDBMinglerRO = fDatabaseHelper.getReadableDatabase();
		fDBMinglerRW = fDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Runs only when the garbage collector finalizes this object; no other method in the class
	 * closes the handles.
	 */
	@Override
	protected void finalize() {
		fDBMinglerRO.close();
		fDBMinglerRW.close();
		fDatabaseHelper.close();
		mLoggingUtils.logD("");
	}
	
	//group messages methods
	//--------------get all messages of a group--------------
	public ArrayList<GroupMessage> getGroupMessages(String groupId) {
		// Message type 0 is the only type this list returns, so comments and other typed rows
		// stored in the same table are left out.
		String groupMessageType = Integer.toString(0);
		String sql = "select * from groupMessagesTable" + 
				" where groupId=?" +
				" and messageType='" + groupMessageType + "'" +
				" order by messageTimeMS desc";
		
		// The group id is bound as a query argument, while the type filter above is part of the
		// SQL text.
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(groupId) });
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		ArrayList<GroupMessage> mArrayList = new ArrayList<GroupMessage>();
		//move to beginning of cursor
		cur.moveToFirst();
		// An empty cursor is already past the last row after moveToFirst, so a group with no
		// messages gives an empty list, not null.
		while (!cur.isAfterLast()) {
			GroupMessage groupMessageVO = getGroupMessageFromCursor(cur);
			mArrayList.add(groupMessageVO);
			cur.moveToNext();
		}
		cur.close();
		return mArrayList;
	}
	
	/**
	 * Returns the newest messageTimeMS in the group among messages whose senderId differs from the
	 * given user, or 0 when there are none, so the user's own messages never count as the last one
	 * received.
	 */
	public long getGroupLastMessageTime(String groupId, String userObjectId){
		long lastMessageTime = 0;
		
		String sql = "select * from groupMessagesTable" + 
				" where groupId=?" +
				" and senderId!=?" +
				" order by messageTimeMS desc";
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(groupId), String.valueOf(userObjectId) });
		// The try and finally close the cursor even if reading the column throws.
		try {
			//move to beginning of cursor
			cur.moveToFirst();
			// The column index is looked up before checking for a row; on an empty result the
			// loop-free check below leaves the time at 0.
			int iIndexMessageTimeMS = cur.getColumnIndex("messageTimeMS");
			if(!cur.isAfterLast()) {
				lastMessageTime = cur.getLong(iIndexMessageTimeMS);
			}
		} finally {
			cur.close();
		}
		mLoggingUtils.logI("Last message time: " + lastMessageTime + " for groupId: " + groupId + ", userObjectId: " + userObjectId);
		return lastMessageTime;
	}
	
	
	//--------------add a message--------------
	public long addGroupMessage(GroupMessage groupMessageVO) {
		// Turns a message into one new row; booleans are written as 1 or 0 because
		// getGroupMessageFromCursor tests each column with == 1.
		ContentValues values = new ContentValues();
		
		values.put("groupId", groupMessageVO.getGroupId());
		values.put("messageText", groupMessageVO.getMessageText());
		values.put("messageTimeMS", groupMessageVO.getMessageTimeMS());
		values.put("objectId", groupMessageVO.getObjectId());
		values.put("pendingSend", groupMessageVO.getIsPendingSend() ? 1 : 0);
		values.put("senderId", groupMessageVO.getSenderId());
		values.put("userName", groupMessageVO.getUserName());
		values.put("iconIndex", groupMessageVO.getIconIndex());
		values.put("isSeen", groupMessageVO.getIsSeen() ? 1 : 0);
		// Stored as a comma-joined string of user ids; updateLikeForMessage splits and rejoins
		// this same column on commas.
		values.put("likeIdList", groupMessageVO.getLikeIdsAsString());				
		values.put("userGroupId", groupMessageVO.getUserGroupId());
		values.put("isAdmin", groupMessageVO.getIsAdmin() ? 1 : 0);
		values.put("isCreator", groupMessageVO.getIsCreator() ? 1 : 0);
		values.put("groupName", groupMessageVO.getGroupName());
		// The custom columns below are written only when isCustom is true. Otherwise they keep the
		// table defaults, and getGroupMessageFromCursor reads them back only under the same flag.
		values.put("isCustom", groupMessageVO.isCustom());
		if(groupMessageVO.isCustom()) {
			// Booleans put directly into ContentValues are bound by SQLite as 1 or 0, which
			// matches the == 1 tests in the mapper.
			values.put("isUserInfo", groupMessageVO.isUserInfo());
			if(groupMessageVO.isUserInfo()) {
				values.put("toGender", groupMessageVO.getToGender());
				values.put("ageRange", groupMessageVO.getAgeRange());
			}
			values.put("isLocation", groupMessageVO.isLocation());
			if(groupMessageVO.isLocation()) {
				values.put("locationCurrentOrHome", groupMessageVO.getLocationCurrentOrHome());
				// The message must carry a geo point whenever isLocation is true, since both
				// coordinates are read from it here.
				LatLng aLatlng = groupMessageVO.getLocationGeoPoint();
				values.put("locationLat", aLatlng.latitude);
				values.put("locationLong", aLatlng.longitude);
			}
			values.put("isSegments", groupMessageVO.isSegments());
			if(groupMessageVO.isSegments()) {
				ArrayList<String> segmentsIds = groupMessageVO.getSegmentsIds();
				// Stored as the list's toString form, such as "[a, b]". getGroupMessageFromCursor
				// strips the first and last characters and splits on commas to rebuild the list.
				values.put("segmentsIds", segmentsIds.toString());
			}		
			values.put("isPrivateSegments", groupMessageVO.isPrivateSegments());
			if(groupMessageVO.isPrivateSegments()) {
				// Written as the answers object's toString text; the mapper rebuilds it with new
				// JSONArray, so that text must be valid JSON for the answers to come back.
				values.put("pSegmentsSelectedAnsweres", groupMessageVO.getPrivateSegmentsAnswers().toString());
			}
			values.put("imageURL", groupMessageVO.getImageURL());
			values.put("imageName", groupMessageVO.getImageName());
		}
		
		//deal with image that needs to get to server
		values.put("imagePendingSend", groupMessageVO.isImagePendingSend() ? 1: 0);
		
		// getGroupMessages returns only rows where this is 0.
		values.put("messageType", groupMessageVO.getType());
		// A comment points at its main message's objectId here; getCommentsForMessage and
		// updateNumOfCommentsForMessage look rows up by this column.
		values.put("parentId", groupMessageVO.getParentMessageId());
		values.put("commentsCounter", groupMessageVO.getCommentsCounter());
		
		// SQLiteDatabase.insert returns the new row ID, or -1 on error, and the caller gets that
		// value unchanged.
		long bRowId = fDBMinglerRW.insert("groupMessagesTable", null, values);
		
		if(bRowId == -1){
			mLoggingUtils.logE("Error inserting message. Text = " + groupMessageVO.getMessageText() + ", groupId: " + groupMessageVO.getGroupId());
		}
		return bRowId;
	}
	
	//--------------delete group messages--------------
	public long deleteGroupMessages(String groupId){
		// Removes every message of the group and returns how many rows went; a group with no
		// messages gives 0.
		int aRowsEffected = 
				fDBMinglerRW.delete("groupMessagesTable",
						"groupId=?",
						new String[] { String.valueOf(groupId) });
		mLoggingUtils.logI(Integer.toString(aRowsEffected) + " messages have been deleted");
		return aRowsEffected;
	}
	
	//--------------delete a message--------------
	public long deleteMessage(String messageId){
		// Matches on the server objectId, so a row that has not yet been given one by
		// updateObjectIdToMessage cannot be deleted this way.
		int aRowsEffected = 
				fDBMinglerRW.delete("groupMessagesTable",
						"objectId=?",
						new String[] { String.valueOf(messageId) });
		mLoggingUtils.logI(Integer.toString(aRowsEffected) + " messages have been deleted");
		return aRowsEffected;
	}
	
	//--------------delete a message by internal id--------------
	public long deleteGroupMessages(long internalId){
		// Overload keyed on the local _id instead of groupId: passing a long deletes one row,
		// passing a String deletes a whole group.
		int aRowsEffected = 
				fDBMinglerRW.delete("groupMessagesTable",
						"_id" + "=" + "'" + Long.toString(internalId) + "'",
						null);
		mLoggingUtils.logI(Integer.toString(aRowsEffected) + " messages have been deleted");
		return aRowsEffected;
	}
	
	//--------------get all new messages that need to be posted to server--------------
	public ArrayList<GroupMessage> getNewMessages(int numOfMessages) {
		
		/**
		 * if value is -1 - get all new messages which are not image messages
		 * otherwise - get x messages only which are not image messages
		 * */
		String sql;
		
		// With -1 the query has no order by and no limit, so SQLite decides the row order; any
		// other value takes the oldest messages first. For example 5 gives order by messageTimeMS
		// limit 5.
		if(numOfMessages == -1){
			sql = "select * from groupMessagesTable" + 
					" where pendingSend='1'" + " and " + 
					"imagePendingSend='0'";
		}
		else {
			// Requiring imagePendingSend 0 holds back a message until
			// updateGroupMessageAfterPicSend clears that flag, after which the same message can be
			// picked up here while pendingSend is still 1.
			sql = "select * from groupMessagesTable" + 
					" where pendingSend='1'" + " and " + 
					"imagePendingSend='0'" + " order by messageTimeMS" + " limit " + Integer.toString(numOfMessages);
		}
		Cursor cur = fDBMinglerRO.rawQuery(sql, null);
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		ArrayList<GroupMessage> mArrayList = new ArrayList<GroupMessage>();
		//move to beginning of cursor
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			GroupMessage groupMessageVO = getGroupMessageFromCursor(cur);
			mArrayList.add(groupMessageVO);
			cur.moveToNext();
		}
		cur.close();
		return mArrayList;
	}
	
	//--------------get the next pic to send to server--------------
	public GroupMessage getNextPicToSendToServer() {
		
		// Stays null when no row is waiting for an image upload.
		GroupMessage groupMessage = null;
		
			// The query has no order by, so when several rows wait, SQLite decides which one comes
			// first and only that one is returned.
			String sql = "select * from groupMessagesTable" + 
					" where imagePendingSend='1'";
					
		Cursor cur = fDBMinglerRO.rawQuery(sql, null);
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		//move to beginning of cursor
		if(cur.getCount() > 0){
			cur.moveToFirst();
			groupMessage = getGroupMessageFromCursor(cur);
		}
		cur.close();
		return groupMessage;
	}
	
	//--------------mark as sent from server--------------
	public void markPendingMessagesAsSent(ArrayList<GroupMessage> newMessages) {
		// One update per message, keyed on the internal id that getGroupMessageFromCursor set, so
		// the list should come from getNewMessages or another read from this class; an empty list
		// makes no changes.
		for(int current = 0 ; current < newMessages.size() ; current ++){
			GroupMessage groupMessage = newMessages.get(current);			
			
			ContentValues values = new ContentValues();
			values.put("pendingSend", 0);
			
			// The extra pendingSend='1' condition means a row already marked gets 0 rows affected
			// instead of being written again.
			int numOfRowsAffected = 
					fDBMinglerRW.update("groupMessagesTable", 
							values, 
							"pendingSend='1'" + " and " +
							"_id" + "=" + "'" + groupMessage.getInternalId() + "'", 
							null);
			mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " messages has been marked as not pending to send");
		}
	}
	
	//marks all group messages as seen 
	public void markGroupMessagesAsSeen(String groupId) {
			// Only rows still at isSeen 0 are updated, so the logged count is the number of
			// messages newly marked seen.
			ContentValues values = new ContentValues();
			values.put("isSeen", 1);
			
			int numOfRowsAffected = 
					fDBMinglerRW.update("groupMessagesTable", 
							values, 
							"groupId=?" + " and " +
							"isSeen='0'", 
							new String[] { String.valueOf(groupId) });
			mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " messages has been marked as seen");
		}
	
	//returns the number of unseen messages for a group
	public int getNumOfGroupUnseenMessages(String groupId) {
		// The count comes from the cursor's row count rather than a count query;
		// getNumOfNewMessages calls this once per group.
		String sql = "select * from groupMessagesTable" + 
				" where groupId=?" +
				" and isSeen='0'";
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(groupId) });
		int numOfUnseenMessages = cur.getCount();
		cur.close();
		return numOfUnseenMessages;
	}
	
	
	
	
	//group methods
	//--------------delete group by id--------------
	public long deleteGroup(String groupId) {
		// Matches the group's server objectId, not the local _id; messages of the group stay in
		// groupMessagesTable.
		int aRowsEffected = 
				fDBMinglerRW.delete("groupInfoTable",
						"objectId=?",
						new String[] { String.valueOf(groupId) });
		mLoggingUtils.logI(Integer.toString(aRowsEffected) + " groups has been deleted");
		return aRowsEffected;
	}
	
	//--------------delete groups--------------
	public long deleteGroups(GroupObject.GroupType aGroupType, boolean isPrivate) {
		
		// Group type is stored as an integer: ALL_GROUPS is 0 and every other type is 1. addGroup
		// and getGroupObjectFromCursor use the same mapping.
		int groupType = aGroupType.equals(GroupObject.GroupType.ALL_GROUPS) ? 0 : 1;
		// For example ALL_GROUPS with isPrivate false builds typeId='0' and isPrivate='0',
		// removing every public row of that type.
		int privateIntValue = isPrivate ? 1 : 0;
		int aRowsEffected = 
				fDBMinglerRW.delete("groupInfoTable",
						"typeId" + "=" + "'" + groupType + "' and " +
						"isPrivate" + "=" + "'" + privateIntValue + "'",
						null);
		mLoggingUtils.logI(Integer.toString(aRowsEffected) + " groups has been deleted");
		return aRowsEffected;
	}
	

	//--------------add groups--------------
	public void addGroups(ArrayList<GroupObject> groupList) {
		// Each group is inserted on its own with no transaction, so a failed insert is logged by
		// addGroup and the loop goes on with the next one.
		for(int current = 0 ; current < groupList.size() ; current++){
			addGroup(groupList.get(current));
		}
	}
	
	//--------------add a group--------------
	public long addGroup(GroupObject groupObject) {
		// Stores one group row; the booleans use the same 1 or 0 encoding that
		// getGroupObjectFromCursor tests with == 1.
		ContentValues values = new ContentValues();
		
		values.put("objectId", groupObject.getGroupId());
		// Same mapping as deleteGroups and getGroups: ALL_GROUPS becomes 0 and any other type
		// becomes 1.
		int groupType = 
				groupObject.getGroupType().equals(GroupObject.GroupType.ALL_GROUPS) 
				? 0 : 1;
		values.put("typeId", groupType);
		values.put("joinTimeMS", groupObject.getJoinTimeMS());
		values.put("groupName", groupObject.getGroupName());
		values.put("lastMessage", groupObject.getLastMessage());
		values.put("groupSize", groupObject.getGroupSize());
		values.put("groupHotness", groupObject.getMessageHotness());
		values.put("userName", groupObject.getUserName());
		values.put("iconIndex", groupObject.getIconIndex());
		values.put("isPrivate", groupObject.isPrivate() ? 1 : 0);
		values.put("parentGroupId", groupObject.getParentGroupId());
		values.put("parentGroupName", groupObject.getParentGroupName());
		values.put("isLocationRelated", groupObject.isLocation() ? 1 : 0);
		// Latitude and longitude are read whether or not the group is location related, so
		// getLocation must not return null here.
		values.put("locationLat", groupObject.getLocation().latitude);
		values.put("locationLng", groupObject.getLocation().longitude);
		values.put("locationName", groupObject.getLocationString());
		// These four flags are put as Boolean values, which SQLite binding stores as 1 or 0, the
		// same as the ternaries around them.
		values.put("shareInfo", groupObject.isShareInfo());
		values.put("privateChats", groupObject.isPrivateChats());
		values.put("makeCalls", groupObject.isCallMembers());
		values.put("onlyAdults", groupObject.isOnlyAdults());
		values.put("showNotifications", groupObject.isShowNotifications() ? 1 : 0);
		values.put("lastMessageTime", groupObject.getLastMessageTime());
		values.put("isClosed", groupObject.isClosedGroup() ? 1 : 0);
		values.put("description", groupObject.getGroupDescription());
		
		long bRowId = fDBMinglerRW.insert("groupInfoTable", null, values);
		
		if(bRowId == -1){
			mLoggingUtils.logE("Error inserting group. groupId: " + groupObject.getGroupId());
		}
		return bRowId;
	}
	
	//--------------get all groups of a type--------------
	public ArrayList<GroupObject> getGroups(GroupObject.GroupType aGroupType, boolean isPrivate) {
		
		// For example MY_GROUPS with isPrivate true selects typeId='1' and isPrivate='1'; the
		// query has no order by, so list order is whatever SQLite returns.
		int groupType = aGroupType.equals(GroupObject.GroupType.ALL_GROUPS) ? 0 : 1;
		int isPrivateGroup = isPrivate ? 1 : 0;
		
		String sql = "select * from groupInfoTable" + 
				" where typeId" + "=" + "'" + groupType + "'" +
				" and isPrivate" + "=" + "'" + isPrivateGroup + "'";
		Cursor cur = fDBMinglerRO.rawQuery(sql, null);
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		ArrayList<GroupObject> mArrayList = new ArrayList<GroupObject>();
		//move to beginning of cursor
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			GroupObject groupObject = getGroupObjectFromCursor(cur);
			mArrayList.add(groupObject);
			cur.moveToNext();
		}
		cur.close();
		return mArrayList;
	}
	
	public long getGroupJoinTime(String groupId){
		// Stays 0 when no group with this objectId is stored.
		long joinTimeMS = 0;
		String sql = "select * from groupInfoTable where "
				+ "objectId=?" ;	
		
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(groupId) });
		try {
			//move to beginning of cursor
			cur.moveToFirst();
			int iIndexJoinTimeId = cur.getColumnIndex("joinTimeMS");
			if(!cur.isAfterLast()) {
				joinTimeMS = cur.getLong(iIndexJoinTimeId);				
			}
		} finally {
			cur.close();
		}
		
		mLoggingUtils.logI("Join time: " + joinTimeMS + " for groupId: " + groupId);
		return joinTimeMS;
	}
	
	//--------------get group by id--------------
	public GroupObject getGroupObject(String groupId) {
		String sql = "select * from groupInfoTable where "
				+ "objectId=?" ;							
		
		// Stays null when the group is not stored; when several rows share the objectId, only the
		// first is returned.
		GroupObject groupObject = null;
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(groupId) });
		try {
			//move to beginning of cursor
			cur.moveToFirst();
			if(!cur.isAfterLast()) {
				groupObject = getGroupObjectFromCursor(cur);				
			}
			cur.close();
		} finally {
			cur.close();
		}
		return groupObject;
	}
	
	//--------------get group message by id--------------
	public GroupMessage getGroupMessage(String groupMessageId) {
		
		String sql = "select * from groupMessagesTable where "
				+ "objectId=?" ;
		// Stays null when no message has this objectId.
		GroupMessage groupMessageVO = null;
		
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(groupMessageId) });
		//move to beginning of cursor
		cur.moveToFirst();
		if(!cur.isAfterLast()) {
			groupMessageVO = getGroupMessageFromCursor(cur);
		}
		cur.close();
		return groupMessageVO;	
	}
	
	
	//--------------get last group message by groupID--------------
	public GroupMessage getLastGroupMessage(String groupId) {
		// Unlike getGroupMessages this has no messageType or sender filter, so the newest row of
		// any type counts, and null comes back for a group with no messages.
		String sql = "select * from groupMessagesTable" + 
				" where groupId=?" +
				" order by messageTimeMS desc";
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(groupId) });
		ArrayList<GroupMessage> mArrayList = new ArrayList<GroupMessage>();
		//move to beginning of cursor
		GroupMessage groupMessageVO = null;
		
		cur.moveToFirst();
		if(!cur.isAfterLast()) {
			groupMessageVO = getGroupMessageFromCursor(cur);
			mArrayList.add(groupMessageVO);
		}
		
		cur.close();
		
		return groupMessageVO;
	}
	
	//--------------change the userName to a group--------------
	public void changeGroupUserName(String groupId, String userName) {
		
		// Updates every row with this objectId; a missing group logs 0 rows changed and nothing
		// else happens.
		ContentValues values = new ContentValues();
		values.put("userName", userName);
		int numOfRowsAffected = 
				fDBMinglerRW.update("groupInfoTable", 
						values, 
						"objectId=?", 
						new String[] { String.valueOf(groupId) });
		mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " rows changed");
	}
	
	//--------------change the iconIndex to a group--------------
	public void changeGroupIconIndex(String groupId, int aIndex) {
		
		// Same update pattern as changeGroupUserName, for the iconIndex column.
		ContentValues values = new ContentValues();
		values.put("iconIndex", aIndex);
		int numOfRowsAffected = 
				fDBMinglerRW.update("groupInfoTable", 
						values, 
						"objectId=?", 
						new String[] { String.valueOf(groupId) });
		mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " rows changed");
	}
	
	
	//handles likes
	public void updateLikeForMessage(String messageId, String userObjectId, boolean add){
		
		boolean wasFoundInDB = false;
		ArrayList<String> likeObjectIdStrings = new ArrayList<String>();
		
		//steps. 1. get the data. 2. make the changes. 3. write it back
		String sql = "select * from groupMessagesTable" + 
				" where objectId=?";
		
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(messageId) });
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		//move to beginning of cursor
		cur.moveToFirst();
		
		// The index is taken before knowing whether a row exists; it is used only inside the check
		// below.
		int iIndexMessageLikesIdList = cur.getColumnIndex("likeIdList");
		if(!cur.isAfterLast()) {
			String likeListStr = cur.getString(iIndexMessageLikesIdList);
			// An empty string means no likes; splitting it would give one empty id, so it is
			// skipped. For example "u1,u2" becomes the list u1, u2.
			if(!likeListStr.isEmpty()) {
				Collections.addAll(likeObjectIdStrings, likeListStr.split(","));
			}
			wasFoundInDB = true;
		}
		cur.close();
		
		if(wasFoundInDB){
			
			if(add) {						
				//check that the user is not already liking this message
				int currentLikeId;									
				// A user already in the list makes the method return before writing, so an id
				// appears at most once when added through here.
				for(currentLikeId = 0 ; currentLikeId < likeObjectIdStrings.size() ; currentLikeId++) {
					if(likeObjectIdStrings.get(currentLikeId).equals(userObjectId)){
						mLoggingUtils.logW("This user already likes this message - doing nothing");
						return;
					}
				}
				
				//get here - not found user like -> add new one
				likeObjectIdStrings.add(userObjectId);
			} else { //need to remove like
				
				//check if this user actually likes this message
				int foundUserAtId = -1;
				int currentLikeId;									
				for(currentLikeId = 0 ; currentLikeId < likeObjectIdStrings.size() ; currentLikeId++) {
					if(likeObjectIdStrings.get(currentLikeId).equals(userObjectId)){
						foundUserAtId = currentLikeId;
						break;
					}
				}
				
				//get here - not found user like -> do nothing
				if(foundUserAtId == -1) {
					mLoggingUtils.logW("This user is not liking this message - doing nothing");
					return;
				}
				else {
					likeObjectIdStrings.remove(foundUserAtId);
				}
			}
			
			//now handle writing the record
			String likesListStr = "";
	        // Rejoins with commas and no trailing comma, the same form the split above reads. For
	        // example removing u1 from u1, u2 writes "u2", and removing the last id writes an
	        // empty string.
	        for(int currentId = 0 ; currentId < likeObjectIdStrings.size() ; currentId++){
	            likesListStr += likeObjectIdStrings.get(currentId);
	            
	            if(currentId != (likeObjectIdStrings.size() - 1))
	            {
	                likesListStr += ",";
	            }
	        }
	          
	        //write record if found
	        ContentValues values = new ContentValues();
			values.put("likeIdList", likesListStr);
			// Writes back by objectId, the same key used for the read above.
			int numOfRowsAffected = 
					fDBMinglerRW.update("groupMessagesTable", 
							values, 
							"objectId=?", 
							new String[] { String.valueOf(messageId) });
			mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " rows changed");
		}
		else{
			mLoggingUtils.logI("The message is not found in the DB (yet)");
		}
	}
	
	//handles object ids
	public void updateObjectIdToMessage(int messageInternalId, String messageObjectId) {
		// Gives a locally inserted row, found by its _id, its objectId; deleteMessage, hasMessage,
		// getGroupMessage and updateLikeForMessage match on objectId and find the row only after
		// this.
		ContentValues values = new ContentValues();
		values.put("objectId", messageObjectId);
		int numOfRowsAffected = 
				fDBMinglerRW.update("groupMessagesTable", 
						values, 
						"_id" + "=" + "'" + messageInternalId + "'", 
						null);
		mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " rows changed");
	}
	
	//returns the number of new messages and the number of groups having them
	public int[] getNumOfNewMessages() {
		// Slot 0 holds the total unseen messages and slot 1 the number of groups that have at
		// least one.
		int[] result = new int[2];
		ArrayList<String> groupIds = new ArrayList<String>();
		
		// Only typeId 1 groups, the non ALL_GROUPS ones, are checked, and group by objectId lists
		// a group once even if it is stored in more than one row.
		String sql = "select * from groupInfoTable" + 
				" where typeId" + "=" + "'1'" +
				" group by objectId";
		Cursor cur = fDBMinglerRO.rawQuery(sql, null);
		mLoggingUtils.logD("got " + cur.getCount() + " rows");

		cur.moveToFirst();
		int iIndexGroupObjectId = cur.getColumnIndex("objectId");
		while (!cur.isAfterLast()) {
			String groupId = cur.getString(iIndexGroupObjectId);				
			groupIds.add(groupId);				
			cur.moveToNext();
		}
		cur.close();
		
		//now that we have all the groups - let's see if they have unseen messages...
		for(int current = 0 ; current < groupIds.size() ; current++){
			String groupId = groupIds.get(current);
			int numOfNewMessagesForGroup = getNumOfGroupUnseenMessages(groupId);
			if(numOfNewMessagesForGroup > 0){
				result[0] += numOfNewMessagesForGroup;
				result[1]++;
			}
		}

		mLoggingUtils.logI("Found " + result[0] + " new messages from " + result[1] + " groups");
		
		return result;
	}
	
	//returns a list of all custom messages (attachments)
	public ArrayList<GroupMessage> getAllCustomMessages() {
		
		ArrayList<GroupMessage> resultList = new ArrayList<GroupMessage>();
		
		// A NULL imageURL also leaves a row out, since a comparison with NULL is never true in
		// SQL.
		String sql = "select * from groupMessagesTable" + 
				" where isCustom" + "=" + "'1'" + " and " + "imageURL" + "!=-1";
		Cursor cur = fDBMinglerRO.rawQuery(sql, null);
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			GroupMessage groupMessage = getGroupMessageFromCursor(cur);				
			resultList.add(groupMessage);				
			cur.moveToNext();
		}
		
		cur.close();
		return resultList;
	}
	
	//returns a number for all custom messages (attachments)
	public int getNumOfCustomMessages() {
		// Uses the same filter as getAllCustomMessages, so the count and the list match only while
		// both queries stay the same.
		String sql = "select * from groupMessagesTable" + 
				" where isCustom" + "=" + "'1'" + " and " + "imageURL" + "!=-1";
		Cursor cur = fDBMinglerRO.rawQuery(sql, null);
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		
		cur.moveToFirst();
		int resultValue = cur.getCount();
		cur.close();
		return resultValue;
	}
	
	/**
	 * Reads the row the cursor is on; the caller positions the cursor and closes it.
	 */
	private NotificationObject getNotificationObjectFromCursor(Cursor cur) {
		
		int iIndexNotificationObjectId = cur.getColumnIndex("objectId");
		int iIndexNotificationCreatedAt = cur.getColumnIndex("createdAtMs");
		int iIndexNotificationText = cur.getColumnIndex("messageText");
		int iIndexNotificationType = cur.getColumnIndex("messageType");
		int iIndexNotificationRelatedId = cur.getColumnIndex("relatedId");
		int iIndexNotificationIsSeen = cur.getColumnIndex("isSeen");
		
		NotificationObject notificationObject = new NotificationObject();		
		
		//notification - 1 level data
		notificationObject.setObjectId(cur.getString(iIndexNotificationObjectId));		
		notificationObject.setCreatedAtInMillis(cur.getLong(iIndexNotificationCreatedAt));
		notificationObject.setNotificationText(cur.getString(iIndexNotificationText));
		notificationObject.setType(cur.getString(iIndexNotificationType));
		notificationObject.setRelatedId(cur.getString(iIndexNotificationRelatedId));
		int isSeen = cur.getInt(iIndexNotificationIsSeen);
		// Any stored value other than 1 reads as not seen.
		notificationObject.setSeen(isSeen == 1 ? true : false);
		return notificationObject;
	}
	
	/**
	 * Reads the row the cursor is on and never moves or closes the cursor. Column indexes are
	 * looked up again on each call, so the mapper works on any select * over groupMessagesTable.
	 */
	private GroupMessage getGroupMessageFromCursor(Cursor cur) {
		
		int iIndexMessageInternalId = cur.getColumnIndex("_id");
		int iIndexMessageObjectId = cur.getColumnIndex("objectId");
		int iIndexMessageGroupId = cur.getColumnIndex("groupId");
		int iIndexMessageSenderId = cur.getColumnIndex("senderId");				
		int iIndexMessagePendingSend = cur.getColumnIndex("pendingSend");
		int iIndexMessageText = cur.getColumnIndex("messageText");
		int iIndexMessageTimeMS = cur.getColumnIndex("messageTimeMS");
		int iIndexMessageUserName = cur.getColumnIndex("userName");
		int iIndexMessageIconIndex = cur.getColumnIndex("iconIndex");
		int iIndexMessageIsSeen = cur.getColumnIndex("isSeen");
		int iIndexMessageLikesIdList = cur.getColumnIndex("likeIdList");
		int iIndexMessageUserGroupId = cur.getColumnIndex("userGroupId");
		int iIndexMessageIsCustom = cur.getColumnIndex("isCustom");
		int iIndexMessageIsUserInfo = cur.getColumnIndex("isUserInfo");
		int iIndexMessageToGender = cur.getColumnIndex("toGender");
		int iIndexMessageAgeRange = cur.getColumnIndex("ageRange");
		int iIndexMessageIsLocation = cur.getColumnIndex("isLocation");
		int iIndexMessageLocationCurrentOrHome = cur.getColumnIndex("locationCurrentOrHome");
		int iIndexMessageLocationLat = cur.getColumnIndex("locationLat");
		int iIndexMessageLocationLong = cur.getColumnIndex("locationLong");
		int iIndexMessageIsSegments = cur.getColumnIndex("isSegments");
		int iIndexMessageSegmentsIds = cur.getColumnIndex("segmentsIds");
		int iIndexMessageIsPSegments = cur.getColumnIndex("isPrivateSegments");
		int iIndexMessagePrivateSegmentsAnswers = cur.getColumnIndex("pSegmentsSelectedAnsweres");
		int iIndexMessageImagePendingSendL = cur.getColumnIndex("imagePendingSend");
		int iIndexMessageImageURL = cur.getColumnIndex("imageURL");
		int iIndexMessageImageName = cur.getColumnIndex("imageName");
		int iIndexMessageIsAdmin = cur.getColumnIndex("isAdmin");
		int iIndexMessageIsCreator = cur.getColumnIndex("isCreator");
		int iIndexMessageGroupName = cur.getColumnIndex("groupName");
		int iIndexMessageType = cur.getColumnIndex("messageType");
		int iIndexMessageParentId = cur.getColumnIndex("parentId");
		int iIndexMessageCommentsCounter = cur.getColumnIndex("commentsCounter");
		
		GroupMessage groupMessageVO = new GroupMessage();		
		
		//message - 1 level data
		groupMessageVO.setInternalId(cur.getInt(iIndexMessageInternalId));
		groupMessageVO.setObjectId(cur.getString(iIndexMessageObjectId));
		groupMessageVO.setGroupId(cur.getString(iIndexMessageGroupId));
		groupMessageVO.setSenderId(cur.getString(iIndexMessageSenderId));
		int pendingToSendValue = cur.getInt(iIndexMessagePendingSend);
		groupMessageVO.setIsPendingSend(pendingToSendValue == 1);
		groupMessageVO.setMessageText(cur.getString(iIndexMessageText));
		groupMessageVO.setMessageTimeMS(cur.getLong(iIndexMessageTimeMS));
		groupMessageVO.setUserName(cur.getString(iIndexMessageUserName));
		groupMessageVO.setIconIndex(cur.getInt(iIndexMessageIconIndex));
		int isSeen = cur.getInt(iIndexMessageIsSeen);
		groupMessageVO.setIsSeen(isSeen == 1);
		// Passes the raw comma-joined string that updateLikeForMessage maintains.
		groupMessageVO.setLikeIds(cur.getString(iIndexMessageLikesIdList));
		groupMessageVO.setUserGroupId(cur.getString(iIndexMessageUserGroupId));
		
		groupMessageVO.setGroupName(cur.getString(iIndexMessageGroupName));
			
		int isAdmin = cur.getInt(iIndexMessageIsAdmin);
		int isCreator = cur.getInt(iIndexMessageIsCreator);
		groupMessageVO.setAdmin(isAdmin == 1);
		groupMessageVO.setCreator(isCreator == 1);
						
		//message - 2 customization
		int isCustom = cur.getInt(iIndexMessageIsCustom);
		groupMessageVO.setIsCustom(isCustom == 1);
		if(groupMessageVO.isCustom()) {
			int isUserInfo = cur.getInt(iIndexMessageIsUserInfo);
			groupMessageVO.setIsUserInfo(isUserInfo == 1);
			if(groupMessageVO.isUserInfo()) {
				groupMessageVO.setToGender(cur.getInt(iIndexMessageToGender));
				groupMessageVO.setAgeRange(cur.getInt(iIndexMessageAgeRange));
			}
			
			//message - 3 customize location
			int isLocation = cur.getInt(iIndexMessageIsLocation);
			groupMessageVO.setIsLocation(isLocation == 1);
			if(groupMessageVO.isLocation()) {
				groupMessageVO.setLocationCurrentOrHome(cur.getInt(iIndexMessageLocationCurrentOrHome));
				// Both coordinates are read as doubles because addGroupMessage put them from the
				// LatLng fields.
				double aLat = cur.getDouble(iIndexMessageLocationLat);
				double aLong = cur.getDouble(iIndexMessageLocationLong);
				groupMessageVO.setLocationGeoPoint(aLat, aLong);
			}
			
			//segments  - simple
			int isSegments = cur.getInt(iIndexMessageIsSegments);
			groupMessageVO.setIsSegments(isSegments == 1);
			if(groupMessageVO.isSegments()) {
				String segmentsId = cur.getString(iIndexMessageSegmentsIds);
				// Drops the surrounding brackets left by the list's toString form. For example,
				// "[a, b]" becomes "a, b", which then splits into a and b.
				segmentsId = segmentsId.substring(1, segmentsId.length()-1);
				
				// The separator is a comma followed by a space, which is how the list's toString
				// form joins its items.
				String[] segmentsIdList = segmentsId.split(", ");						
				for(int currentSegment = 0 ; currentSegment < segmentsIdList.length ; currentSegment++){
					groupMessageVO.getSegmentsIds().add(segmentsIdList[currentSegment]);
				}
			}
			
			//segments  -  private
			int isPSegments = cur.getInt(iIndexMessageIsPSegments);
			groupMessageVO.setPrivateSegments(isPSegments == 1);
			if(groupMessageVO.isPrivateSegments()) {
				// If the stored text is not valid JSON, the stack trace is printed and the answers
				// stay unset, but the message is still returned.
				try {
					String answersHashArrayAsString = cur.getString(iIndexMessagePrivateSegmentsAnswers);
					JSONArray answersAsJSONArray = new JSONArray(answersHashArrayAsString);
					groupMessageVO.setPrivateSegmentsAnswers(answersAsJSONArray);
		            mLoggingUtils.logD("");
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
			}
			
			// This flag is read only inside the custom block, so for a non-custom row the object
			// does not carry the stored imagePendingSend value.
			int isImagePendingSend = cur.getInt(iIndexMessageImagePendingSendL);
			groupMessageVO.setImagePendingSend(isImagePendingSend == 1);
			// A NULL URL becomes "-1", the same value that getAllCustomMessages and
			// getNumOfCustomMessages exclude.
			groupMessageVO.setImageURL(cur.getString(iIndexMessageImageURL) == null ? "-1" : cur.getString(iIndexMessageImageURL));
			groupMessageVO.setImageName(cur.getString(iIndexMessageImageName));
		}
		
		// These three columns are read for every row, custom or not, since addGroupMessage always
		// writes them.
		groupMessageVO.setType(cur.getInt(iIndexMessageType));
		groupMessageVO.setParentMessageId(cur.getString(iIndexMessageParentId));
		groupMessageVO.setCommentsCounter(cur.getInt(iIndexMessageCommentsCounter));
		return groupMessageVO;
	}
	
	/**
	 * Reads the current row only, leaving the cursor's position and lifetime to the caller.
	 */
	private GroupObject getGroupObjectFromCursor(Cursor cur) {
		int iIndexGroupInfoInternalId = cur.getColumnIndex("_id");
		int iIndexGroupInfoObjectId = cur.getColumnIndex("objectId");
		int iIndexGroupInfoJoinTimeId = cur.getColumnIndex("joinTimeMS");
		int iIndexGroupInfoGroupName = cur.getColumnIndex("groupName");
		int iIndexGroupInfoLastMessage = cur.getColumnIndex("lastMessage");
		int iIndexGroupInfoGroupSize = cur.getColumnIndex("groupSize");
		int iIndexGroupInfoGroupHotness = cur.getColumnIndex("groupHotness");
		int iIndexGroupInfoGroupUserName = cur.getColumnIndex("userName");
		int iIndexGroupInfoGroupIconIndex = cur.getColumnIndex("iconIndex");
		int iIndexGroupInfoIsPrivate = cur.getColumnIndex("isPrivate");
		int iIndexGroupInfoParentGroupId = cur.getColumnIndex("parentGroupId");
		int iIndexGroupInfoParentGroupName = cur.getColumnIndex("parentGroupName");
		int iIndexGroupInfoIsLocationRelated = cur.getColumnIndex("isLocationRelated");
		int iIndexGroupInfoLocationLat = cur.getColumnIndex("locationLat");
		int iIndexGroupInfoLocationLng = cur.getColumnIndex("locationLng");
		int iIndexGroupInfoLocationName = cur.getColumnIndex("locationName");
		int iIndexGroupInfoGroupTypeId = cur.getColumnIndex("typeId");
		int iIndexGroupInfoIsPrivateChats = cur.getColumnIndex("privateChats");
		int iIndexGroupInfoIsOnlyAdults = cur.getColumnIndex("onlyAdults");
		int iIndexGroupInfoIsMakeCalls = cur.getColumnIndex("makeCalls");
		int iIndexGroupInfoIsShareInfo = cur.getColumnIndex("shareInfo");
		int iIndexGroupInfoShowNotifications = cur.getColumnIndex("showNotifications");
		int iIndexGroupInfoLastMessageTime = cur.getColumnIndex("lastMessageTime");
		int iIndexGroupInfoIsClosed = cur.getColumnIndex("isClosed");
		int iIndexGroupDescription = cur.getColumnIndex("description");
		
		GroupObject groupObject = new GroupObject();		
		
		//group - 1 level data
		groupObject.setInternalId(cur.getInt(iIndexGroupInfoInternalId));
		groupObject.setGroupId(cur.getString(iIndexGroupInfoObjectId));		
		groupObject.setJoinTimeMS(cur.getLong(iIndexGroupInfoJoinTimeId));
		groupObject.setGroupName(cur.getString(iIndexGroupInfoGroupName));
		groupObject.setLastMessage(cur.getString(iIndexGroupInfoLastMessage));
		groupObject.setGroupSize(cur.getInt(iIndexGroupInfoGroupSize));
		groupObject.setMessageHotness(cur.getDouble(iIndexGroupInfoGroupHotness));
		groupObject.setUserName(cur.getString(iIndexGroupInfoGroupUserName));
		groupObject.setIconIndex(cur.getInt(iIndexGroupInfoGroupIconIndex));
		groupObject.setPrivate(cur.getInt(iIndexGroupInfoIsPrivate) == 1 ? true : false);
		// Any stored value other than 0 maps to MY_GROUPS.
		groupObject.setGroupType(cur.getInt(iIndexGroupInfoGroupTypeId) == 0 ? 
				GroupObject.GroupType.ALL_GROUPS : GroupObject.GroupType.MY_GROUPS);
		groupObject.setParentGroupId(cur.getString(iIndexGroupInfoParentGroupId));
		groupObject.setParentGroupName(cur.getString(iIndexGroupInfoParentGroupName));
		groupObject.setIsLocation(cur.getInt(iIndexGroupInfoIsLocationRelated) == 1 ? true : false);
		// A LatLng is built even when the group is not location related, from whatever coordinates
		// addGroup stored.
		LatLng location = new LatLng(cur.getDouble(iIndexGroupInfoLocationLat), cur.getDouble(iIndexGroupInfoLocationLng));
		groupObject.setLocation(location);
		groupObject.setLocationString(cur.getString(iIndexGroupInfoLocationName));
		groupObject.setCallMembers(cur.getInt(iIndexGroupInfoIsMakeCalls) == 1 ? true : false);
		groupObject.setShareInfo(cur.getInt(iIndexGroupInfoIsShareInfo) == 1 ? true : false);
		groupObject.setPrivateChats(cur.getInt(iIndexGroupInfoIsPrivateChats) == 1 ? true : false);
		groupObject.setOnlyAdults(cur.getInt(iIndexGroupInfoIsOnlyAdults) == 1 ? true : false);
		groupObject.setShowNotifications(cur.getInt(iIndexGroupInfoShowNotifications) == 1 ? true : false);
		groupObject.setLastMessageTime(cur.getLong(iIndexGroupInfoLastMessageTime));
		groupObject.setClosedGroup(cur.getInt(iIndexGroupInfoIsClosed) == 1 ? true : false);
		groupObject.setGroupDescription(cur.getString(iIndexGroupDescription));
		
		return groupObject;
	}

	public void updateGroupSettings(String mCurrentGroupId,
			boolean isShowNotifications) {
		
		// Changes only the showNotifications column of the group; the count logged is 0 when the
		// group is not stored.
		ContentValues values = new ContentValues();
		values.put("showNotifications", isShowNotifications ? 1 : 0);
		int numOfRowsAffected = 
				fDBMinglerRW.update("groupInfoTable", 
						values, 
						"objectId=?", 
						new String[] { String.valueOf(mCurrentGroupId) });
		mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " rows changed");
	}

	public boolean getGroupShowNotifications(String mCurrentGroupId) {
		
		// Starts at true so that a group not found in the table reports notifications as shown.
		boolean resultValue = true;
		
		String sql = "select * from groupInfoTable" + 
				" where objectId=?";
		Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(mCurrentGroupId) });
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		
		if(cur.getCount() > 0) {
			
			cur.moveToFirst();
			
			// The whole row is mapped just to read one flag, which comes back through the same ==
			// 1 test as in getGroupObjectFromCursor.
			GroupObject groupObject = getGroupObjectFromCursor(cur);
			resultValue = groupObject.isShowNotifications();
		
		}
		cur.close();
		
		return resultValue;
	}

	public void updateGroupMessageAfterPicSend(long internalId, String url) {
		
		// Clearing imagePendingSend takes the row out of getNextPicToSendToServer and lets
		// getNewMessages return it if pendingSend is still 1.
		ContentValues values = new ContentValues();
		values.put("imagePendingSend", 0);
		values.put("imageURL", url);
		
		int numOfRowsAffected = 
				fDBMinglerRW.update("groupMessagesTable", 
						values, 
						"_id" + "=" + "'" + internalId + "'", 
						null);
		mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " rows updated");
	}
	
	//--------------get all notifications--------------
	public ArrayList<NotificationObject> getNotifications() {
				
		// Newest notifications first; an empty table gives an empty list.
		String sql = "select * from notificationsTable" +
				" order by createdAtMs desc";
		Cursor cur = fDBMinglerRO.rawQuery(sql, null);
		mLoggingUtils.logD("got " + cur.getCount() + " rows");
		ArrayList<NotificationObject> mArrayList = new ArrayList<NotificationObject>();
		//move to beginning of cursor
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			NotificationObject notificationObject = getNotificationObjectFromCursor(cur);
			mArrayList.add(notificationObject);
			cur.moveToNext();
		}
		cur.close();
		return mArrayList;
	}
	
	//marks all notifications as seen 
	public void markAllNotificationsAsSeen() {
			// Only rows at isSeen 0 change, so the logged count is the number newly marked.
			ContentValues values = new ContentValues();
			values.put("isSeen", 1);
			
			int numOfRowsAffected = 
					fDBMinglerRW.update("notificationsTable", 
							values, 
							"isSeen" + "=" + "'0'", 
							null);
			mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " notifications has been marked as seen");
		}
	
	public long getLastNotificationTime() {
		
		// Stays 0 when the table is empty; otherwise it is createdAtMs of the newest notification.
		long lastNotificationTime = 0;
		
		String sql = "select * from notificationsTable" +
				" order by createdAtMs desc";
		Cursor cur = fDBMinglerRO.rawQuery(sql, null);
		try {
			//move to beginning of cursor
			cur.moveToFirst();
			int iIndexCreatedAt = cur.getColumnIndex("createdAtMs");
			if(!cur.isAfterLast()) {
				lastNotificationTime = cur.getLong(iIndexCreatedAt);
			}
		} finally {
			cur.close();
		}
		mLoggingUtils.logI("Last notification time: " + lastNotificationTime);
		return lastNotificationTime;
	}
	
	//--------------add a notification--------------
	public long addNotification(NotificationObject notificationObject) {
		// Booleans again go in as 1 or 0 for getNotificationObjectFromCursor's == 1 test, and an
		// error gives -1, which is logged and returned.
		ContentValues values = new ContentValues();
		
		values.put("objectId", notificationObject.getObjectId());
		values.put("createdAtMs", notificationObject.getCreatedAtInMillis());
		values.put("messageText", notificationObject.getNotificationText());
		values.put("messageType", notificationObject.getType());
		values.put("relatedId", notificationObject.getRelatedId());
		values.put("isSeen", notificationObject.isSeen() ? 1 : 0);
		
		long bRowId = fDBMinglerRW.insert("notificationsTable", null, values);
		
		if(bRowId == -1){
			mLoggingUtils.logE("Error inserting notification. Text = " + notificationObject.getNotificationText());
		}
		return bRowId;
	}
	
	//updates the last message time and text of a group
	public void updateGroupLastMessageParams(String groupId, long lastMessageTime, String lastMessageText) {
			// Both fields change together on every row whose objectId matches; no row is added
			// when the group is missing.
			ContentValues values = new ContentValues();
			values.put("lastMessageTime", lastMessageTime);
			values.put("lastMessage", lastMessageText);
			
			int numOfRowsAffected = 
					fDBMinglerRW.update("groupInfoTable", 
							values, 
							"objectId=?", 
							new String[] { String.valueOf(groupId) });
			mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " rows changed");					
		}
	
	//check there is a message with given objectId 
	//returns true if there is
	public boolean hasMessage(String messageObjectId) {
			String sql = "select * from groupMessagesTable" + 
					" where objectId=?";
			Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(messageObjectId) });
			// True when at least one message row has this objectId.
			boolean found = cur.getCount() > 0;
			cur.close();
			return found;
		}

	public int updateNumOfCommentsForMessage(String mainMessageId) {
			// Counts rows whose parentId is the main message's objectId and stores that count in
			// the main message's commentsCounter. For example 3 comment rows write 3.
			String sql = "select * from groupMessagesTable" + 
					" where parentId=?";
			Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(mainMessageId) });
			int numOfComments = cur.getCount();
			cur.close();
			
			ContentValues values = new ContentValues();
			values.put("commentsCounter", numOfComments);
			
			int numOfRowsAffected = 
					fDBMinglerRW.update("groupMessagesTable", 
							values, 
							"objectId=?", 
							new String[] { String.valueOf(mainMessageId) });
			mLoggingUtils.logI(Integer.toString(numOfRowsAffected) + " rows changed");				
			
			// The count is returned even when no main message row was updated.
			return numOfComments;
		}

	public ArrayList<GroupMessage> getCommentsForMessage(String mainMessageId) {
			// Comments are ordinary rows in the same table linked through parentId, returned
			// newest first, and an empty list comes back when there are none.
			String sql = "select * from groupMessagesTable" + 
					" where parentId=?" + " order by " + 
					"messageTimeMS desc";
			
			Cursor cur = fDBMinglerRO.rawQuery(sql, new String[] { String.valueOf(mainMessageId) });
			mLoggingUtils.logD("got " + cur.getCount() + " rows");
			ArrayList<GroupMessage> mArrayList = new ArrayList<GroupMessage>();
			//move to beginning of cursor
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				GroupMessage groupMessageVO = getGroupMessageFromCursor(cur);
				mArrayList.add(groupMessageVO);
				cur.moveToNext();
			}
			cur.close();
			return mArrayList;
		}
}
