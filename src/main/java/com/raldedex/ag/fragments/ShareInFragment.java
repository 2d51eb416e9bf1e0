/*
 * Lets the user pick one of their groups as the destination for text or an image shared into the
 * app. onCreateView looks up the views, fills the list with regular and private groups, then reads
 * the share arguments; for images, getBitmap downsamples the content URI to about 300000 pixels
 * and getData keeps it as PNG bytes. A tap in onItemClick either passes the text to a new
 * GroupFragment as arguments, or writes the bytes to internal storage, queues a custom image
 * message through sendImage and opens that group. mType, mShareTxt and selectedImageByteArray are
 * filled by getData and read later by onItemClick.
 */
package com.raldedex.ag.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.ShareInGroupListAdapter;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.utils.GeneralUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShareInFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private View rootView;
	private ListView lv__share_in__groupList;
	/**
	 * Holds the shared text for type "text", or the image content URI string for type "image".
	 */
	private String mShareTxt;
	/**
	 * PNG-encoded image bytes; stays null when the type is not "image" or the URI did not decode,
	 * and onItemClick then only logs an error.
	 */
	private byte[] selectedImageByteArray;
	private Bitmap theSelectedBitmap;
	private Uri mImageUri;
	/**
	 * The "type" argument, "text" or "image"; with any other value an unblocked item click opens
	 * nothing.
	 */
	private String mType;
	private RelativeLayout rl_share_in__msg;

	public ShareInFragment() {
	}

	@Override
	public void onResume() {
		// Runs on every resume, not only at creation, so the title is reapplied whenever this
		// fragment becomes visible again.
		getActivity().getActionBar().setTitle(getString(R.string.ag_share_in__title));
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_share_in, container, false);

		// Setup the right drawer and hide the top navigation bar
		((MainActivity)getActivity()).setupRightDrawer();
		((MainActivity)getActivity()).showTopNavigationBar(false);
		
		// InitViews must run first because the listener and adapter setup use the list and message
		// views it looks up; getData runs last and does not touch the list.
		InitViews();
		InitListener();
		InitData();
		getData();

		return rootView;
	}

	private void getData() {
		
		// The caller must set these arguments before the fragment is shown; mType and the extra
		// decide which fields get filled.
		mType = (String)getArguments().get("type");
		if (mType.equals("text")) {
			mShareTxt = (String) getArguments().get(Constants.SHARE_IN.INTENT_EXTRA);
		}else if (mType.equals("image")) {
			mShareTxt =  (String) getArguments().get(Constants.SHARE_IN.INTENT_EXTRA);
			// For images the extra is a content URI string, which getBitmap opens through the
			// content resolver.
			mImageUri = Uri.parse(mShareTxt);
			theSelectedBitmap = getBitmap(mImageUri);
			if (theSelectedBitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Encoding happens once here, so the tap handler only has to write the bytes to a
				// file.
				theSelectedBitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
				selectedImageByteArray = stream.toByteArray();
				mLoggingUtils.logD("scaled image size: "+selectedImageByteArray.length);
			}
		}
		
		
	}

	private void InitListener() {
		lv__share_in__groupList.setOnItemClickListener(this);
	}

	private void InitData() {
		// Regular groups come first, then private ones, so click positions index this combined
		// order.
		ArrayList<GroupObject> listOfGroups = new ArrayList<GroupObject>();
		listOfGroups.addAll(mModelData.getMyGroupsObjects());
		listOfGroups.addAll(mModelData.getMyPrivateGroupsObjects());
		// With no groups the list is hidden and the message layout is shown instead, so no item
		// click can arrive without an adapter.
		if (listOfGroups.size() >0) {
			ShareInGroupListAdapter shareGroupListAdapter = new ShareInGroupListAdapter(mSelfContext,listOfGroups);
			lv__share_in__groupList.setAdapter(shareGroupListAdapter);	
		}else{
			lv__share_in__groupList.setVisibility(View.GONE);
			rl_share_in__msg.setVisibility(View.VISIBLE);
		}
		
	}


	private void InitViews() {
		lv__share_in__groupList = (ListView) rootView.findViewById(R.id.lv__share_in__groupList);
		rl_share_in__msg = (RelativeLayout) rootView.findViewById(R.id.rl_sharein_msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mLoggingUtils.logI("");
		boolean proceed = true;
		GroupObject selectedGroup = (GroupObject)lv__share_in__groupList.getAdapter().getItem(position);
		// Only this one group id is guarded; the preference defaults to true, so a user for whom
		// "isBlockedFromLobby" was never stored counts as blocked from it.
		if (selectedGroup.getGroupId().equals("tyhlO1qDSS") && mPreferenceUtils.GetBooleanFromSharedPrefs("isBlockedFromLobby", true)){
			proceed = false;
		}
		if (proceed){
			GroupFragment groupFragment = new GroupFragment();
			Bundle params = new Bundle();

			if (mType.equals("text")) {
				// The text path opens the group with share arguments so GroupFragment receives the
				// text itself; no message is created here.
				params.putBoolean("isShareIn", true);
				params.putString("groupID", selectedGroup.getGroupId());
				params.putString("groupName", selectedGroup.getGroupName());
				params.putString("shareType", mType);
				params.putString("shareData", mShareTxt);
				groupFragment.setArguments(params);
				performTransaction(groupFragment);
			}else if (mType.equals("image")) {

				String filefullPath = null;
				
				if (selectedImageByteArray != null) {
					
					// The file name is "pic_" plus the local time down to the second.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String currentDateandTime = sdf.format(new Date());
					String fileName = "pic_"+currentDateandTime;

					// A null return leads to a toast, and neither a queued message nor navigation.
					filefullPath = GeneralUtils.saveToInternalStorage(getActivity().getApplicationContext(),fileName,selectedImageByteArray);
					if (filefullPath != null) {
						// The message is queued before navigating; unlike the text path, no share
						// arguments are passed, so the image travels only as the queued message.
						sendImage(selectedGroup,filefullPath);
						params.putString("groupID", selectedGroup.getGroupId());
						params.putString("groupName", selectedGroup.getGroupName());
						groupFragment.setArguments(params);
						performTransaction(groupFragment);
					}else{
						mApp.showToast(getString(R.string.groupCustom__saveFileError));
					}
				}else{
					// Reached when getBitmap returned null, so nothing is saved or opened.
					mLoggingUtils.logE("");
				}
			}
		}else{
			// Shown when the guarded group id is tapped while the preference is true.
			showErrorMessage("You are blocked from this group!");
		}
	}
	
	/**
	 * Downsamples to about 300000 pixels, keeping the aspect ratio. Returns null on an
	 * IOException, or when the data decodes to no image.
	 */
	private Bitmap getBitmap(Uri uri) {
		try {
			InputStream in = getActivity().getContentResolver().openInputStream(uri);

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated; the stream is consumed, which is why it is reopened below.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// The loop finds the smallest integer scale whose square brings the pixel count to
			// 300000 or below: a 2000x1500 image (3000000 pixels) gives 750000 at 2, 333333 at 3
			// and 187500 at 4, stops at 4, and is stepped back to 3 below.
			int originalSize = o.outWidth * o.outHeight;
			int desiredSize = 300000;

			int scale = 1;
			while (originalSize *  (1 / Math.pow((scale), 2)) > desiredSize) {
				scale++;
			}

			mLoggingUtils.logD("scale = " + scale + ", orig-width: " + o.outWidth + ", orig-height: " + o.outHeight);

			Bitmap resultBitmap = null;
			in = getActivity().getContentResolver().openInputStream(uri);
			if (scale > 1) {
				scale--;
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				o = new BitmapFactory.Options();
				o.inSampleSize = scale;
				resultBitmap = BitmapFactory.decodeStream(in, null, o);

				// resize to desired dimensions

				int height = resultBitmap.getHeight();
				int width = resultBitmap.getWidth();
				mLoggingUtils.logD("1th scale operation dimenions - width: " + width + ", height: " + height);

				// y is chosen so width and height keep their ratio and multiply to about 300000: a
				// decoded 1000x750 bitmap gives y = sqrt(300000 / 1.333) ≈ 474 and x ≈ 632, which
				// is 299568 pixels after truncation.
				double y = Math.sqrt(desiredSize / (((double) width) / height));
				double x = (y / height) * width;

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(resultBitmap, (int) x, (int) y, true);
				resultBitmap.recycle();
				resultBitmap = scaledBitmap;

				System.gc();
			} else {
				// Images at or under 300000 pixels, where scale stayed 1, are decoded at full
				// size.
				resultBitmap = BitmapFactory.decodeStream(in);
			}
			in.close();
			if (resultBitmap == null)
				return null;

			mLoggingUtils.logD("bitmap size - width: " + resultBitmap.getWidth() + ", height: " +
					resultBitmap.getHeight());
			return resultBitmap;
		} catch (IOException e) {
			mLoggingUtils.logE(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Called only from onItemClick with a non-null path, so imagePendingSend becomes true,
	 * imageURL becomes the file path and addMessage receives false; the null branches keep the
	 * constructor's "-1" URL.
	 */
	private void sendImage(GroupObject groupObject,String fullPathtoFile){
		
		GroupMessage groupMessage = new GroupMessage();
		groupMessage.setIsCustom(true);
		groupMessage.setIsSeen(true);
		groupMessage.setGroupId(groupObject.getGroupId());
		groupMessage.setUserName(groupObject.getUserName());
		groupMessage.setMessageText("");
		// The sender is the current user from the model, while the admin and creator flags come
		// from the group object.
		groupMessage.setSenderId(mModelData.getMe().getObjectId());
		groupMessage.setAdmin(groupObject.isCurrentUserAdmin());
		groupMessage.setCreator(groupObject.isCurrentUserCreator());
		groupMessage.setImagePendingSend((fullPathtoFile != null)? true: false);
		groupMessage.setImageURL((fullPathtoFile == null)? "-1" : fullPathtoFile);
		groupMessage.setImageName("");
		groupMessage.setGroupName(groupObject.getGroupName());
		mModelLogic.addMessage(groupMessage,(fullPathtoFile != null)? false : true);
		// Runs after addMessage, so the new message is already in the model when the send is
		// triggered.
		mModelLogic.triggerSendPicture();
	}
}
