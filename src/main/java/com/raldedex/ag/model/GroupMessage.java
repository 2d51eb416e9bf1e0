/*
 * Holds one group chat message for the app's model, created locally with placeholder values or
 * built from a Parse row by fromParseObject. The constructor sets the ids to -1 or "-1", the time
 * to now, and marks the message as pending send; fromParseObject overwrites these from the row's
 * columns and clears the pending flag. Likes are kept as a list of user ids and converted to and
 * from a comma-separated string by setLikeIds and getLikeIdsAsString. Turning setIsCustom on also
 * resets the segment fields.
 */
package com.raldedex.ag.model;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class GroupMessage {

	//general data holders
	private String messageText;
	/**
	 * Milliseconds since the epoch: the current time for local messages, the server creation time
	 * for parsed ones.
	 */
	private long messageTimeMS;
	private String objectId;
	private String groupId;
	private String senderId;
	/**
	 * Boxed Boolean fields like this one are non-null after construction, but their setters accept
	 * null.
	 */
	private Boolean isPendingSend;
	private Boolean isSeen;
	private Boolean isGUIExtended;
	private boolean isLikeInAction;
	private String userName;
	/**
	 * Starts at -1 and is not read by fromParseObject, so it stays -1 unless a caller assigns it.
	 */
	private long internalId;
	/**
	 * The live list returned by getLikeIds; callers and setLikeIds change it in place.
	 */
	private ArrayList<String> likeIds;
	private String userGroupId;
	private int toGender;
	/**
	 * "-1" is the placeholder for no image; sendImage in the share screen uses the same value for
	 * a null path.
	 */
	private String imageURL;
	private String imageName;
	private boolean isCustom;
	private boolean isUserInfo;
	private boolean isLocation;
	private boolean isSegments;
	private boolean isPrivateSegments;
	private int ageRange;
	private double locationLat;
	private double locationLong;
	private JSONArray privateSegmentsAnswers;
	private int locationCurrentOrHome;
	/**
	 * Null until setIsCustom(true) creates an empty list; the constructor's setIsCustom(false)
	 * leaves it null.
	 */
	private ArrayList<String> segmentsIds;
	private Boolean isAdmin;
	private Boolean isCreator;
	private String groupName;
	private boolean imagePendingSend;
	private int iconIndex;
	/**
	 * 0 by default; fromParseObject reads it from the "messageType" column.
	 */
	private int mType;
	private String parentMessageId;
	private int commentsCounter;

	public GroupMessage() {
		setUserName("");
		setInternalId(-1);
		setObjectId("-1");
		setGroupId("-1");
		setGroupName("");
		setUserGroupId("-1");
		setMessageText("");
		setMessageTimeMS(System.currentTimeMillis());
		setSenderId("-1");
		// New local messages start as pending send and unseen; fromParseObject sets the pending
		// flag to false.
		setIsPendingSend(true);
		setIsSeen(false);
		setIsGUIExtended(false);
		setLikeInAction(false);
		likeIds = new ArrayList<String>();
		setImagePendingSend(false);
		setImageURL("-1");
		setImageName("");
		setIconIndex(0);
		setAdmin(false);
		setCreator(false);
		setType(0);
		setCommentsCounter(0);
		setParentMessageId("");
		// Passing false leaves segmentsIds and privateSegmentsAnswers untouched, so both stay
		// null.
		setIsCustom(false);
	}

	/**
	 * The row must carry a "userGroup" pointer, and type 1 rows a "parentMessage" pointer, since
	 * their object ids are read directly.
	 */
	public static GroupMessage fromParseObject(ParseObject groupMessageObject){
		GroupMessage msgObject = new GroupMessage();
		msgObject.setUserName(groupMessageObject.getString("userName"));
		msgObject.setObjectId(groupMessageObject.getObjectId());
		msgObject.setGroupId(groupMessageObject.getString("groupID"));
		msgObject.setGroupName(groupMessageObject.getString("groupName"));
		msgObject.setUserGroupId(groupMessageObject.getParseObject("userGroup").getObjectId());
		msgObject.setMessageText(groupMessageObject.getString("messageText"));
		msgObject.setMessageTimeMS(groupMessageObject.getCreatedAt().getTime());
		msgObject.setSenderId(groupMessageObject.getString("senderId"));
		msgObject.setIsPendingSend(false);
		// Unlike messageText and senderId, imageURL and imageName are stored exactly as the row
		// returns them, null included.
		msgObject.setImageURL(groupMessageObject.getString("imageURL"));
		msgObject.setImageName(groupMessageObject.getString("imageName"));
		msgObject.setIconIndex(groupMessageObject.getInt("iconIndex"));
		msgObject.setAdmin(groupMessageObject.getBoolean("isAdmin"));
		msgObject.setCreator(groupMessageObject.getBoolean("isCreator"));
		msgObject.setType(groupMessageObject.getInt("messageType"));
		msgObject.setCommentsCounter(groupMessageObject.getInt("commentsCount"));
		// type 1 messages are comments and carry a parent message
		if (msgObject.getType() == 1) {
			msgObject.setParentMessageId(groupMessageObject.getParseObject("parentMessage").getObjectId());
		}
		// When true, this also creates an empty segmentsIds list.
		msgObject.setIsCustom(groupMessageObject.getBoolean("isCustom"));
		return msgObject;
	}

	public void setIconIndex(int aIndex) {
		iconIndex = aIndex;
	}
	public int getIconIndex() {
		return iconIndex;
	}

	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getMessageText() {
		return messageText;
	}
	/**
	 * Null becomes "", so getMessageText never returns null after construction.
	 */
	public void setMessageText(String value) {
		if (value != null){
			messageText = value;
		}else{
			messageText = "";
		}
	}
	public long getMessageTimeMS() {
		return messageTimeMS;
	}
	public void setMessageTimeMS(long messageTimeMS) {
		this.messageTimeMS = messageTimeMS;
	}
	public String getSenderId() {
		return senderId;
	}
	public void setSenderId(String senderId) {
		// Same null-to-empty rule as messageText.
		if (senderId != null){
			this.senderId = senderId;
		}else{
			this.senderId = "";
		}
	}
	public Boolean getIsPendingSend() {
		return isPendingSend;
	}
	public void setIsPendingSend(Boolean isNew) {
		this.isPendingSend = isNew;
	}

	public long getInternalId() {
		return internalId;
	}

	public void setInternalId(long internalId) {
		this.internalId = internalId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Boolean getIsSeen() {
		return isSeen;
	}

	public void setIsSeen(Boolean isSeen) {
		this.isSeen = isSeen;
	}

	/**
	 * Counts the entries in likeIds, duplicates included.
	 */
	public int getNumOfLikes() {
		return likeIds.size();
	}

	public Boolean getIsGUIExtended() {
		return isGUIExtended;
	}

	public void setIsGUIExtended(Boolean isGUIExtended) {
		this.isGUIExtended = isGUIExtended;
	}

	public ArrayList<String> getLikeIds() {
		return likeIds;
	}

	/**
	 * Clearing first makes the call replace the list rather than append to it; the isEmpty check
	 * stops "" from adding one empty id, because splitting "" yields a single empty string. For
	 * example, "a,b" gives [a, b].
	 */
	public void setLikeIds(String likeIdsString) {
		getLikeIds().clear();
		if (!likeIdsString.isEmpty()){
			String[] idsArray = likeIdsString.split(",");
			Collections.addAll(getLikeIds(), idsArray);	
		}
	}

	/**
	 * Joins with commas and no trailing comma, so [a, b] gives "a,b", which setLikeIds splits back
	 * into the same list.
	 */
	public String getLikeIdsAsString() {
		String resultStr = "";
		for (int i = 0; i < getLikeIds().size(); i++) {
			resultStr+=getLikeIds().get(i);
			if (i != getLikeIds().size()-1){
				resultStr+=',';
			}
		}
		return resultStr;
	}

	public boolean isUserLikeMessage() {
		boolean userLikeMessage = false;
		// Compares against the current user's object id from the ModelData singleton.
		String meObjectId = ModelData.getInstance().getMe().getObjectId();
		if (getLikeIds().contains(meObjectId)){
			userLikeMessage = true;

		}
		return userLikeMessage;
	}

	public boolean isLikeInAction() {
		return isLikeInAction;
	}

	public void setLikeInAction(boolean isLikeInAction) {
		this.isLikeInAction = isLikeInAction;
	}

	public String getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(String aUserGroupId) {
		userGroupId = aUserGroupId;
	}

	public int getToGender() {
		return toGender;
	}

	public void setToGender(int toGender) {
		this.toGender = toGender;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String aImageURL) {
		imageURL = aImageURL;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public void setIsCustom(boolean aIsCustom) {
		isCustom = aIsCustom;
		// Turning the flag on replaces segmentsIds with a new empty list and clears
		// privateSegmentsAnswers; turning it off changes neither.
		if (isCustom) {
			segmentsIds = new ArrayList<String>();
			privateSegmentsAnswers = null;
		}
	}

	public boolean isUserInfo() {
		return isUserInfo;
	}

	public void setIsUserInfo(boolean isUserInfo) {
		this.isUserInfo = isUserInfo;
	}

	public boolean isLocation() {
		return isLocation;
	}

	public void setIsLocation(boolean isLocation) {
		this.isLocation = isLocation;
	}
	public boolean isSegments() {
		return isSegments;
	}

	public void setIsSegments(boolean isSegments) {
		this.isSegments = isSegments;
	}

	public int getAgeRange() {
		return ageRange;
	}

	public void setAgeRange(int ageRange) {
		this.ageRange = ageRange;
	}

	public LatLng getLocationGeoPoint() {
		LatLng theLoc = null;
		// Exactly -1 in either coordinate means no location; any other pair, including the default
		// 0.0, 0.0, yields a LatLng.
		if (locationLat != -1 && locationLong != -1){
			theLoc = new LatLng(locationLat, locationLong);
		}
		return theLoc;
	}

	public void setLocationGeoPoint(double aLat,double aLong) {
		locationLat = aLat;
		locationLong = aLong;
	}

	public int getLocationCurrentOrHome() {
		return locationCurrentOrHome;
	}

	public void setLocationCurrentOrHome(int locationCurrentOrHome) {
		this.locationCurrentOrHome = locationCurrentOrHome;
	}
	public ArrayList<String> getSegmentsIds() {
		return segmentsIds;
	}

	public Boolean getIsAdmin() {
		return isAdmin;
	}
	public void setAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public Boolean getIsCreator() {
		return isCreator;
	}

	public void setCreator(Boolean isCreator) {
		this.isCreator = isCreator;
	}

	public boolean isPrivateSegments() {
		return isPrivateSegments;
	}

	public void setPrivateSegments(boolean isPrivateSegments) {
		this.isPrivateSegments = isPrivateSegments;
	}

	public JSONArray getPrivateSegmentsAnswers() {
		return privateSegmentsAnswers;
	}

	public void setPrivateSegmentsAnswers(JSONArray answersAsJSONArray) {
		this.privateSegmentsAnswers = answersAsJSONArray;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isImagePendingSend() {
		return imagePendingSend;
	}

	/**
	 * sendImage sets this to true whenever it has a file path.
	 */
	public void setImagePendingSend(boolean imagePendingSend) {
		this.imagePendingSend = imagePendingSend;
	}

	public int getType() {
		return mType;
	}

	public void setType(int aType) {
		mType = aType;
	}
	
	public int getCommentsCounter() {
		return commentsCounter;
	}

	public void setCommentsCounter(int aCounter) {
		commentsCounter = aCounter;
	}

	public String getParentMessageId() {
		return parentMessageId;
	}

	public void setParentMessageId(String aParentMessageId) {
		parentMessageId = aParentMessageId;
	}
}
