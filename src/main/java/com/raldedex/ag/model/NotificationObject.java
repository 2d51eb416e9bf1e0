/*
 * Carries one notification record as plain fields: its Parse object id, text, seen flag, creation
 * time, the id of a related object and a type string. The Parse constructor copies each of these
 * from a ParseObject, while the no-argument constructor leaves them null, false or 0 for filling
 * through setters.
 */
package com.raldedex.ag.model;

import com.parse.ParseObject;

public class NotificationObject {

    private String objectId;
    private String notificationText;
    private boolean isSeen;
    private long createdAtInMillis;
    private String relatedId;//The ID of the related object
    private String mType;//The type of the notification

    /**
     * Default constructor
     */
    public NotificationObject(){

    }

    public NotificationObject(ParseObject aTheParseObject) {
        setObjectId(aTheParseObject.getObjectId());
        setNotificationText(aTheParseObject.getString("notificationText"));
        setSeen(aTheParseObject.getBoolean("seen"));
        // The creation date is stored as epoch milliseconds in a long rather than as a Date.
        setCreatedAtInMillis(aTheParseObject.getCreatedAt().getTime());
        // The related id and type are kept as plain strings; nothing here checks them against each
        // other.
        setRelatedId(aTheParseObject.getString("relatedId"));
        setType(aTheParseObject.getString("type"));
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String aNotificationText) {
        notificationText = aNotificationText;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getCreatedAtInMillis() {
        return createdAtInMillis;
    }

    public void setCreatedAtInMillis(long createdAtInMillis) {
        this.createdAtInMillis = createdAtInMillis;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(String relatedId) {
        this.relatedId = relatedId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

}
