/*
 * Shows a title and a message in a title-less, centred dialog with one OK button that dismisses
 * it. commonInit styles the window, inflates the layout, finds the views and attaches the OK
 * handler. getBtn lets callers replace that handler with their own.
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

public class DlgMessage extends Dialog
{

	// ------------------------- Private Properties -------------------------
	private Dialog mSelf;
	private TextView mTxtTitle;
	private TextView mTxtMessage;
	private Button mBtnOk;

	// ------------------------- Constructor -------------------------
	public DlgMessage(Context context)
	{
		super(context);
		commonInit();
	}

	public DlgMessage(Context context, int theme)
	{
		super(context, theme);
		commonInit();
	}

	protected DlgMessage(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		commonInit();
	}

	// ------------------------- Initialize Functions -------------------------
	private void commonInit()
	{
		// mSelf lets the anonymous listener dismiss this dialog, since inside that listener this
		// refers to the listener.
		mSelf = this;
		// remove the top "title bar"
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// full screen window with a transparent background
		Window window = this.getWindow();
		WindowManager.LayoutParams l = window.getAttributes();
		l.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(l);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		initControllers();
		initUIListeners();
	}

	private void initControllers()
	{
		setContentView(R.layout.dlg_message);
		//
		mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
		mTxtMessage = (TextView) findViewById(R.id.txtDlgMsgMessage);
		mBtnOk = (Button) findViewById(R.id.btnDlgMsgOk);
	}

	private void initUIListeners()
	{
		// Java runs the btnOkOnClick field initializer after super returns and before the
		// constructor body, so the field is already set when commonInit reaches this line.
		mBtnOk.setOnClickListener(btnOkOnClick);
	}

	// ------------------------- OnClick Functionality -------------------------
	private View.OnClickListener btnOkOnClick = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			mSelf.dismiss();
		}
	};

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

	public Button getBtn()
	{
		return mBtnOk;
	}

}
