package com.raldedex.ag.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.raldedex.ag.R;
import com.raldedex.ag.components.TutorialComponent;
import com.raldedex.ag.components.filter.FilterComponent;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.IUIUpdateInterface;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Composes a custom ("targeted") message for one group: a text, an optional picture and the
 * targeting chosen in the embedded FilterComponent. Started with the extra "groupID".
 */
public class GroupCustomMessageActivity extends BaseActivity implements View.OnClickListener, IUIUpdateInterface {

	private static final int REQUEST_LOAD_IMAGE_FROM_CAMERA = 1906;

	private EditText et_groupCustom__message;
	private ImageView iv_groupCustom__picture;
	private Button b_groupCustom__camera, b_groupCustom__send;
	private FilterComponent mFilter;
	private TutorialComponent tc;

	private String mGroupId;
	private GroupObject mGroup;
	private String mCurrentPhotoPath;
	private byte[] selectedImageByteArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_custom_message);
		setupActionBar();

		InitViews();
		InitListeners();
		InitData();

		if (mGroup != null && mPreferenceUtils.GetBooleanFromSharedPrefs("showTutorialFilter", true)) {
			showTutorial(TutorialComponent.TUTORIAL_PAGE.FILTER);
		}
	}

	@Override
	protected void onResume() {
		mModelData.registerUIUpdateChange(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mModelData.unRegisterUIUpdateChange(this);
		super.onPause();
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.groupCustom__title));
	}

	private void InitViews() {
		et_groupCustom__message = (EditText) findViewById(R.id.et_groupCustom__message);
		iv_groupCustom__picture = (ImageView) findViewById(R.id.iv_groupCustom__picture);
		b_groupCustom__camera = (Button) findViewById(R.id.b_groupCustom__camera);
		b_groupCustom__send = (Button) findViewById(R.id.b_groupCustom__send);
		mFilter = (FilterComponent) findViewById(R.id.filter_groupCustom);
	}

	private void InitListeners() {
		b_groupCustom__camera.setOnClickListener(this);
		b_groupCustom__send.setOnClickListener(this);
	}

	/**
	 * The group may not be the current one (a tile or the lobby can start this screen), so it is
	 * looked up by id; the current group is the fallback.
	 */
	private void InitData() {
		mGroupId = getIntent().getStringExtra("groupID");
		mGroup = mModelLogic.getGroupObject(mGroupId);
		GroupObject currentGroup = mModelData.getCurrentGroup();
		if (mGroup == null && currentGroup != null && currentGroup.getGroupId().equals(mGroupId)) {
			mGroup = currentGroup;
		}

		if (mGroup == null) {
			mLoggingUtils.logE("unknown group " + mGroupId);
			mApp.showToast(getString(R.string.ag_general__msgError));
			finish();
		}
	}

	/**
	 * The group's own questions reach the FilterComponent as uiaGotGroupSegments, which it only
	 * hears once it is attached to the window, so they are asked for from then on.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mGroup != null) {
			mModelLogic.getGroupSegments(mGroupId);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.b_groupCustom__camera) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (photoFile != null) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent, REQUEST_LOAD_IMAGE_FROM_CAMERA);
				}
			}
		} else if (v.getId() == R.id.b_groupCustom__send) {
			hideKeyboard();
			sendCustomMessage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == 190) {
			// FilterComponent started SegmentsList through this activity.
			if (data != null && data.hasExtra("segment")) {
				mFilter.addSegments(data.getIntegerArrayListExtra("segment"));
			}
		} else if (requestCode == REQUEST_LOAD_IMAGE_FROM_CAMERA) {
			mLoggingUtils.logI("got back from camera");
			if (mCurrentPhotoPath != null) {
				setPic();
			} else {
				mLoggingUtils.logE("mCurrentPhotoPath is null");
				mApp.showToast(getString(R.string.groupCustom__picError));
			}
		}
	}

	/**
	 * Decodes the camera photo scaled down to about 500 pixels and rotated by its EXIF data, as
	 * GroupFragment does, keeps it as PNG bytes and shows it. The file is saved only on send.
	 */
	private void setPic() {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		bmOptions.inSampleSize = Math.max(bmOptions.outWidth / 500, bmOptions.outHeight / 500);
		bmOptions.inJustDecodeBounds = false;
		Bitmap bitmapScaled = GeneralUtils.rotateImageIfNecessary(mCurrentPhotoPath,
				BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions));

		if (bitmapScaled != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmapScaled.compress(Bitmap.CompressFormat.PNG, 80, stream);
			selectedImageByteArray = stream.toByteArray();
			iv_groupCustom__picture.setImageBitmap(bitmapScaled);
			iv_groupCustom__picture.setVisibility(View.VISIBLE);
		} else {
			mApp.showToast(getString(R.string.groupCustom__picError));
		}
	}

	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);

		mCurrentPhotoPath = image.getAbsolutePath();
		mLoggingUtils.logI("File path: " + mCurrentPhotoPath);
		return image;
	}

	/**
	 * Builds the message as GroupFragment.sendCustomMessage does, adds the targeting from the
	 * filter, queues it and closes. A message needs a text or a picture, and a location filter
	 * needs a chosen place.
	 */
	private void sendCustomMessage() {
		String messageText = et_groupCustom__message.getText().toString();
		if (messageText.trim().isEmpty() && selectedImageByteArray == null) {
			mApp.showToast(getString(R.string.groupCustom__emptyMessage));
			return;
		}

		LatLng theLatLng = mFilter.getLatLng();
		if (mFilter.isLocationOn() && theLatLng == null) {
			mApp.showToast(getString(R.string.groupCustom__noLocation));
			return;
		}

		String localFilePath = null;
		if (selectedImageByteArray != null) {
			String fileName = "pic_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			localFilePath = GeneralUtils.saveToInternalStorage(getApplicationContext(), fileName,
					selectedImageByteArray);
			if (localFilePath == null) {
				mApp.showToast(getString(R.string.groupCustom__saveFileError));
				return;
			}
		}

		GroupMessage groupMessage = new GroupMessage();
		groupMessage.setIsCustom(true);
		groupMessage.setIsSeen(true);
		groupMessage.setGroupId(mGroupId);
		groupMessage.setUserName(mGroup.getUserName());
		groupMessage.setMessageText(messageText);
		groupMessage.setSenderId(mModelData.getMe().getObjectId());
		groupMessage.setAdmin(mGroup.isCurrentUserAdmin());
		groupMessage.setCreator(mGroup.isCurrentUserCreator());

		groupMessage.setIsUserInfo(mFilter.isUserInfoOn());
		groupMessage.setToGender(mFilter.getGenderRadio());
		groupMessage.setAgeRange(mFilter.getAgeIndex());

		groupMessage.setIsLocation(mFilter.isLocationOn());
		if (theLatLng != null) {
			groupMessage.setLocationGeoPoint(theLatLng.latitude, theLatLng.longitude);
		}
		groupMessage.setLocationCurrentOrHome(mFilter.isLocationHomeOrCurrent());

		groupMessage.setIsSegments(mFilter.isSegmentsOn());
		ArrayList<String> segmentsIds = mFilter.getSelectedSegmentsIds();
		if (segmentsIds != null) {
			groupMessage.getSegmentsIds().addAll(segmentsIds);
		}

		groupMessage.setPrivateSegments(mFilter.isPrivateSegmentsOn());
		groupMessage.setPrivateSegmentsAnswers(new JSONArray(mFilter.getSelectedPrivateSegmentsAnswers()));

		groupMessage.setImagePendingSend(localFilePath != null ? true : false);
		groupMessage.setImageURL(localFilePath != null ? localFilePath : "-1");
		groupMessage.setImageName("");
		groupMessage.setGroupName(mGroup.getGroupName());

		mModelLogic.addMessage(groupMessage, localFilePath != null ? false : true);
		mModelLogic.triggerSendPicture();

		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// While the tutorial is showing, back closes the tutorial instead of the screen.
		if (mModelData.isInTutorial()) {
			ModelData.getInstance().setInTutorial(false);
			mModelData.fireUpdateChange(Constants.UIActions.uiaTutorialFinished);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
		if (action.equals(Constants.UIActions.uiaTutorialFinished)) {
			if (tc != null) {
				fadeOutTutorialView(tc);
				tc = null;
				mPreferenceUtils.SaveBooleanToSharedPrefs("showTutorialFilter", false);
			}
		}
	}

	public void showTutorial(TutorialComponent.TUTORIAL_PAGE whichOne) {
		mLoggingUtils.logI("Showing tutorial: " + whichOne);
		tc = new TutorialComponent(mSelfContext, whichOne);

		ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().getRootView();

		viewGroup.addView(tc);
	}
}
