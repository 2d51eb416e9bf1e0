/*
 * Plays a push for a new group message through the app. Another member posts, and the test builds
 * the payload the server's push would carry and pushes it to the group's channel. The message must
 * then be stored locally and shown as notification 703. Delivering the notification's intent to
 * the running MainActivity must open the message's group in a GroupFragment with the message in
 * its chat. A push sent after the message is deleted on the server must remove it from the store
 * and the chat.
 */
package com.raldedex.ag.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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
import com.raldedex.ag.model.ModelLogic;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;

public class GCMBroadcastReceiverTest extends AppTestCase {

	/** J31: a pushed new message in the user's group is stored and notified, the notification opens the group, and a delete push removes it. */
	@Test
	public void pushedMessageIsNotifiedOpensItsGroupAndIsDeletedByItsPush() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		String me = ParseUser.getCurrentUser().getSessionToken();
		String groupName = "PUSH" + System.nanoTime();
		String groupId = createGroup(me, groupParams(groupName));
		// running is the live controller that the notification's intent is later sent to.
		ActivityController<MainActivity> running = restart(first, groupId);

		// another member posts; the server pushes the message to the group's channel
		String other = otherUser(newPhoneNumber());
		join(other, groupId);
		// send returns the created message as JSON; its fields feed the push payload below.
		JSONObject sent = send(other, groupId, "hello from push");
		// The message's createdAt is an ISO-8601 instant, turned into epoch milliseconds for
		// messageTime below.
		String messageId = sent.getString("objectId");
		// the push the server makes of it (messagePush in the cloud code)
		JSONObject custom = new JSONObject().put("type", 101).put("groupId", groupId).put("objectId", messageId)
				.put("messageTime", Instant.parse(sent.getString("createdAt")).toEpochMilli()).put("isPrivate", false)
				.put("userGroupId", sent.getJSONObject("userGroup").getString("objectId")).put("commentsCounter", sent.getInt("commentsCount"));
		// These fields are copied from the saved message as they are.
		for (String key : new String[] { "messageText", "isAdmin", "isCreator", "iconIndex", "userName", "senderId", "imageName",
				"imageURL", "groupName", "isCustom", "messageType" })
			custom.put(key, sent.get(key));
		// The channel name is g_ followed by the group id.
		push("g_" + groupId, custom);

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).getNotification(703) != null);
		// The pushed message must be in the local store under its server id.
		assertNotNull(ModelLogic.getInstance().getSpecificGroupMessageFromDb(messageId));
		Notification notification = shadowOf(notifications).getNotification(703);
		// The expanded text is the sender's user name, a colon and the message.
		assertEquals(sent.getString("userName") + ": hello from push",
				notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The intent saved in the notification's PendingIntent is the one replayed.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// the main screen is on top (singleTop): the notification's intent comes to it
		MainActivity main = running.newIntent(open).get();
		waitFor("the group", () -> main.findViewById(R.id.lv_group_chat_messages) != null);
		Fragment group = main.getFragmentManager().findFragmentById(R.id.frame_container);
		assertEquals(GroupFragment.class, group.getClass());
		assertEquals(groupId, group.getArguments().getString("groupID"));
		ListView chat = (ListView) main.findViewById(R.id.lv_group_chat_messages);
		// position gives a negative index while the text is not in the chat.
		waitFor("the message in the chat", () -> position(chat, "hello from push") >= 0);

		cloud(other, "deleteMessage", new JSONObject().put("messageId", messageId));
		// Only the message id goes with this push, which is sent after the server-side delete.
		push("g_" + groupId, new JSONObject().put("type", 108).put("messageId", messageId));
		waitFor("the message deleted", () -> ModelLogic.getInstance().getSpecificGroupMessageFromDb(messageId) == null);
		waitFor("the message gone from the chat", () -> position(chat, "hello from push") < 0);
	}
}
