/*
 * Screen for building a segment from a question and a list of answer fields, with an optional end
 * date that is shown when the temporary switch is on. onCreate binds the views, attaches the
 * listeners, adds the starting answer fields, and then sets the shared calendar c to tomorrow and
 * shows that date. The date picker changes c. On Done, the form is checked, and the question, the
 * non-empty answers, the temporary flag and the end date are packed into a Bundle under
 * "customSegment" in the result intent. Cancel, Back and Up all open the same confirmation dialog.
 */
package com.raldedex.ag.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.components.DlgAlert;
import com.raldedex.ag.utils.GeneralUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class CreateSegment extends BaseActivity implements View.OnClickListener
{
	private LinearLayout		ll_et_answers;
	private RelativeLayout		rl_date , rl_createsegment_enddate;
	private EditText			et_segment_question;
	private TextView			tv_createsegment_date;
	private Button				b_addSegmentAnswer , b_createsegment_done , b_createsegment_cancel;
	private Switch				switch_createsegment_temp_segment;
	/**
	 * Shared end-date calendar: set to tomorrow in setupCurrentDateView, changed by the date
	 * picker, and read by getDataToIntent only when the temporary switch is checked.
	 */
	private Calendar			c;
	private DatePickerDialog	mDatePickerDialog;
	/**
	 * Counts the answer fields added so far and numbers their hints; nothing here decreases it, so
	 * it also enforces the cap of 15 fields.
	 */
	private int					answerCount			= 0;
	/**
	 * checkParams reads children 0 and 1 directly, so at least this many fields must exist before
	 * Done can be pressed.
	 */
	private final int			DEFAULT_ANSWER_COUNT	= 2;
	private DlgAlert dlgAlert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_segment);
		setupActionBar();
		

		// Views must be bound before InitListeners and InitData use the fields.
		InitViews();
		InitListeners();
		InitData();
		
		// Runs last, so c is already non-null by the time any date click reaches
		// openDatePickerDialog.
		setupCurrentDateView();
	}
	
	private void InitData()
	{
		for (int i = 0; i < DEFAULT_ANSWER_COUNT; i++)
		{
			addAnswerEditText();
		}
	}
	
	private void InitListeners()
	{
		b_addSegmentAnswer.setOnClickListener(this);
		rl_date.setOnClickListener(this);
		b_createsegment_done.setOnClickListener(this);
		b_createsegment_cancel.setOnClickListener(this);
		addTextWatcherToQuestionText(et_segment_question);
		
		CompoundButton.OnCheckedChangeListener tempSegmentListener = new CompoundButton.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// GONE takes the end-date row out of the layout, not only out of sight.
				int visibility = isChecked ? RelativeLayout.VISIBLE : RelativeLayout.GONE;
				rl_createsegment_enddate.setVisibility(visibility);
			}
		};
		
		switch_createsegment_temp_segment.setOnCheckedChangeListener(tempSegmentListener);
	}
	
	private void InitViews()
	{
		ll_et_answers = (LinearLayout) findViewById(R.id.ll_et_answers);
		rl_date = (RelativeLayout) findViewById(R.id.rl_date);
		rl_createsegment_enddate = (RelativeLayout) findViewById(R.id.rl_createsegment_enddate);
		et_segment_question = (EditText) findViewById(R.id.et_segment_question);
		tv_createsegment_date = (TextView) findViewById(R.id.tv_createsegment_date);
		b_addSegmentAnswer = (Button) findViewById(R.id.b_add_answer);
		b_createsegment_done = (Button) findViewById(R.id.b_createsegment_done);
		b_createsegment_cancel = (Button) findViewById(R.id.b_createsegment_cancel);
		switch_createsegment_temp_segment = (Switch) findViewById(R.id.switch_createsegment_temp_segment);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.b_add_answer)
		{
			addAnswerEditText();
		}
		else if (v.getId() == R.id.rl_date)
		{
			openDatePickerDialog();
		}
		else if (v.getId() == R.id.b_createsegment_done)
		{
			// On failure, checkParams has already shown the errors, and the screen stays open.
			if (checkParams())
			{
				getDataToIntent();
				finish();
			}
		}
		else if (v.getId() == R.id.b_createsegment_cancel)
		{
			areYouSureBack();
		}
	}
	
	/**
	 * Only the question and the first two answers are required; later fields may be empty.
	 * Example: the question is filled and the answers are "a" and "" gives a general message, then
	 * the second field gets an inline error.
	 */
	private boolean checkParams()
	{
		boolean isOk = false;
		
		if (!et_segment_question.getText().toString().isEmpty())
		{
			// check answers
			EditText answerText1 = (EditText) ll_et_answers.getChildAt(0);
			EditText answerText2 = (EditText) ll_et_answers.getChildAt(1);
			
			String answer1 = answerText1.getText().toString();
			String answer2 = answerText2.getText().toString();
			
			if (!answer1.isEmpty() && !answer2.isEmpty())
			{
				isOk = true;
			}
			else
			{
				showErrorMessage(getResources().getString(R.string.custom_segments__error_answers));
				
				// check which answer editext is empty
				for (int i = 0; i < ll_et_answers.getChildCount(); i++)
				{
					EditText curET = (EditText) ll_et_answers.getChildAt(i);
					String curAnswer = curET.getText().toString();
					
					if (curAnswer.isEmpty())
					{
						curET.setError(getResources().getString(R.string.custom_segments__error_answers_short));
						// Clears the inline error as soon as the user types in that field.
						addTextWatcherToQuestionText(curET);
					}
				}
			}
		}
		else
		{
			showErrorMessage(getResources().getString(R.string.custom_segments__error_question));
			et_segment_question.setError(getResources().getString(R.string.custom_segments__error_question_short));
		}
		
		return isOk;
	}
	
	/**
	 * Empty fields are skipped, so answers "a", "b", "", "d" become [a, b, d] and the field
	 * positions are not kept. When the switch is off, the end date stays 0.
	 */
	private void getDataToIntent()
	{
		String question = et_segment_question.getText().toString();
		ArrayList<String> answersList = new ArrayList<String>();
		// collect all non-empty answers
		int numOfAnswers = ll_et_answers.getChildCount();
		for (int i = 0; i < numOfAnswers; i++)
		{
			EditText answerText = (EditText) ll_et_answers.getChildAt(i);
			String answer = answerText.getText().toString();
			if (!answer.isEmpty())
			{
				answersList.add(answer);
				mLoggingUtils.logI("added answer at index " + i);
			}
			
		}
		mLoggingUtils.logI("finished adding " + answersList.size() + " answers");
		
		boolean tempSegment = switch_createsegment_temp_segment.isChecked();
		long dateInMillis = 0l;
		
		if (tempSegment)
		{
			dateInMillis = c.getTimeInMillis();
		}
		
		mLoggingUtils.logI("got data.. adding to bundle");
		
		Bundle segmentData = new Bundle();
		segmentData.putString("customSegmentQuestion", question);
		segmentData.putStringArrayList("customSegmentAnswers", answersList);
		segmentData.putBoolean("customSegmentTempSegment", tempSegment);
		segmentData.putLong("customSegmentEndDate", dateInMillis);
		
		mLoggingUtils.logI("got bundle.. adding bundle to intent");
		// Reuses the launching intent, so any extras it already carries go back with the result.
		Intent dataIntent = getIntent();
		dataIntent.putExtra("customSegment", segmentData);
		
		setResult(RESULT_OK, dataIntent);
	}
	
	private void openDatePickerDialog()
	{
		int year;
		int month;
		int day;
		
		// Fallback that starts from tomorrow when c has not been set yet; the calendar normalises
		// a day past the end of the month.
		if (c == null)
		{
			c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			// start from the next day
			c.set(Calendar.DAY_OF_MONTH, ++day);
		}
		else
		{
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		
		// Picking a date updates both the label and c, so later reads of c see the chosen day.
		DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener()
		{
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				String month = getMonth(monthOfYear);
				tv_createsegment_date.setText(month + ", " + dayOfMonth + ", " + year);
				// set(year, month, day) leaves the time of day in c unchanged, so the returned
				// millis keep the hour at which c was created.
				c.set(year, monthOfYear, dayOfMonth);
			}
		};
		// The dialog is built once and reused, so its minimum date stays fixed from the first
		// opening and it reopens on the last picked date.
		if (mDatePickerDialog == null)
		{
			mDatePickerDialog = new DatePickerDialog(mSelfContext, callback, year, month, day);
			mDatePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
		}
		
		mDatePickerDialog.show();
	}
	
	private void setupCurrentDateView()
	{
		c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Example: on January 31, setting day 32 in month 0 normalises to February 1, which the
		// read-back below picks up.
		int plusDay = ++day;
		
		c.set(year, month, plusDay);
		// read back the normalized date in case the next day is in another month or year
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		plusDay = c.get(Calendar.DAY_OF_MONTH);
		
		String monthString = GeneralUtils.ConvertMonthNumberToString(month);
		tv_createsegment_date.setText(monthString + ", " + plusDay + ", " + year);
	}
	
	@SuppressLint("InflateParams")
	private void addAnswerEditText()
	{
		// Always true, so each call goes straight to the count check.
		boolean doItDummy = true;
		if (doItDummy)
		{
			int maxAnswerCount = 15;
			
			// we can do it until max is reached (15)
			if (answerCount < maxAnswerCount)
			{
				answerCount++;
				// Get the layout inflater
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				// Inflated without a parent, so the layout params are set explicitly below.
				EditText answerText = (EditText) inflater.inflate(R.layout.ag_edittext, null);
				// The hint shows the field number, for example 3 for the third field added.
				answerText.setHint(String.format(getResources().getString(R.string.custom_segments__hint_segment_answer),answerCount));
				
				// set spacing
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int bottomMargin = 20;
				// setMargins takes pixels, so the 20 is not scaled for screen density.
				layoutParams.setMargins(0, 0, 0, bottomMargin);
				ll_et_answers.addView(answerText,layoutParams);
			}
			else
			{
				showErrorMessage(getResources().getString(R.string.custom_segments__error_add_answers));
			}
		}
		else
		{
			showErrorMessage(getString(R.string.create_new_group__alert_custom_segment_empty_answers));
		}
	}
	
	public String getMonth(int month)
	{
		// monthOfYear is 0-based and indexes the default locale's month names (0 is January).
		return new DateFormatSymbols().getMonths()[month];
	}
	
	private void addTextWatcherToQuestionText( final EditText aEditText )
	{
		// Each call adds another watcher, so one field can carry several that all clear the error.
		aEditText.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Any edit clears the error, even an edit that leaves the field empty.
				aEditText.setError(null);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
	}
	
	
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar()
	{
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.custom_segments__title));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating any items, so the menu has only the action bar's Up
		// button.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Up is routed through the same confirmation as the back button.
			case android.R.id.home:
				// the Up button asks for confirmation like the back button
				areYouSureBack();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed ( )
	{
		areYouSureBack();
	}
	
	private void areYouSureBack()
	{
		// The dialog is created lazily and reused; its title, message and button listeners are set
		// again on every call.
		if (dlgAlert == null)
		{
			dlgAlert = new DlgAlert(mSelfContext);
		}
		
		dlgAlert.setTitle(getResources().getString(R.string.custom_segments__areyousure_title));
		dlgAlert.setMessage(getResources().getString(R.string.custom_segments__areyousure_message));
		
		dlgAlert.getBtnNo().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closes only the dialog and keeps the form as it is.
				dlgAlert.cancel();
			}
		});
		
		
		dlgAlert.getBtnYes().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Finishes without calling setResult, so no segment data is returned to the
				// caller.
				finish();
			}
		});
		
		dlgAlert.show();
	}
}
