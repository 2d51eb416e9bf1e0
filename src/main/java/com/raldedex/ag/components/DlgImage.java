/*
 * Shows one image in a title-less dialog, with a title and a description over it that each tap on
 * the image hides or shows. The four-argument constructor stores the URL, name and message before
 * calling initCommon, because initCommon loads the image from the URL and then fills the texts
 * from those fields. isShowingText records whether the texts are visible and is flipped on each
 * tap.
 */
package com.raldedex.ag.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedex.ag.AgApplication;
import com.raldedex.ag.R;

public class DlgImage extends Dialog implements View.OnClickListener
{

	// ------------------------- Private Properties -------------------------
	private TextView mTxtTitle;
	private TextView mTxtMessage;
	private TouchImageView iv_image;
	private String imageURL;
	private String imageName = "";
	private String messageText = "";
	private boolean isShowingText;
	private onDlgClicked mDlgClicked = null;
	private Context mContext;
	private AgApplication mApp;

	// ------------------------- Constructor -------------------------
	public DlgImage(Context context)
	{
		super(context);
		initCommon(context);
	}

	protected DlgImage(Context context, int theme)
	{
		super(context, theme);
		initCommon(context);
	}

	/**
	 * Only this constructor sets the URL, name and message; the others show no image until one is
	 * put in getImagePlaceHolder, an empty name ("Untitled") and no description.
	 */
	public DlgImage(Context context, String aImageURL, String message, String aImageName)
	{
		super(context);
		imageURL = aImageURL;
		imageName = aImageName;
		messageText = message;
		initCommon(context);
	}

	protected DlgImage(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		initCommon(context);
	}

	// ------------------------- Initialize Functions -------------------------
	private void initCommon(Context aContext)
	{
		mContext = aContext;
		// The cast needs the application object to be an AgApplication, since the image fetcher is
		// taken from it.
		mApp = (AgApplication) mContext.getApplicationContext();
		//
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
		// The views have to exist before loadImage and initText run, because both of them write
		// into those views.
		loadImage();
		initText();
	}

	private void initControllers()
	{
		setContentView(R.layout.dlg_image);

		mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
		mTxtMessage = (TextView) findViewById(R.id.txtDlgMsgDescriptionTxt);
		iv_image = (TouchImageView) findViewById(R.id.ivImageDlgImage);
		iv_image.setOnClickListener(this);
	}

	private void loadImage()
	{
		// A null URL, as left by the other constructors, loads nothing.
		if (imageURL != null)
		{
			mApp.getImageFetcher().loadImage(imageURL, iv_image);
		}
	}

	private void initText()
	{
		isShowingText = true;
		if (imageName.isEmpty())
		{
			// An empty name is shown as "Untitled".
			imageName = "Untitled";
		}
		setTitle(imageName);
		setDescription(messageText);
	}

	private void setDescription(String messageDescription)
	{
		// INVISIBLE rather than GONE keeps the empty description's space in the layout.
		if (!messageDescription.isEmpty())
		{
			mTxtMessage.setText(messageDescription);
		}
		else
		{
			mTxtMessage.setVisibility(View.INVISIBLE);
		}

	}

	// ---------------- Properties Facades ----------------
	public void setTitle(String aString)
	{
		mTxtTitle.setText(aString);
	}

	public void setMessage(String aString)
	{
		mTxtMessage.setText(aString);
	}

	public void setOnDlgClickListener(onDlgClicked aDlgClicked)
	{
		mDlgClicked = aDlgClicked;
	}

	public ImageView getImagePlaceHolder()
	{
		return iv_image;
	}

	// ------------------------- UI Interation ----------------------

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ivImageDlgImage)
		{
			// Example: the first tap finds isShowingText true, hides both texts and sets the flag
			// to false. The next tap shows them again and sets it back to true.
			if (isShowingText)
			{
				changeTextVisibility(false);
			}
			else
			{
				changeTextVisibility(true);
			}
			isShowingText = !isShowingText;
		}
	}

	private void changeTextVisibility(boolean show)
	{
		int visibility = View.INVISIBLE;
		if (show)
		{
			visibility = View.VISIBLE;
		}
		mTxtTitle.setVisibility(visibility);
		// The description is toggled only when a message was given, so an empty one stays
		// invisible through every tap. setMessage changes only the text and does not change this
		// visibility.
		if (!messageText.isEmpty())
		{
			mTxtMessage.setVisibility(visibility);
		}
	}

	// ------------------------- Interfaces -------------------------
	public interface onDlgClicked
	{
		public void onDlgYesClicked();
	}

}
