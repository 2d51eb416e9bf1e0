/*
 * Full-screen confirmation dialog for making the selected group members admins of the current
 * group. Construction reads the current group and the selected user-group objects from ModelData
 * and builds the prompt, so both must be set before the dialog is created. Confirming collects the
 * object ids of those users, passes them to ModelLogic.setAdminForGroup and dismisses; cancelling
 * closes without a request. From onStart until onStop the dialog is registered with ModelData and
 * reacts in onDataChange to group-joining and admin-setting results.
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
import android.widget.Toast;

import com.parse.ParseObject;
import com.raldedex.ag.R;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.IUIUpdateInterface;

import java.util.ArrayList;

public class DlgAdmins extends Dialog implements View.OnClickListener,
		IUIUpdateInterface {

	public interface onDlgClicked {
		public void onDlgYesClicked();
	}

	private Context mContext;
	private TextView mTxtTitle;
	private Button mBtnNext, mBtnCancel;
	private Dialog mSelf;
	private onDlgClicked mDlgClicked = null;
	private TextView mtxtDlgSegmentName;

	private ProgressBarComponent mProgressBarComponent;
	private ProgressBar pb_segments_dlg;
	/**
	 * ParseObjects for the selected user-group entries; their object ids are what gets sent as the
	 * new admins.
	 */
	private ArrayList<ParseObject> mSelectedUsers;

	private GroupObject mCurrentGroup;

	private LinearLayout ll_conteiner_son;
	

	public DlgAdmins(Context context) {
		super(context);
		initCommon(context);
	}

	protected DlgAdmins(Context context, int theme) {
		super(context, theme);
		initCommon(context);
	}

	protected DlgAdmins(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initCommon(context);
	}

	@Override
	protected void onStop() {
		// Unregisters before super.onStop so ModelData stops delivering onDataChange to a dialog
		// that is no longer showing.
		ModelData.getInstance().unRegisterUIUpdateChange(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		ModelData.getInstance().registerUIUpdateChange(this);
		super.onStart();
	}

	private void initCommon(Context aContext) {
		mContext = aContext;
		mSelf = this;
		// requestWindowFeature has to come before setContentView, which runs later in
		// initControllers, so window setup precedes the view lookups.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(wmlp);
		// MATCH_PARENT in both directions makes the dialog cover the screen, and the transparent
		// window background lets the layout draw its own.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		initControllers();
		initData();
		initUIListeners();
	}

	private void initControllers() {
		setContentView(R.layout.dlg_admins);

		mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
		mBtnNext = (Button) findViewById(R.id.btnDlgAlrtNext);
		mBtnCancel = (Button) findViewById(R.id.btnDlgAlrtCancel);
		mtxtDlgSegmentName = (TextView) findViewById(R.id.txtDlgSegmentName);
		pb_segments_dlg = (ProgressBar) findViewById(R.id.pb_segments_dlg);
		ll_conteiner_son = (LinearLayout) findViewById(R.id.ll_conteiner_son);

		// The progress overlay is built from the application context, starts hidden and is toggled
		// only through enablePreloader.
		mProgressBarComponent = new ProgressBarComponent(getContext()
				.getApplicationContext());
		mProgressBarComponent.setVisible(false);
		ll_conteiner_son.addView(mProgressBarComponent);

	}

	private void initData() {
		mCurrentGroup = ModelData.getInstance().getCurrentGroup();
		mSelectedUsers = ModelData.getInstance().getSelectedUsersGroups();

		String aTxtTItle = mCurrentGroup.getGroupName();
		String aTxtDesc = mCurrentGroup.getGroupDescription();
		int numOfUsers = mSelectedUsers.size();
		// Needs at least one selected user, since the else branch calls get(0). With three users
		// the prompt reads "Make 3 Users admins for this group?" and the button "Make Admins";
		// with one, that user's userName fills the sentence and the button reads "Make Admin".
		if (numOfUsers > 1) {
			aTxtDesc = "Make " + numOfUsers + " Users admins for this group?";
			mBtnNext.setText("Make Admins");
		} else {
			aTxtDesc = "Make " + mSelectedUsers.get(0).getString("userName")
					+ " admin for this group?";
			mBtnNext.setText("Make Admin");
		}

		if (aTxtDesc == null || aTxtDesc.isEmpty()) {
			aTxtDesc = "No description available";
		}
		mTxtTitle.setText(aTxtTItle);
		mtxtDlgSegmentName.setText(aTxtDesc);

	}

	private void initUIListeners() {
		mBtnCancel.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
	}

	public void setTitle(String aString) {
		mTxtTitle.setText(aString);
	}

	public void setMessage(String aString) {
		mtxtDlgSegmentName.setText(aString);
	}

	public Button getBtnYes() {
		return mBtnNext;
	}

	public Button getBtnNo() {
		return mBtnCancel;
	}

	public void setOnDlgClickListener(onDlgClicked aDlgClicked) {
		mDlgClicked = aDlgClicked;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnDlgAlrtCancel) {
			closeMeDialog();
		} else if (v.getId() == R.id.btnDlgAlrtNext) {
			// Ids are gathered in selection order, one per selected user-group object.
			ArrayList<String> usersIds = new ArrayList<String>();
			for (int currentUser = 0; currentUser < mSelectedUsers.size(); currentUser++) {
				ParseObject theUserGroup = mSelectedUsers.get(currentUser);
				String objId = theUserGroup.getObjectId();
				usersIds.add(objId);
			}
			// The prompt is hidden and the request started; the dialog then dismisses without
			// waiting for the result.
			mtxtDlgSegmentName.setVisibility(View.INVISIBLE);
			ModelLogic.getInstance().setAdminForGroup(mCurrentGroup.getGroupId(), usersIds);

			dismiss();
		}

	}

	public void closeMeDialog() {
		this.cancel();
	}

	/**
	 * Shows or hides the progress overlay with the app's general loading message.
	 */
	protected void enablePreloader(boolean enable) {
		enablePreloader(
				enable,
				getContext().getResources().getString(
						R.string.ag_general__loadingMessage));

	}

	protected void enablePreloader(boolean enable, String message) {

		mProgressBarComponent.setVisible(enable);
		if (enable) {
			// bringToFront keeps the overlay above the other children of the container it was
			// added to.
			mProgressBarComponent.bringToFront();
			mProgressBarComponent.setMessageText(message);
		}
	}

	public void showErrorMessage() {

		try {
			DlgMessage dlgMessage = new DlgMessage(mContext);
			dlgMessage.setTitle(mContext.getString(R.string.app_name));
			dlgMessage.setMessage(getContext().getResources().getString(
					R.string.ag_general__msgError));
			dlgMessage.show();
			enablePreloader(false);

		} catch (WindowManager.BadTokenException e) {

			e.printStackTrace();
		}
	}

	public void showErrorMessage(String message) {
		// Unlike the no-argument version, this hides the preloader first and does not catch
		// BadTokenException.
		enablePreloader(false);
		DlgMessage dlgMessage = new DlgMessage(mContext);
		dlgMessage.setTitle(mContext.getString(R.string.app_name));
		dlgMessage.setMessage(message);
		dlgMessage.show();
	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
		// Joining actions show toasts naming the current group, and a finished join cancels the
		// dialog whatever the outcome. For admin results the spinner is hidden in every case,
		// while the dialog closes only on success and stays open after a failure.
		if (action.equals(Constants.UIActions.uiaJoiningGroup)) {
			Toast.makeText(mContext, "Joining " + mCurrentGroup.getGroupName() + "...",
					Toast.LENGTH_SHORT).show();
		} else if (action.equals(Constants.UIActions.uiaJoiningGroupFinished)) {
			cancel();
			if (bSuccess) {
				Toast.makeText(mContext, "Joined Group Succussfully",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext,
						"Error joining group, Please try again",
						Toast.LENGTH_SHORT).show();
			}

		} else if (action.equals(Constants.UIActions.uiaSetGroupAdmins)) {
			pb_segments_dlg.setVisibility(View.GONE);
			if (bSuccess){
				closeMeDialog();
			}

		}

	}

}
