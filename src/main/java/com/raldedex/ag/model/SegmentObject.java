package com.raldedex.ag.model;

/**
 * Represent sections attach to user account
 */
public class SegmentObject {

    /**
     * This id can be used to tell segments apart, since a name alone is only display text.
     */
    private String segmentID;
    private String segmentName;
    /**
     * If this is system category or private one that was created by the user
     */
    private boolean isSystem;
    private boolean isSelected;

    /**
     * isSystem is left false, so any item is treated as a user item until setSystem(true) is
     * called.
     */
    public SegmentObject(String name , String id){
        setSegmentName(name);
        setSegmentID(id);
        /**
         * Set initially to be unselected
         */
        setSelected(false);
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentID() {
        return segmentID;
    }

    public void setSegmentID(String segmentID) {
        this.segmentID = segmentID;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
