/*
 * Shows a full-width, title-less dialog with a user's name, segment names, gender, age and answers
 * to private segments. Each constructor builds the window and views, registers the dialog with
 * ModelData and asks ModelLogic for the user info. The reply arrives later through onDataChange,
 * which stores the texts in fields and pushes them to the views through initText. It also adds one
 * SegmentComponent for each answered valid private segment.
 */
package com.raldedex.ag.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseObject;
import com.raldedex.ag.AgApplication;
import com.raldedex.ag.R;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.LoggingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DlgUserInfo extends Dialog implements View.OnClickListener , IUIUpdateInterface
{
	private Context mContext = null;
	private Dialog mSelf = null;
	/**
	 * Only the String constructor sets this, and it does so before initCommon sends the request,
	 * so the other constructors request with null.
	 */
	private String mUserGroupId = null;
	private TextView mTxtTitle = null;
	private TextView mTxtMessage = null;
	private TextView mTxtInfo = null;
	private Button mBtnYes = null;
	private Button mBtnNo = null;
	private onDlgClicked mDlgClicked = null;
	private AgApplication 	mApp =  null;
	// the ProgressBar
	 private ProgressBar pb_loading ;
	 private String mUserName;
	
	  private LinearLayout 	ll_userInfoDlg__psegments_answers;
	  private TextView 		mTxtMessageSegmentsTitle;
	  /**
	   * Set true only when a reply lists at least one segment; initText uses it to show or hide
	   * the segments title.
	   */
	  boolean 				segmentsShown;
	  /**
	   * These stay null until a reply fills them, so the views start empty.
	   */
	  private String 		messageTxt;
	  private String 		messageInfo;

	public DlgUserInfo(Context context) 
	{
		super(context);
		initCommon(context);
	}

	protected DlgUserInfo(Context context, int theme) {
		super(context, theme);
		initCommon(context);
	}
	
	public DlgUserInfo(Context context , String aUserGroupId) {
		super(context);
		mUserGroupId = aUserGroupId;
		initCommon(context);
	}
	
	protected DlgUserInfo(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initCommon(context);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ModelData.getInstance().registerUIUpdateChange(this);
	}

	// A dismissed or cancelled dialog no longer takes user-info updates meant for a later one.
	@Override
	protected void onStop() {
		super.onStop();
		ModelData.getInstance().unRegisterUIUpdateChange(this);
	}

	/**
	 * Order matters here: requestWindowFeature has to run before setContentView inside
	 * initControllers, which Android requires. The views must also be found before initText and
	 * initUIListeners touch them.
	 */
	private void initCommon(Context aContext)
	{
		// register for events
		ModelData.getInstance().registerUIUpdateChange(this);
		
		mContext = aContext;
		mSelf = this;
		mApp = (AgApplication)mContext.getApplicationContext();
		// init window params
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set fullscreen
		Window window = getWindow();
		WindowManager.LayoutParams attrs = window.getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(attrs);
		// set size and gravity
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT , WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// init controls
		initControllers();
		// updating user  info 
		ModelLogic.getInstance().getUserInfo(mUserGroupId);
		// set listeners
		initUIListeners();
		// set texts
		initText();
	}
	
	/**
	 * The views are refilled from the fields on every call. A later call therefore overwrites
	 * anything set through setTitle or setMessage.
	 */
	private void initText()
	{
		mTxtMessage.setText(this.messageTxt);
		mTxtInfo.setText(this.messageInfo);
		mTxtTitle.setText(this.mUserName);
		mTxtMessageSegmentsTitle.setVisibility(segmentsShown ? View.VISIBLE : View.GONE);
	}
	
	private void initControllers()
	{
		// set content view 
		this.setContentView(R.layout.dlg_user_info);
		// find controls
		mTxtTitle 					= 	(TextView)  findViewById(R.id.txtDlgMsgTitleText);
		mTxtMessage 				= 	(TextView)  findViewById(R.id.txtDlgMsgMessage);
		mTxtInfo 	 				= 	(TextView)	findViewById(R.id.txtDlgMsgMessageInfo);
		mBtnYes						= 	(Button) 	findViewById(R.id.btnDlgAlrtYes);
		mBtnNo 						= 	(Button) 	findViewById(R.id.btnDlgAlrtNo);
		pb_loading 					= 	(ProgressBar) findViewById(R.id.pb_dlgImage_loading);
		mTxtMessageSegmentsTitle 	= 	(TextView) findViewById(R.id.txtDlgMsgMessageTitle);
		ll_userInfoDlg__psegments_answers = (LinearLayout) findViewById(R.id.ll_userInfoDlg__psegments_answers);
		// hide the buttons
		mBtnYes.setVisibility(View.GONE);
		mBtnNo.setVisibility(View.GONE);
		segmentsShown =  false;
	}
	
	/**
	 * Only the No button is wired here, and both buttons start hidden.
	 */
	private void initUIListeners()
	{
		mBtnNo.setOnClickListener(this);
	}
	
	public void setTitle(String aString)
	{
		mTxtTitle.setText(aString);
	}

	public void setMessage(String aString)
	{
		mTxtMessage.setText(aString);
	}
	
	public Button getBtnYes()
	{
		return mBtnYes;
	}

	public Button getBtnNo()
	{
		return mBtnNo;
	}
	
	// set an event listener for clicked event
	public void setOnDlgClickListener(onDlgClicked aDlgClicked)
	{
		mDlgClicked = aDlgClicked;
	}

	@Override
	public void onClick(View v) 
	{
		// No cancels the dialog, so a cancel listener given to the three-argument constructor also
		// runs.
		if(v.getId() == R.id.btnDlgAlrtNo)
		{	
			cancel();
		}
		else if(v.getId() == R.id.btnDlgAlrtYes)
		{
			mDlgClicked.onDlgYesClicked();
		}
	}
	

	public interface onDlgClicked
	{
		public void onDlgYesClicked();
	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
		// Only user-info results are handled. The spinner is hidden for any such result, whether
		// it succeeded or failed.
		if(action.equals(Constants.UIActions.uiaGotUserInfo))
		{
			pb_loading.setVisibility(View.GONE);
			if(bSuccess)
			{
				if(data != null)
				{
					// get data from response
					HashMap<String, Object> resultMap = (HashMap<String, Object>)data.getSerializableExtra("theMap");
					String username = (String)resultMap.get("username");
					ArrayList<ParseObject> segmentsObjectList = (ArrayList<ParseObject>)resultMap.get("segments")  ;
					if(segmentsObjectList != null && segmentsObjectList.size() > 0)
						segmentsShown  = true;
					String userGender =(String) resultMap.get("gender");
					// A missing age becomes 0, and 0 is then treated as no age.
					int userAge =(resultMap.get("age") != null ? (Integer)resultMap.get("age") : 0);
					ArrayList<ParseObject> userPrivateSegmentsAnswers = (ArrayList<ParseObject>)resultMap.get("privateSegments");

					// set all fields of the user 
					mUserName = username;
					// For segments named A and B this gives each name followed by a line
					// separator; a null or empty list gives the fallback text.
					this.messageTxt = segmentsObjectList != null ? (segmentsObjectList.size() > 0 ? getSegmentsName(segmentsObjectList) : "No segments to show") : "No segments to show" ;
					this.messageInfo = "";
					// Gender "F" with age 30 gives "Gender: F\nAge: 30". With no gender the text
					// begins with the newline, as "\nAge: 30".
					if(userGender != null && userGender.isEmpty() == false)
						messageInfo += "Gender: "+userGender;
					if(userAge != 0)
						messageInfo += "\nAge: "+userAge;
					initText();
					
					if(userPrivateSegmentsAnswers != null)
					{
						// create private segments
						inflatePrivateSegments(userPrivateSegmentsAnswers);
					}
					
					
				}
				else
				{
					mApp.showToast(getContext().getString(R.string.group__error_getting_user_info));
				}
					
			}
			else
			{
				if(data != null)
				{
					// means we have an error from the cloud code  
					int wantedRes = data.getIntExtra("userInfo", -1);
					// check which error it is				
					switch (wantedRes) 
					{
					case 149:
						{
							String userName = data.getStringExtra("username");
							this.messageTxt = "User is not sharing his info";
							mUserName = userName;
							initText();
						}
						break;
					default:
						break;
					}
				}
				else
				{
					mApp.showToast(getContext().getString(R.string.group__error_getting_user_info));
				}
			}
		}
	}
	
	/**
	 * An answer is used only if it has at least one chosen index and its segment is flagged valid.
	 * Each index is looked up in answersArray, so answerIndex [0, 2] with [x, y, z] shows x and z.
	 * Views are appended to the container, which becomes visible once one is added.
	 */
	private void inflatePrivateSegments(ArrayList<ParseObject> userPrivateSegmentsAnswers) {
		LoggingUtils.getSingletonObject().logI("");
		
			for(int currentIndex = 0  ; currentIndex < userPrivateSegmentsAnswers.size() ; currentIndex++)
			{
				ParseObject currentSegmentsAnswerObject = userPrivateSegmentsAnswers.get(currentIndex);
				List<Integer> userAnswers = currentSegmentsAnswerObject.getList("answerIndex");
				if(userAnswers.size() > 0)
				{
					ParseObject currentSegmentObject = currentSegmentsAnswerObject.getParseObject("segment");
					boolean isValid =currentSegmentObject.getBoolean("isValid");
					if(isValid)
					{
						String question = currentSegmentObject.getString("segmentName");
						List<String> allAnswers = currentSegmentObject.getList("answersArray");
						// collect the texts of the answers the user selected
						ArrayList<String> currentSegmentSelectedAnswersArray = new ArrayList<String>(); 
						for(int currentAnswerIndex = 0 ; currentAnswerIndex < userAnswers.size() ; currentAnswerIndex++)
						{
							int theselectedUserIndex = userAnswers.get(currentAnswerIndex);
							String theAnswer = allAnswers.get(theselectedUserIndex);
							currentSegmentSelectedAnswersArray.add(theAnswer);
						}
						SegmentComponent seg = new SegmentComponent(mContext, question,currentSegmentSelectedAnswersArray);
						ll_userInfoDlg__psegments_answers.addView(seg);
						ll_userInfoDlg__psegments_answers.setVisibility(View.VISIBLE);
						mBtnNo.setVisibility(View.GONE);
						mBtnYes.setVisibility(View.GONE);
					}
					
				}
			}
	}

	/**
	 * Every name is followed by the platform line separator, so the result ends with one; an empty
	 * list gives "".
	 */
	public String getSegmentsName(ArrayList<ParseObject> segmentsList)
	{
		String result = "";
		for(int currentObjectIndex = 0 ; currentObjectIndex < segmentsList.size() ; currentObjectIndex++)
		{
			String segmentName = (String)segmentsList.get(currentObjectIndex).get("segmentName");
			result += segmentName + System.getProperty("line.separator");
		}
		return result;
	}
}
