/*
 * Drives group administration through Robolectric activities and checks both the screens and the
 * server rows that the base class's cloud and rest helpers read back. Each test signs up a fresh
 * number and creates a group with createGroup, which records the caller's own UsersGroups row in
 * myRow on the first call. It then joins other users by their session tokens, or sets up bans and
 * blocks with cloud functions, and opens the group before clicking through drawers, dialogs and
 * settings. PhoneContacts feeds ContactsActivity a fixed contacts cursor. member, text and
 * userName read values out of the rows the screens build.
 */
package com.raldedex.ag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.components.UserLinearListViewRowComponent;
import com.raldedex.ag.fragments.GroupFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Group administration: the right drawer (J28), the group settings (J26) and inviting contacts (J16). */
public class GroupAdministrationTest extends AppTestCase {

	/**
	 * J28: the admin finds the group by text in the dashboard's drawer, then in the group's drawer bans
	 * a member (who can't rejoin: 142, and no longer has the group), blocks one and makes one an admin.
	 */
	@Test
	public void adminSearchesBansBlocksAndMakesAdminsFromTheDrawer() throws Exception {
		// The signed-up user becomes ParseUser's current user, so its session token makes it the
		// creator and admin of the group made next.
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		// Appending a fresh phone number keeps the name unique to this run, so searching for it
		// matches only this group and the "B" group made below.
		String name = "DRAWER" + newPhoneNumber();
		String groupId = createGroup(ParseUser.getCurrentUser().getSessionToken(), name);
		String banned = otherUser(newPhoneNumber()), blocked = otherUser(newPhoneNumber()), admin = otherUser(newPhoneNumber());
		String bannedRow = join(banned, groupId), blockedRow = join(blocked, groupId), adminRow = join(admin, groupId);
		// The banned user's own group also contains the search text but not the admin, so it
		// should land in the all-groups list rather than in my groups.
		createGroup(banned, name + "B");
		MainActivity main = restart(first, groupId).get();

		shadowOf(main).clickMenuItem(R.id.dashboard_fragment__search);
		type(main, R.id.et_main__rightDrawer_search, name);
		ListView myGroups = main.findViewById(R.id.lv_main__rightDrawer_myGroups);
		ListView allGroups = main.findViewById(R.id.lv_main__rightDrawer_allGroups);
		// Both lists fill asynchronously, so the test polls until each holds exactly one result
		// before reading the rows.
		waitFor("the search results", () -> myGroups.getAdapter().getCount() == 1 && allGroups.getAdapter().getCount() == 1);
		assertEquals(name + "B", text(allGroups, 0));
		assertEquals(name, text(myGroups, 0));
		// Opening the admin's own group is what brings up the admin buttons in the right drawer.
		myGroups.performItemClick(null, 0, 0);
		waitFor("the admin buttons", () -> main.findViewById(R.id.ll_main__rightDrawer_adminButtons).getVisibility() == View.VISIBLE);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupFragment);
		shadowOf(main).clickMenuItem(R.id.group_fragment__search);
		LinearLayout users = main.findViewById(R.id.ll_main__rightDrawer_users);
		// There are three rows, one for each user who joined through join.
		waitFor("the members", () -> users.getChildCount() == 3);

		member(users, bannedRow).findViewById(R.id.rl_users_list_comp__root).performClick();
		click(main, R.id.b_main__rightDrawer_ban);
		// The confirmation dialog must be accepted before the ban is sent.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtYes).performClick();
		// Once the ban goes through, the banned member's row leaves the list, so the count drops
		// from three to two.
		waitFor("the ban", () -> users.getChildCount() == 2);
		assertEquals(true, userGroupRow(bannedRow).getBoolean("isBanned"));
		// rest hands back the error body instead of throwing, and its "error" field holds JSON
		// text, which the next line parses again to read the code.
		JSONObject rejoin = rest("POST", "functions/joinGroup", banned, new JSONObject().put("groupID", groupId));
		assertEquals(142, new JSONObject(rejoin.getString("error")).getInt("code"));
		// The banned user's group list still holds its own "B" group, so only the absence of this
		// group's id is checked.
		assertTrue(!cloud(banned, "getMyGroups", new JSONObject()).toString().contains(groupId));

		member(users, blockedRow).findViewById(R.id.rl_users_list_comp__root).performClick();
		click(main, R.id.b_main__rightDrawer_block);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtYes).performClick();
		// Blocking leaves the member in the list, so the disabled block button is the visible sign
		// that the block is done.
		waitFor("the block", () -> !main.findViewById(R.id.b_main__rightDrawer_block).isEnabled());
		// The block is stored in the blockedUsers array of the admin's own row (myRow), not in the
		// blocked member's row.
		assertTrue(userGroupRow(myRow).getJSONArray("blockedUsers").toString().contains(blockedRow));

		member(users, adminRow).findViewById(R.id.rl_users_list_comp__root).performClick();
		click(main, R.id.b_main__rightDrawer_admins);
		TextView question = ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgSegmentName);
		// The question text is built from the userName stored on the member's row on the server.
		assertEquals("Make " + userGroupRow(adminRow).getString("userName") + " admin for this group?", question.getText().toString());
		// This dialog confirms with its Next button, not with Yes as the ban and block dialogs do.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtNext).performClick();
		// The row is checked for null before the badge is read, because member returns null while
		// the list has no row for that id.
		waitFor("the new admin's badge", () -> member(users, adminRow) != null
				&& member(users, adminRow).findViewById(R.id.iv_user_list_comp_admin).getVisibility() == View.VISIBLE);
		assertEquals(true, userGroupRow(adminRow).getBoolean("isAdmin"));
	}

	/**
	 * J26: the admin's settings list the banned and the blocked members, also after a pause as the
	 * screen goes off; the admin unbans one and unblocks one (having picked and unpicked the other) and
	 * takes another name in the group, which the other member then finds. Opened with no group (as
	 * Android restores it in a new process), the screen closes.
	 */
	@Test
	public void adminUnbansUnblocksAndRenamesInTheGroupSettings() throws Exception {
		// A UsersGroups row is made only on the first createGroup call in a test (see myRow), so
		// the signed-up admin is the one recorded.
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		// Built with no intent extras, the settings screen finishes during onCreate.
		assertTrue(Robolectric.buildActivity(GroupSettingsActivity.class).create().get().isFinishing());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String name = "SETTINGS" + newPhoneNumber();
		String groupId = createGroup(me, name);
		String banned = otherUser(newPhoneNumber()), blocked = otherUser(newPhoneNumber());
		// A third member, the kept one, is blocked together with the blocked member and should
		// stay blocked.
		String bannedRow = join(banned, groupId), blockedRow = join(blocked, groupId), keptRow = join(otherUser(newPhoneNumber()), groupId);
		// Uses the master key to create an installation linked to the banned member's user, so
		// that channels() can later show what unbanning does to its push channels.
		String bannedDevice = rest("POST", "installations", MASTER, new JSONObject().put("deviceType", "android")
				.put("installationId", UUID.randomUUID().toString()).put("user", userGroupRow(bannedRow).get("user"))).getString("objectId");
		// The ban and both blocks are made on the server before the group opens, so the settings
		// screen has to load them.
		cloud(me, "banFromGroup", new JSONObject().put("userToBan", new JSONArray().put(bannedRow)));
		cloud(me, "blockUsers", new JSONObject().put("usersId", new JSONArray().put(blockedRow).put(keptRow)).put("theGroupId", groupId));
		ActivityController<MainActivity> main = openGroup(first, groupId, name);

		// The settings menu item starts GroupSettingsActivity. main is paused, and the intent it
		// started is fed to a new controller.
		shadowOf(main.get()).clickMenuItem(R.id.group_fragment__setings);
		main.pause();
		ActivityController<GroupSettingsActivity> controller = Robolectric.buildActivity(GroupSettingsActivity.class,
				nextStarted(main.get())).setup().pause().resume();
		GroupSettingsActivity settings = controller.get();
		LinearLayout bannedList = settings.findViewById(R.id.ll_groupSettings__bannedUsersContainer);
		LinearLayout blockedList = settings.findViewById(R.id.ll_groupSettings__blockedUsersContainer);
		// One banned member and two blocked ones (blocked and kept) are expected.
		waitFor("the banned and blocked members", () -> bannedList.getChildCount() == 1 && blockedList.getChildCount() == 2);
		assertEquals(name + " Settings", settings.getActionBar().getTitle().toString());
		assertEquals(userGroupRow(bannedRow).getString("userName"), userName(bannedList.getChildAt(0)));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_groupSettingsAdmin_frame).getVisibility());
		assertEquals("3 members", ((TextView) settings.findViewById(R.id.tv_groupSettings_groupInfo_numOfUsers)).getText().toString());
		// This matches the description createGroup sends with every group.
		assertEquals("Description: A test group",
				((TextView) settings.findViewById(R.id.tv_groupSettings_groupInfo_description)).getText().toString());

		member(blockedList, keptRow).findViewById(R.id.rl_users_list_comp__root).performClick();
		// A second click deselects the kept member, so the unban action below applies to the
		// banned member and the blocked member only.
		member(blockedList, keptRow).findViewById(R.id.rl_users_list_comp__root).performClick();
		bannedList.getChildAt(0).findViewById(R.id.rl_users_list_comp__root).performClick();
		member(blockedList, blockedRow).findViewById(R.id.rl_users_list_comp__root).performClick();
		// The contextual action bar callback is called directly with a RoboMenuItem. One unban
		// action clears the selections in both lists.
		settings.mCabCallBack.onActionItemClicked(null, new RoboMenuItem(R.id.groupSettings__unban));
		// The banned list hides itself once it is empty, and the unblocked member's row goes away.
		waitFor("the unban and unblock", () -> bannedList.getVisibility() == View.GONE && member(blockedList, blockedRow) == null);
		assertEquals(false, userGroupRow(bannedRow).getBoolean("isBanned"));
		// back on the group's push channel (J31)
		assertEquals("[\"g_" + groupId + "\"]", channels(bannedDevice));
		// Only the kept member is left in the admin's blockedUsers.
		assertEquals("[\"" + keptRow + "\"]", userGroupRow(myRow).getJSONArray("blockedUsers").toString());
		assertEquals(userGroupRow(keptRow).getString("userName"), userName(blockedList.getChildAt(0)));

		type(settings, R.id.et_groupSettings_username, "Renamed " + groupId);
		// The new name is saved only as the settings screen is torn down, so the controller runs
		// through pause, stop and destroy before the server is polled.
		controller.pause().stop().destroy();
		waitFor("the new name", () -> userGroupRow(myRow).optString("userName").equals("Renamed " + groupId));
		// The search runs as the unbanned member with lower-case text, so a match also shows that
		// the search ignores case and that the unbanned user can search the group again.
		JSONArray found = (JSONArray) cloud(banned, "searchUsers", new JSONObject().put("theGroup", groupId).put("theSearch", "renamed"));
		assertEquals(1, found.length());
		// The single hit is the admin's own row, now carrying the new name.
		assertEquals(myRow, found.getJSONObject(0).getString("objectId"));
	}

	/**
	 * J16: the admin picks two contacts, a user and a number with no user yet; the user gets the
	 * invitation, and so does the other number once it signs up.
	 */
	@Test
	public void invitedContactsGetTheInvitation() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String name = "INVITE" + newPhoneNumber();
		String groupId = createGroup(ParseUser.getCurrentUser().getSessionToken(), name);
		String userPhone = newPhoneNumber(), laterPhone = newPhoneNumber();
		String user = otherUser(userPhone);
		// Registers PhoneContacts under the ContactsContract authority so the contacts screen's
		// queries reach it. This must happen before add, since onCreate resets the rows.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// The two numbers are stored in different forms, one with "+1 " in front and one with a
		// leading "0", yet both must still reach the right users.
		PhoneContacts.add("Ann", "+1 " + userPhone);
		PhoneContacts.add("Bob", "0" + laterPhone);
		ActivityController<MainActivity> main = openGroup(first, groupId, name);

		shadowOf(main.get()).clickMenuItem(R.id.group_fragment__invite_contacts);
		main.pause();
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, nextStarted(main.get())).setup().get();
		ListView list = contacts.findViewById(R.id.lv_contacts);
		// Each row shows the contact's name and number on two lines.
		assertEquals("Ann\n+1 " + userPhone, text(list, 0));
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		shadowOf(contacts).clickMenuItem(R.id.contacts__invite);
		// Sending the invitations also closes the contacts screen.
		assertTrue(contacts.isFinishing());
		waitFor("the invitation", () -> invitations(user).length() == 1);
		assertEquals(groupId, invitations(user).getJSONObject(0).getString("relatedId"));

		// The second number signs up only now, after the invitation was sent.
		String later = otherUser(laterPhone);
		// This cloud function returns true, and the pending invitation then shows up among the new
		// user's notifications.
		assertEquals(true, cloud(later, "handleAllPendingInvitations", new JSONObject()));
		assertEquals(groupId, invitations(later).getJSONObject(0).getString("relatedId"));
	}

	/** Stands in for the phone's contacts: the phone numbers of ContactsContract. */
	public static class PhoneContacts extends ContentProvider {

		/**
		 * Static, so add can write rows without holding the provider instance. It is null until
		 * onCreate has run.
		 */
		private static List<Object[]> sRows;

		static void add(String name, String number) {
			sRows.add(new Object[] { name, number });
		}

		@Override
		public boolean onCreate() {
			// Each time the provider is created the rows start empty, so contacts from an earlier
			// test do not carry over.
			sRows = new ArrayList<Object[]>();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The uri, projection, selection and sort order are ignored. Each query returns the
			// display-name and number columns with every added row, in the order they were added.
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER });
			for (Object[] row : sRows)
				cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The provider is read-only. The type and every write call do nothing and return null
			// or zero.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The group invitations among the Notifications the user of the token can read. */
	private static JSONArray invitations(String token) {
		try {
			// The filter keeps only notifications of the group-invite type. It is URL-encoded
			// because it travels in the query string.
			String where = new JSONObject().put("type", "06_GROUP_INVITE").toString();
			return rest("GET", "classes/Notifications?where=" + URLEncoder.encode(where, "UTF-8"), token, null)
					.getJSONArray("results");
		} catch (Exception e) {
			// Any checked exception is wrapped, so this can be called inside the waitFor
			// conditions without a try block.
			throw new RuntimeException(e);
		}
	}

	/**
	 * JUnit 4 makes a new instance for each test, so this starts as null in every test and then
	 * holds the row of the first group creator, the signed-up admin.
	 */
	private String myRow;

	/** A group made by the user of the token, with the params CreateNewGroup sends; its id. */
	private String createGroup(String token, String name) throws Exception {
		// The description added here is what the settings test expects to see.
		JSONObject created = (JSONObject) cloud(token, "createNewGroup", groupParams(name).put("groupDescription", "A test group"));
		if (myRow == null)
			myRow = created.getJSONObject("theUserGroup").getString("objectId");
		return created.getJSONObject("theGroup").getString("objectId");
	}

	private static String userName(View row) {
		return ((TextView) row.findViewById(R.id.tv_user_list_comp__username)).getText().toString();
	}

	private static String text(ListView list, int position) {
		// With a null convertView the adapter builds a new row. That row is assumed to be a
		// TextView.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	/**
	 * Returns null when no child has the given UsersGroups id. Every child is assumed to be a
	 * UserLinearListViewRowComponent.
	 */
	private static UserLinearListViewRowComponent member(LinearLayout users, String userGroupId) {
		for (int i = 0; i < users.getChildCount(); i++) {
			UserLinearListViewRowComponent row = (UserLinearListViewRowComponent) users.getChildAt(i);
			if (row.getUserGroupObjectId().equals(userGroupId))
				return row;
		}
		return null;
	}
}
