/*
 * Hosts an emoji picker made of a ViewPager and five category tab views inflated from one layout.
 * A click on a tab moves the pager to that tab's index. The page-change listener then moves the
 * selected highlight from the previously tracked tab to the new one, so tab index and page index
 * must match. The component sets no pager adapter and no backspace handler itself; callers reach
 * both through the getters.
 */
package com.raldedex.ag.components.emoji;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.raldedex.ag.R;

public class EmoticonsComponent extends LinearLayout {

	
	
	private Context        mContext;
    private ViewPager pager;
    private ImageButton emojis_backspace;
    private View[]      mEmojiTabs;
    private int mEmojiTabLastSelectedIndex;
    private TabHost tabHost;
    private TabWidget tabWidget;
    
    /**
     * Instantiates a new emoticons component.
     *
     * @param context the context
     */
    public EmoticonsComponent(Context context) {
      super(context);
      init(context);
    } 
    
    
    /**
     * Instantiates a new emoticons component.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public EmoticonsComponent(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
    }
    
    
    
    /**
     * Inflates the layout and sets up the pager and the tabs.
     *
     * @param context the context
     */
    private void init(Context context){
    	mContext = context;
    	LayoutInflater inflater = (LayoutInflater) mContext
  			  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   		inflater.inflate(R.layout.emoticons_popup, this);
    	
    	pager = (ViewPager) findViewById(R.id.emoticons_pager);
        // With a limit of 3 pages on each side, from the middle page (index 2) all five category
        // pages stay in memory.
        pager.setOffscreenPageLimit(3);
        pager.setOnPageChangeListener(onPageChangeListener);
        
        emojis_backspace = (ImageButton) findViewById(R.id.emojis_backspace);        
        
        
      //people, nature, objects, cars, punctuation
        mEmojiTabs = new View[5];
        mEmojiTabs[0] = findViewById(R.id.emojis_tab_0_people);
        mEmojiTabs[1] = findViewById(R.id.emojis_tab_1_nature);
        mEmojiTabs[2] = findViewById(R.id.emojis_tab_2_objects);
        mEmojiTabs[3] = findViewById(R.id.emojis_tab_3_cars);
        mEmojiTabs[4] = findViewById(R.id.emojis_tab_4_punctuation);
        

        // The index is copied into a final local so that each anonymous listener keeps its own
        // position rather than the loop variable.
        for (int i = 0; i < mEmojiTabs.length; i++) {
        	final int position = i;
            final View emojiTab = mEmojiTabs[i];
            emojiTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlighting is not changed here; it changes when the pager reports the new
                    // page to onPageSelected.
                    pager.setCurrentItem(position);
                }
            });
        }


       
        // Page 0 is the pager's starting page, so tab 0 is highlighted to match before any page
        // event arrives.
        mEmojiTabLastSelectedIndex = 0;
        mEmojiTabs[0].setSelected(true);
        
    }
    
    /**
     * The on page change listener.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Ignores reselecting the current page; otherwise it clears the old tab and highlights
            // the new one. The position indexes mEmojiTabs directly, so the pager must not have
            // more pages than there are tabs.
            if (mEmojiTabLastSelectedIndex != position) {
                if (mEmojiTabLastSelectedIndex >= 0 && mEmojiTabLastSelectedIndex < mEmojiTabs.length)
                    mEmojiTabs[mEmojiTabLastSelectedIndex].setSelected(false);
                mEmojiTabs[position].setSelected(true);

                mEmojiTabLastSelectedIndex = position;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int arg0) {}
    };
    
    
    /**
     * Exposed so callers can attach their own backspace handling.
     */
    public ImageButton getBackspaceButton() {
    	return emojis_backspace;
    }

    /**
     * Exposed so callers can set the adapter that supplies the emoji pages.
     */
    public ViewPager getPager() {
        return pager;
    }
}
