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
import com.raldedex.ag.model.ModelLogic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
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
		JSONObject created = (JSONObject) cloud(other, "createNewGroup", new JSONObject().put("groupName", parentName)
				.put("groupDescription", "").put("segmentsIDs", new JSONArray()).put("groupType", 0));
		String parentId = created.getJSONObject("theGroup").getString("objectId");
		JSONObject joined = (JSONObject) cloud(me, "joinGroup", new JSONObject().put("groupID", parentId));
		String myRow = joined.getJSONObject("theUserGroup").getString("objectId");
		JSONObject chat = (JSONObject) cloud(other, "createNewPrivateGroup", new JSONObject().put("theGroup", parentId)
				.put("theUsers", new JSONArray().put(myRow)).put("theName", chatName));
		String chatId = chat.getJSONObject("theGroup").getString("objectId");

		// the app started again gets the user's private groups
		first.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the private groups", () -> ModelLogic.getInstance().getGroupObject(chatId) != null);
		click(main, R.id.nbi_main__chats);
		waitFor("the chats screen", () -> main.findViewById(R.id.tv_privatechats_noGroups) != null);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.lv_notifications);
		View child = rowWithText(list, chatName);
		assertNotNull(child);
		assertEquals(parentName, ((TextView) list.getChildAt(list.indexOfChild(child) - 1)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.tv_privatechats_noGroups).getVisibility());

		shadowOf(main).clickMenuItem(R.id.dashboard_fragment__filter);
		type(main, R.id.et_publicGroups_filter, "no such chat");
		waitFor("the filtered list", () -> list.getChildCount() == 0);
		type(main, R.id.et_publicGroups_filter, chatName.toLowerCase());
		waitFor("the filtered list", () -> rowWithText(list, chatName) != null);

		child = rowWithText(list, chatName);
		list.performItemClick(child, list.getPositionForView(child), 0);
		waitFor("the private group", () -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupFragment);
		Fragment group = main.getFragmentManager().findFragmentById(R.id.frame_container);
		assertEquals(chatId, group.getArguments().getString("groupID"));
	}

	private static View rowWithText(ExpandableListView list, String text) {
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
