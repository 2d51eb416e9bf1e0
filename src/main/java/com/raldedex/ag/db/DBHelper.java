/*
 * Defines the app's local SQLite schema of three tables (notifications, group messages and group
 * info) and exposes every table and column name as a public string, so queries elsewhere can use
 * the same names the schema was built with. The framework calls onCreate when the database file
 * has no schema yet; it drops and recreates all three tables and sets the new-database flag.
 * onUpgrade applies one step of column additions for specific old-to-new version pairs, and
 * rebuilds everything only when the target is 39 and no step matched. isNew reports whether
 * onCreate ran on this instance.
 */
package com.raldedex.ag.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldedex.ag.utils.LoggingUtils;

public class DBHelper extends SQLiteOpenHelper {

    private static final String dbName = "ag.db";
    /**
     * Version passed by the one-argument constructor; raising it makes the framework call
     * onUpgrade with the stored version as oldVersion, so each raise needs a matching branch there
     * and the same columns in onCreate.
     */
    private static final int dbVersion = 39;
    /**
     * Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid, so an insert that leaves _id
     * out gets the next id automatically.
     */
    private static final String fldTypePrimaryKey = "INTEGER PRIMARY KEY";
    /**
     * INT, TEXT and REAL are the affinities used for the other columns; in every table below,
     * flags and millisecond times are stored as INT and coordinates as REAL.
     */
    private static final String fldTypeInt = "INT";
    private static final String fldTypeText = "TEXT";
    private static final String fldTypeReal = "REAL";
    /**
     * Set only at the end of onCreate and never reset; it is per instance, so a second DBHelper on
     * an existing file reads false.
     */
    private boolean mIsNew = false;


    public final String tblNotifications = "notificationsTable";

    /**
     * Android's CursorAdapter expects a column named _id, which each table here provides.
     */
    public final String fldNotificationsInternalId = "_id";
    public final String fldNotificationsObjectId = "objectId";
    public final String fldNotificationsCreatedAtMs = "createdAtMs";
    public final String fldNotificationsText = "messageText";
    public final String fldNotificationsType = "messageType";
    public final String fldNotificationsRelatedId = "relatedId";
    public final String fldNotificationsIsSeen = "isSeen";
    
    public final String tblGroupMessages = "groupMessagesTable";

    public final String fldGroupMessageInternalId = "_id";
    public final String fldGroupMessageObjectId = "objectId";
    public final String fldGroupMessageGroupId = "groupId";
    public final String fldGroupMessageSenderId = "senderId";
    public final String fldGroupMessagePendingSend = "pendingSend";
    public final String fldGroupMessageText = "messageText";
    public final String fldGroupMessageTimeMS = "messageTimeMS";
    public final String fldGroupMessageDirection = "direction";
    public final String fldGroupMessageUserName = "userName";
    public final String fldGroupMessageIconIndex = "iconIndex";
    public final String fldGroupMessageIsSeen = "isSeen";
    public final String fldGroupMessageLikeIdsList = "likeIdList";
    public final String fldGroupMessageUserGroupId = "userGroupId";
    public final String fldGroupMessageIsAdmin = "isAdmin";
    public final String fldGroupMessageIsCreator = "isCreator";
    public final String fldGroupMessageIsCustom = "isCustom";
    public final String fldGroupMessageIsUserInfo = "isUserInfo";
    public final String fldGroupMessageToGender = "toGender";
    public final String fldGroupMessageAgeRange = "ageRange";
    public final String fldGroupMessageIsLocation = "isLocation";
    public final String fldGroupMessageLocationLat = "locationLat";
    public final String fldGroupMessageLocationLong = "locationLong";
    public final String fldGroupMessageLocationCurrentOrHome = "locationCurrentOrHome";
    public final String fldGroupMessageIsSegments = "isSegments";
    public final String fldGroupMessageSegmentsIds = "segmentsIds";
    public final String fldGroupMessageIsPrivateSegments = "isPrivateSegments";
    /**
     * This literal is the column name stored in existing databases; changing its spelling would
     * make queries miss the column on installed databases unless an upgrade step renames it.
     */
    public final String fldGroupMessagePrivateSegmentsSelectedAnswers = "pSegmentsSelectedAnsweres";
    public final String fldGroupMessageImagePendingSend = "imagePendingSend";
    public final String fldGroupMessageImageURL = "imageURL";
    public final String fldGroupMessageImageName = "imageName";
    public final String fldGroupMessageGroupName = "groupName";
    public final String fldGroupMessageType = "messageType";
    public final String fldGroupMessageParentId = "parentId";
    public final String fldGroupMessageCommentsCounter = "commentsCounter";

    public final String tblGroupInfo = "groupInfoTable";

    public final String fldGroupInfoInternalId = "_id";
    public final String fldGroupInfoObjectId = "objectId";
    public final String fldGroupInfoTypeId = "typeId";
    public final String fldGroupInfoJoinTimeMS = "joinTimeMS";
    public final String fldGroupInfoGroupName = "groupName";
    public final String fldGroupInfoLastMessage = "lastMessage";
    public final String fldGroupInfoGroupSize = "groupSize";
    public final String fldGroupInfoGroupHotness = "groupHotness";
    public final String fldGroupInfoGroupUserName = "userName";
    public final String fldGroupInfoGroupIconIndex = "iconIndex";
    public final String fldGroupInfoIsPrivate = "isPrivate";
    public final String fldGroupInfoParentGroupId = "parentGroupId";
    public final String fldGroupInfoParentGroupName = "parentGroupName";
    public final String fldGroupInfoIsLocationRelated = "isLocationRelated";
    public final String fldGroupInfoLocationLat = "locationLat";
    public final String fldGroupInfoLocationLng = "locationLng";
    public final String fldGroupInfoLocationName = "locationName";
    /**
     * For these flags the stored column name differs from the field name, so raw SQL must use the
     * string value, not the field name.
     */
    public final String fldGroupInfoIsShareInfo = "shareInfo";
    public final String fldGroupInfoIsPrivateChats = "privateChats";
    public final String fldGroupInfoIsOnlyAdults = "onlyAdults";
    public final String fldGroupInfoIsMakeCalls = "makeCalls";
    public final String fldGroupInfoShowNotifications = "showNotifications";
    public final String fldGroupInfoLastMessageTime = "lastMessageTime";
    public final String fldGroupInfoIsClosed = "isClosed";
    public final String fldGroupInfoDescription = "description";

    public DBHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }


    /**
     * With a caller-chosen version, onUpgrade still compares against the literal numbers 34 to 39,
     * not against dbVersion.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dropping first is needed because onCreate is also reached from onUpgrade's fallback
        // branch, where the tables already exist and a plain create would fail.
        String str_DropGroupMessages = "DROP TABLE IF EXISTS " + tblGroupMessages;
        db.execSQL(str_DropGroupMessages);

        // Each column is one "%s %s" pair followed by two arguments (name, type): 33 pairs plus
        // the table name give 67 arguments. A missing argument throws
        // MissingFormatArgumentException, while surplus arguments are silently ignored, so a new
        // column needs both a pair and its arguments, and also an onUpgrade step.
        String str_CreateGroupMessagesTable = String.format("create table %s ( %s %s, %s %s, %s %s, %s %s, " +
                        "%s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s," +
                        " %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s," +
                        " %s %s, %s %s, %s %s, %s %s, %s %s)",
                tblGroupMessages, fldGroupMessageInternalId, fldTypePrimaryKey,
                fldGroupMessageObjectId, fldTypeText,
                fldGroupMessageGroupId, fldTypeText,
                fldGroupMessageSenderId, fldTypeText,
                fldGroupMessagePendingSend, fldTypeText,
                fldGroupMessageText, fldTypeText,
                fldGroupMessageTimeMS, fldTypeInt,
                fldGroupMessageUserName, fldTypeText,
                fldGroupMessageIconIndex, fldTypeInt,
                fldGroupMessageIsSeen, fldTypeInt,
                fldGroupMessageLikeIdsList, fldTypeText,
                fldGroupMessageUserGroupId, fldTypeText,
                fldGroupMessageIsCustom, fldTypeInt,
                fldGroupMessageIsUserInfo, fldTypeInt,
                fldGroupMessageToGender, fldTypeInt,
                fldGroupMessageAgeRange, fldTypeInt,
                fldGroupMessageIsLocation, fldTypeInt,
                fldGroupMessageLocationCurrentOrHome, fldTypeInt,
                fldGroupMessageLocationLat, fldTypeReal,
                fldGroupMessageLocationLong, fldTypeReal,
                fldGroupMessageIsSegments, fldTypeInt,
                fldGroupMessageSegmentsIds, fldTypeText,
                fldGroupMessageIsPrivateSegments, fldTypeInt,
                fldGroupMessagePrivateSegmentsSelectedAnswers, fldTypeText,
                fldGroupMessageImagePendingSend, fldTypeInt,
                fldGroupMessageImageURL, fldTypeText,
                fldGroupMessageImageName, fldTypeText,
                fldGroupMessageGroupName, fldTypeText,
                fldGroupMessageIsAdmin, fldTypeInt,
                fldGroupMessageIsCreator, fldTypeInt,
                fldGroupMessageType, fldTypeInt,
                fldGroupMessageParentId, fldTypeText,
                fldGroupMessageCommentsCounter, fldTypeInt);
        db.execSQL(str_CreateGroupMessagesTable);

        String str_DropGroupInfoTable = "DROP TABLE IF EXISTS " + tblGroupInfo;
        db.execSQL(str_DropGroupInfoTable);

        // One name-type pair is split across the string literals ("%s" and " %s,"); when editing,
        // keep those pieces together. The template has 25 pairs for the 25 columns listed below.
        String str_CreateGroupInfoTable = String.format("create table %s ( %s %s,%s %s, %s %s, " +
                        "%s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s" +
                        " %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s," +
                        " %s %s, %s %s, %s %s, %s %s, %s %s)",
                tblGroupInfo, fldGroupInfoInternalId, fldTypePrimaryKey,
                fldGroupInfoObjectId, fldTypeText,
                fldGroupInfoTypeId, fldTypeInt,
                fldGroupInfoJoinTimeMS, fldTypeInt,
                fldGroupInfoGroupName, fldTypeText,
                fldGroupInfoLastMessage, fldTypeText,
                fldGroupInfoGroupSize, fldTypeInt,
                fldGroupInfoGroupHotness, fldTypeReal,
                fldGroupInfoGroupUserName, fldTypeText,
                fldGroupInfoGroupIconIndex, fldTypeInt,
                fldGroupInfoIsPrivate, fldTypeInt,
                fldGroupInfoParentGroupId, fldTypeText,
                fldGroupInfoParentGroupName, fldTypeText,
                fldGroupInfoIsLocationRelated, fldTypeInt,
                fldGroupInfoLocationLat, fldTypeReal,
                fldGroupInfoLocationLng, fldTypeReal,
                fldGroupInfoLocationName, fldTypeText,
                fldGroupInfoIsShareInfo, fldTypeInt,
                fldGroupInfoIsPrivateChats, fldTypeInt,
                fldGroupInfoIsMakeCalls, fldTypeInt,
                fldGroupInfoIsOnlyAdults, fldTypeInt,
                fldGroupInfoShowNotifications, fldTypeInt,
                fldGroupInfoLastMessageTime, fldTypeInt,
                fldGroupInfoIsClosed, fldTypeInt,
                fldGroupInfoDescription, fldTypeText);
        db.execSQL(str_CreateGroupInfoTable);

        String dropNotficationsTable = "DROP TABLE IF EXISTS " + tblNotifications;
        db.execSQL(dropNotficationsTable);

        // Column order in the table follows the argument order here, not the order of the field
        // declarations.
        String str_CreateNotificationTable = String.format("create table %s ( %s %s, %s %s, " +
                        "%s %s, %s %s, %s %s, %s %s, %s %s)",
                tblNotifications, fldNotificationsInternalId, fldTypePrimaryKey,
                fldNotificationsObjectId, fldTypeText,
                fldNotificationsRelatedId, fldTypeText,
                fldNotificationsText, fldTypeText,
                fldNotificationsType, fldTypeText,
                fldNotificationsCreatedAtMs, fldTypeInt,
                fldNotificationsIsSeen, fldTypeInt);
        db.execSQL(str_CreateNotificationTable);

        // Reached only after all three create statements succeed; if an execSQL throws, the flag
        // stays false.
        mIsNew = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        LoggingUtils.getSingletonObject().logI("Old version: " + oldVersion + ", new version: " + newVersion);

        // Each branch handles exactly one version step. The framework calls onUpgrade once with
        // the stored and requested versions, so a jump of two or more versions never passes
        // through the intermediate steps. For 38 to 39, the three statements below add columns and
        // keep existing rows.
        if(newVersion == 39 && oldVersion == 38)
        {
            // The 0 formats to the text 0, so existing rows read messageType 0; the double space
            // before it does not affect the SQL.
            String str_addColumnToTable = String.format("alter table %s add column %s %s DEFAULT  %s",
                    tblGroupMessages, fldGroupMessageType, fldTypeInt, 0);
            db.execSQL(str_addColumnToTable);

            // No DEFAULT, so rows that existed before the upgrade hold NULL in parentId.
            str_addColumnToTable = String.format("alter table %s add column %s %s",
                    tblGroupMessages, fldGroupMessageParentId, fldTypeText);
            db.execSQL(str_addColumnToTable);

            str_addColumnToTable = String.format("alter table %s add column %s %s DEFAULT  %s",
                    tblGroupMessages, fldGroupMessageCommentsCounter, fldTypeInt, 0);
            db.execSQL(str_addColumnToTable);


        }
        else if(newVersion == 38 && oldVersion == 37)
        {
            // Existing group rows get NULL in description; onCreate declares the same column for
            // fresh installs.
            String str_addColumnToTable = String.format("alter table %s add column %s %s",
                    tblGroupInfo, fldGroupInfoDescription, fldTypeText);
            db.execSQL(str_addColumnToTable);
        }
        else if(newVersion == 37 && oldVersion == 36)
        {
            // The default is passed as the string "0" here and as the int 0 in the first branch;
            // both format to the same SQL text.
            String str_addColumnToTable = String.format("alter table %s add column %s %s DEFAULT  %s",
                    tblGroupInfo, fldGroupInfoIsClosed, fldTypeInt, "0");
            db.execSQL(str_addColumnToTable);
        }
        else if((oldVersion == 35 || oldVersion == 34) && newVersion == 36)
        {
            String str_addColumnToTable = String.format("alter table %s add column %s %s DEFAULT  %s",
                    tblGroupInfo, fldGroupInfoLastMessageTime, fldTypeInt, "0");
            db.execSQL(str_addColumnToTable);
        }
        else if(newVersion == 39)
        {
            onCreate(db);
        }
    }

    /**
     * Lets callers detect that the tables were just created or rebuilt; it stays false until the
     * database has been opened through this helper, because onCreate runs only then.
     */
    public boolean isNew(){return mIsNew;}

}
