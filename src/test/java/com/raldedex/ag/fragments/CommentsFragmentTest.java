/*
 * Drives the comments screen end to end against a running Parse server, with a second user acting
 * through cloud calls. That user posts in the lobby and comments on the post. The signed-up user
 * then opens the post's comments, sends a comment, opens a comment row's actions, and returns to
 * the lobby to check the count. Two static helpers read a lobby row's comment count and the texts
 * held by the shared comments adapter. The test uses those texts both as a wait condition and to
 * find adapter positions.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.CommentsAdapter;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.ModelData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class CommentsFragmentTest extends AppTestCase {

	/** J18: another user's lobby post opens with its comments, the user comments, a comment opens its actions, and the lobby counts both. */
	@Test
	public void commentsOnALobbyPostAndSeesTheCount() throws Exception {
		MainActivity main = signUp(newPhoneNumber()).get();
		String me = ParseUser.getCurrentUser().getSessionToken();
		String other = otherUser(newPhoneNumber());
		String post = "Comment on me " + System.nanoTime();
		String postId = send(other, LobbyFragmentTest.LOBBY, post).getString("objectId");
		// A comment is sent as a type 1 message whose parentId is the post's objectId. The lobby
		// should therefore show a count of one before the user adds their own comment.
		cloud(other, "sendNewMessages", new JSONObject().put("theMessages", new JSONArray().put(new JSONObject()
				.put("messageText", "First!").put("groupId", LobbyFragmentTest.LOBBY).put("tempId", 2).put("imageURL", "-1")
				.put("imageName", "").put("isCustom", false).put("commentsCounter", 0).put("parentId", postId).put("type", 1))));

		click(main, R.id.nbi_main__lobby);
		waitFor("the lobby", () -> main.findViewById(R.id.lv_lobby__list) != null);
		main.onBackPressed(); // closes the lobby's tutorial
		ListView lobby = (ListView) main.findViewById(R.id.lv_lobby__list);
		waitFor("the post", () -> position(lobby, post) >= 0);
		// The count is compared as the row's text, so "1" here is the other user's single comment.
		assertEquals("1", commentsCount(lobby, post));
		LobbyFragmentTest.row(lobby, post).findViewById(R.id.iv_lobbylistItem_comment).performClick();

		// The sticky header holds the post itself, and comments() reads from the ModelData
		// adapter. This waits for both the screen and the loaded comments before the header text
		// is checked.
		waitFor("the comments", () -> main.findViewById(R.id.sticky) != null && comments().contains("First!"));
		assertEquals(post, ((TextView) main.findViewById(R.id.sticky).findViewById(R.id.tv_lobby__msg_txt)).getText().toString());
		assertEquals("Comments", main.getActionBar().getTitle().toString());
		((EditText) main.findViewById(R.id.et_group_txt_message)).setText("Second!");
		click(main, R.id.ib_send_message);
		// Queries the server for a message of type 1 under this post with the sent text, and
		// expects exactly one. Checked JSON and request exceptions are rethrown unchecked because
		// the lambda cannot declare them.
		waitFor("the comment on the server", () -> {
			try {
				return rest("GET", "classes/GroupMessages?where=" + new JSONObject().put("parentMessage", pointer("GroupMessages", postId))
						.put("messageType", 1).put("messageText", "Second!"), me, null).getJSONArray("results").length() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(comments().contains("Second!"));
		// a tap on the other user's comment opens its actions, and its call asks to call them; the row,
		// recycled for the user's own comment, is laid out on the user's side only
		CommentsAdapter adapter = ModelData.getInstance().getCommentsAdapter();
		// comments() joins texts in adapter order with a newline after each. Splitting gives a
		// list whose indexes are adapter positions: "First!\nSecond!\n" becomes [First!, Second!],
		// so First! is at 0.
		List<String> texts = Arrays.asList(comments().split("\n"));
		ViewGroup list = (ViewGroup) main.findViewById(R.id.lv_list);
		// The row is built with no convertView and later passed back as convertView, so the
		// adapter's recycling path is exercised on the same view.
		View row = adapter.getView(texts.indexOf("First!"), null, list);
		row.findViewById(R.id.rl_chat_msg_container).performClick();
		adapter.getView(texts.indexOf("First!"), row, list).findViewById(R.id.iv_groupchatlistview_makeCall).performClick();
		assertEquals("Call " + adapter.getItem(texts.indexOf("First!")).getUserName() + "?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgMsgTitleText)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		// The row last bound to the other user's comment is rebound to the user's own. A RIGHT_OF
		// rule of 0 shows the other side's layout rule was removed rather than left over.
		adapter.getView(texts.indexOf("Second!"), row, list);
		assertEquals(0, ((RelativeLayout.LayoutParams) row.findViewById(R.id.rl_groupchatlistview_message_txt).getLayoutParams())
				.getRules()[RelativeLayout.RIGHT_OF]);

		main.onBackPressed();
		waitFor("the lobby again", () -> main.findViewById(R.id.lv_lobby__list) != null);
		// The lobby list is looked up again after going back. "2" counts First! and Second!.
		assertEquals("2", commentsCount((ListView) main.findViewById(R.id.lv_lobby__list), post));

		// no message to show: back to the dashboard
		main.goToComments(null, null, null);
		waitFor("the dashboard", () -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof MyGroupsFragment);
		// The null message to goToComments is expected to produce this toast along with the return
		// to MyGroupsFragment.
		assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Finds the post's row through LobbyFragmentTest.row by its text and returns the comment
	 * counter's text exactly as displayed.
	 */
	static String commentsCount(ListView lobby, String post) {
		return ((TextView) LobbyFragmentTest.row(lobby, post).findViewById(R.id.tv_lobbyListItem_commentsCount)).getText().toString();
	}

	/**
	 * Reads every item of the shared comments adapter, appending each message text and a newline.
	 * Callers can use contains for one text, or split on newlines to recover positions. An empty
	 * adapter gives an empty result.
	 */
	static String comments() {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < ModelData.getInstance().getCommentsAdapter().getCount(); i++)
			texts.append(((GroupMessage) ModelData.getInstance().getCommentsAdapter().getItem(i)).getMessageText()).append('\n');
		return texts.toString();
	}
}
