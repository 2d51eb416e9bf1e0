/*
 * Shows one selectable answer row. It inflates a layout into itself, fills in the answer text, and
 * draws a filled or empty mark for its selected state. A click on the inner container flips that
 * state and reports the row's index to the registered listener. SetAnswerSelectedImage sets the
 * state directly and reports nothing.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.R;

public class DlgSegmentAnswerComponent extends RelativeLayout implements View.OnClickListener{
	
	private RelativeLayout rl_answer_conteiner;
	private TextView tv_answerTxt;
	private ImageView iv_selected;
	private int currentIndex;
	
	public interface onAnswerClick{
		void onAnswerClicked(int answerIndex);
	}
	private onAnswerClick mAnswerClick = null;
	
	private boolean isSelected = false;
	
	public DlgSegmentAnswerComponent(Context context) {
		this(context, null, 0);
	}
	
	/**
	 * Chains to the three-argument constructor first, so the row is inflated and bound before the
	 * index is stored; onClick reports this index.
	 */
	public DlgSegmentAnswerComponent(Context context, int aIndex) {
		this(context, null, 0);
		currentIndex = aIndex;
	}

	/**
	 * Every constructor inflates and binds the row here; only the index one sets currentIndex.
	 */
	public DlgSegmentAnswerComponent(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DlgSegmentAnswerComponent(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dlg_segment_answer_layout, this);
		
		rl_answer_conteiner = (RelativeLayout)findViewById(R.id.rl_answer_conteiner);
		tv_answerTxt = (TextView)findViewById(R.id.tv_answer_txt);
		iv_selected =(ImageView)findViewById(R.id.iv_selected);
		
		// The listener is set on the inner container rather than on this view, which is why
		// onClick compares against that id.
		rl_answer_conteiner.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rl_answer_conteiner){
			// With no listener registered a click does nothing, not even the toggle, so a row only
			// becomes selectable once setOnAnswerClick has been called.
			if(mAnswerClick != null){
				ToggleAnswerSelectedImage();
				mAnswerClick.onAnswerClicked(currentIndex);
			}
		}
	}
	
	private void ToggleAnswerSelectedImage(){
		isSelected = !isSelected;
		Drawable drawable;
		if(isSelected){
			drawable = getResources().getDrawable(R.drawable.ag_v_circle);
		}
		else{
			drawable = getResources().getDrawable(R.drawable.ag_v_empty);
		}
		iv_selected.setImageDrawable(drawable);
	}
	/**
	 * Unlike a click, this sets the state and its image directly and fires no callback.
	 */
	public void SetAnswerSelectedImage(boolean aIsSelected){
		isSelected = aIsSelected;
		Drawable drawable;
		if(isSelected){
			drawable = getResources().getDrawable(R.drawable.ag_v_circle);
		}
		else{
			drawable = getResources().getDrawable(R.drawable.ag_v_empty);
		}
		
		iv_selected.setImageDrawable(drawable);
	}
	
	public void setOnAnswerClick(onAnswerClick aAnswerClick){
		mAnswerClick = aAnswerClick;
	}
	public boolean getIsSelected(){
		return isSelected;
	}
	
	public void setAnswerTxt(String aTxtAnswer){
		tv_answerTxt.setText(aTxtAnswer);
	}
}
