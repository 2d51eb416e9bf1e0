/*
 * Drives the lobby screen end to end against the live backend. A new user's lobby membership row
 * is made admin with the master key, and the app is relaunched so it reads that row at start. The
 * test then opens the lobby, posts text and a picture, likes another user's post, blocks that
 * sender and deletes the post, and finally is blocked itself. The `sent` and `row` helpers read
 * the list's adapter, and picture sending reuses `GroupFragmentTest`'s camera helpers.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LobbyFragmentTest extends AppTestCase {

	/**
	 * Server id of the lobby group, used for the membership row, for sending and in the REST
	 * checks.
	 */
	static final String LOBBY = "tyhlO1qDSS";

	/** J17: the user posts text and a picture and likes; as the lobby's admin blocks a sender and deletes; blocked in turn, the send bar goes. */
	@Test
	public void postsLikesAndTheAdminBlocksAndDeletes() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String myId = ParseUser.getCurrentUser().getObjectId();
		// nobody is a lobby admin by default: the operator makes this user one
		JSONObject myRow = memberRow(me, LOBBY);
		// The flag is written straight to the server row; the running app only learns of it after
		// the relaunch below.
		rest("PUT", "classes/UsersGroups/" + myRow.getString("objectId"), MASTER, new JSONObject().put("isAdmin", true));
		String other = otherUser(newPhoneNumber());
		String theirText = "Lobby hello " + System.nanoTime();
		// Posted before the relaunch, so the lobby list has it when first opened.
		send(other, LOBBY, theirText);

		// the app started again reads the user's lobby row
		first.pause().stop().destroy();
		// The first activity is torn down before a new one is built; `setup()` runs create, start
		// and resume, and the startup then stores `isLobbyAdmin`, which the next line waits for.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the lobby row read", () -> PreferenceUtils.getSingletonObject(main).GetBooleanFromSharedPrefs("isLobbyAdmin", false));
		click(main, R.id.nbi_main__lobby);
		waitFor("the lobby", () -> main.findViewById(R.id.lv_lobby__list) != null);
		ListView list = (ListView) main.findViewById(R.id.lv_lobby__list);
		waitFor("the other user's post", () -> position(list, theirText) >= 0);

		String mine = "Mine " + System.nanoTime();
		((EditText) main.findViewById(R.id.et_group_txt_message)).setText(mine);
		click(main, R.id.ib_send_message);
		// Polls until the adapter's copy of the post has a server id and is no longer pending.
		waitFor("the post sent", () -> sent((GroupMessage) list.getAdapter().getItem(position(list, mine))));
		assertEquals(myRow.getString("userName"), ((TextView) row(list, mine).findViewById(R.id.tv_lobby__sender_name)).getText().toString());
		GroupFragmentTest.takePicture(main, main.findViewById(R.id.ib_send_camera));
		// `takePicture` stores the camera intent in `lastCameraIntent`; feeding it back with
		// `RESULT_OK` delivers the picture as the camera would.
		shadowOf(main).receiveResult(GroupFragmentTest.lastCameraIntent, Activity.RESULT_OK, new Intent());
		waitFor("the picture sent", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				GroupMessage message = (GroupMessage) list.getAdapter().getItem(i);
				// The picture post is matched by this user's id and an `http` image URL, and it
				// counts only once `sent` also holds.
				if (message.getSenderId().equals(myId) && message.getImageURL().startsWith("http") && sent(message))
					return true;
			}
			return false;
		});

		// Tapping the row's buttons area likes the post; the count text then reads "1".
		row(list, theirText).findViewById(R.id.ll_lobby__buttons).performClick();
		waitFor("the like", () -> "1".equals(((TextView) row(list, theirText).findViewById(R.id.tv_lobby_list_item__likes_comments)).getText().toString()));
		GroupMessage theirs = (GroupMessage) list.getAdapter().getItem(position(list, theirText));
		// The server row's `likers` array holds this user's id first.
		assertEquals(myId, rest("GET", "classes/GroupMessages/" + theirs.getObjectId(), me, null).getJSONArray("likers").getString(0));

		// block the sender: their posts are refused
		row(list, theirText).findViewById(R.id.ib_lobby__block_user).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtYes).performClick();
		// The null check comes first so that `toastText` is only read once a toast exists.
		waitFor("the block", () -> ShadowToast.getLatestToast() != null && "User blocked".equals(toastText()));
		String otherId = rest("GET", "users/me", other, null).getString("objectId");
		assertTrue(rest("GET", "users/" + otherId, MASTER, null).getBoolean("isBlockedFromLobby"));
		JSONArray refused = (JSONArray) cloud(other, "sendNewMessages", new JSONObject().put("theMessages", new JSONArray()
				.put(new JSONObject().put("messageText", "Still here").put("groupId", LOBBY).put("tempId", 2).put("type", 0))));
		// An empty result array means the blocked sender's message was not accepted.
		assertEquals(0, refused.length());

		// delete their post
		row(list, theirText).findViewById(R.id.ib_lobby__delete_message).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtYes).performClick();
		waitFor("the post deleted", () -> position(list, theirText) < 0);
		// Reading the deleted row returns an error object with code 101 instead of the row.
		assertEquals(101, rest("GET", "classes/GroupMessages/" + theirs.getObjectId(), me, null).getInt("code"));

		// the user blocked in turn: push 109 hides the send bar
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_lobby_send_message).getVisibility());
		// The server flag is set before the push, so the server and the hidden bar agree.
		rest("PUT", "users/" + myId, MASTER, new JSONObject().put("isBlockedFromLobby", true));
		push("", new JSONObject().put("type", 109));
		waitFor("the send bar hidden", () -> main.findViewById(R.id.rl_lobby_send_message).getVisibility() == View.GONE);
		assertEquals("You were blocked from writing in the lobby", toastText());
	}

	/** A message that has its server id and is no longer waiting to be sent. */
	private static boolean sent(GroupMessage message) {
		// An object id of "-1" marks a local copy not yet stored on the server; both checks must
		// pass.
		return !"-1".equals(message.getObjectId()) && !message.getIsPendingSend();
	}

	/**
	 * Builds a fresh view for the post's current position from the adapter, so clicks on it run
	 * the listeners the adapter binds to that item.
	 */
	static View row(ListView list, String text) {
		return list.getAdapter().getView(position(list, text), null, list);
	}
}
