/*
 * Shows one question with a vertical list of answer rows built from strings, and tracks which
 * answers are picked and whether the user changed any. The constructors that take content inflate
 * the shared layout through InitCommon before filling in the text, date and answers. The
 * AttributeSet constructors skip InitCommon, so their view fields stay null. Clicks on answer rows
 * come back through onAnswerClicked, which only raises the changed flag. getSelectedAnswers later
 * reads the selected positions from each row's own state. When hiding is enabled, each click on
 * the answer container toggles the list.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.raldedex.ag.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SegmentComponent extends RelativeLayout implements DlgSegmentAnswerComponent.onAnswerClick, View.OnClickListener {
	private TextView				tvQuestionTxt;
	private RelativeLayout			rl_textAndImage;
	private boolean					isAnswerShown;
	private RelativeLayout			rl_answer_conteiner;
	private LinearLayout			ll_groupSettings__segmentAnswers;
	private boolean					mIsHasAnswer;
	private boolean					mHideAnswers;
	private ParseObject				mTheAnswerObject;
	private RelativeLayout			rl_dlg_seg_date;
	private TextView				txtDlgMsgDate;
	private String					mSegmentObjectId;
	private Boolean					mHasSegmentChanged;

	public SegmentComponent(Context aContext) {
		super(aContext);
		InitCommon();
	}

	// TODO: Make sure its SegmentObject and not String, and same to the answers.
	// Doesn't have SegmentObject, and user already answered this question.
	public SegmentComponent(Context aContext, String theQuestion, ArrayList<String> theSelectedAnswers) {
		super(aContext);
		this.InitCommon();
		this.tvQuestionTxt.setText(theQuestion);
		// Passing false marks every row as selected and attaches no click listener. The rows
		// therefore show a fixed set of answers that the user already chose.
		this.inflateAnswers(theSelectedAnswers, false);

	}

	/**
	 * Builds a clickable question with its answers. The question date (if given) is shown,
	 * and answers already stored in the answer object are marked as selected.
	 */

	public SegmentComponent(Context aContext, String theQuestion, List<String> theAnswers, boolean aIsHasAnswer, ParseObject aAnswerObject,
			Date segmentDate, boolean aHideAnswers) {
		super(aContext);
		this.mIsHasAnswer = aIsHasAnswer;
		this.mTheAnswerObject = aAnswerObject;
		// True here means the answers start collapsed and the container becomes a toggle.
		this.mHideAnswers = aHideAnswers;
		// Set here so the flag starts as false rather than null for this constructor.
		setSegmentChanged(false);
		this.InitCommon();
		this.tvQuestionTxt.setText(theQuestion);
		if(segmentDate!=null)
		{
			// The date's Date.toString text fills the placeholder in the string resource.
			String theDateTxt = getContext().getString(R.string.segment_dlg__segment_date, segmentDate.toString());
			this.txtDlgMsgDate.setText(theDateTxt);
			this.rl_dlg_seg_date.setVisibility(View.VISIBLE);
		}
		else
		{
			this.rl_dlg_seg_date.setVisibility(View.GONE);
		}
		this.inflateAnswers(theAnswers, true);
		if (this.mIsHasAnswer) {
			// When mIsHasAnswer is true, the answer object must be non-null and its "answerIndex"
			// value must be a list of integers. Each stored index marks the row at that position,
			// and indexes at or past the row count are skipped. For example, stored [0, 5] with 3
			// rows marks only row 0.
			ArrayList<Integer> selectedAnswers = (ArrayList<Integer>) this.mTheAnswerObject.get("answerIndex");
			for (int currentAnswerIndex = 0; currentAnswerIndex < selectedAnswers.size(); ++currentAnswerIndex) {
				int answerIndex = selectedAnswers.get(currentAnswerIndex);
				if (answerIndex < ll_groupSettings__segmentAnswers.getChildCount())
					((DlgSegmentAnswerComponent) this.ll_groupSettings__segmentAnswers.getChildAt(answerIndex)).SetAnswerSelectedImage(true);
			}
		}
		// This runs after inflateAnswers has set isAnswerShown to true. Resetting it to false here
		// matches the hidden list, so the first click on the container opens it.
		if (this.mHideAnswers) {
			this.hideAnswers();
			this.isAnswerShown = false;
			this.rl_answer_conteiner.setOnClickListener(this);
		}

	}

	private void hideAnswers() {
		this.ll_groupSettings__segmentAnswers.setVisibility(View.GONE);
	}

	private void showAnswers() {
		this.ll_groupSettings__segmentAnswers.setVisibility(View.VISIBLE);
	}

	/**
	 * A null or empty list returns early and leaves isAnswerShown untouched. Each row gets its
	 * position as its index, so child order equals answer order. Both the stored-index marking and
	 * getSelectedAnswers depend on that order.
	 */
	private void inflateAnswers(List<String> theAnswers, boolean click) {
		if (theAnswers == null || theAnswers.size() <= 0)
			return;
		isAnswerShown = true;
		for (int currentAnswerIndex = 0; currentAnswerIndex < theAnswers.size(); ++currentAnswerIndex) {
			DlgSegmentAnswerComponent answerComponent = new DlgSegmentAnswerComponent(this.getContext(), currentAnswerIndex);
			answerComponent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			answerComponent.setAnswerTxt(theAnswers.get(currentAnswerIndex));
			this.ll_groupSettings__segmentAnswers.addView(answerComponent);
			if (click)
				answerComponent.setOnAnswerClick(this);
			else
				answerComponent.SetAnswerSelectedImage(true);
		}

	}

	/**
	 * Must run before any method that touches the child fields. The inflate attaches the layout to
	 * this view, and the lookups then bind the fields.
	 */
	public void InitCommon() {
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.segment_component_layout, this);
		rl_answer_conteiner = (RelativeLayout) findViewById(R.id.rl_answer_conteiner);
		rl_textAndImage = (RelativeLayout) findViewById(R.id.rl_textAndImage);
		tvQuestionTxt = (TextView) findViewById(R.id.tv_segmentComponent__questionTxt);
		this.txtDlgMsgDate = (TextView)findViewById(R.id.txtDlgMsgDate);
		this.rl_dlg_seg_date = (RelativeLayout) findViewById(R.id.rl_dlg_seg_date);
		ll_groupSettings__segmentAnswers = (LinearLayout) findViewById(R.id.ll_segments__answers_conteiner);
	}

	public SegmentComponent(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
	}

	public SegmentComponent(Context aContext, AttributeSet attrs, int defStyle) {
		super(aContext, attrs, defStyle);
	}

	@Override
	public void onAnswerClicked(int answerIndex) {
		setSegmentChanged(true);
	}

	public ParseObject getSegmentAnswerParseObject() {
		return this.mTheAnswerObject;
	}

	public boolean isHasAnswerObject() {
		return this.mIsHasAnswer;
	}

	/**
	 * 
	 * @return the positions of the selected answers
	 */
	public ArrayList<Integer> getSelectedAnswers() {
		// Reads each row's selected flag in child order, so the result is ascending. For example,
		// picking rows 0 and 2 gives [0, 2]. The result is empty when no answers were inflated.
		ArrayList<Integer> resultList = new ArrayList<Integer>();
		int numberOfAnswerOptions = this.ll_groupSettings__segmentAnswers.getChildCount();
		for (int currentAnswerIndex = 0; currentAnswerIndex < numberOfAnswerOptions; ++currentAnswerIndex) {
			DlgSegmentAnswerComponent answerComponent = ((DlgSegmentAnswerComponent) this.ll_groupSettings__segmentAnswers
					.getChildAt(currentAnswerIndex));
			if (answerComponent.getIsSelected())
				resultList.add(currentAnswerIndex);
		}
		return resultList;
	}

	public String getSegmentObjectId() {
		return this.mSegmentObjectId;
	}

	public void setSegmentObjectId(String aSegmentObjectId) {
		this.mSegmentObjectId = aSegmentObjectId;
	}

	/**
	 * Returns null for components built without the full constructor, because only that
	 * constructor and onAnswerClicked set the field. Unboxing that null to boolean throws.
	 */
	public Boolean getHasSegmentChanged() {
		return this.mHasSegmentChanged;
	}

	public void setSegmentChanged(Boolean aHasSegmentChanged) {
		this.mHasSegmentChanged = aHasSegmentChanged;
	}

	@Override
	public void onClick(View v) {
		// The container is registered with this listener only when answers start hidden, and the
		// id check ignores any other view.
		if (v.getId() == R.id.rl_answer_conteiner) {
			if (this.isAnswerShown) {
				this.hideAnswers();
			} else {
				this.showAnswers();
			}
			this.isAnswerShown = !this.isAnswerShown;
			return;
		}

	}
	public void setQuestionColor(boolean isSelected)
	{
		// Paints the question header orange when selected and green otherwise.
		this.rl_textAndImage.setBackgroundColor(isSelected?this.getResources().getColor(R.color.app_orange):this.getResources().getColor(R.color.app_green_title));
		
	}

}
