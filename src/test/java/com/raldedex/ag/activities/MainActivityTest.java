/*
 * Checks the main screen of a signed-up user. It covers switching screens from the top bar and the
 * left drawer, the tutorial overlay, the offline banner driven by connectivity broadcasts, and the
 * work done at start-up. The helpers read the shown fragment, the action bar title and the
 * tutorial overlay on the decor view. broadcast stands in for the system by handing intents to the
 * receivers the manifest declares. The start-up test prepares an invitation on the server before
 * the number signs up, then polls the preference flags and the server rows.
 */
package com.raldedex.ag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.components.TutorialComponent;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;
import java.util.List;

/** J3, J29, J32, J34: the main screen of a signed-in user against the local server. */
public class MainActivityTest extends AppTestCase {

	private static String title(Activity activity) {
		return activity.getActionBar().getTitle().toString();
	}

	/**
	 * The simple name of whatever fragment currently sits in the frame container.
	 */
	private static String shownFragment(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.frame_container).getClass().getSimpleName();
	}

	private static TutorialComponent shownTutorial(Activity activity) {
		// The tutorial overlay is looked for among the decor view's direct children. null means no
		// overlay is showing.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++)
			if (decor.getChildAt(i) instanceof TutorialComponent)
				return (TutorialComponent) decor.getChildAt(i);
		return null;
	}

	/** A system broadcast delivered to the receivers the manifest declares for it (Robolectric registers none). */
	private static void broadcast(Context context, Intent intent) throws Exception {
		// The test expects exactly one receiver to be declared. Each one is created through its
		// no-argument constructor and called directly.
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		for (ResolveInfo receiver : receivers)
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance())
					.onReceive(context, intent);
	}

	@Test
	public void dashboardFirstAndEachTopBarItemAndDrawerEntryOpensItsScreen() throws Exception {
		MainActivity main = signUp(newPhoneNumber()).get();
		assertEquals("MyGroupsFragment", shownFragment(main));
		assertEquals("Public Groups", title(main));
		// A brand-new user has no groups, so the empty-groups message should become visible.
		waitFor("my groups", () -> main.findViewById(R.id.tv_publicGroups_noGroups).getVisibility() == View.VISIBLE);

		// items, screens and titles run in parallel: clicking items[i] should show screens[i] with
		// titles[i] in the action bar.
		int[] items = { R.id.nbi_main__suggestedGroups, R.id.nbi_main__closedGroups, R.id.nbi_main__lobby,
				R.id.nbi_main__chats, R.id.nbi_main__notifications, R.id.nbi_main__map, R.id.nbi_main__myGroups };
		String[] screens = { "ExploreFragment", "ClosedGroupsFragment", "LobbyFragment", "PrivateChatsFragment",
				"NotificationsFragment", "LocationFragment", "MyGroupsFragment" };
		String[] titles = { "Suggested Groups", "Locked Groups", "Lobby", "Chats", "Notifications", "Groups map",
				"Public Groups" };
		for (int i = 0; i < items.length; i++) {
			click(main, items[i]);
			// Advancing the scheduler lets the fragment change take effect before it is checked.
			advance(100);
			assertEquals(screens[i], shownFragment(main));
			assertEquals(titles[i], title(main));
		}

		// the left drawer: create group (for its result), then the screens
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.elv_main__leftDrawer);
		// The first drawer entry starts CreateNewGroup for a result rather than swapping in a
		// fragment.
		drawer.performItemClick(null, 0, 0);
		Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CreateNewGroup.class.getName(), create.getComponent().getClassName());
		String[] drawerScreens = { "NotificationsFragment", "ProfileFragment", "SettingsFragment", "CouponsFragment",
				"LocationFragment" };
		String[] drawerTitles = { "Notifications", "Profile", "Settings", "Coupons", "Groups map" };
		for (int i = 0; i < drawerScreens.length; i++) {
			// Drawer positions 1 to 5 line up with drawerScreens[0] to drawerScreens[4].
			drawer.performItemClick(null, i + 1, 0);
			advance(100);
			assertEquals(drawerScreens[i], shownFragment(main));
			assertEquals(drawerTitles[i], title(main));
		}
	}

	@Test
	public void tutorialShowsOnceAndHides() throws Exception {
		MainActivity main = signUp(newPhoneNumber()).get();
		assertNull(shownTutorial(main));
		// The lobby tutorial appears the first time the lobby opens.
		click(main, R.id.nbi_main__lobby);
		advance(100);
		TutorialComponent tutorial = shownTutorial(main);
		TextView next = (TextView) tutorial.findViewById(R.id.b_tutorial__next);
		// Eight clicks reach the last page, where the button reads "Got it!" and the overlay is
		// still showing.
		for (int page = 1; page < 9; page++)
			next.performClick();
		assertEquals("Got it!", next.getText().toString());
		assertTrue(shownTutorial(main) != null);
		next.performClick();
		// The overlay is gone only after the scheduler has been advanced.
		advance(1000);
		assertNull(shownTutorial(main));
		// Closing the tutorial stores false under "showTutorialLobby", which keeps it from showing
		// again.
		assertFalse(PreferenceUtils.getSingletonObject(main).GetBooleanFromSharedPrefs("showTutorialLobby", true));

		click(main, R.id.nbi_main__myGroups);
		click(main, R.id.nbi_main__lobby);
		advance(100);
		assertEquals("LobbyFragment", shownFragment(main));
		assertNull(shownTutorial(main));

		// a tutorial with no pictures ends on its first click
		main.showTutorial(TutorialComponent.TUTORIAL_PAGE.DASHBOARD);
		shownTutorial(main).findViewById(R.id.b_tutorial__next).performClick();
		advance(1000);
		assertNull(shownTutorial(main));
		assertFalse(ModelData.getInstance().isInTutorial());
	}

	@Test
	public void connectivityBroadcastShowsAndHidesTheOfflineBanner() throws Exception {
		MainActivity main = signUp(newPhoneNumber()).get();
		View banner = main.findViewById(R.id.rl_notConnected_msg);
		assertEquals(View.GONE, banner.getVisibility());
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		// With the active network cleared and the no-connectivity extra set, the receiver sees the
		// device as offline and should show the banner.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		advance(100);
		assertEquals(View.VISIBLE, banner.getVisibility());

		NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Restoring an active, connected network makes the next broadcast hide the banner.
		shadowOf(connectivity).setActiveNetworkInfo(on);
		broadcast(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, on));
		advance(100);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void startUpLinksInstallationHandlesInvitationsGetsStatsAndDeletesTempUser() throws Exception {
		// before this number signs up, another user invites it to their new group
		String phone = newPhoneNumber();
		String inviter = otherUser(newPhoneNumber());
		String groupId = createGroup(inviter, groupParams("INVITE " + phone));
		// The invitation is sent to the bare number before any user owns it, so it waits in
		// Invitations until that number signs up.
		cloud(inviter, "inviteUsersToGroup", new JSONObject().put("phoneList", new JSONArray().put(phone))
				.put("theGroup", groupId));

		ActivityController<LoginActivity> login = openLogin();
		// openLogin's anonymous user, whose id is kept here to check later that it gets deleted.
		String tempUser = ParseUser.getCurrentUser().getObjectId();
		MainActivity main = logIn(login, phone).get();
		String me = ParseUser.getCurrentUser().getObjectId();
		PreferenceUtils prefs = PreferenceUtils.getSingletonObject(main);
		// All four start-up duties run asynchronously. Each one leaves a trace in the preferences:
		// two flags set, the temporary user id cleared, and the user count stored.
		waitFor("the start-up duties", () -> prefs.GetBooleanFromSharedPrefs("isSavedUserToInstallation", false)
				&& prefs.GetBooleanFromSharedPrefs("getPendingInvitationsSent", false)
				&& prefs.GetStringFromSharedPrefs("tempLoginObjectId").isEmpty()
				&& prefs.GetIntFromSharedPrefs("stats_NumOfUsers") > 0);

		JSONObject installation = rest("GET", "classes/_Installation/" + ParseInstallation.getCurrentInstallation().getObjectId(), MASTER, null);
		assertEquals(me, installation.getJSONObject("user").getString("objectId"));
		String invitations = "classes/Invitations?where=" + URLEncoder.encode("{\"phone\":\"" + phone + "\"}", "UTF-8");
		// The pending invitation for this phone number is now marked as handled.
		assertTrue(rest("GET", invitations, MASTER, null).getJSONArray("results").getJSONObject(0).getBoolean("handled"));
		// the invitation's notification shows on the notifications counter
		TextView counter = (TextView) main.findViewById(R.id.nbi_main__notifications)
				.findViewById(R.id.tv_navigation_item__counter);
		waitFor("the notifications counter", () -> counter.getVisibility() == View.VISIBLE);
		// The single notification comes from the handled invitation.
		assertEquals("1", counter.getText().toString());
		// Fetching the temporary user now returns Parse's object-not-found code, which shows it
		// was deleted.
		assertEquals(101, rest("GET", "users/" + tempUser, MASTER, null).getInt("code"));
		// The statistics fetched at start-up are also kept in ModelData.
		assertTrue(ModelData.getInstance().getmNumOfUsers() > 0 && ModelData.getInstance().getmNumOfChats() > 0);
	}
}
