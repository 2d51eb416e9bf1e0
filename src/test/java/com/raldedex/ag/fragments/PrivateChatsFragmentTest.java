/*
 * Checks the chats screen for a private group. Another user creates a parent group and the
 * signed-up user joins it. The other user then makes a private group from it using the user's
 * membership row. After a restart the private group must appear as a row under its parent, narrow
 * with the filter box, and open into a GroupFragment. rowWithText lays the expandable list out
 * before scanning its rows, because its child views are only made during layout.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PrivateChatsFragmentTest extends AppTestCase {

	/** J21: a private group another member made with the user shows under its parent, filters by name, and opens. */
	@Test
	public void privateGroupShowsUnderItsParentFiltersAndOpens() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String other = otherUser(newPhoneNumber());
		String parentName = "PARENT" + System.nanoTime();
		String chatName = "Secret" + System.nanoTime();
		String parentId = createGroup(other, groupParams(parentName));
		// join returns the user's membership row id, which createPrivateGroup takes along with the
		// parent group.
		String myRow = join(me, parentId);
		String chatId = createPrivateGroup(other, parentId, myRow, chatName);

		// the app started again gets the user's private groups
		MainActivity main = restart(first, chatId).get();
		click(main, R.id.nbi_main__chats);
		waitFor("the chats screen", () -> main.findViewById(R.id.tv_privatechats_noGroups) != null);
		// The chats list reuses the lv_notifications id.
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.lv_notifications);
		View child = rowWithText(list, chatName);
		assertNotNull(child);
		// The parent's header row sits directly above the chat's row, hence the index minus one.
		assertEquals(parentName, ((TextView) list.getChildAt(list.indexOfChild(child) - 1)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.tv_privatechats_noGroups).getVisibility());

		shadowOf(main).clickMenuItem(R.id.dashboard_fragment__filter);
		type(main, R.id.et_publicGroups_filter, "no such chat");
		// When nothing matches, not even parent header rows remain as children.
		waitFor("the filtered list", () -> list.getChildCount() == 0);
		// The lowercase name must still match, so the filter is expected to ignore case.
		type(main, R.id.et_publicGroups_filter, chatName.toLowerCase());
		waitFor("the filtered list", () -> rowWithText(list, chatName) != null);

		// The row is looked up again after filtering, since the list's child views are rebuilt.
		child = rowWithText(list, chatName);
		list.performItemClick(child, list.getPositionForView(child), 0);
		waitFor("the private group", () -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupFragment);
		Fragment group = main.getFragmentManager().findFragmentById(R.id.frame_container);
		assertEquals(chatId, group.getArguments().getString("groupID"));
	}

	private static View rowWithText(ExpandableListView list, String text) {
		// An AdapterView only creates child views on layout; the 2000 px height bounds how many
		// rows get views, so a row below that is not found.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for (int index = 0; index < list.getChildCount(); index++) {
			View row = list.getChildAt(index);
			if (row instanceof TextView && text.equals(((TextView) row).getText().toString()))
				return row;
		}
		return null;
	}
}
