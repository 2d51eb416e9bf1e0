package com.raldedex.ag.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.raldedex.ag.AgApplication;
import com.raldedex.ag.R;
import com.raldedex.ag.components.DlgMessage;
import com.raldedex.ag.components.ProgressBarComponent;
import com.raldedex.ag.components.TutorialComponent;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.PreferenceUtils;

/**
 * Base for the app's activities: wires shared singletons and a window-wide progress overlay, as
 * BaseFragment does for fragments. Subclasses register for model updates themselves.
 */
public class BaseActivity extends FragmentActivity {

	protected Context mSelfContext;
	protected AgApplication mApp;
	protected PreferenceUtils mPreferenceUtils;
	protected LoggingUtils mLoggingUtils;
	protected ModelData mModelData;
	protected ModelLogic mModelLogic;
	private ProgressBarComponent mProgressBarComponent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelfContext = this;
		mApp = (AgApplication) getApplication();
		mPreferenceUtils = PreferenceUtils.getSingletonObject(this);
		mLoggingUtils = LoggingUtils.getSingletonObject();
		mModelData = ModelData.getInstance();
		mModelLogic = ModelLogic.getInstance();

		// The overlay sits on the root decor view, so it covers the whole window.
		mProgressBarComponent = new ProgressBarComponent(this);
		mProgressBarComponent.setVisible(false);
		ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().getRootView();
		viewGroup.addView(mProgressBarComponent);
	}

	protected void enablePreloader(boolean enable) {
		this.enablePreloader(enable, getResources().getString(R.string.ag_general__loadingMessage));
	}

	/**
	 * While enabled, FLAG_NOT_TOUCHABLE is set on the window, so every touch is blocked until this
	 * is called with false.
	 */
	protected void enablePreloader(boolean enable, String MsgString) {
		mProgressBarComponent.setVisible(enable);
		if (enable) {
			mProgressBarComponent.bringToFront();
			mProgressBarComponent.setMessageText(MsgString);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	/**
	 * BadTokenException is caught because showing a dialog fails when the window is no longer
	 * valid; the preloader is then left as it was.
	 */
	public void showErrorMessage() {
		try {
			DlgMessage dlgMessage = new DlgMessage(mSelfContext);
			dlgMessage.setTitle(getString(R.string.app_name));
			dlgMessage.setMessage(getString(R.string.ag_general__msgError));
			dlgMessage.show();
			enablePreloader(false);
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	public void showErrorMessage(String message) {
		enablePreloader(false);
		DlgMessage dlgMessage = new DlgMessage(mSelfContext);
		dlgMessage.setTitle(getString(R.string.app_name));
		dlgMessage.setMessage(message);
		dlgMessage.show();
	}

	protected void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to hide the keyboard from.
		View vFocused = getCurrentFocus();
		if (vFocused != null) {
			inputManager.hideSoftInputFromWindow(vFocused.getWindowToken(), 0);
		}
	}

	/**
	 * Fades the tutorial overlay out, then removes it from the decor view it was added to.
	 */
	protected void fadeOutTutorialView(final TutorialComponent tutorialView) {
		tutorialView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
			@Override
			public void run() {
				ViewGroup parent = (ViewGroup) tutorialView.getParent();
				if (parent != null) {
					parent.removeView(tutorialView);
				}
			}
		});
	}
}
