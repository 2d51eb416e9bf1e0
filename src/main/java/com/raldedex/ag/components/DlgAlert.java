/*
 * Generic full-width yes/no alert with a title and message, centred on a transparent background.
 * Callers set the text with setTitle and setMessage. onClick cancels on No and forwards a Yes
 * click to the onDlgClicked callback. initUIListeners registers only the No button; getBtnYes and
 * getBtnNo hand both buttons to callers.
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

public class DlgAlert extends Dialog implements View.OnClickListener {
	
	public interface onDlgClicked {
		public void onDlgYesClicked();
	}

	private Context mContext;
	private TextView mTxtTitle,mTxtMessage;
	private Button mBtnYes,mBtnNo;
	private Dialog mSelf;
	private onDlgClicked mDlgClicked = null;

	public DlgAlert(Context context) {
		super(context);
		initCommon(context);
	}

	protected DlgAlert(Context context, int theme) {
		super(context, theme);
		initCommon(context);
	}

	protected DlgAlert(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initCommon(context);
	}
	
	private void initCommon(Context aContext){
		mContext=aContext;
		mSelf=this;
		// Must run before setContentView in initControllers, or the window feature cannot be
		// applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(wmlp);
		// Full width with height wrapping the content, so the alert sits as a centred band instead
		// of filling the screen.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		initControllers();
		initUIListeners();
	}

	private void initControllers() {
		setContentView(R.layout.dlg_alert);
		mTxtTitle=(TextView) findViewById(R.id.txtDlgMsgTitleText);
		mTxtMessage=(TextView) findViewById(R.id.txtDlgMsgMessage);
		mBtnYes=(Button) findViewById(R.id.btnDlgAlrtYes);
		mBtnNo=(Button) findViewById(R.id.btnDlgAlrtNo);
	}

	private void initUIListeners() {
		mBtnNo.setOnClickListener(this);
	}
	
	public void setTitle(String aString){
		mTxtTitle.setText(aString);
	}
	
	public void setMessage(String aString){
		mTxtMessage.setText(aString);
	}

	public Button getBtnYes() {
		return mBtnYes;
	}

	public Button getBtnNo() {
		return mBtnNo;
	}

	public void setOnDlgClickListener(onDlgClicked aDlgClicked){
		this.mDlgClicked=aDlgClicked;
	}
	
	@Override
	public void onClick(View v) {

		
		if (v.getId() == R.id.btnDlgAlrtNo) {
			this.cancel();
		}
		else if (v.getId() == R.id.btnDlgAlrtYes){
			// Requires setOnDlgClickListener to have been called first; the dialog stays open
			// after the callback unless the callback closes it.
			mDlgClicked.onDlgYesClicked();
		}
		
		
	}

}
