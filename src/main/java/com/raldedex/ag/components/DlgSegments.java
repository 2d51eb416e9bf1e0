/*
 * Walks the user through a list of segments one page at a time and sends the chosen answer indices
 * to a Parse cloud function. Each segment is a map with a name, an optional end date and a list of
 * answer texts. The page position is kept in mCurrentSegmentIndex: -1 is an intro page showing the
 * group name and question count, Next moves to 0, and nextSegment then steps forward until the
 * last page relabels Next as Done. Each advance past an answer page, and each skip, first appends
 * that page's selected rows to theAnswersResult through saveSegmentAnswers, so entries stay in
 * page order. Finishing posts that list, and the dialog cancels itself once the call succeeds.
 */
package com.raldedex.ag.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.raldedex.ag.R;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.LoggingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DlgSegments extends Dialog implements View.OnClickListener, DlgSegmentAnswerComponent.onAnswerClick {

	// UI components
	private TextView mTxtTitle, mTxtMessage;
	private String mGroupName;
	private Button mBtnNext, mBtnCancel;
	private Context mContext;
	private LinearLayout ll_answers_conteiner;
	private ScrollView sv_answers_conteiner;
	private ProgressBar pb_segments_dlg;
	private TextView mtxtDlgSegmentName,txtDlgMsgDate, mSegmentIndex;
	private RelativeLayout ll_conteiner_son, rl_dlg_seg_date;
    /**
     * An overlay built in code and added on top of the content; enablePreloader shows it while the
     * cloud call runs.
     */
    private ProgressBarComponent mProgressBarComponent;
	
	/**
	 * Set to -1 on the intro page; otherwise the 0-based position of the shown segment in
	 * theSegments.
	 */
	private int mCurrentSegmentIndex;
	private ArrayList<HashMap<String, Object>> theSegments;
	private ArrayList<Integer> selectedAnswers;
	/**
	 * Stays null until the first saveSegmentAnswers call; doneProcess uses that null to choose
	 * between sending and simply closing.
	 */
	private ArrayList<HashMap<String, Object>> theAnswersResult;
	// Callback for dialog clicks
	public interface onDlgClicked {
		public void onDlgYesClicked();
	}
	private onDlgClicked mDlgClicked = null;
	private int screenSize = 0; 
	int densityDpi = 0;
	public DlgSegments(Context context) {
		super(context);
		initCommon(context); 
	}
	
	protected DlgSegments(Context context, int theme) {
		super(context, theme);
		initCommon(context);
	}

	public DlgSegments(Context context, String groupID, ArrayList<HashMap<String, Object>> segments) {
		super(context);
		theSegments = segments;
		// Keeps only the size-bucket bits of screenLayout, so the value compares directly with
		// SCREENLAYOUT_SIZE_NORMAL in initIntroduction.
		screenSize = this.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Converts the density scale back to dots per inch against the 160 dpi baseline; for
		// example, a scale of 1.5 gives 240, which equals DENSITY_HIGH.
		densityDpi = (int)(dm.density * DisplayMetrics.DENSITY_DEFAULT);
		initCommon(mContext);
		// mContext is the context that later answer rows, toasts and message dialogs are created
		// with.
		mContext = context;
		// Hiding this bar makes pb_segments_dlg.isShown() false in onClick, so with this
		// constructor Next advances even when no answer is picked.
		pb_segments_dlg.setVisibility(View.GONE);
		initIntroduction();
	}
	
	protected DlgSegments(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initCommon(context);
	}
	
	/**
	 * requestWindowFeature has to run before setContentView, which initControllers calls, so this
	 * order must stay.
	 */
	private void initCommon(Context aContext){
		mContext = aContext;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		initControllers();
		initUIListeners();
		
		// Set loading message (Will be configured after access server)
		mTxtTitle.setText(this.getContext().getResources().getString(R.string.dlg_segments__loading_));
	}
	
	private void initControllers(){
		setContentView(R.layout.dlg_segments);
		mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
		mTxtMessage = (TextView) findViewById(R.id.txtDlgMsgMessage);
		mBtnNext = (Button) findViewById(R.id.btnDlgAlrtNext);
		mBtnCancel = (Button) findViewById(R.id.btnDlgAlrtCancel);
		mtxtDlgSegmentName = (TextView) findViewById(R.id.txtDlgSegmentName);
		mSegmentIndex = (TextView) findViewById(R.id.tv_segment_index);
		ll_answers_conteiner = (LinearLayout)findViewById(R.id.ll_answers_conteiner);
		sv_answers_conteiner = (ScrollView)findViewById(R.id.sv_answers_conteiner);
		pb_segments_dlg = (ProgressBar)findViewById(R.id.pb_segments_dlg);
		ll_conteiner_son = (RelativeLayout)findViewById(R.id.ll_conteiner_son);
		
		// Built with the application context and hidden at first. It is attached to
		// ll_conteiner_son below so enablePreloader can bring it to the front over the page.
		mProgressBarComponent = new ProgressBarComponent(getContext().getApplicationContext());
        mProgressBarComponent.setVisible(false);
		
		rl_dlg_seg_date = (RelativeLayout)findViewById(R.id.rl_dlg_seg_date);
		txtDlgMsgDate = (TextView) findViewById(R.id.txtDlgMsgDate);
        
		ll_conteiner_son.addView(mProgressBarComponent);
	}
	
	private void initUIListeners(){
		mBtnCancel.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
	}
	
	private void initIntroduction(){
		ModelData mModelData = ModelData.getInstance();
		mGroupName = mModelData.getCurrentGroup().getGroupName();
		String titleText = String.format(this.getContext().getResources().getString(R.string.segment_dlg__segment_title), mGroupName);
		mTxtTitle.setText(titleText);
		// The value -1 marks the intro page; onClick checks it to build the first answer page
		// instead of saving anything.
		mCurrentSegmentIndex = -1;
		int numberOfQuestions = theSegments.size();
		String introMsg = String.format(this.getContext().getResources().getString(R.string.segments_dlg__intro_message), numberOfQuestions);
		mtxtDlgSegmentName.setText(introMsg);
		// A size bucket up to NORMAL together with at most 240 dpi gets smaller text;
		// updateSegmentName later resets the name to 22 for every segment.
		if(screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL  && densityDpi <= DisplayMetrics.DENSITY_HIGH){
			LoggingUtils.getSingletonObject().logI("small screen");
			mtxtDlgSegmentName.setTextSize(16);
			mTxtTitle.setTextSize(20);
		}else{
			mtxtDlgSegmentName.setTextSize(20);
		}
		sv_answers_conteiner.setVisibility(View.GONE);
	}
	
	/**
	 * Switches from the intro to the first segment page: it relabels both buttons, shows the
	 * answer list and starts a fresh selectedAnswers. With exactly one segment, preDoneProcess
	 * redraws that same page with the Done label, since index 0 is already the last page.
	 */
	private void initAnswersComponents(ArrayList<HashMap<String, Object>> segments){
		mBtnCancel.setText(this.getContext().getResources().getString(R.string.segments_dlg__skip_intro));
		mBtnNext.setText(this.getContext().getResources().getString(R.string.segments_dlg__next));
		sv_answers_conteiner.setVisibility(View.VISIBLE);
		selectedAnswers = new ArrayList<Integer>();
		mCurrentSegmentIndex = 0;
		theSegments = segments;
		ModelData mModelData = ModelData.getInstance();
		mGroupName = mModelData.getCurrentGroup().getGroupName();
		String titleText = String.format(this.getContext().getResources().getString(R.string.segment_dlg__segment_title), mGroupName);
		mTxtTitle.setText(titleText);
		int numberOfSegments = theSegments.size();
		
		updateIndex(mCurrentSegmentIndex, numberOfSegments);
		updateSegmentName(mCurrentSegmentIndex);
		updateAnswers(mCurrentSegmentIndex);
		
		if(theSegments.size()==1){
			preDoneProcess();
		}
	}
	
	/**
	 * Reads the page from mCurrentSegmentIndex, not from its argument; every caller passes that
	 * same value. A null answer list leaves the page with no rows.
	 */
	private void updateAnswers(int aSegmentIndex){
		ll_answers_conteiner.removeAllViews();
		ArrayList<String> theAnswers = (ArrayList<String>) theSegments.get(mCurrentSegmentIndex).get("segmentAnswers");
		int numberOfAnswers ;
		if(theAnswers==null){
			numberOfAnswers = 0;
		}else{
			numberOfAnswers = theAnswers.size();
		}
		for(int currentAnswerIndex = 0; currentAnswerIndex < numberOfAnswers; currentAnswerIndex++){
			// The child view order equals the answer order, which oneAnswerSelected and
			// saveSegmentAnswers rely on when they call getChildAt(i).
			DlgSegmentAnswerComponent mAnswerComponent = new DlgSegmentAnswerComponent(mContext, currentAnswerIndex);
			mAnswerComponent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mAnswerComponent.setAnswerTxt(theAnswers.get(currentAnswerIndex));
			ll_answers_conteiner.addView(mAnswerComponent);
			// Registering this dialog is what lets the row toggle, since a row without a listener
			// ignores clicks.
			mAnswerComponent.setOnAnswerClick(this);
		}
	}
	private void updateSegmentName(int aSegmentIndex){
		mtxtDlgSegmentName.setTextSize(22);
		mtxtDlgSegmentName.setText((String)theSegments.get(aSegmentIndex).get("segmentName"));
		// With no end date the date row is hidden, so the previous segment's date never lingers. A
		// present date is shown through Date.toString.
		Object endDate = theSegments.get(aSegmentIndex).get("endDate");
		if(endDate != null){
			Date segmentDate = (Date) endDate;
			String theDateTxt = this.getContext().getString(R.string.segment_dlg__segment_date, segmentDate.toString());
			txtDlgMsgDate.setText(theDateTxt);
			rl_dlg_seg_date.setVisibility(View.VISIBLE);
		}else{
			rl_dlg_seg_date.setVisibility(View.GONE);
		}
	}
	private void updateIndex(int currentIndex, int totalSegments){
	// Shows a 1-based position; for example, index 0 of 3 segments is formatted with 1 and 3.
	String txt = String.format(this.getContext().getResources().getString(R.string.segment_dlg__segment_index), (currentIndex + 1), totalSegments );
		if(mSegmentIndex != null){
			mSegmentIndex.setText(txt);
		}
	}
	public void setTitle(String aString){
		mTxtTitle.setText(aString);
	}
	
	public void setMessage(String aString){
		mTxtMessage.setText(aString);
	}
	
	public Button getBtnYes(){
		return mBtnNext;
	}
	
	public Button getBtnNo(){
		return mBtnCancel;
	}
	
	public void setOnDlgClickListener(onDlgClicked aDlgClicked){
		mDlgClicked = aDlgClicked;
	}
	
	// UI Listener
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnDlgAlrtCancel){
				skipAllQuestions();
		} else if(v.getId() == R.id.btnDlgAlrtNext){
			// Next on the intro page saves nothing and opens the first segment.
			if(mCurrentSegmentIndex == -1){
				initAnswersComponents(theSegments);
			}else{
				if( oneAnswerSelected() ){
					saveSegmentAnswers();
					nextSegment();
				} else {
					// Without a selection the page is still saved, as an empty list, and passed,
					// unless pb_segments_dlg is showing; only in that case a toast asks the user
					// to wait.
					if(!pb_segments_dlg.isShown()){
						saveSegmentAnswers();
						nextSegment();
					}else{
						Toast.makeText(mContext, "Please wait while the segments are loading...", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	/**
	 * Records an entry for the shown segment, with the answers selected on its page, and an empty
	 * one for every segment after it (every segment when skipped from the intro page). Segments
	 * answered before the skip are already in theAnswersResult.
	 */
	private void skipAllQuestions(){
		int numberOfSegments = theSegments.size();
		// From the intro page the index is -1, so the loop starts at the first segment.
		mCurrentSegmentIndex = Math.max(mCurrentSegmentIndex, 0);
		// For example, with 3 segments skipped on page 1 after page 0 was saved, this adds page 1
		// with its selection and page 2 empty, giving three entries.
		for(int currentSegmentIndex = mCurrentSegmentIndex; currentSegmentIndex < numberOfSegments; currentSegmentIndex++){
			saveSegmentAnswers();
			// The rows shown belong to the current page only; later segments get no selection.
			ll_answers_conteiner.removeAllViews();
			mCurrentSegmentIndex++;
		}
	    doneProcess();
	}
	
	private void nextSegment(){
		// While at least two pages remain ahead it just advances; when the next page is the last,
		// it advances and relabels to Done; on the last page it finishes. With 3 segments: Next on
		// 0 shows 1, Next on 1 shows 2 as Done, and Next on 2 calls doneProcess.
		if(mCurrentSegmentIndex+2 < theSegments.size()){
			nextProcess();
		}else if(mCurrentSegmentIndex+2 == theSegments.size()){
			mCurrentSegmentIndex++;
			preDoneProcess();
		}else if(mCurrentSegmentIndex +1 == theSegments.size()){
			doneProcess();
		}
	}
	/**
	 * Draws the page at mCurrentSegmentIndex as the final one; callers have already pointed the
	 * index at the last segment.
	 */
	private void preDoneProcess(){
		mBtnNext.setText("Done");
		updateIndex(mCurrentSegmentIndex, theSegments.size());
		updateSegmentName(mCurrentSegmentIndex);
		updateAnswers(mCurrentSegmentIndex);
	}
	
	public void nextProcess() {
		mCurrentSegmentIndex++;
		updateIndex(mCurrentSegmentIndex, theSegments.size());
		updateSegmentName(mCurrentSegmentIndex);
		updateAnswers(mCurrentSegmentIndex);
	}

	private void doneProcess() {
		// Any saved page, even one with no selection, makes this non-null, so the result is
		// posted; if nothing was saved the dialog just closes.
		if(theAnswersResult != null){
			sendAnswersToParse();
		} else {
			closeMeDialog();
		}
	}
	
	public void closeMeDialog() {
		// cancel() notifies any cancel listener given to the constructor before dismissing.
		cancel();
	}

	/**
	 * Returns true when at least one row on the shown page is selected. It expects one row per
	 * answer text, as updateAnswers builds them.
	 */
	private boolean oneAnswerSelected(){
		boolean result = false;
		
		if(theSegments != null){
			List<Object> theAnswers = (List<Object>) theSegments.get(mCurrentSegmentIndex).get("segmentAnswers");
			int numberOfAnswers = 0;
			if(theAnswers != null){
				numberOfAnswers = theAnswers.size();
			}
			DlgSegmentAnswerComponent mCurrentAnswer;
			for(int currentAnswerIndex = 0; currentAnswerIndex < numberOfAnswers; currentAnswerIndex++){
				mCurrentAnswer = (DlgSegmentAnswerComponent) ll_answers_conteiner.getChildAt(currentAnswerIndex);
				if(mCurrentAnswer.getIsSelected()){
					result = true;
					// Pushing the counter to its bound ends the loop at the first selected row.
					currentAnswerIndex = numberOfAnswers;
				}
			}
		}else{
			// In this branch the method returns false after showing the toast.
			Log.w("", "Too fast, theSegments is not ready");
			Toast.makeText(mContext, "Wait for the segments to finish loading...", Toast.LENGTH_SHORT).show();
		}
		
		return result;
	}
	
	private void saveSegmentAnswers(){
		// The list is created on first use and only appended to afterwards, so saving one page
		// twice adds two entries.
		if(theAnswersResult == null){
			theAnswersResult = new ArrayList<HashMap<String,Object>>();
		}
		
		String segmentID = (String) theSegments.get(mCurrentSegmentIndex).get("segmentID");
		List<Object> theAnswersOptions = (List<Object>) theSegments.get(mCurrentSegmentIndex).get("segmentAnswers");
		int numberOfAnswers = 0;
		if(theAnswersOptions != null){
			numberOfAnswers = theAnswersOptions.size();
		}
		HashMap<String, Object> segmentResult = new HashMap<String, Object>();
		// The result key is spelled "segmentId", unlike the "segmentID" key read from the segment
		// map above.
		segmentResult.put("segmentId", segmentID);
		ArrayList<Integer> answerSelected = new ArrayList<Integer>();
		
		// With no rows shown, as after skipAllQuestions clears them, the entry gets an empty list.
		// Otherwise it holds the indices of the selected rows; for example, rows 0 and 2 selected
		// give [0, 2].
		if(ll_answers_conteiner.getChildCount() > 0){
			DlgSegmentAnswerComponent mCurrentAnswer;
			for(int currentAnswerIndex = 0; currentAnswerIndex < numberOfAnswers; currentAnswerIndex++){
				mCurrentAnswer = (DlgSegmentAnswerComponent) ll_answers_conteiner.getChildAt(currentAnswerIndex);
				if(mCurrentAnswer.getIsSelected()){
					answerSelected.add(currentAnswerIndex);
				}
			}
		}
		segmentResult.put("segmentAnswers", answerSelected);
		theAnswersResult.add(segmentResult);
	}
	
	private void sendAnswersToParse(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("theGroup", ModelData.getInstance().getCurrentGroup().getGroupId());
		params.put("theAnswers", theAnswersResult);
		enablePreloader(true);
		// The callback runs later and acts only while this dialog is still showing. It hides the
		// overlay, then cancels on success, or logs the error and shows an error dialog on
		// failure.
		ParseCloud.callFunctionInBackground("answerSegments", params,
				new FunctionCallback<Object>(){
					public void done(Object response, ParseException ex) {
						LoggingUtils.getSingletonObject().logD("");
						if(DlgSegments.this.isShowing()){
							enablePreloader(false);
							if (ex == null) {
								// If everything good dismiss this dialog
								closeMeDialog();
								
							} else {
								LoggingUtils.getSingletonObject().logE(ex.getMessage());
								showErrorMessage();
			
							}
						}
					}
		});
		
	}
	@Override
	public void onAnswerClicked(int answerIndex) {
		// Appends every click, so turning a row on and off adds its index twice; saving reads the
		// rows' states, not this list.
		selectedAnswers.add(answerIndex);
	}
	
	protected void enablePreloader(boolean enable) {
		enablePreloader(enable, this.getContext().getResources()
				.getString(R.string.ag_general__loadingMessage));
	}

	/**
	 * Showing also brings the overlay to the front and sets its text; hiding leaves the text
	 * unchanged.
	 */
	protected void enablePreloader(boolean enable, String message) {
		mProgressBarComponent.setVisible(enable);
		if (enable) {
			mProgressBarComponent.bringToFront();
			mProgressBarComponent.setMessageText(message);
		}
	}
	
	public void showErrorMessage() {
		// Display the error message
		
		try{
		    DlgMessage dlgMessage = new DlgMessage(mContext);
			dlgMessage.setTitle(mContext.getString(R.string.app_name));
			dlgMessage.setMessage(this.getContext().getResources().getString(R.string.ag_general__msgError));
			dlgMessage.show();
			
			enablePreloader(false);
		}catch(WindowManager.BadTokenException e){
			e.printStackTrace();
		}
 	}
	
	/**
	 * Unlike the other overload, this hides the preloader first and does not catch
	 * BadTokenException.
	 */
	public void showErrorMessage(String message) {
		enablePreloader(false);
		DlgMessage dlgMessage = new DlgMessage(mContext);
		dlgMessage.setTitle(mContext.getString(R.string.app_name));
		dlgMessage.setMessage(message);
		dlgMessage.show();
	}
}
