/*
 * Feeds shared content into the app through ACTION_SEND intents. Each share builds a new
 * MainActivity with the intent, which offers a list of groups, and pick clicks the row with a
 * given name. An image must end up as one message with an uploaded imageURL in the picked group.
 * Data that fails to decode must keep the share screen, and shared text must fill the group's
 * message box. A lobby marked blocked in preferences must show the blocked dialog instead.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;

public class ShareInFragmentTest extends AppTestCase {

	/** J27: an image shared into the app is sent to the group the user picks; text fills the group's message box; a blocked lobby refuses. */
	@Test
	public void sharedImageIsSentToThePickedGroup() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String groupName = "SHARE" + System.nanoTime();
		String groupId = createGroup(me, groupParams(groupName));
		// The app is started again once the group exists, so the new group is among those offered.
		restart(first, groupId);

		File picture = File.createTempFile("shared", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 1200 by 900 bitmap written as PNG at quality 100 gives a real image file to share.
			Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MainActivity main = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
		pick(main, groupName);
		waitFor("the group", () -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupFragment);
		// A Parse REST where clause: the JSON {"groupID": id}, URL-encoded into the query.
		String where = URLEncoder.encode(new JSONObject().put("groupID", groupId).toString(), "UTF-8");
		waitFor("the picture on the server", () -> {
			try {
				JSONArray rows = rest("GET", "classes/GroupMessages?where=" + where, me, null).getJSONArray("results");
				// Exactly one message must be in the group, and its imageURL must be an http or
				// https link.
				return rows.length() == 1 && rows.getJSONObject(0).getString("imageURL").startsWith("http");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// data that is no image: the screen stays, and picking a group sends nothing
		File notAPicture = File.createTempFile("shared", ".png");
		Files.write(notAPicture.toPath(), "no picture".getBytes());
		// From here on, Robolectric's BitmapFactory returns null for data that is no image; it is
		// set only after the first share, so the real picture still decodes.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MainActivity broken = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notAPicture)));
		pick(broken, groupName);
		// The picked group must not open, so the share screen remains.
		assertTrue(broken.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ShareInFragment);

		MainActivity text = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
		pick(text, groupName);
		waitFor("the group", () -> text.findViewById(R.id.et_group_txt_message) != null);
		// The shared text is placed in the message box, not sent.
		assertEquals("look at this", ((TextView) text.findViewById(R.id.et_group_txt_message)).getText().toString());

		// The preference is app-wide, so setting it through the text share's activity affects the
		// next share.
		PreferenceUtils.getSingletonObject(text).SaveBooleanToSharedPrefs("isBlockedFromLobby", true);
		MainActivity blocked = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
		pick(blocked, "Lobby");
		assertEquals("You are blocked from this group!",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgMsgMessage)).getText().toString());
		assertTrue(blocked.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ShareInFragment);
	}

	private static MainActivity share(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The share is ready to pick from once the groups list view exists.
		waitFor("the groups to share to", () -> main.findViewById(R.id.lv__share_in__groupList) != null);
		return main;
	}

	private static void pick(MainActivity main, String groupName) {
		ListView groups = (ListView) main.findViewById(R.id.lv__share_in__groupList);
		groups.measure(0, 0);
		// Laying the list out 20000 px tall makes it create a view for every row that fits, so a
		// group far down the list can be found.
		groups.layout(0, 0, 480, 20000);
		for (int position = 0; position < groups.getChildCount(); position++) {
			if (((TextView) groups.getChildAt(position)).getText().toString().equals(groupName)) {
				groups.performItemClick(groups.getChildAt(position), position, 0);
				advance(0);
				return;
			}
		}
		// A name missing from the list fails the test instead of clicking nothing.
		throw new AssertionError(groupName + " is not offered");
	}
}
