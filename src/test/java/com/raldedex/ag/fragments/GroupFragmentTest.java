/*
 * Exercises a group's chat screen against a running Parse server, with a second user acting from
 * another phone through REST and cloud calls. The tests cover messages, emoji, burst sends, a
 * picture upload that fails offline and succeeds later, likes and deletes. They also cover the
 * questions dialog with answers and skip, calls and private groups allowed or refused by group
 * settings, and a member's info dialog. Rows are found by message text through position and
 * rebuilt from the adapter with row, so checks see a fresh bind rather than the on-screen view.
 * takePicture fakes a camera and media store, then saves the capture intent for the test to answer
 * with RESULT_OK.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.components.DlgSegments;
import com.raldedex.ag.components.emoji.EmoticonsComponent;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class GroupFragmentTest extends AppTestCase {

	/** J9, J30: the user and another member exchange text and a picture, like, unlike, and the creator deletes. */
	@Test
	public void membersExchangeTextAndPicturesLikeAndDelete() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String myId = ParseUser.getCurrentUser().getObjectId();
		String other = otherUser(newPhoneNumber());
		String name = "CHAT" + System.nanoTime();
		// Calls and private chats are both allowed here because later steps use row actions in
		// this group.
		String groupId = createGroup(me, groupParams(name, true, true));
		join(other, groupId);
		send(other, groupId, "Hello from the other phone");

		MainActivity main = openGroup(first, groupId, name).get();
		// The fragment itself is needed to reach its emoji component by reflection and to search
		// its own view.
		GroupFragment group = (GroupFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
		View view = group.getView();
		ListView list = (ListView) view.findViewById(R.id.lv_group_chat_messages);
		waitFor("the other member's message", () -> position(list, "Hello from the other phone") >= 0);
		// An ordinary group offers the invite-contacts menu item. The private-group test later
		// asserts it is absent there.
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.group_fragment__invite_contacts) != null);

		// text with an emoji from the emoji pager (its popup needs a soft keyboard, which Robolectric has not)
		((EditText) view.findViewById(R.id.et_group_txt_message)).setText("Hi there ");
		view.findViewById(R.id.ib_emoticons).performClick();
		// The emoji component is read from a private field by reflection, so renaming that field
		// breaks the test. Page 0 is instantiated by hand and its first cell clicked, which
		// appends that emoji. The expected text is built from the cell's own text.
		Field field = GroupFragment.class.getDeclaredField("emoticonsComponent");
		field.setAccessible(true);
		EmoticonsComponent emoji = (EmoticonsComponent) field.get(group);
		GridView page = (GridView) emoji.getPager().getAdapter().instantiateItem(emoji.getPager(), 0);
		TextView cell = (TextView) page.getAdapter().getView(0, null, page);
		cell.performClick();
		String text = "Hi there " + cell.getText();
		view.findViewById(R.id.ib_send_message).performClick();
		// A row's sender text ends in "(Sending...)" until the server confirms the message. It is
		// checked right after the tap, then waited away.
		assertTrue(rowSender(list, position(list, text)).endsWith("(Sending...)"));
		waitFor("the text sent", () -> !rowSender(list, position(list, text)).endsWith("(Sending...)"));
		// the other member's row, recycled for the user's own message, is laid out on the user's side only
		View recycled = row(list, position(list, "Hello from the other phone"));
		list.getAdapter().getView(position(list, text), recycled, list);
		assertEquals(0, ((RelativeLayout.LayoutParams) recycled.findViewById(R.id.rl_groupchatlistview_message_txt).getLayoutParams())
				.getRules()[RelativeLayout.RIGHT_OF]);
		// seven at once go in batches of five, each marked sent by its own echoed tempId
		for (int i = 1; i <= 7; i++) {
			((EditText) view.findViewById(R.id.et_group_txt_message)).setText("Burst " + i);
			view.findViewById(R.id.ib_send_message).performClick();
		}
		// Succeeds once none of the seven burst rows still ends in "(Sending...)".
		waitFor("the burst sent", () -> {
			for (int i = 1; i <= 7; i++) {
				if (rowSender(list, position(list, "Burst " + i)).endsWith("(Sending...)"))
					return false;
			}
			return true;
		});

		// a picture from the camera: its upload fails while the server can't be reached, and goes once back online
		serverReachable(false);
		takePicture(main, view.findViewById(R.id.ib_send_camera));
		shadowOf(main).receiveResult(lastCameraIntent, Activity.RESULT_OK, new Intent());
		// The upload counts as failed once the model stops reporting a picture send in progress.
		waitFor("the failed upload", () -> !ModelLogic.getInstance().isPictureSendingIsInAction());
		// Reachability is restored before connectivity is signalled, so a retry prompted by the
		// signal can reach the server.
		serverReachable(true);
		connectivity(main, true);
		waitFor("the picture sent", () -> {
			// The picture is expected as the last adapter item. It counts as sent when its URL
			// starts with http and its row shows a decoded bitmap.
			int at = list.getAdapter().getCount() - 1;
			return ((GroupMessage) list.getAdapter().getItem(at)).getImageURL().startsWith("http")
					&& ((ImageView) row(list, at).findViewById(R.id.ivImageDlgImage)).getDrawable() instanceof BitmapDrawable;
		});

		// a second capture that decodes to no picture sends nothing, not the first picture again
		int shown = list.getAdapter().getCount();
		takePicture(main, view.findViewById(R.id.ib_send_camera));
		// The PNG written by takePicture is overwritten with non-image bytes, and
		// ShadowBitmapFactory is told to reject invalid data, so decoding yields no bitmap. The
		// item count must not change.
		Files.write(new File(((Uri) lastCameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), "no picture".getBytes());
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(main).receiveResult(lastCameraIntent, Activity.RESULT_OK, new Intent());
		assertEquals(shown, list.getAdapter().getCount());

		// the other member reads them all from the server
		JSONArray seen = (JSONArray) cloud(other, "getLastMessagesForGroup", new JSONObject().put("groupId", groupId).put("numOfLastMessages", 40));
		String pictureUrl = null;
		int texts = 0;
		// Picture messages set pictureUrl. The burst texts and the emoji text are counted, and
		// each must carry the same objectId as its local row. Eight is the seven bursts plus the
		// emoji message.
		for (int i = 0; i < seen.length(); i++) {
			JSONObject message = seen.getJSONObject(i);
			if (message.getString("imageURL").startsWith("http"))
				pictureUrl = message.getString("imageURL");
			else if (message.getString("messageText").startsWith("Burst ") || message.getString("messageText").equals(text)) {
				texts++;
				assertEquals(message.getString("objectId"), ((GroupMessage) list.getAdapter().getItem(position(list, message.getString("messageText")))).getObjectId());
			}
		}
		assertEquals(8, texts);
		// A 200 reply from the picture URL shows the uploaded file is served.
		assertEquals(200, ((HttpURLConnection) new URL(pictureUrl).openConnection()).getResponseCode());

		// like, then unlike, the other member's message
		String theirs = ((GroupMessage) list.getAdapter().getItem(position(list, "Hello from the other phone"))).getObjectId();
		// A server-side like first makes the tap below meet the already-liked case. The count must
		// stay "0" and the progress bar be hidden.
		cloud(me, "likeMessage", new JSONObject().put("messageId", theirs));
		rowAction(list, "Hello from the other phone", R.id.iv_groupchatlistview_like);
		waitFor("146: liked already on another device", () -> row(list, position(list, "Hello from the other phone"))
				.findViewById(R.id.pb_likeAction).getVisibility() == View.GONE);
		assertEquals("0", rowView(list, "Hello from the other phone", R.id.tv_groupchatlistview_likesCount));
		// After a server-side dislike, one tap likes (count "1", user in likers) and the next
		// unlikes (count "0", likers empty).
		cloud(me, "dislikeMessage", new JSONObject().put("messageId", theirs));
		rowAction(list, "Hello from the other phone", R.id.iv_groupchatlistview_like);
		waitFor("the like", () -> "1".equals(rowView(list, "Hello from the other phone", R.id.tv_groupchatlistview_likesCount)));
		assertTrue(likers(me, theirs).toString().contains(myId));
		rowAction(list, "Hello from the other phone", R.id.iv_groupchatlistview_like);
		waitFor("the unlike", () -> "0".equals(rowView(list, "Hello from the other phone", R.id.tv_groupchatlistview_likesCount)));
		assertEquals(0, likers(me, theirs).length());

		// the creator deletes the other member's message
		View delete = row(list, position(list, "Hello from the other phone")).findViewById(R.id.iv_groupcharlistview__deleteMessage);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtYes).performClick();
		waitFor("the message deleted", () -> position(list, "Hello from the other phone") < 0);
		assertEquals(101, rest("GET", "classes/GroupMessages/" + theirs, me, null).getInt("code"));
	}

	/** J11: the group's unanswered questions open on entering it, and the answers are saved. */
	@Test
	public void unansweredQuestionsAreAskedAndAnswered() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String name = "QUIZ" + System.nanoTime();
		// Two questions, with two and three answers, so the dialog has two pages after its intro.
		JSONArray questions = new JSONArray()
				.put(new JSONObject().put("segmentName", "Colour?").put("answersArray", new JSONArray().put("Red").put("Blue"))
						.put("isTempSegment", false).put("isSystemSegment", false))
				.put(new JSONObject().put("segmentName", "Pets?").put("answersArray", new JSONArray().put("Cats").put("Dogs").put("Fish"))
						.put("isTempSegment", false).put("isSystemSegment", false));
		String groupId = createGroup(me, groupParams(name).put("customSegmentsList", questions));

		openGroup(first, groupId, name);
		// The dialog opens by itself on entering the group. Its first page gives the question
		// count, Next steps through each question, and on the last one the button reads Done.
		waitFor("the questions", () -> ShadowDialog.getLatestDialog() instanceof DlgSegments && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("This group has 2 questions for you", textOf(dialog, R.id.txtDlgSegmentName));
		dialog.findViewById(R.id.btnDlgAlrtNext).performClick();
		assertEquals("Colour?", textOf(dialog, R.id.txtDlgSegmentName));
		assertEquals("1 of 2", textOf(dialog, R.id.tv_segment_index));
		// Answers are tapped by index: Colour? gets 1 (Blue) and Pets? gets 0 and 2 (Cats and
		// Fish), so one question can hold several answers.
		answer(dialog, 1);
		dialog.findViewById(R.id.btnDlgAlrtNext).performClick();
		assertEquals("Pets?", textOf(dialog, R.id.txtDlgSegmentName));
		assertEquals("Done", textOf(dialog, R.id.btnDlgAlrtNext));
		answer(dialog, 0);
		answer(dialog, 2);
		dialog.findViewById(R.id.btnDlgAlrtNext).performClick();
		waitFor("the answers saved", () -> !dialog.isShowing());

		// No question may remain unanswered. Each entry of theAnswers is matched to the answered
		// segment at the same index by name, expecting "[1]" for Colour? and "[0,2]" for Pets?.
		JSONObject state = (JSONObject) cloud(me, "getUnansweredGroupSegments", new JSONObject().put("theGroup", groupId));
		assertEquals(0, state.getJSONArray("theUnAnsweredSegments").length());
		JSONArray answered = state.getJSONArray("theAnsweredSegments");
		for (int i = 0; i < answered.length(); i++) {
			String saved = state.getJSONArray("theAnswers").getJSONObject(i).getJSONArray("answerIndex").toString();
			assertEquals(answered.getJSONObject(i).getString("segmentName").equals("Colour?") ? "[1]" : "[0,2]", saved);
		}
	}

	/** J11: Skip on a later question keeps the earlier answers and records the rest as unanswered. */
	@Test
	public void skippingTheRestKeepsTheEarlierAnswers() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String name = "SKIP" + System.nanoTime();
		JSONArray questions = new JSONArray();
		// Three questions: Tea? has two answers and the others three.
		for (String question : new String[] { "Pets?", "Tea?", "Sport?" })
			questions.put(new JSONObject().put("segmentName", question).put("answersArray", question.equals("Tea?")
					? new JSONArray().put("Yes").put("No") : new JSONArray().put("A").put("B").put("C"))
					.put("isTempSegment", false).put("isSystemSegment", false));
		String groupId = createGroup(me, groupParams(name).put("customSegmentsList", questions));

		openGroup(first, groupId, name);
		waitFor("the questions", () -> ShadowDialog.getLatestDialog() instanceof DlgSegments && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Next leaves the intro. Pets? is answered 2, Next moves on, Tea? is answered 1, and
		// Cancel then skips the rest while the dialog is on Tea?.
		dialog.findViewById(R.id.btnDlgAlrtNext).performClick();
		answer(dialog, 2);
		dialog.findViewById(R.id.btnDlgAlrtNext).performClick();
		answer(dialog, 1);
		dialog.findViewById(R.id.btnDlgAlrtCancel).performClick();
		waitFor("the answers saved", () -> !dialog.isShowing());

		JSONObject state = (JSONObject) cloud(me, "getUnansweredGroupSegments", new JSONObject().put("theGroup", groupId));
		JSONArray answered = state.getJSONArray("theAnsweredSegments");
		// All three come back as answered, and Sport?, never reached, is stored with an empty
		// answer list "[]". Tea?'s answer made before Cancel is kept as "[1]".
		assertEquals(3, answered.length());
		for (int i = 0; i < answered.length(); i++) {
			String saved = state.getJSONArray("theAnswers").getJSONObject(i).getJSONArray("answerIndex").toString();
			String question = answered.getJSONObject(i).getString("segmentName");
			assertEquals(question.equals("Pets?") ? "[2]" : question.equals("Tea?") ? "[1]" : "[]", saved);
		}
	}

	/** J12: a call to another member is requested where the group allows calls, and refused where it does not. */
	@Test
	public void callsAMemberWhereTheGroupAllowsCalls() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String other = otherUser(newPhoneNumber());
		// One group allows calls and one does not, both with a message from the other user to act
		// on.
		String calls = groupWithMessage(me, other, true, false, "Call me");
		String noCalls = groupWithMessage(me, other, false, false, "Do not call");

		MainActivity main = openGroup(first, calls, "Calls").get();
		ListView list = chatList(main, "Call me");
		GroupMessage theirs = (GroupMessage) list.getAdapter().getItem(position(list, "Call me"));
		// rowAction opens the row's actions and taps call. The confirmation dialog is titled with
		// the member's user name.
		rowAction(list, "Call me", R.id.iv_groupchatlistview_makeCall);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Call " + theirs.getUserName() + "?", textOf(ask, R.id.txtDlgMsgTitleText));
		ask.findViewById(R.id.btnDlgAlrtYes).performClick();
		assertEquals("Calling " + theirs.getUserName() + "...", toastText());
		// The request is checked on the server by counting Calls rows that point at the other
		// member's UsersGroups row.
		waitFor("the call requested", () -> calls(theirs.getUserGroupId()) == 1);

		// goBackToGroup switches to the group without calls. There, confirming shows the refusal
		// message, and after advancing 1000 ms no Calls row exists for that member.
		main.goBackToGroup(noCalls, "No calls");
		list = chatList(main, "Do not call");
		String theirRow = ((GroupMessage) list.getAdapter().getItem(position(list, "Do not call"))).getUserGroupId();
		rowAction(list, "Do not call", R.id.iv_groupchatlistview_makeCall);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtYes).performClick();
		assertEquals("This group does not allow this action", textOf(ShadowDialog.getLatestDialog(), R.id.txtDlgMsgMessage));
		advance(1000);
		assertEquals(0, calls(theirRow));
	}

	/** J13: a private group with another member, named in the dialog (an empty name is refused). */
	@Test
	public void makesAPrivateGroupWithAMember() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String other = otherUser(newPhoneNumber());
		String parent = groupWithMessage(me, other, false, true, "Let us talk");
		String noChats = groupWithMessage(me, other, false, false, "Not here");

		// Starts in the group that refuses private chats. The dialog with a name still ends in the
		// refusal message.
		MainActivity main = openGroup(first, noChats, "No private chats").get();
		ListView list = chatList(main, "Not here");
		rowAction(list, "Not here", R.id.iv_groupchatlistview_privateChat);
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.et_dlg_private_chat__groupName)).setText("Nope");
		ask.findViewById(R.id.btnDlgAlrtYes).performClick();
		assertEquals("This group does not allow this action", textOf(ShadowDialog.getLatestDialog(), R.id.txtDlgMsgMessage));

		main.goBackToGroup(parent, "Private chats");
		list = chatList(main, "Let us talk");
		rowAction(list, "Let us talk", R.id.iv_groupchatlistview_privateChat);
		ask = ShadowDialog.getLatestDialog();
		EditText chatName = (EditText) ask.findViewById(R.id.et_dlg_private_chat__groupName);
		// Confirming with the name field empty sets the "Specify a name" error and keeps the
		// dialog open. Only after a name is typed does the second confirm create the group.
		ask.findViewById(R.id.btnDlgAlrtYes).performClick();
		assertEquals("Specify a name", chatName.getError().toString());
		assertTrue(ask.isShowing());
		chatName.setText("Just us");
		ask.findViewById(R.id.btnDlgAlrtYes).performClick();
		// Waits until the local list of private groups holds the new one. Its parent must be the
		// group it was made from, and a master-key query must find two UsersGroups rows for it.
		waitFor("the private group", () -> privateGroup("Just us") != null);
		GroupObject chat = privateGroup("Just us");
		assertEquals(parent, chat.getParentGroupId());
		JSONArray members = rest("GET", "classes/UsersGroups?where=" + new JSONObject().put("group",
				pointer("Groups", chat.getGroupId())), MASTER, null).getJSONArray("results");
		assertEquals(2, members.length());

		main.goBackToGroup(chat.getGroupId(), "Just us");
		// The private group's screen shows its own message area and has no invite-contacts item.
		waitFor("the private group's screen", () -> main.findViewById(R.id.rl_privateGroup_msg) != null
				&& main.findViewById(R.id.rl_privateGroup_msg).getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.group_fragment__invite_contacts) == null);

		// left, it is no longer one of the user's private groups
		shadowOf(main).clickMenuItem(R.id.group_fragment__remove_group);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtYes).performClick();
		waitFor("the dashboard", () -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof MyGroupsFragment);
		assertNull(privateGroup("Just us"));
	}

	/** J14: a member's info opens from their picture, shown big as the user chose, and says so when they stop sharing it (149). */
	@Test
	public void showsAMembersInfoUnlessTheyStopSharingIt() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String other = otherUser(newPhoneNumber());
		// The other user's objectId comes from users/me. The gender and age saved here appear in
		// the info dialog as "Gender: female\nAge: 30".
		String otherId = rest("GET", "users/me", other, null).getString("objectId");
		rest("PUT", "users/" + otherId, other, new JSONObject().put("gender", "female").put("age", 30));
		String groupId = groupWithMessage(me, other, false, false, "Look me up");
		// The isChatHeadBig preference is saved before opening the group. The sender picture's
		// height must then equal chatSenderSizeBig in pixels at the test screen's density.
		PreferenceUtils.getSingletonObject(first.get()).SaveBooleanToSharedPrefs("isChatHeadBig", true);

		MainActivity main = openGroup(first, groupId, "Info").get();
		ListView list = chatList(main, "Look me up");
		GroupMessage theirs = (GroupMessage) list.getAdapter().getItem(position(list, "Look me up"));
		// the big picture the user chose in the settings, at this screen's density
		assertEquals(main.getResources().getDimensionPixelSize(R.dimen.chatSenderSizeBig),
				row(list, position(list, "Look me up")).findViewById(R.id.iv_sender_left).getLayoutParams().height);
		row(list, position(list, "Look me up")).findViewById(R.id.iv_sender_left).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		// The info text arrives after the dialog is shown, so the test waits until it is
		// non-empty.
		waitFor("the member's info", () -> textOf(info, R.id.txtDlgMsgMessageInfo).length() > 0);
		assertEquals(theirs.getUserName(), textOf(info, R.id.txtDlgMsgTitleText));
		assertEquals("Gender: female\nAge: 30", textOf(info, R.id.txtDlgMsgMessageInfo));
		assertEquals("No segments to show", textOf(info, R.id.txtDlgMsgMessage));

		info.cancel();

		// The other user sets shareInfo to 1 on their own UsersGroups row. The next tap on their
		// picture gives a dialog with the same title and a refusal message.
		rest("PUT", "classes/UsersGroups/" + theirs.getUserGroupId(), other, new JSONObject().put("shareInfo", 1));
		row(list, position(list, "Look me up")).findViewById(R.id.iv_sender_left).performClick();
		Dialog refused = ShadowDialog.getLatestDialog();
		waitFor("the refusal", () -> "User is not sharing his info".equals(textOf(refused, R.id.txtDlgMsgMessage)));
		assertEquals(theirs.getUserName(), textOf(refused, R.id.txtDlgMsgTitleText));
		// the info closed before is left as it was
		assertEquals("No segments to show", textOf(info, R.id.txtDlgMsgMessage));
	}

	/** The params CreateNewGroup sends for an open group that shares its members' info, with calls and private chats as given. */
	static JSONObject groupParams(String name, boolean calls, boolean privateChats) throws Exception {
		// Adds calls, private chats and shared info to the params from the one-argument
		// groupParams.
		return groupParams(name).put("callMembers", calls).put("privateChat", privateChats).put("shareInfo", true);
	}

	/** A group the user made, which the other user joined and wrote in. */
	static String groupWithMessage(String me, String other, boolean calls, boolean privateChats, String text) throws Exception {
		// The name is made distinct per run with nanoTime. The other user joins before sending so
		// the message belongs to a member.
		String groupId = createGroup(me, groupParams("G" + System.nanoTime(), calls, privateChats));
		join(other, groupId);
		send(other, groupId, text);
		return groupId;
	}

	/**
	 * Waits until the group screen's list exists and holds the text, then looks the list up again
	 * from the activity so a list from an earlier group is not used.
	 */
	static ListView chatList(MainActivity main, String text) {
		waitFor("the group screen", () -> main.findViewById(R.id.lv_group_chat_messages) != null
				&& position((ListView) main.findViewById(R.id.lv_group_chat_messages), text) >= 0);
		return (ListView) main.findViewById(R.id.lv_group_chat_messages);
	}

	/**
	 * Counts Calls rows whose toUserGroup points at the given UsersGroups row, read with the
	 * master key. Exceptions are rethrown unchecked so this can run inside waitFor lambdas.
	 */
	static int calls(String toUserGroup) {
		try {
			return rest("GET", "classes/Calls?where=" + new JSONObject().put("toUserGroup",
					pointer("UsersGroups", toUserGroup)), MASTER, null).getJSONArray("results").length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Scans the model's private groups for an exact name match. It returns null when none matches,
	 * which the leave step relies on.
	 */
	static GroupObject privateGroup(String name) {
		for (GroupObject group : ModelData.getInstance().getMyPrivateGroupsObjects()) {
			if (name.equals(group.getGroupName()))
				return group;
		}
		return null;
	}

	/**
	 * Taps the answer view of the index-th entry in the dialog's answer list; indexes follow the
	 * question's answer order.
	 */
	static void answer(Dialog dialog, int index) {
		((ViewGroup) dialog.findViewById(R.id.ll_answers_conteiner)).getChildAt(index).findViewById(R.id.rl_answer_conteiner).performClick();
	}

	static String textOf(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a new view for the position with no convertView, so each call returns a separate view
	 * bound to the current data.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Holds the ACTION_IMAGE_CAPTURE intent the app last started. Tests return results for it and
	 * read its EXTRA_OUTPUT path. It is static so CouponsTest can use it too, and each capture
	 * overwrites it.
	 */
	static Intent lastCameraIntent;

	/** Taps the camera button with a camera app installed, and writes the picture where the camera would. */
	static void takePicture(Activity activity, View cameraButton) throws Exception {
		// Registers a camera activity with an ACTION_IMAGE_CAPTURE filter in the DEFAULT category,
		// so the app finds a camera to start. It also creates the pictures directory and registers
		// MediaScanner under the media store authority.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		MediaScanner scanner = new MediaScanner();
		scanner.attachInfo(activity, media);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
		cameraButton.performClick();
		// Other started activities are skipped until the capture intent appears.
		do {
			lastCameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		} while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(lastCameraIntent.getAction()));
		// The app's EXTRA_OUTPUT uri is read as a file path, and a 64x48 PNG is written there as
		// the camera would.
		File photo = new File(((Uri) lastCameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The device's media store as far as a camera intent needs it: scanning a file gives back its uri. */
	static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Ignores the method name and returns EXTRA_STREAM set to a file uri for the path in
			// arg. The other provider methods are no-ops.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	static JSONArray likers(String token, String messageId) throws Exception {
		// Reads the message as the given user and returns its likers array.
		return rest("GET", "classes/GroupMessages/" + messageId, token, null).getJSONArray("likers");
	}

	/** Opens a message's actions and taps one of them. */
	static void rowAction(ListView list, String text, int actionId) {
		// The first tap opens the message's actions. The row is then built again, so the action is
		// found in a view bound after that tap.
		row(list, position(list, text)).findViewById(R.id.rl_chat_msg_container).performClick();
		row(list, position(list, text)).findViewById(actionId).performClick();
	}

	static String rowView(ListView list, String text, int textViewId) {
		// Returns null when the text is not listed, so a waitFor comparing with equals stays false
		// instead of failing.
		int at = position(list, text);
		return at < 0 ? null : ((TextView) row(list, at).findViewById(textViewId)).getText().toString();
	}

	static String rowSender(ListView list, int position) {
		// The sender line carries the "(Sending...)" suffix while a message is unconfirmed, and
		// the "@" plus group name for coupons.
		return ((TextView) row(list, position).findViewById(R.id.tv_groupchatlistview_sender)).getText().toString();
	}
}
