/*
 * Exercises the settings screen. Switches, names, and icon and background choices are changed, and
 * leaving with Back must save them to the user and to the user's lobby membership row. A fresh
 * MainActivity must then show them again, including a keep-data value changed directly on the
 * server. Icon and background choices sit in horizontal lists whose first child holds the items.
 * tapItem clicks one of them, and highlighted finds the single item whose background is the app's
 * orange.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsFragmentTest extends AppTestCase {

	/** J23: the settings a user changes are saved to the user and the lobby row on leaving, and shown after a restart. */
	@Test
	public void settingsAreSavedOnLeavingAndShownAfterRestart() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		MainActivity main = first.get();
		openFromDrawer(main, 3, SettingsFragment.class);
		// Both switches start on for a new user.
		assertTrue(((Switch) main.findViewById(R.id.switch_settings_makeCall)).isChecked());
		assertTrue(((Switch) main.findViewById(R.id.switch_settings_keepData)).isChecked());
		TextView lobbyName = (TextView) main.findViewById(R.id.et_settings__lobby_username);
		// The lobby name arrives later, as a name starting with "User".
		waitFor("the lobby name", () -> lobbyName.getText().toString().startsWith("User"));

		click(main, R.id.switch_settings_makeCall);
		click(main, R.id.switch_settings_hideLocationDefault);
		type(main, R.id.et_settings__default_username, "Dflt");
		tapItem(main, R.id.hlv_settings__userIcon, 3);
		type(main, R.id.et_settings__lobby_username, "LobbyMe");
		tapItem(main, R.id.hlv_settings__lobby_userIcon, 2);
		tapItem(main, R.id.hlv_settings__backgroundOptions, 1);
		PreferenceUtils prefs = PreferenceUtils.getSingletonObject(main);
		// The lobby tutorial flag is cleared first, so the button setting it back to true can be
		// seen.
		prefs.SaveBooleanToSharedPrefs("showTutorialLobby", false);
		click(main, R.id.button_settings__showTutorials);
		assertTrue(prefs.GetBooleanFromSharedPrefs("showTutorialLobby", false));
		// turning keep-data off asks first; No keeps it on
		click(main, R.id.switch_settings_keepData);
		// The confirmation is taken as the latest dialog; answering No must leave the switch on.
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btnDlgAlrtNo).performClick();
		assertTrue(((Switch) main.findViewById(R.id.switch_settings_keepData)).isChecked());

		// Back leaves the screen, which is when the settings are saved.
		main.onBackPressed();
		String token = ParseUser.getCurrentUser().getSessionToken();
		String lobbyRow = prefs.GetStringFromSharedPrefs("lobbyUserGroupObjectId");
		// Both saves must land: the default name on the user, and the lobby name on the membership
		// row whose id is kept in preferences.
		waitFor("the settings on the server", () -> "Dflt".equals(serverUser(token).optString("defaultUsername"))
				&& "LobbyMe".equals(userGroupRow(lobbyRow).optString("userName")));
		JSONObject user = rest("GET", "users/me", token, null);
		assertFalse(user.getBoolean("makeCall"));
		assertTrue(user.getBoolean("hideLocationDefault"));
		// getNotifications was not touched and must still be true.
		assertTrue(user.getBoolean("getNotifications"));
		assertEquals(3, user.getInt("defaultIconIndex"));
		// The lobby icon index is stored on the membership row, not on the user.
		assertEquals(2, rest("GET", "classes/UsersGroups/" + lobbyRow, token, null).getInt("iconIndex"));
		// keep-data turned off on another device of the user's
		rest("PUT", "users/" + user.getString("objectId"), token, new JSONObject().put("keepData", false));

		first.pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		openFromDrawer(again, 3, SettingsFragment.class);
		assertFalse(((Switch) again.findViewById(R.id.switch_settings_makeCall)).isChecked());
		// The private chats switch was not changed, so it stays on.
		assertTrue(((Switch) again.findViewById(R.id.switch_settings_privateChats)).isChecked());
		assertTrue(((Switch) again.findViewById(R.id.switch_settings_hideLocationDefault)).isChecked());
		// it shows as off, and nothing is asked that the user did not ask
		assertFalse(((Switch) again.findViewById(R.id.switch_settings_keepData)).isChecked());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Dflt", ((TextView) again.findViewById(R.id.et_settings__default_username)).getText().toString());
		assertEquals("LobbyMe", ((TextView) again.findViewById(R.id.et_settings__lobby_username)).getText().toString());
		// Each highlighted index after the restart must equal the one tapped before it.
		assertEquals(3, highlighted(again, R.id.hlv_settings__userIcon));
		assertEquals(2, highlighted(again, R.id.hlv_settings__lobby_userIcon));
		assertEquals(1, highlighted(again, R.id.hlv_settings__backgroundOptions));
	}

	private static ViewGroup items(MainActivity main, int listId) {
		// The list's first child is the container of the item views.
		return (ViewGroup) ((ViewGroup) main.findViewById(listId)).getChildAt(0);
	}

	private static void tapItem(MainActivity main, int listId, int position) {
		items(main, listId).getChildAt(position).performClick();
		// The tapped item must become the only highlighted one.
		assertEquals(position, highlighted(main, listId));
	}

	/** The one item drawn as selected. */
	private static int highlighted(MainActivity main, int listId) {
		int orange = main.getResources().getColor(R.color.app_orange);
		int found = -1;
		for (int position = 0; position < items(main, listId).getChildCount(); position++) {
			// Each item background must be a ColorDrawable; a second orange item fails the
			// assertion, so the result is the single orange item or -1 when there is none.
			if (((ColorDrawable) items(main, listId).getChildAt(position).getBackground()).getColor() == orange) {
				assertEquals(-1, found);
				found = position;
			}
		}
		return found;
	}
}
