package com.raldedex.ag;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.ImageFetcher;

/**
 * The app's Application: creates the model, connects Parse, and holds the tracker, the image
 * fetcher and the toast helpers.
 */
public class AgApplication extends Application {

	private EasyTracker mEasyTracker;
	private ImageFetcher mImageFetcher;

	@Override
	public void onCreate() {
		super.onCreate();

		// The model must exist before any screen, receiver or service asks for it.
		ModelData.getInstance(this);

		AppConfiguration appConf = AppConfiguration.getSingletonObject();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(appConf.parseApplicationId)
				.clientKey(appConf.parseClientKey)
				.server(appConf.parseServerUrl)
				.build());
		// The installation gets its object id now, before the login puts it on the user.
		ParseInstallation.getCurrentInstallation().saveInBackground();
		ModelData.getInstance().setMe(ParseUser.getCurrentUser());

		Crittercism.initialize(this, "agCrittercismAppId");
		mEasyTracker = EasyTracker.getInstance(this);
		mImageFetcher = new ImageFetcher();
	}

	public EasyTracker getEasyTracker() {
		return mEasyTracker;
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A toast with an icon and a text. iconRes -1 shows no icon; an empty text with an icon shows
	 * the icon only.
	 */
	public void showCustomToast(Context aContext, String text, int iconRes) {
		View layout = LayoutInflater.from(aContext).inflate(R.layout.custom_toast, null);
		TextView tvText = (TextView) layout.findViewById(R.id.custom_toast_text);
		ImageView ivIcon = (ImageView) layout.findViewById(R.id.custom_toast_icon);

		if (iconRes == -1) {
			ivIcon.setVisibility(View.GONE);
		} else {
			ivIcon.setImageResource(iconRes);
		}
		if (text.isEmpty()) {
			tvText.setVisibility(View.GONE);
		} else {
			tvText.setText(text);
		}

		Toast toast = new Toast(aContext);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	public void showCustomToast(Context aContext, String text) {
		showCustomToast(aContext, text, -1);
	}
}
