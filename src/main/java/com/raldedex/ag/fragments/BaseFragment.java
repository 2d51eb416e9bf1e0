/*
 * Base for the app's fragments: onCreate gathers the shared singletons and lays a full-window
 * progress overlay over the activity, and onDestroy removes it. Between onResume and onPause the
 * fragment is registered with ModelData for UI events, and ModelData records it as the current
 * fragment while it is resumed. Subclasses show or hide the overlay through enablePreloader,
 * report failures through the message dialogs, and swap screens with performTransaction, which
 * replaces whatever sits in frame_container. onDataChange handles only notification events here,
 * so subclasses that override it call super to keep the drawer count current.
 */
package com.raldedex.ag.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.raldedex.ag.AgApplication;
import com.raldedex.ag.AppConfiguration;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.components.DlgMessage;
import com.raldedex.ag.components.ProgressBarComponent;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.PreferenceUtils;

public class BaseFragment extends Fragment implements IUIUpdateInterface
{

	/**
	 * These shared helpers are filled in onCreate, so they are null until it has run.
	 */
	protected Context mSelfContext;
	protected ModelLogic mModelLogic;
	protected LoggingUtils mLoggingUtils;
	protected PreferenceUtils mPreferenceUtils;
	protected ModelData mModelData;
	protected AppConfiguration appConf;
	protected AgApplication mApp;
	/**
	 * Overlay owned by this fragment; it is created in onCreate and detached in onDestroy.
	 */
	private ProgressBarComponent mProgressBarComponent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mSelfContext = getActivity();
		mApp = (AgApplication) getActivity().getApplicationContext();
		mPreferenceUtils = PreferenceUtils.getSingletonObject(mSelfContext);
		mLoggingUtils = LoggingUtils.getSingletonObject();
		mModelLogic = ModelLogic.getInstance();
		mModelData = ModelData.getInstance();
		appConf = AppConfiguration.getSingletonObject();
		// Records this fragment's class name as current before super.onCreate; onPause blanks it
		// and onResume sets it again.
		mModelData.setCurrentFragment(this.getClass().getName());
		super.onCreate(savedInstanceState);

		// The overlay is added to the activity's root decor view, not to this fragment's layout,
		// so it covers the whole window. Each onCreate adds a new one, and onDestroy takes it off.
		mProgressBarComponent = new ProgressBarComponent(getActivity().getApplicationContext());
		mProgressBarComponent.setVisible(false);
		ViewGroup viewGroup = (ViewGroup) getActivity().getWindow().getDecorView().getRootView();
		viewGroup.addView(mProgressBarComponent);
	}

	@Override
	public void onDestroy()
	{
		((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).removeView(mProgressBarComponent);
		super.onDestroy();
	}
	
	/**
	 * Shows or hides the overlay with the default loading text.
	 */
	protected void enablePreloader(boolean enable)
	{
		this.enablePreloader(enable, getResources().getString(R.string.ag_general__loadingMessage));
	}

	protected void enablePreloader(boolean enable, String MsgString)
	{
		// Show Progress
		mProgressBarComponent.setVisible(enable);
		if (enable)
		{
			mProgressBarComponent.bringToFront();
			mProgressBarComponent.setMessageText(MsgString);
			// While the overlay is up the window ignores touches, so the user cannot act on views
			// beneath it; hiding the overlay clears the flag again.
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		else
		{
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}

	}

	public void showErrorMessage()
	{
		// BadTokenException comes from show when the window can no longer host a dialog; it is
		// printed and no dialog appears.
		try
		{
			DlgMessage dlgMessage = new DlgMessage(mSelfContext);
			dlgMessage.setTitle(mSelfContext.getString(R.string.app_name));
			dlgMessage.setMessage(getString(R.string.ag_general__msgError));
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
		enablePreloader(false);
		DlgMessage dlgMessage = new DlgMessage(mSelfContext);
		dlgMessage.setTitle(mSelfContext.getString(R.string.app_name));
		dlgMessage.setMessage(message);
		dlgMessage.show();
		
	}

	protected void performTransaction(Fragment frag)
	{
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Replaces the fragment in frame_container; the transaction is not added to the back
		// stack, so Back does not pop it.
		fragmentTransaction.replace(R.id.frame_container, frag);
		fragmentTransaction.commit();
	}

	protected void goToDashboard()
	{
		// The dashboard fragment is cached in ModelData and created only once, on first use, as a
		// MyGroupsFragment.
		Fragment frag = mModelData.getDashboardFrag();
		if (frag == null)
		{
			frag = new MyGroupsFragment();
			mModelData.setDashboardFrag(frag);
		}

		performTransaction(frag);
	}
	
	@Override
	public void onPause() 
	{
		mLoggingUtils.logD("ELAD");
		mModelData.setCurrentFragment("");
		// Unregisters so a paused fragment gets no UI events; onResume registers it again after
		// super.onResume.
		mModelData.unRegisterUIUpdateChange(this);
		enablePreloader(false);
		// CommentsFragment is never stored as the previous fragment; every other subclass is.
		if (!this.getClass().getName().equals(CommentsFragment.class.getName())){
			mModelData.setPreviousFragment(this);
		}
				
		hideKeyboard();
		super.onPause();
	}

	
	@Override
	public void onResume()
	{
		mLoggingUtils.logD("ELAD");
		mModelData.setCurrentFragment(this.getClass().getName());
		
		enablePreloader(false);
		super.onResume();
		mModelData.registerUIUpdateChange(this);
		((MainActivity)getActivity()).handleNoConnectionAlert();
	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data)
	{
		// Both a fresh notification fetch and marking notifications as seen refresh the drawer's
		// count, and only when they succeed.
		if (action.equals(Constants.UIActions.uiaGotNotifications) && bSuccess)
		{
			((MainActivity) getActivity()).updateNumOfNotificationsInDrawer();
		}
		
		if (action.equals(Constants.UIActions.uiaMarkedNotificationsAsSeen) && bSuccess)
		{
			((MainActivity) getActivity()).updateNumOfNotificationsInDrawer();
		}
		
	}

	protected void hideKeyboard()
	{
		InputMethodManager inputManager =
				(InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		//check if no view has focus:
		View vFocused = this.getActivity().getCurrentFocus();
		// With no focused view there is no window token to hide from, so nothing is done.
		if(vFocused != null){
			inputManager.hideSoftInputFromWindow(vFocused.getWindowToken(), 0);
		}
		
	}
	
	protected void hideKeyboard(EditText myEditText)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
	}
	
	protected void setActionBarText(String groupName)
	{
		getActivity().getActionBar().setTitle(groupName);
	}
	
	public void showKeyboard(EditText view){
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInputFromWindow flips the keyboard state rather than only showing it;
		// SHOW_FORCED keeps it up until it is hidden explicitly.
		inputMethodManager.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}
}
