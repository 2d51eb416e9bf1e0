/*
 * Checks targeted messages against a running Parse server. The first test creates a group with one
 * custom question and two members who answer it differently. A message sent from the
 * targeted-message screen to one answer must reach the matching member and not the other. The
 * second test marks and unmarks chosen questions on that screen. The third test has another user
 * send gender-targeted coupons, which the user then sees in the coupons list, filters and likes.
 * Static helpers create answering members, read a member's recent messages, send a coupon as a
 * phone would, and upload a PNG for its URL.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.GroupCustomMessageActivity;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CouponsTest extends AppTestCase {

	/** J15: an empty send in a group opens the targeted message; sent with a picture to one answer, it reaches only those members. */
	@Test
	public void targetedMessageReachesOnlyTheMembersItTargets() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String myId = ParseUser.getCurrentUser().getObjectId();
		String name = "PETS" + System.nanoTime();
		// createNewGroup returns the group together with its segments. The custom question's
		// objectId is therefore read from segments[0] rather than queried separately.
		JSONObject created = (JSONObject) cloud(me, "createNewGroup", groupParams(name).put("customSegmentsList", new JSONArray()
				.put(new JSONObject().put("segmentName", "Pets?").put("answersArray", new JSONArray().put("Cats").put("Dogs"))
						.put("isTempSegment", false).put("isSystemSegment", false))));
		String groupId = created.getJSONObject("theGroup").getString("objectId");
		String question = created.getJSONObject("theGroup").getJSONArray("segments").getJSONObject(0).getString("objectId");
		// The answer argument is an index into answersArray: 0 is "Cats" and 1 is "Dogs".
		String catPerson = memberWithAnswer(groupId, question, 0);
		String dogPerson = memberWithAnswer(groupId, question, 1);

		MainActivity main = openGroup(first, groupId, name).get();
		// With the text field empty, the send button starts the targeted-message activity instead
		// of sending. The captured intent is replayed through Robolectric so the new activity
		// receives the groupID extra.
		click(main, R.id.ib_send_message);
		Intent intent = nextStarted(main);
		assertEquals(GroupCustomMessageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(groupId, intent.getStringExtra("groupID"));
		GroupCustomMessageActivity custom = Robolectric.buildActivity(GroupCustomMessageActivity.class, intent).setup().get();
		ViewGroup questions = (ViewGroup) custom.findViewById(R.id.ll_filter_Psegments);
		// The group's questions load after setup. One child view is expected for the single custom
		// question.
		waitFor("the group's questions", () -> questions.getChildCount() == 1);

		type(custom, R.id.et_groupCustom__message, "Cat food coupon");
		// takePicture stores the camera intent in GroupFragmentTest.lastCameraIntent and writes a
		// PNG at its output path. Returning RESULT_OK with an empty intent then lets the screen
		// load that file and show the preview.
		GroupFragmentTest.takePicture(custom, custom.findViewById(R.id.b_groupCustom__camera));
		shadowOf(custom).receiveResult(GroupFragmentTest.lastCameraIntent, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, custom.findViewById(R.id.iv_groupCustom__picture).getVisibility());
		((Switch) custom.findViewById(R.id.switch_filter__private_Segments_isOn)).setChecked(true);
		((ViewGroup) questions.getChildAt(0).findViewById(R.id.ll_segments__answers_conteiner)).getChildAt(0)
				.findViewById(R.id.rl_answer_conteiner).performClick();
		// By this point the private-question switch is on and the first answer, Cats, of the only
		// question is picked. The send should therefore target the cat member, and the activity
		// finishing shows the send was accepted.
		click(custom, R.id.b_groupCustom__send);
		assertTrue(custom.isFinishing());

		// Done once the server holds exactly one message from this sender in the group and its
		// imageURL starts with http, meaning the picture upload finished before the message was
		// saved.
		waitFor("the message on the server", () -> {
			try {
				JSONArray sent = rest("GET", "classes/GroupMessages?where=" + new JSONObject().put("groupID", groupId)
						.put("senderId", myId), me, null).getJSONArray("results");
				return sent.length() == 1 && sent.getJSONObject(0).getString("imageURL").startsWith("http");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Delivery is judged from each member's own view of the group's last 40 messages, as
		// returned by the cloud function.
		assertTrue(lastMessages(catPerson, groupId).contains("Cat food coupon"));
		assertFalse(lastMessages(dogPerson, groupId).contains("Cat food coupon"));
	}

	/** J15: of two questions marked for removal, the one left marked after the other is unmarked stays marked. */
	@Test
	public void unmarkingOneOfTwoMarkedQuestionsKeepsTheOther() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String name = "MARK" + System.nanoTime();
		String groupId = createGroup(ParseUser.getCurrentUser().getSessionToken(), groupParams(name));
		MainActivity main = openGroup(first, groupId, name).get();
		click(main, R.id.ib_send_message);
		GroupCustomMessageActivity custom = Robolectric.buildActivity(GroupCustomMessageActivity.class, nextStarted(main)).setup().get();
		((Switch) custom.findViewById(R.id.switch_filter__Segments_isOn)).setChecked(true);
		// Adding a question starts a chooser activity. The wait for at least two entries in the
		// shared segments list ensures positions 0 and 1 exist before the chooser's result is
		// faked.
		click(custom, R.id.ib_filter__add_segment);
		waitFor("the system questions", () -> ModelData.getInstance().getSegmentsList().size() >= 2);
		// The chooser's reply is faked with a "segment" list holding positions 0 and 1, which adds
		// two chosen questions under ll_filter_segments.
		shadowOf(custom).receiveResult(shadowOf(custom).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putIntegerArrayListExtra("segment", new ArrayList<>(List.of(0, 1))));
		ViewGroup chosen = (ViewGroup) custom.findViewById(R.id.ll_filter_segments);
		// The sequence marks the first, marks the second, then unmarks the first. Each view's
		// selection tag must follow its own clicks, so the first ends false and the second true.
		chosen.getChildAt(0).performClick();
		chosen.getChildAt(1).performClick();
		chosen.getChildAt(0).performClick();
		assertEquals(false, chosen.getChildAt(0).getTag(R.string.TAG_SEGMENT_IS_SELECTED));
		assertEquals(true, chosen.getChildAt(1).getTag(R.string.TAG_SEGMENT_IS_SELECTED));
	}

	/** J19: the coupons list holds the targeted messages the user received, filters by text, and likes. */
	@Test
	public void couponsListShowsReceivedTargetedMessages() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String myId = ParseUser.getCurrentUser().getObjectId();
		// The profile is set to female (genderInt 2) with one child age entry of 0. The test
		// expects the Mums coupon, sent with toGender 2 and ageRange 0, to show, and the Dads
		// coupon, sent with toGender 1, not to.
		rest("PUT", "users/" + myId, me, new JSONObject().put("gender", "female").put("genderInt", 2)
				.put("childAgeList", new JSONArray().put(0)));
		String other = otherUser(newPhoneNumber());
		String name = "SHOP" + System.nanoTime();
		String groupId = createGroup(other, GroupFragmentTest.groupParams(name, true, true));
		join(me, groupId);
		String picture = upload(other);
		sendCoupon(other, groupId, "Mums: 20% off", 2, picture);
		sendCoupon(other, groupId, "Dads: 20% off", 1, picture);

		MainActivity main = openGroup(first, groupId, name).get();
		// The coupons list is opened only after the model counts at least one custom message, so
		// the list is not read empty.
		waitFor("the coupon in the local store", () -> ModelLogic.getInstance().getNumOfCustomMessages() > 0);
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.elv_main__leftDrawer);
		// Clicking drawer position 4 opens the coupons list. The filter field appearing marks that
		// screen as shown.
		drawer.performItemClick(null, 4, 0);
		waitFor("the coupons", () -> main.findViewById(R.id.et_filter) != null);
		ListView list = (ListView) main.findViewById(R.id.lv_group_chat_messages);
		assertEquals(View.GONE, main.findViewById(R.id.tv_noData).getVisibility());
		waitFor("the coupon", () -> position(list, "Mums: 20% off") >= 0);
		assertEquals(-1, position(list, "Dads: 20% off"));
		// Coupon rows are credited to the group, so the sender text begins with "@" and the group
		// name.
		assertTrue(GroupFragmentTest.rowSender(list, position(list, "Mums: 20% off")).startsWith("@" + name));

		((EditText) main.findViewById(R.id.et_filter)).setText("dads");
		waitFor("the filtered list", () -> list.getAdapter().getCount() == 0);
		((EditText) main.findViewById(R.id.et_filter)).setText("MUMS");
		waitFor("the filtered list", () -> list.getAdapter().getCount() == 1);

		// The message is liked on the server first, so the tap below meets the already-liked case:
		// a toast and a hidden progress bar. After a server-side dislike, the second tap must add
		// the user to the message's likers.
		String couponId = ((GroupMessage) list.getAdapter().getItem(0)).getObjectId();
		cloud(me, "likeMessage", new JSONObject().put("messageId", couponId));
		GroupFragmentTest.rowAction(list, "Mums: 20% off", R.id.iv_groupchatlistview_like);
		waitFor("146: liked already on another device", () -> "You already liked this message".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, GroupFragmentTest.row(list, 0).findViewById(R.id.pb_likeAction).getVisibility());
		cloud(me, "dislikeMessage", new JSONObject().put("messageId", couponId));
		GroupFragmentTest.rowAction(list, "Mums: 20% off", R.id.iv_groupchatlistview_like);
		waitFor("the like", () -> {
			try {
				return GroupFragmentTest.likers(me, couponId).toString().contains(myId);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Another user who joined the group and answered its question; their session token. */
	static String memberWithAnswer(String groupId, String question, int answer) throws Exception {
		// A fresh user joins and answers the given question with the single given answer index.
		// The returned session token lets later calls act as that member.
		String token = otherUser(newPhoneNumber());
		join(token, groupId);
		cloud(token, "answerSegments", new JSONObject().put("theGroup", groupId).put("theAnswers", new JSONArray()
				.put(new JSONObject().put("segmentId", question).put("segmentAnswers", new JSONArray().put(answer)))));
		return token;
	}

	static String lastMessages(String token, String groupId) throws Exception {
		// Asks for up to 40 of the group's latest messages as this member. The reply is returned
		// as its JSON text so callers can search it with contains.
		return cloud(token, "getLastMessagesForGroup", new JSONObject().put("groupId", groupId).put("numOfLastMessages", 40)).toString();
	}

	/** A targeted message with a picture, as the other user's phone sends it: to one gender with a child of 0-1. */
	static void sendCoupon(String token, String groupId, String text, int gender, String picture) throws Exception {
		// isCustom marks it targeted, and isUserInfo with toGender and ageRange sets the audience.
		// The location and both segment filters are off, and parentId is empty because it is not a
		// comment.
		JSONObject message = new JSONObject().put("messageText", text).put("groupId", groupId).put("tempId", 1)
				.put("imageURL", picture).put("imageName", "").put("isCustom", true).put("commentsCounter", 0)
				.put("parentId", "").put("type", 0).put("isUserInfo", true).put("toGender", gender).put("ageRange", 0)
				.put("isLocation", false).put("isSegments", false).put("isPSegments", false);
		cloud(token, "sendNewMessages", new JSONObject().put("theMessages", new JSONArray().put(message)));
	}

	/** A picture file uploaded by the other user's phone; its URL. */
	static String upload(String token) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 32x32 bitmap compressed to PNG serves as the file body.
		Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// POSTs the raw PNG bytes to the Parse files endpoint with the app headers and the
		// member's session token, then returns the reply's "url" field. An error status makes
		// getInputStream throw an IOException, which fails the test.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/files/coupon.png").openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("X-Parse-Application-Id", "agAppId");
		connection.setRequestProperty("X-Parse-Client-Key", "agClientKey");
		connection.setRequestProperty("X-Parse-Session-Token", token);
		connection.setRequestProperty("Content-Type", "image/png");
		connection.setDoOutput(true);
		connection.getOutputStream().write(png.toByteArray());
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8")).getString("url");
	}
}
