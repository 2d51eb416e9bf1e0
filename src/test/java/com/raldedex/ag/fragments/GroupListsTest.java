package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.GroupCustomMessageActivity;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.components.GroupBoxComponent;
import com.raldedex.ag.components.GroupBoxOptionsComponent;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

/** The group grids: my public groups (J4), tile quick actions (J5), locked groups (J6), suggested groups (J7). */
public class GroupListsTest extends AppTestCase {

	/** J7 and J4: a group another user made shows under suggested once the list is stale, is joined and listed as mine. */
	@Test
	public void suggestedGroupOfAnotherUserIsJoinedAndListedAsMine() throws Exception {
		MainActivity main = signUp(newPhoneNumber()).get();
		PreferenceUtils prefs = PreferenceUtils.getSingletonObject(main);
		waitFor("the first suggested groups and the installation linked", () -> prefs.getLastAllGroupsFetchTimeMs() > 0
				&& prefs.GetBooleanFromSharedPrefs("isSavedUserToInstallation", false));
		String name = "SUG" + System.nanoTime();
		String groupId = createGroup(otherUser(newPhoneNumber()), groupParams(name).put("groupDescription", "For all"));

		// five minutes later the list is fetched again on opening the screen
		prefs.setLastAllGroupsFetchTimeMs(new Date().getTime() - 301000L);
		click(main, R.id.nbi_main__suggestedGroups);
		GroupBoxComponent tile = filteredTile(main, name);
		((GridView) main.findViewById(R.id.gv_container)).performItemClick(tile, 0, 0);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(name, ((TextView) info.findViewById(R.id.txtDlgMsgTitleText)).getText().toString());
		assertEquals("JOIN GROUP", ((TextView) info.findViewById(R.id.btnDlgAlrtNext)).getText().toString());
		info.findViewById(R.id.btnDlgAlrtNext).performClick();
		waitFor("the joined group", () -> current(main) instanceof GroupFragment);
		assertEquals(groupId, current(main).getArguments().getString("groupID"));
		String token = ParseUser.getCurrentUser().getSessionToken();
		assertFalse(memberRow(token, groupId).getBoolean("hasLeft"));
		// the server keeps the device on the group's push channel while the user is in the group (J31)
		String device = ParseInstallation.getCurrentInstallation().getObjectId();
		assertTrue(channels(device).contains("g_" + groupId));

		click(main, R.id.nbi_main__myGroups);
		assertEquals(groupId, filteredTile(main, name).getGroupObject().getGroupId());
		// the stored copy, that an empty model starts from, keeps the description and the join time
		long joined = ModelLogic.getInstance().getGroupObject(groupId).getJoinTimeMS();
		ModelData.getInstance().getMyGroupsObjects().clear();
		ModelLogic.getInstance().loadGroupsDataFromDatabase();
		assertEquals("For all", ModelLogic.getInstance().getGroupObject(groupId).getGroupDescription());
		assertEquals(joined, ModelLogic.getInstance().getGroupObject(groupId).getJoinTimeMS());
		cloud(token, "unsubscribeFromGroup", new JSONObject().put("groupID", groupId));
		assertFalse(channels(device).contains("g_" + groupId));
	}

	/** J7: an adults-only group is refused to a user with no birth date, and joined once they are over 18. */
	@Test
	public void adultsOnlyGroupIsJoinedOnlyOverEighteen() throws Exception {
		String name = "ADL" + System.nanoTime();
		createGroup(otherUser(newPhoneNumber()), groupParams(name).put("onlyAdults", true));
		MainActivity main = signUp(newPhoneNumber()).get();
		click(main, R.id.nbi_main__suggestedGroups);
		waitFor("the suggested groups", () -> current(main) instanceof ExploreFragment);
		GridView grid = (GridView) main.findViewById(R.id.gv_container);
		grid.performItemClick(filteredTile(main, name), 0, 0);
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.btnDlgAlrtNext).performClick();
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.ag_general__msgError), ((TextView) error.findViewById(R.id.txtDlgMsgMessage)).getText().toString());
		assertTrue(current(main) instanceof ExploreFragment);

		// the birth date as the profile screen keeps it
		PreferenceUtils.getSingletonObject(main).SaveLongToSharedPrefs("birthDate_Long", new Date().getTime() - 30 * 366 * 86400000L);
		error.findViewById(R.id.btnDlgMsgOk).performClick();
		info.findViewById(R.id.btnDlgAlrtCancel).performClick();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtNext).performClick();
		waitFor("the joined group", () -> current(main) instanceof GroupFragment);
		assertEquals(name, current(main).getArguments().getString("groupName"));
	}

	/** J5: on a long-pressed tile, swiping down opens the message bar (an empty message opens the targeted message), swiping up leaves. */
	@Test
	public void tileSwipesOpenTheMessageBarAndLeaveTheGroup() throws Exception {
		String phone = newPhoneNumber();
		String name = "SWP" + System.nanoTime();
		String groupId = createGroup(otherUser(phone), groupParams(name));
		MainActivity main = signUp(phone).get();
		String token = ParseUser.getCurrentUser().getSessionToken();
		GroupBoxComponent tile = filteredTile(main, name);

		int listeners = layoutListeners(main);
		View box = longPress(main, tile);
		assertEquals(name, ((TextView) box.findViewById(R.id.tv_top_bar)).getText().toString());
		swipe(box, 300);
		assertEquals(View.VISIBLE, box.findViewById(R.id.rl_group_send_message).getVisibility());
		box.findViewById(R.id.ib_send_message).performClick();
		Intent custom = nextStarted(main);
		assertEquals(GroupCustomMessageActivity.class.getName(), custom.getComponent().getClassName());
		assertEquals(groupId, custom.getStringExtra("groupID"));
		// the emptied box no longer follows the window's layouts
		assertEquals(listeners, layoutListeners(main));

		// a second long press leaves one options box on screen
		View second = longPress(main, tile);
		assertEquals(1, optionBoxes(main));
		swipe(second, -300);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) confirm.findViewById(R.id.txtDlgMsgMessage)).getText().toString().contains(name));
		confirm.findViewById(R.id.btnDlgAlrtYes).performClick();
		waitFor("the group left", () -> "Unsubscribed from group successfuly".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.mygroups_no_groups_message),
				((TextView) main.findViewById(R.id.tv_publicGroups_noGroups)).getText().toString());
		assertTrue(memberRow(token, groupId).getBoolean("hasLeft"));
		assertNull(MyGroupsFragment.optionsGroupBox);
		assertEquals(listeners, layoutListeners(main));
	}

	/** J6: the locked groups screen lists the closed groups only, and the public groups screen leaves them out. */
	@Test
	public void lockedGroupsListTheClosedGroupsOnly() throws Exception {
		String phone = newPhoneNumber();
		String token = otherUser(phone);
		String open = "OPN" + System.nanoTime();
		String closed = "LCK" + System.nanoTime();
		createGroup(token, groupParams(open));
		String closedId = createGroup(token, groupParams(closed).put("groupType", 1));
		MainActivity main = signUp(phone).get();
		filteredTile(main, open);

		click(main, R.id.nbi_main__closedGroups);
		waitFor("the locked groups", () -> current(main) instanceof ClosedGroupsFragment);
		GridView grid = (GridView) main.findViewById(R.id.gv_container);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Locked Groups", main.getActionBar().getTitle());
		GroupBoxComponent tile = filteredTile(main, closed);
		longPress(main, tile);
		longPress(main, tile);
		assertEquals(1, optionBoxes(main));
		grid.performItemClick(tile, 0, 0);
		waitFor("the locked group", () -> current(main) instanceof GroupFragment);
		assertEquals(closedId, current(main).getArguments().getString("groupID"));
	}

	/**
	 * J10: leaving from the group screen (with the private groups under it); offline it is refused
	 * with a message; the lobby can't be left.
	 */
	@Test
	public void groupIsLeftFromItsScreenButNotOfflineNorTheLobby() throws Exception {
		String phone = newPhoneNumber();
		String token = otherUser(phone);
		String name = "LVE" + System.nanoTime();
		String groupId = createGroup(token, groupParams(name));
		String other = otherUser(newPhoneNumber());
		String otherRow = join(other, groupId);
		String privateId = createPrivateGroup(token, groupId, otherRow, "P");
		MainActivity main = signUp(phone).get();
		String me = ParseUser.getCurrentUser().getSessionToken();

		// the connectivity broadcast as Android delivers it to the manifest's receiver
		connectivity(main, false);
		leaveFromGroupScreen(main, name);
		waitFor("the offline message", () -> main.getString(R.string.Dashboard__error_leave_group_general).equals(
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgMsgMessage)).getText().toString()));
		assertTrue(current(main) instanceof MyGroupsFragment);
		assertFalse(memberRow(me, groupId).getBoolean("hasLeft"));

		connectivity(main, true);
		leaveFromGroupScreen(main, name);
		waitFor("the dashboard", () -> current(main) instanceof MyGroupsFragment);
		assertTrue(memberRow(me, groupId).getBoolean("hasLeft"));
		assertTrue(memberRow(me, privateId).getBoolean("hasLeft"));
		assertEquals(main.getString(R.string.mygroups_no_groups_message),
				((TextView) main.findViewById(R.id.tv_publicGroups_noGroups)).getText().toString());

		JSONObject lobby = rest("POST", "functions/unsubscribeFromGroupAndPrivateGroups", me, new JSONObject().put("groupID", "tyhlO1qDSS"));
		assertEquals(144, new JSONObject(lobby.getString("error")).getInt("code"));
	}

	private static void leaveFromGroupScreen(MainActivity main, String name) {
		((GridView) main.findViewById(R.id.gv_container)).performItemClick(filteredTile(main, name), 0, 0);
		waitFor("the group", () -> current(main) instanceof GroupFragment);
		shadowOf(main).clickMenuItem(R.id.group_fragment__remove_group);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Leave Group", ((TextView) confirm.findViewById(R.id.txtDlgMsgTitleText)).getText().toString());
		confirm.findViewById(R.id.btnDlgAlrtYes).performClick();
	}

	/** A long press on a grid tile; the options box it opens. */
	private static View longPress(MainActivity main, GroupBoxComponent tile) {
		GridView grid = (GridView) main.findViewById(R.id.gv_container);
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 0, 0);
		return MyGroupsFragment.optionsGroupBox;
	}

	/** How many tile options boxes the shown screen holds. */
	private static int optionBoxes(MainActivity main) {
		ViewGroup root = (ViewGroup) current(main).getView();
		int boxes = 0;
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof GroupBoxOptionsComponent)
				boxes++;
		return boxes;
	}

	/** How many layout listeners the window of the screen holds. */
	private static int layoutListeners(MainActivity main) throws Exception {
		Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
		field.setAccessible(true);
		Object listeners = field.get(main.getWindow().getDecorView().getViewTreeObserver());
		if (listeners == null)
			return 0;
		Method size = listeners.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		return (Integer) size.invoke(listeners);
	}

	/** A finger moving dy pixels over the view, quickly. */
	private static void swipe(View view, float dy) {
		View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
		long time = SystemClock.uptimeMillis();
		listener.onTouch(view, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 500, 0));
		for (int step = 1; step <= 3; step++)
			listener.onTouch(view, MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE, 200, 500 + dy * step / 4, 0));
		listener.onTouch(view, MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 200, 500 + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment current(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Opens the shown grid's name filter, types the name and returns the one tile left. */
	private static GroupBoxComponent filteredTile(MainActivity main, String name) {
		waitFor("the grid with " + name, () -> {
			GridView grid = (GridView) main.findViewById(R.id.gv_container);
			for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
				if (name.equals(((GroupObject) grid.getAdapter().getItem(i)).getGroupName()))
					return true;
			return false;
		});
		shadowOf(main).clickMenuItem(R.id.dashboard_fragment__filter);
		type(main, R.id.et_publicGroups_filter, name);
		GridView grid = (GridView) main.findViewById(R.id.gv_container);
		waitFor("the tile of " + name, () -> grid.getChildCount() == 1
				&& name.equals(((TextView) grid.getChildAt(0).findViewById(R.id.tv_top_bar)).getText().toString()));
		return (GroupBoxComponent) grid.getChildAt(0);
	}
}
