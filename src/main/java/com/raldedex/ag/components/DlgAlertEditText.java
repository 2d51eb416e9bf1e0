/*
 * Yes/no dialog whose message area is an editable field, used to collect one piece of text.
 * setMessage pre-fills the field and setTitle sets the heading. Both buttons are routed to
 * onClick: No cancels, and Yes passes the field's current text to the onDlgClicked callback. The
 * dialog does not close itself on Yes, so the callback owner decides when to dismiss it.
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

public class DlgAlertEditText extends Dialog implements View.OnClickListener {

	public interface onDlgClicked {
		public void onDlgYesClicked(String input);
	}

	private Context mContext;
	private TextView mTxtTitle;
	/**
	 * An EditText sits where the other alerts have a read-only message, so setMessage sets the
	 * starting input instead of fixed text.
	 */
	private EditText mTxtMessage;
	private Button mBtnYes, mBtnNo;
	private Dialog mSelf;
	private onDlgClicked mDlgClicked = null;

	public DlgAlertEditText(Context context) {
		super(context);
		initCommon(context);
	}

	protected DlgAlertEditText(Context context, int theme) {
		super(context, theme);
		initCommon(context);
	}

	protected DlgAlertEditText(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initCommon(context);
	}

	private void initCommon(Context aContext) {
		mContext = aContext;
		mSelf = this;
		// Has to precede setContentView, which runs in initControllers.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(wmlp);
		// Full width and content height, centred on a transparent window background.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		initControllers();
		initUIListeners();
	}

	private void initControllers() {
		setContentView(R.layout.dlg_alert_et);
		mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
		mTxtMessage = (EditText) findViewById(R.id.txtDlgMsgMessage);
		mBtnYes = (Button) findViewById(R.id.btnDlgAlrtYes);
		mBtnNo = (Button) findViewById(R.id.btnDlgAlrtNo);
	}

	private void initUIListeners() {
		mBtnNo.setOnClickListener(this);
		mBtnYes.setOnClickListener(this);
	}

	public void setTitle(String aString) {
		mTxtTitle.setText(aString);
	}

	public void setMessage(String aString) {
		mTxtMessage.setText(aString);
	}

	public Button getBtnYes() {
		return mBtnYes;
	}

	public Button getBtnNo() {
		return mBtnNo;
	}

	public void setOnDlgClickListener(onDlgClicked aDlgClicked) {
		this.mDlgClicked = aDlgClicked;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnDlgAlrtNo) {
			this.cancel();
		} else if (v.getId() == R.id.btnDlgAlrtYes) {
			// Text is passed exactly as typed. Empty input is ignored and the dialog stays open,
			// but whitespace such as "  " is not empty and reaches the callback. A non-empty Yes
			// needs a callback set first.
			String msg = mTxtMessage.getText().toString();
			if (!msg.isEmpty())
				mDlgClicked.onDlgYesClicked(msg);
		}
	}
}
