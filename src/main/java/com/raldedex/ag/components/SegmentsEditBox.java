/*
 * An EditText that appends segment names as green-highlighted chips and forwards its own clicks
 * and long clicks to an onSegmentClick listener. Both add methods build the same chip, one from a
 * SegmentObject and one from a TempSegmentObject. While mSegmentClick is null, clicks and long
 * clicks reach no listener.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.raldedex.ag.R;
import com.raldedex.ag.model.SegmentObject;
import com.raldedex.ag.model.TempSegmentObject;

public class SegmentsEditBox extends EditText implements View.OnClickListener, View.OnLongClickListener {

    public interface onSegmentClick {
        void onSegmentClick(View v);
        void onSegmentLongClick(View v);
    }

    private onSegmentClick                        mSegmentClick   = null;
    
    private Context                      mSelfContext    = null;

    public SegmentsEditBox(Context aContext) {
        super(aContext);
        init(aContext);
    }

    public SegmentsEditBox(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
        init(aContext);
    }

    public SegmentsEditBox(Context aContext, AttributeSet attrs, int defStyle) {
        super(aContext, attrs, defStyle);
        init(aContext);
    }

    private void init(Context aContext) {
        this.mSelfContext = aContext;
        this.setOnClickListener(this);
        this.setOnLongClickListener(this);
    }

    public void addSegment(SegmentObject theSegment) {
        // The name is padded with one space on each side, and the background covers the whole span
        // including those spaces, so the highlight reaches past the letters.
        // SPAN_EXCLUSIVE_EXCLUSIVE stops text typed at either edge from taking on the green. The
        // two plain spaces appended after the chip separate it from the next one.
        Spannable spanText = new SpannableString(" " + theSegment.getSegmentName() + " ");
        int green = this.getResources().getColor(R.color.app_green_title);
        spanText.setSpan(new BackgroundColorSpan(green), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.append(spanText);
        this.append("  ");
    }

    /**
     * Builds the same padded green chip as addSegment, using the name of a TempSegmentObject.
     */
    public void addCustomSegment(TempSegmentObject theSegment) {
        Spannable spanText = new SpannableString(" " + theSegment.getSegmentName() + " ");
        int green = this.getResources().getColor(R.color.app_green_title);
        spanText.setSpan(new BackgroundColorSpan(green), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.append(spanText);
        this.append("  ");
    }

    @Override
    public void onClick(View v) {
        if (this.mSegmentClick != null) {
            this.mSegmentClick.onSegmentClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (this.mSegmentClick != null) {
            this.mSegmentClick.onSegmentLongClick(v);
        }
        // Returning false leaves the long click unconsumed, so the EditText's default long-press
        // handling still runs after the listener.
        return false;
    }
}
