/*
 * Checks the notifications screen with a real invitation. Another user creates a group and invites
 * the signed-up user's phone number through a cloud function. The invitation row is read and
 * clicked to open the group's info dialog. Leaving the screen must then mark the notification seen
 * on the server.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NotificationsFragmentTest extends AppTestCase {

	/** J20: another user's invitation shows on the notifications screen, opens its group, and is seen once left. */
	@Test
	public void invitationFromAnotherUserOpensItsGroupAndIsSeenAfterLeaving() throws Exception {
		String phone = newPhoneNumber();
		MainActivity main = signUp(phone).get();
		String other = otherUser(newPhoneNumber());
		// nanoTime keeps the name unique, so the row text and the dialog title match only this
		// run's group.
		String groupName = "NOTI" + System.nanoTime();
		String groupId = createGroup(other, groupParams(groupName));
		cloud(other, "inviteUsersToGroup", new JSONObject().put("theGroup", groupId).put("phoneList", new JSONArray().put(phone)));

		click(main, R.id.nbi_main__notifications);
		// The list must exist, be visible and hold a row before its first row is read.
		waitFor("the notification", () -> {
			ListView list = (ListView) main.findViewById(R.id.lv_notifications);
			return list != null && list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
		});
		ListView list = (ListView) main.findViewById(R.id.lv_notifications);
		String text = ((TextView) list.getChildAt(0).findViewById(R.id.tv_notification_text)).getText().toString();
		assertTrue(text, text.endsWith("invited you to join " + groupName));
		// The empty-list label must be hidden while a notification is listed.
		assertEquals(View.GONE, main.findViewById(R.id.tv_noNotifications).getVisibility());

		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("the group's info", () -> ShadowDialog.getLatestDialog() != null
				&& groupName.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgMsgTitleText)).getText().toString()));
		Dialog info = ShadowDialog.getLatestDialog();
		// The info dialog is closed with its cancel button before the screen is left.
		info.findViewById(R.id.btnDlgAlrtCancel).performClick();

		// Leaving the notifications screen for another tab is what is expected to mark the
		// notification seen.
		click(main, R.id.nbi_main__myGroups);
		String token = ParseUser.getCurrentUser().getSessionToken();
		waitFor("the notification seen on the server", () -> {
			try {
				JSONArray rows = rest("GET", "classes/Notifications", token, null).getJSONArray("results");
				// Exactly one notification row, the invitation, is expected for this user, and its
				// seen flag must be true.
				return rows.length() == 1 && rows.getJSONObject(0).getBoolean("seen");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
