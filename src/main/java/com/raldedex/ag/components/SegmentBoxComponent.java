/*
 * A Button used as a selectable segment box. Each constructor calls Init, which sets the gray
 * unselected background, a text size of 20 and the vertical padding. Callers then set the label
 * and switch the color between cyan for selected and gray otherwise.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class SegmentBoxComponent extends Button {

    public SegmentBoxComponent(Context aContext)
    {
        super(aContext);
        Init();        
    }
    public SegmentBoxComponent(Context aContext, AttributeSet attrs)
    {
        super(aContext, attrs);
        Init();
    }

    public SegmentBoxComponent(Context aContext, AttributeSet attrs, int defStyle)
    {
        super(aContext, attrs, defStyle);
        Init();
    }
    private void Init()
    {
        setBoxColor(false);
        // The int widens to TextView's setTextSize(float), which reads the value in scaled pixels.
        this.setTextSize(20);
        setMargins();
    }
    
    /**
     * Converts dp to pixels by multiplying by the display density and truncating. At density 2.0
     * the top and bottom values of 25 become 50 px. Those two are passed negated, giving padding
     * of -50 above and below, while left and right stay 0.
     */
    public void setMargins() {
        final int LEFT = 0;
        final int TOP = 25;
        final int RIGHT = 0;
        final int BOTTOM = 25;
        float fpixelsLeft = (float) LEFT * getContext().getResources().getDisplayMetrics().density;
        int pixelsLeft = (int) fpixelsLeft;
        float fpixelsTop = (float) TOP * getContext().getResources().getDisplayMetrics().density;
        int pixelsTop = (int) fpixelsTop;
        float fpixelsRight = (float) RIGHT * getContext().getResources().getDisplayMetrics().density;
        int pixelsRight = (int) fpixelsRight;
        float fpixelsBottom = (float) BOTTOM * getContext().getResources().getDisplayMetrics().density;
        int pixelsBottom = (int) fpixelsBottom;

        this.setPadding(pixelsLeft, -pixelsTop, pixelsRight, -pixelsBottom);
    }
    public void setSegmentName(String aName)
    {
        this.setText(aName);
    }
    /**
     * True paints cyan and false paints gray. Init passes false, so every new box starts
     * unselected.
     */
    public void setBoxColor(boolean selectedColor)
    {
        if(selectedColor)
        {
            this.setBackgroundColor(Color.CYAN);
        }
        else
        {
            this.setBackgroundColor(Color.GRAY);
        }
    }
}
