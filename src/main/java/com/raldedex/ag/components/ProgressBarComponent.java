/*
 * Hosts an inflated progress layout inside this RelativeLayout and exposes the visibility, text
 * size and message text of its children. Every constructor goes through init, which must run
 * before any setter because each setter uses the child views that init looks up.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.R;

public class ProgressBarComponent extends RelativeLayout {
    private TextView              tv_message;
    private Context               mSelfContext;
    private RelativeLayout rl_main;

    public ProgressBarComponent(Context context) {
        super(context);
        init(context, null);
    }

    public ProgressBarComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProgressBarComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mSelfContext = context;
        // Inflating with this view as the root attaches the layout's views as its children, which
        // is what lets the findViewById calls below find them.
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.progress_bar_layout, this);
        rl_main = (RelativeLayout)findViewById(R.id.rl_container);
        tv_message = (TextView) findViewById(R.id.tv_progressText);


    }
    public void setTextSize(final int size)
    {
        tv_message.setTextSize(size);
    }
    /**
     * Visibility is set on the inner container, not on this view, so isVisible reports the
     * container's state and this component's own visibility is left as it was.
     */
    public void setVisible(boolean isVisible) {
        rl_main.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public boolean isVisible() {
        return rl_main.getVisibility() == VISIBLE;
    }

    public void setMessageText(final String text) {
        tv_message.setText(text);
        // Empty text hides the message view with GONE so it takes no space. A null text throws at
        // isEmpty, after setText has already run.
        if (text.isEmpty()) {
            tv_message.setVisibility(GONE);
        } else {
            tv_message.setVisibility(VISIBLE);
        }
    }
}
