/*
 * Holds the client-side state of one chat group: its identity, last message and activity figures,
 * settings flags, optional location and parent group, and the current user's role in it.
 * fromParseObject is the main way one is filled: it copies fields from a Parse record and compares
 * the admins list and creator pointer against the current user from
 * ModelData.getInstance().getMe(). The class also serves as a Comparator that orders groups by
 * last message time, newest first, so any instance can be handed to a sort.
 */
package com.raldedex.ag.model;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.raldedex.ag.components.GroupBoxComponent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * The class represent group (chat)
 */
public class GroupObject implements Comparator<GroupObject> {


    /**
     * Which list a group was loaded for; fromParseObject stores whatever type its caller passes,
     * and the constructor defaults to ALL_GROUPS.
     */
    public static enum GroupType{
        ALL_GROUPS ,
        MY_GROUPS
    }

    /**
     * Stays 0 unless setInternalId is called; fromParseObject never sets it.
     */
    private int internalId = 0;

    /**
     * indicate how many new messages exist per time unit
     */
    private double mMessageHotness;
    /**
     * Filled from the record's numberOfUsers count; left at 0 by the constructor.
     */
    private int mGroupSize;
    private String mLastMessage;

    /**
     * The time stamp of the last message in the chat (in Milliseconds)
     */
    private long mLastMessageTime;
    private String mGroupName;
    private String mGroupId;
    private GroupType mGroupType;
    private long joinTimeMS;
    /**
     * Not read by fromParseObject, so it keeps the empty string unless set separately.
     */
    private String mUserName;
    /**
     * The only String field the constructor leaves null; fromParseObject fills it from
     * groupDescription.
     */
    private String mGroupDescription;
    private int mIconIndex;
    private boolean mIsPrivate;
    /**
     * Parent group id and name are filled only for private groups; other groups keep the empty
     * strings from the constructor.
     */
    private String mParentGroupId;
    private String mParentGroupName;
    /**
     * If the group is limited to specific location
     */
    private boolean mIsLocation;
    private String mLocationString;
    /**
     * Starts at latitude 0, longitude 0 and is replaced only when the group is location-limited.
     */
    private LatLng mLatLng;
    private boolean mIsOnlyAdults;
    private boolean mIsCallMembers;
    private boolean mIsPrivateChats;
    private boolean mIsShareInfo;// indicate if we set up the sharing info feature
    /**
     * Both role flags describe the current user, so the same group record yields different values
     * for different users.
     */
    private boolean isCurrentUserAdmin;
    private boolean isCurrentUserCreator;
    private boolean mShowNotifications;
    private boolean isClosedGroup;
    /**
     * Defaults to GroupBoxComponent.Color.FIRST; fromParseObject does not change it.
     */
    private GroupBoxComponent.Color mGroupColor;
    /**
     * Read only for location-limited groups, from numOfUsersInLocation; otherwise it stays 0.
     */
    private int mNumOfPeopleInLocation;


    /**
     * Gives every String field except mGroupDescription an empty value, so a new object has no
     * null Strings apart from that one; notifications start enabled and every other boolean flag
     * starts false.
     */
    public GroupObject() {
        mShowNotifications = true;
        isCurrentUserAdmin = false;
        isCurrentUserCreator = false;

        internalId = 0;
        joinTimeMS = 0;
        mGroupId = "";
        mGroupType = GroupType.ALL_GROUPS;
        mGroupName = "";
        mLastMessage = "";
        mUserName = "";
        mIconIndex = 0;
        mIsPrivate = false;
        mParentGroupId = "";
        mParentGroupName = "";
        mLocationString = "";
        mIsOnlyAdults = false;
        mIsCallMembers = false;
        mIsPrivateChats = false;
        mIsShareInfo = false;
        mIsLocation = false;
        mLatLng = new LatLng(0.0 , 0.0);
        isClosedGroup = false;
        setLastMessageTime(0);
        setGroupColor(GroupBoxComponent.Color.FIRST);
        mNumOfPeopleInLocation = 0;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public long getJoinTimeMS() {
        return joinTimeMS;
    }

    public void setJoinTimeMS(long joinTime) {
        this.joinTimeMS = joinTime;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.mLastMessage = lastMessage;
    }

    public double getMessageHotness() {
        return mMessageHotness;
    }

    public void setMessageHotness(double messageHotness) {
        this.mMessageHotness = messageHotness;
    }

    public int getGroupSize() {
        return mGroupSize;
    }

    public void setGroupSize(int groupSize) {
        this.mGroupSize = groupSize;
    }

    public int getInternalId() {
        return internalId;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public void setGroupType(GroupType groupType) {
        this.mGroupType = groupType;
    }

    /**
     * Gets a Parse object and return a GroupObject
     */
    public static GroupObject fromParseObject(ParseObject entityObject , GroupType type){
        // Starts from the constructor defaults, so any field not read below keeps its empty, zero
        // or false value.
        GroupObject ret = new GroupObject();
        ret.setGroupId(entityObject.getObjectId());
        //The join time is taken from the object's creation time
        ret.setJoinTimeMS(entityObject.getCreatedAt().getTime());
        ret.setGroupType(type);
        ret.setGroupName(entityObject.getString("groupName"));
        ret.setLastMessage(entityObject.getString("lastMessage"));
        ret.setGroupSize(entityObject.getInt("numberOfUsers"));
        ret.setMessageHotness(entityObject.getDouble("messagePerTime"));
        ret.setGroupDescription(entityObject.getString("groupDescription"));
        ret.setCallMembers(entityObject.getBoolean("callMembers"));
        ret.setPrivateChats(entityObject.getBoolean("privateChats"));
        ret.setOnlyAdults(entityObject.getBoolean("onlyAdults"));
        ret.setShareInfo(entityObject.getBoolean("shareInfo"));
        // The location flag must be stored first because the branch below reads it back through
        // isLocation().
        ret.setIsLocation(entityObject.getBoolean("onlyLocation"));
        if(ret.isLocation()){
            // The location point, its label and the in-location user count are read only for
            // location-limited groups; for other groups the record's location fields are ignored.
            ParseGeoPoint aLocation = entityObject.getParseGeoPoint("location");
            ret.setLocation(new LatLng(aLocation.getLatitude() , aLocation.getLongitude()));
            ret.setLocationString(entityObject.getString("locationString"));
            ret.setmNumOfPeopleInLocation(entityObject.getInt("numOfUsersInLocation"));
        }
        //See if the group is private
        ret.setPrivate(entityObject.getBoolean("private"));
        // The parentGroup pointer is dereferenced twice, and only for private groups, so a private
        // group record needs that pointer present.
        if(ret.isPrivate()){
            //Set the parent group
            ret.setParentGroupId(entityObject.getParseObject("parentGroup").getObjectId());
            ret.setParentGroupName(entityObject.getParseObject("parentGroup").getString("groupName"));
        }
        //Get the admins list
        //See if the current user is admin
        ArrayList<Object> adminsObj = (ArrayList<Object>) entityObject.getList("admins");
        // A direct contains() match sets the admin flag when the list holds an object equal to the
        // current user's object.
        if(adminsObj.contains(ModelData.getInstance().getMe())){
            ret.setCurrentUserAdmin(true);
        }

        ParseObject curObj = null;
        String cureentObjId;
        // The loop then matches by object id, so a separately fetched copy of the current user
        // still counts as admin; it stops at the first match, and every entry it reaches is cast
        // to ParseObject.
        for (int i = 0; i < adminsObj.size(); i++) {
            curObj = (ParseObject)adminsObj.get(i);
            cureentObjId = curObj.getObjectId();
            if(cureentObjId.equals(ModelData.getInstance().getMe().getObjectId())){
                ret.setCurrentUserAdmin(true);
                break;
            }
        }

        //See if the current user is creator
        ParseObject groupCreator = entityObject.getParseObject("groupCreator");
        // A missing "groupCreator" pointer throws here.
        String creatorObjectId = groupCreator.getObjectId();
        // The creator check compares object ids rather than object references.
        String meObjectId  = ModelData.getInstance().getMe().getObjectId();
        if(creatorObjectId.equals(meObjectId))
        {
            ret.setCurrentUserCreator(true);
        }

        // Groups without any message fall back to their creation time, so compare still places
        // them among active groups; for example a group created at 5000 ms with no messages sorts
        // after one whose last message was at 9000 ms.
        Date lastMessageTime = entityObject.getDate("lastMessageTime");
        if(lastMessageTime!=null)
            ret.setLastMessageTime(lastMessageTime.getTime());
        else
            ret.setLastMessageTime(entityObject.getCreatedAt().getTime());

        // groupType is read as an int: 1 marks a closed group and any other value an open one.
        int isClosed = entityObject.getInt("groupType");
        ret.setClosedGroup(isClosed==1);
        return ret;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getGroupDescription() {
        return mGroupDescription;
    }

    public void setGroupDescription(String mGroupDescription) {
        this.mGroupDescription = mGroupDescription;
    }

    public void setPrivate(boolean isPrivate){mIsPrivate = isPrivate;}
    public boolean isPrivate(){return mIsPrivate;}
    public String getParentGroupId(){return mParentGroupId;}
    public void setParentGroupId(String parentGroup){mParentGroupId = parentGroup;}
    public String getParentGroupName(){return mParentGroupName;}
    public void setParentGroupName(String parentGroupName){mParentGroupName = parentGroupName;}

    /**
     * Orders groups by last message time, newest first
     * @return 1 if s1 is older than s2, 0 if equal, -1 if s1 is newer than s2
     */
    @Override
    public int compare(GroupObject s1 , GroupObject s2) {
        // Only the two arguments are read; the instance the comparator is called on plays no part.
        // Example: s1 at 2000 ms and s2 at 1000 ms give -1, so s1 is placed first.
        int retValue;
        //Sort by last message time, newest first
        if(s1.getLastMessageTime()<s2.getLastMessageTime()) retValue = 1;
        else if(s1.getLastMessageTime()==s2.getLastMessageTime()) retValue = 0;
        else retValue = -1;

        return retValue;
    }

    public boolean isLocation() {
        return mIsLocation;
    }

    public void setIsLocation(boolean mIsLocation) {
        this.mIsLocation = mIsLocation;
    }

    public void setLocation(LatLng aLocation){mLatLng = aLocation;}

    public LatLng getLocation(){return mLatLng;}

    public void setLocationString(String aLocation){mLocationString = aLocation;}

    public String getLocationString(){return mLocationString;}

    public boolean isOnlyAdults() {
        return mIsOnlyAdults;
    }

    public void setOnlyAdults(boolean mIsOnlyAdults) {
        this.mIsOnlyAdults = mIsOnlyAdults;
    }

    public boolean isCallMembers() {
        return mIsCallMembers;
    }

    public void setCallMembers(boolean mIsCallMembers) {
        this.mIsCallMembers = mIsCallMembers;
    }

    public boolean isPrivateChats() {
        return mIsPrivateChats;
    }

    public void setPrivateChats(boolean mIsPrivateChats) {
        this.mIsPrivateChats = mIsPrivateChats;
    }

    /**
     * The icon index is regards to the icon displayed to the user
     */
    public int getIconIndex() {
        return mIconIndex;
    }

    /**
     * The icon index is regards to the icon displayed to the user
     */
    public void setIconIndex(int aIconIndex) {
        mIconIndex = aIconIndex;
    }

    /**
     * true if the user is group creator
     */
    public boolean isCurrentUserCreator() {
        return isCurrentUserCreator;
    }

    public void setCurrentUserCreator(boolean mIsCurrentUserCreator) {
        isCurrentUserCreator = mIsCurrentUserCreator;
    }

    /**
     * true if the user is admin in the group
     */
    public boolean isCurrentUserAdmin() {
        return isCurrentUserAdmin;
    }

    public void setCurrentUserAdmin(boolean mIsCurrentUserAdmin) {
        isCurrentUserAdmin = mIsCurrentUserAdmin;
    }


    /**
     * true if we want to display notifications for this group
     */
    public boolean isShowNotifications() {
        return mShowNotifications;
    }

    public void setShowNotifications(boolean mShowNotifications) {
        this.mShowNotifications = mShowNotifications;
    }

    public boolean isShareInfo()
    {
        return mIsShareInfo;
    }

    public void setShareInfo(boolean mIsShareInfo)
    {
        this.mIsShareInfo = mIsShareInfo;
    }

    public long getLastMessageTime()
    {
        return mLastMessageTime;
    }

    /**
     * The value stored here is the only input compare uses when ordering groups.
     */
    public void setLastMessageTime(long aLastMessageTime) {
        mLastMessageTime = aLastMessageTime;
    }

    public boolean isClosedGroup() {
        return isClosedGroup;
    }

    public void setClosedGroup(boolean isClosedGroup) {
        this.isClosedGroup = isClosedGroup;
    }

    public void setGroupColor(GroupBoxComponent.Color color){mGroupColor = color;}
    public GroupBoxComponent.Color getGroupColor(){return mGroupColor;}

    public int getNumOfPeopleInLocation() {
        return mNumOfPeopleInLocation;
    }

    /**
     * Called by fromParseObject only for location-limited groups.
     */
    public void setmNumOfPeopleInLocation(int aNumOfPeopleInLocation) {
        mNumOfPeopleInLocation = aNumOfPeopleInLocation;
    }
}
