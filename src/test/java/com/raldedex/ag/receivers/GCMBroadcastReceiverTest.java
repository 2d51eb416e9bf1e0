package com.raldedex.ag.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.fragments.GroupFragment;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.services.GcmIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;

public class GCMBroadcastReceiverTest extends AppTestCase {

	/** J31: a pushed new message in the user's group is stored and notified, the notification opens the group, and a delete push removes it. */
	@Test
	public void pushedMessageIsNotifiedOpensItsGroupAndIsDeletedByItsPush() throws Exception {
		signUp(newPhoneNumber()).pause().stop().destroy();
		String me = ParseUser.getCurrentUser().getSessionToken();
		String groupName = "PUSH" + System.nanoTime();
		JSONObject created = (JSONObject) cloud(me, "createNewGroup", new JSONObject().put("groupName", groupName)
				.put("groupDescription", "").put("segmentsIDs", new JSONArray()).put("groupType", 0));
		String groupId = created.getJSONObject("theGroup").getString("objectId");
		ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the group", () -> ModelLogic.getInstance().getGroupObject(groupId) != null);

		// another member posts; the server pushes the message to the group's channel
		String other = otherUser(newPhoneNumber());
		cloud(other, "joinGroup", new JSONObject().put("groupID", groupId));
		JSONObject sent = ((JSONArray) cloud(other, "sendNewMessages", new JSONObject().put("theMessages", new JSONArray()
				.put(new JSONObject().put("messageText", "hello from push").put("groupId", groupId).put("tempId", 1)
						.put("imageURL", "-1").put("imageName", "").put("isCustom", false).put("commentsCounter", 0)
						.put("parentId", "").put("type", 0))))).getJSONObject(0);
		String messageId = sent.getString("objectId");
		// the push the server makes of it (messagePush in the cloud code)
		JSONObject custom = new JSONObject().put("type", 101).put("groupId", groupId).put("objectId", messageId)
				.put("messageTime", Instant.parse(sent.getString("createdAt")).toEpochMilli()).put("isPrivate", false)
				.put("userGroupId", sent.getJSONObject("userGroup").getString("objectId")).put("commentsCounter", sent.getInt("commentsCount"));
		for (String key : new String[] { "messageText", "isAdmin", "isCreator", "iconIndex", "userName", "senderId", "imageName",
				"imageURL", "groupName", "isCustom", "messageType" })
			custom.put(key, sent.get(key));
		push(groupId, custom);

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).getNotification(703) != null);
		assertNotNull(ModelLogic.getInstance().getSpecificGroupMessageFromDb(messageId));
		Notification notification = shadowOf(notifications).getNotification(703);
		assertEquals(sent.getString("userName") + ": hello from push",
				notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// the main screen is on top (singleTop): the notification's intent comes to it
		MainActivity main = running.newIntent(open).get();
		waitFor("the group", () -> main.findViewById(R.id.lv_group_chat_messages) != null);
		Fragment group = main.getFragmentManager().findFragmentById(R.id.frame_container);
		assertEquals(GroupFragment.class, group.getClass());
		assertEquals(groupId, group.getArguments().getString("groupID"));
		ListView chat = (ListView) main.findViewById(R.id.lv_group_chat_messages);
		waitFor("the message in the chat", () -> shows(chat, "hello from push"));

		cloud(other, "deleteMessage", new JSONObject().put("messageId", messageId));
		push(groupId, new JSONObject().put("type", 108).put("messageId", messageId));
		waitFor("the message deleted", () -> ModelLogic.getInstance().getSpecificGroupMessageFromDb(messageId) == null);
		waitFor("the message gone from the chat", () -> !shows(chat, "hello from push"));
	}

	/** Delivers a push as the Parse SDK does, and runs the service the receiver starts, as Android would. */
	private static void push(String groupId, JSONObject custom) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent broadcast = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Channel", "g_" + groupId)
				.putExtra("com.parse.Data", new JSONObject().put("custom", custom).toString());
		app.sendBroadcast(broadcast);
		advance(0);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
	}

	private static boolean shows(ListView chat, String text) {
		for (int position = 0; position < chat.getAdapter().getCount(); position++) {
			if (text.equals(((GroupMessage) chat.getAdapter().getItem(position)).getMessageText()))
				return true;
		}
		return false;
	}
}
