package com.raldedex.ag.model;

import java.util.ArrayList;

public class TempSegmentObject {
    private String segmentName;
    private ArrayList<String> answerList;
    /**
     * True if its temporary segment such as "going to precession" or "off work", and false if
     * this is simple segment such as female user
     */
    private boolean tempSegment;

    /**
     * Represents, only if it's temporary segment, the date (timestamp) that this segment should expired
     */
    private long endDate;

    public TempSegmentObject(String aszSegmentName, ArrayList<String> aAnswerList, boolean aTempSeg, long aEndDate)
    {
        this.setSegmentName(aszSegmentName);
        // answerList is always null at this point, so a new list is always made and the caller's
        // list is copied, not shared. A null aAnswerList throws NullPointerException in addAll.
        if (this.answerList == null)
        {
            this.answerList = new ArrayList<>();
        }

        this.answerList.addAll(aAnswerList);
        this.tempSegment = aTempSeg;
        // endDate has meaning only when tempSegment is true. For other segments its value is
        // ignored.
        this.endDate = aEndDate;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    /**
     * This returns the internal list itself, so changes made by callers change this segment.
     */
    public ArrayList<String> getAnswerList(){return answerList;}

    public boolean isTempSegment() {
        return tempSegment;
    }

    public void setTempSegment(boolean aTempSeg) {
        this.tempSegment = aTempSeg;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }
}
