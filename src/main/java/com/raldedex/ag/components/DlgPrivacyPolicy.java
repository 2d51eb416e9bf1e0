/*
 * Shows a title, a message and one button in a title-less, centred dialog built from the
 * dlg_privacy_policy layout. Each constructor runs initCommon, which styles the window, inflates
 * the layout and finds the views. No click handler is registered in this class, so callers reach
 * the button through getBtnYes.
 */
package com.raldedex.ag.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.raldedex.ag.R;

public class DlgPrivacyPolicy extends Dialog implements View.OnClickListener
{

  // ------------------------- Private Properties -------------------------
  private TextView mTxtTitle;
  private TextView mTxtMessage;
  private Button mBtnYes;

  // ------------------------- Constructor -------------------------
  public DlgPrivacyPolicy(Context context)
  {
    super(context);
    initCommon(context);
  }

  protected DlgPrivacyPolicy(Context context, int theme)
  {
    super(context, theme);
    initCommon(context);
  }

  protected DlgPrivacyPolicy(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
  {
    super(context, cancelable, cancelListener);
    initCommon(context);
  }

  // ------------------------- Initialize Functions -------------------------
  private void initCommon(Context aContext)
  {
    // remove the top "title bar"
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // full screen window with a transparent background
    Window window = this.getWindow();
    WindowManager.LayoutParams l = window.getAttributes();
    l.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    window.setAttributes(l);
    // The window spans the full width, takes its height from the content and sits centred on a
    // transparent frame.
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    window.setGravity(Gravity.CENTER);
    window.setBackgroundDrawableResource(android.R.color.transparent);
    initControllers();
    initUIListeners();
  }

  private void initControllers()
  {
    setContentView(R.layout.dlg_privacy_policy);
    //
    mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
    mTxtMessage = (TextView) findViewById(R.id.txtDlgMsgMessage);
    mBtnYes = (Button) findViewById(R.id.btnDlgAlrtYes);
  }

  private void initUIListeners()
  {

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

  /**
   * initUIListeners sets no handler, so this is where a caller gets the button to give it a click
   * action.
   */
  public Button getBtnYes()
  {
    return mBtnYes;
  }

  // ------------------------- UI Interation -------------------------
  public void onClick(View v)
  {
    if (v.getId() == R.id.btnDlgAlrtNo)
    {
      cancel();
    }
    else if (v.getId() == R.id.btnDlgAlrtYes)
    {

    }
  }

  // ------------------------- Interfaces -------------------------
  public interface onDlgClicked
  {
    public void onDlgYesClicked();
  }

}
