/*
 * Shows a group's name and description in a full-screen, title-less dialog, with a cancel button
 * and a button that joins or enters the group. Constructors that receive a GroupObject fill the
 * texts at once. The constructor that receives only an id hides the buttons, shows a progress bar
 * and fetches the "Groups" row from Parse in the background; it fills the texts and shows the
 * buttons once the row arrives. The join path checks an adults-only group against the birth date
 * stored in preferences. It then either passes the id to the onGroupInfoDlgConfirm listener and
 * dismisses, or reports the refusal through ModelData.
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
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.raldedex.ag.R;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.PreferenceUtils;

import java.util.Calendar;

public class DlgInfo extends Dialog implements View.OnClickListener
{

  // ------------------------- Private Properties -------------------------
  private Context mContext;
  private Button mBtnNext;
  private Button mBtnCancel;
  private onDlgClicked mDlgClicked = null;
  private onGroupInfoDlgConfirm mOnGroupInfoDlgConfirm;
  /**
   * Only the three-argument constructor can set this. Otherwise it stays false, the button reads
   * JOIN GROUP and taps take the join path.
   */
  private boolean mIsMyGroups;

  /**
   * This is null until a constructor or the background fetch sets it. initData and onClick both
   * read it.
   */
  private GroupObject mCurrentGroup;
  private TextView mTxtTitle;
  private TextView mTxtMessage;
  private LinearLayout ll_conteiner_son;
  private ProgressBarComponent mProgressBarComponent;
  private TextView mtxtDlgSegmentName;

  // ------------------------- Constructor -------------------------
  public DlgInfo(Context context)
  {
    super(context);
    initCommonWithoutData(context);
  }

  protected DlgInfo(Context context, int theme)
  {
    super(context, theme);
    initCommonWithoutData(context);
  }

  /**
   * Leaves mIsMyGroups false and uses the default dialog theme.
   */
  public DlgInfo(Context context, GroupObject theGroup)
  {
    super(context);
    mCurrentGroup = theGroup;
    mContext = context;
    initCommon(mContext);
  }

  /**
   * Passing true makes the button read ENTER GROUP and sends taps to onEnterClicked.
   */
  public DlgInfo(Context context, GroupObject theGroup, boolean isMyGroups)
  {

    // case when the user want to join/enter a group
    super(context, R.style.FullHeightDialog);
    mCurrentGroup = theGroup;
    mContext = context;
    mIsMyGroups = isMyGroups;
    initCommon(mContext);
  }

  public DlgInfo(Context context, String theGroupId)
  {

    // case when only the group id is known and the group data must be fetched
    super(context, R.style.FullHeightDialog);
    mContext = context;
    initCommonWithoutData(context);
    // The buttons are hidden before the fetch, so onClick cannot run while mCurrentGroup is still
    // null.
    showUi(false);
    getGroupData(theGroupId);
  }

  protected DlgInfo(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
  {
    super(context, cancelable, cancelListener);
    initCommonWithoutData(context);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  private void getGroupData(String theGroupId)
  {

    // getting the group data
    ParseQuery<ParseObject> queryForTheGroup = ParseQuery.getQuery("Groups");
    // The progress bar is shown before the request starts, and the callback hides it first on both
    // outcomes.
    enablePreloader(true);
    queryForTheGroup.getInBackground(theGroupId, new GetCallback<ParseObject>()
    {
      public void done(ParseObject groupObject, ParseException ex)
      {
        enablePreloader(false);
        if (ex == null)
        {
          // The fetched group is built with type ALL_GROUPS. mIsMyGroups stays false here, so the
          // button reads JOIN GROUP.
          mCurrentGroup = GroupObject.fromParseObject(groupObject, GroupObject.GroupType.ALL_GROUPS);
          initData();
          showUi(true);
        }
        else
        {
          // After a failed fetch the buttons stay hidden and only the error dialog appears.
          showErrorMessage("There was an error fetching the group data");
        }
      }
    });
  }

  // ------------------------- Initialize Functions -------------------------
  private void initCommon(Context aContext)
  {
    mContext = aContext;
    //
    // remove the top "title bar"
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // full screen window with a transparent background
    Window window = this.getWindow();
    WindowManager.LayoutParams l = window.getAttributes();
    l.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    window.setAttributes(l);
    // Unlike the other dialogs, this one uses MATCH_PARENT for height too, so the window fills the
    // screen.
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    window.setGravity(Gravity.CENTER);
    window.setBackgroundDrawableResource(android.R.color.transparent);

    initControllers();
    // initData reads mCurrentGroup, so constructors without a group use initCommonWithoutData
    // instead.
    initData();
    initUIListeners();
  }

  private void initCommonWithoutData(Context aContext)
  {
    mContext = aContext;
    // remove the top "title bar"
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // full screen window with a transparent background
    Window window = this.getWindow();
    WindowManager.LayoutParams l = window.getAttributes();
    l.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    window.setAttributes(l);
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    window.setGravity(Gravity.CENTER);
    window.setBackgroundDrawableResource(android.R.color.transparent);
    initControllers();
    initUIListeners();
  }

  private void initControllers()
  {
    setContentView(R.layout.dlg_info);
    //
    mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
    mTxtMessage = (TextView) findViewById(R.id.txtDlgMsgMessage);
    mBtnNext = (Button) findViewById(R.id.btnDlgAlrtNext);
    mBtnCancel = (Button) findViewById(R.id.btnDlgAlrtCancel);
    mtxtDlgSegmentName = (TextView) findViewById(R.id.txtDlgSegmentName);

    ll_conteiner_son = (LinearLayout) findViewById(R.id.ll_conteiner_son);
    // The progress bar is built in code with the application context and appended to the
    // container, hidden until enablePreloader shows it.
    mProgressBarComponent = new ProgressBarComponent(getContext().getApplicationContext());
    mProgressBarComponent.setVisible(false);
    ll_conteiner_son.addView(mProgressBarComponent);

  }

  private void initData()
  {
    String groupName = mCurrentGroup.getGroupName();
    String groupDesc = mCurrentGroup.getGroupDescription();
    // A null or empty description is replaced by placeholder text.
    if (groupDesc == null || groupDesc.isEmpty())
    {
      groupDesc = "No description available";
    }
    mTxtTitle.setText(groupName);
    mtxtDlgSegmentName.setText(groupDesc);
    if (mIsMyGroups)
    {
      mBtnNext.setText("ENTER GROUP");
    }
    else
    {
      mBtnNext.setText("JOIN GROUP");
    }
  }

  private void initUIListeners()
  {
    mBtnCancel.setOnClickListener(this);
    mBtnNext.setOnClickListener(this);
  }

  // ------------------------- Private Methods -------------------------

  private void showUi(boolean show)
  {
    // Both buttons share one state: VISIBLE when show is true and GONE otherwise.
    mBtnCancel.setVisibility((show)?View.VISIBLE:View.GONE);
    mBtnNext.setVisibility((!show)?View.GONE:View.VISIBLE);
  }
  // ------------------------- Public Facades -------------------------

  // ---------------- Properties Facades ----------------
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
    return mBtnNext;
  }

  public Button getBtnNo()
  {
    return mBtnCancel;
  }

  public void setOnDlgClickListener(onDlgClicked aDlgClicked)
  {
    mDlgClicked = aDlgClicked;
  }

  // ------------------------- UI Interation -------------------------
  public void onClick(View v)
  {
    if (v.getId() == R.id.btnDlgAlrtCancel)
    {
      closeMeDialog();
    }
    else if (v.getId() == R.id.btnDlgAlrtNext)
    {
      // The listener is removed first so that repeated taps cannot start a second join or enter.
      // It is not reattached in this class, so the button stays inactive afterwards, including
      // after a refused join.
      mBtnNext.setOnClickListener(null);
      boolean proceed = true;
      Intent data = new Intent();
      if (!mIsMyGroups)
      {
        if (mCurrentGroup.isOnlyAdults())
        {
          proceed = false;
          // check if the age is OK
          long theUserBirthDate = PreferenceUtils.getSingletonObject(mContext).GetLongFromSharedPrefs("birthDate_Long");

          // A stored value of 0 counts as no birth date, and the result extra becomes "noDate".
          if (theUserBirthDate != 0)
          {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(theUserBirthDate);
            // Calendar.MONTH is zero-based (January is 0) and is passed to getAge unchanged.
            int userAge = GeneralUtils.getAge(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // The comparison is strict: an age of 18 is refused with "young", while 19 proceeds.
            if (userAge > 18)
            {
              proceed = true;
            }
            else
            {
              data.putExtra("joinGroupResult", "young");
            }
          }
          else
          {
            data.putExtra("joinGroupResult", "noDate");
          }

        }

        // If the check passes but no confirm listener is set, nothing is sent and the dialog stays
        // open.
        if (proceed)
        {
          if (mOnGroupInfoDlgConfirm != null)
          {
            mOnGroupInfoDlgConfirm.onJoinClicked(mCurrentGroup.getGroupId());
            this.dismiss();
          }
        }
        else
        {
          // The refusal is broadcast as uiaJoiningGroupFinished with false and an Intent carrying
          // joinGroupResult, and the dialog is not closed.
          ModelData.getInstance().fireUpdateChange(Constants.UIActions.uiaJoiningGroupFinished, false, data);
        }
      }
      else
      {
        // The enter path calls the listener without a null check and does not dismiss, so the
        // caller must set a listener and close the dialog.
        mOnGroupInfoDlgConfirm.onEnterClicked(mCurrentGroup.getGroupId(), mCurrentGroup.getGroupName());
      }
    }
  }

  public void setOnGroupInfoDlgClickListener(onGroupInfoDlgConfirm aOnGroupInfoDlgConfirm)
  {
    mOnGroupInfoDlgConfirm = aOnGroupInfoDlgConfirm;
  }

  // ------------------------- Interfaces -------------------------
  public interface onDlgClicked
  {
    public void onDlgYesClicked();
  }

  public interface onGroupInfoDlgConfirm
  {
    public void onJoinClicked(String GroupID);

    public void onEnterClicked(String GroupID, String GroupName);
  }

  // -------------------------------------------------------------------------------------
  // region - UI Support
  // ----------------------- General UI Support --------------------------

  public void closeMeDialog()
  {
    this.cancel();
  }

  protected void enablePreloader(boolean enable)
  {
    // The one-argument form shows the shared loading text from resources.
    enablePreloader(enable, getContext().getResources().getString(R.string.ag_general__loadingMessage));
  }

  protected void enablePreloader(boolean enable, String message)
  {
    mProgressBarComponent.setVisible(enable);

    if (enable)
    {
      // bringToFront draws the bar above the container's other children.
      mProgressBarComponent.bringToFront();
      mProgressBarComponent.setMessageText(message);
    }
  }

  // ----------------------- Error Messages support --------------------------
  /**
   * This method should be asked to show when something failed on the server side or whatever
   */
  public void showErrorMessage()
  {
    // BadTokenException is thrown when the new dialog's window cannot be attached, for example
    // after its activity has finished. Here it is printed and otherwise ignored.
    try
    {
      DlgMessage dlgMessage = new DlgMessage(mContext);
      dlgMessage.setTitle(mContext.getString(R.string.app_name));
      dlgMessage.setMessage(getContext().getResources().getString(R.string.ag_general__msgError));
      dlgMessage.show();
      enablePreloader(false);
    }
    catch (WindowManager.BadTokenException e)
    {
      e.printStackTrace();
    }
  }

  public void showErrorMessage(String message)
  {
    // This variant hides the progress bar before showing the given text and does not catch
    // BadTokenException.
    enablePreloader(false);
    DlgMessage dlgMessage = new DlgMessage(mContext);
    dlgMessage.setTitle(mContext.getString(R.string.app_name));
    dlgMessage.setMessage(message);
    dlgMessage.show();
  }
  // endregion
  // -------------------------------------------------------------------------------------
}
