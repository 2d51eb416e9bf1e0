/*
 * Builds a title-less, centred dialog that asks for a group name and offers a yes button and a no
 * button. Each constructor runs initCommon, which styles the window, inflates the layout, finds
 * the views and makes this dialog the click handler of both buttons. A tap on no cancels the
 * dialog. A tap on yes either passes the typed name to the listener set through
 * setOnDlgClickListener or marks the empty field with an error.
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
import android.widget.EditText;
import android.widget.TextView;

import com.raldedex.ag.R;

public class DlgAlertPrivateChat extends Dialog implements View.OnClickListener
{

	// ------------------------- Private Properties -------------------------
	private Dialog mSelf;
	private TextView mTxtTitle;
	private TextView mTxtMessage;
	private Button mBtnYes;
	private Button mBtnNo;
	private EditText et_dlg_private_chat__groupName;
	private onDlgClicked mDlgClicked = null;
	private Context mContext;

	// ------------------------- Constructor -------------------------
	public DlgAlertPrivateChat(Context context)
	{
		super(context);
		initCommon(context);
	}

	protected DlgAlertPrivateChat(Context context, int theme)
	{
		super(context, theme);
		initCommon(context);
	}

	protected DlgAlertPrivateChat(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		initCommon(context);
	}

	// ------------------------- Initialize Functions -------------------------
	private void initCommon(Context aContext)
	{
		mContext = aContext;
		mSelf = this;
		//
		// remove the top "title bar"
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// full screen window with a transparent background
		Window window = this.getWindow();
		WindowManager.LayoutParams l = window.getAttributes();
		// FLAG_FULLSCREEN hides the status bar while this window is in front. The window then
		// spans the full width, takes its height from the content and is centred. Its frame is
		// made transparent so that only the layout's own drawing shows.
		l.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(l);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// Android rejects a window feature request once content has been set, so the views are
		// inflated only after the request above. Listeners are attached last because they need the
		// buttons found in initControllers.
		initControllers();
		initUIListeners();
	}

	private void initControllers()
	{
		setContentView(R.layout.dlg_private_chat);
		//
		mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
		mTxtMessage = (TextView) findViewById(R.id.txtDlgMsgMessage);
		mBtnYes = (Button) findViewById(R.id.btnDlgAlrtYes);
		mBtnNo = (Button) findViewById(R.id.btnDlgAlrtNo);
		et_dlg_private_chat__groupName = (EditText) findViewById(R.id.et_dlg_private_chat__groupName);
	}

	private void initUIListeners()
	{
		mBtnNo.setOnClickListener(this);
		mBtnYes.setOnClickListener(this);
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
		return mBtnYes;
	}

	public Button getBtnNo()
	{
		return mBtnNo;
	}

	public void setOnDlgClickListener(onDlgClicked aDlgClicked)
	{
		mDlgClicked = aDlgClicked;
	}

	// ------------------------- UI Interation -------------------------
	public void onClick(View v)
	{
		if (v.getId() == R.id.btnDlgAlrtNo)
		{
			// cancel() runs any cancel listener passed to the constructor and then dismisses the
			// dialog.
			cancel();
		}
		else if (v.getId() == R.id.btnDlgAlrtYes)
		{
			// Any name of one or more characters is accepted, so a single space passes, while an
			// empty field only gets an error. The dialog stays open on this path. The listener is
			// called without a null check, so it has to be set before the dialog is shown.
			if (et_dlg_private_chat__groupName.getText().toString().length() > 0)
			{
				mDlgClicked.onDlgYesClicked(et_dlg_private_chat__groupName.getText().toString());
			}
			else
			{
				et_dlg_private_chat__groupName.setError("Specify a name");
			}
		}
	}

	// ------------------------- Interfaces -------------------------
	public interface onDlgClicked
	{
		public void onDlgYesClicked(String groupName);
	}
}
