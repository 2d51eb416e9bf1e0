/*
 * Exercises the profile screen end to end. Names, birth date, gender, status, children, home and
 * work places and one segment are entered. Leaving for the lobby must save them to the user on the
 * server, and a fresh MainActivity must show them again. A second test checks that only opening
 * the date picker saves no birth date. tapFirstSegment runs the separate segments list and hands
 * its result back, and pickPlace picks the first place suggestion and waits until the box's map
 * camera reaches it.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.activities.SegmentsList;
import com.raldedex.ag.model.ModelData;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ProfileFragmentTest extends AppTestCase {

	/** J22: what the user enters on the profile is saved to the user on leaving, and shown again after a restart. */
	@Test
	public void profileIsSavedOnLeavingAndShownAfterRestart() throws Exception {
		ActivityController<MainActivity> first = signUp(newPhoneNumber());
		MainActivity main = first.get();
		openFromDrawer(main, 2, ProfileFragment.class);

		type(main, R.id.et_profile_first_name, "Dana");
		type(main, R.id.et_profile_last_name, "Levi");
		click(main, R.id.rl_profile__datebox);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May, shown as "May, 17, 1990".
		picker.updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
		assertEquals("May, 17, 1990", ((TextView) main.findViewById(R.id.tv_profile__date)).getText().toString());
		// One click turns the gender switch on, which the server then holds as "female" with
		// genderInt 2.
		click(main, R.id.switch_profile_gender);
		((Spinner) main.findViewById(R.id.spinner_currentStatus)).setSelection(2);
		// Three child rows are added; the second and third get age index 7, and the first is then
		// deleted, leaving [7,7] on the server.
		for (int child = 0; child < 3; child++)
			click(main, R.id.b_profile_addChild);
		LinearLayout children = (LinearLayout) main.findViewById(R.id.ll_childrenContainer);
		((Spinner) children.getChildAt(1).findViewById(R.id.spinner_childAge)).setSelection(7);
		((Spinner) children.getChildAt(2).findViewById(R.id.spinner_childAge)).setSelection(7);
		// the first child is deleted; the last row, now second, is picked and unpicked
		children.getChildAt(0).findViewById(R.id.rl_answer_conteiner).performClick();
		// The action mode callback is a private field, reached by reflection so its trash item can
		// be clicked with a null mode; renaming the field breaks this test.
		Field cab = ProfileFragment.class.getDeclaredField("mActionModeCallback");
		cab.setAccessible(true);
		((ActionMode.Callback) cab.get(main.getFragmentManager().findFragmentById(R.id.frame_container)))
				.onActionItemClicked(null, new RoboMenuItem(R.id.dashboard_fragment__trash));
		// Clicking the same row twice leaves it unpicked again.
		children.getChildAt(1).findViewById(R.id.rl_answer_conteiner).performClick();
		children.getChildAt(1).findViewById(R.id.rl_answer_conteiner).performClick();
		assertEquals(2, children.getChildCount());
		// home and work in one visit: the server takes one place per write
		pickPlace(main, R.id.autoCompleteTextViewGooglePlaces1, R.id.map_home, "Big", 51.5007);
		pickPlace(main, R.id.autoCompleteTextViewGooglePlaces2, R.id.map_work, "Eiffel", 48.8584);

		tapFirstSegment(main);
		String questionId = ModelData.getInstance().getSegmentsList().get(0).getSegmentID();
		LinearLayout chips = (LinearLayout) main.findViewById(R.id.ll_profile_segments);
		assertEquals(1, chips.getChildCount());

		click(main, R.id.nbi_main__lobby);
		String token = ParseUser.getCurrentUser().getSessionToken();
		// The wait ends once workLoaction (spelled as the server field is) appears; all fields are
		// then read in one request.
		waitFor("the profile on the server", () -> serverUser(token).has("workLoaction"));
		JSONObject user = rest("GET", "users/me", token, null);
		assertEquals("Dana", user.getString("firstName"));
		assertEquals("female", user.getString("gender"));
		assertEquals(2, user.getInt("genderInt"));
		assertEquals(2, user.getInt("status"));
		assertEquals("[7,7]", user.getJSONArray("childAgeList").toString());
		assertEquals(51.5007, user.getJSONObject("homeLocation").getDouble("latitude"), 0.0001);
		assertEquals(48.8584, user.getJSONObject("workLoaction").getDouble("latitude"), 0.0001);
		// segments must hold only the picked question's id.
		assertEquals("[\"" + questionId + "\"]", user.getJSONArray("segments").toString());

		// The first activity is torn down before a new one is built, which must load the saved
		// profile from the user.
		first.pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		openFromDrawer(again, 2, ProfileFragment.class);
		assertEquals("Levi", ((TextView) again.findViewById(R.id.et_profile_last_name)).getText().toString());
		assertEquals("May, 17, 1990", ((TextView) again.findViewById(R.id.tv_profile__date)).getText().toString());
		assertTrue(((Switch) again.findViewById(R.id.switch_profile_gender)).isChecked());
		// The picked places come back as the boxes' hints, not as their text.
		assertTrue(((TextView) again.findViewById(R.id.autoCompleteTextViewGooglePlaces1)).getHint().toString().startsWith("Big Ben"));
		assertTrue(((TextView) again.findViewById(R.id.autoCompleteTextViewGooglePlaces2)).getHint().toString().startsWith("Eiffel Tower"));
		assertEquals(1, ((LinearLayout) again.findViewById(R.id.ll_profile_segments)).getChildCount());

		// at most 20 children
		LinearLayout rows = (LinearLayout) again.findViewById(R.id.ll_childrenContainer);
		assertEquals(2, rows.getChildCount());
		// Starting from 2 rows, this adds 18 to reach 20; the extra click after it must be refused
		// with the limit dialog.
		for (int child = 2; child < 20; child++)
			click(again, R.id.b_profile_addChild);
		click(again, R.id.b_profile_addChild);
		assertEquals(20, rows.getChildCount());
		assertEquals(again.getString(R.string.profile__child_limit_error_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgMsgMessage)).getText().toString());

		// the one segment unpicked leaves none
		tapFirstSegment(again);
		// Unpicking the only segment leaves no chips, and the server's segments must end up an
		// empty array.
		assertEquals(0, ((LinearLayout) again.findViewById(R.id.ll_profile_segments)).getChildCount());
		click(again, R.id.nbi_main__lobby);
		waitFor("no segments on the server", () -> serverUser(token).optJSONArray("segments").length() == 0);
	}

	/** J22: a user who never entered a birth date, only opened the picker, gets none on the server when leaving the profile. */
	@Test
	public void noBirthDateIsSavedUntilOneIsEntered() throws Exception {
		MainActivity main = signUp(newPhoneNumber()).get();
		openFromDrawer(main, 2, ProfileFragment.class);
		// With no date set, the label keeps its prompt.
		assertEquals("Enter date", ((TextView) main.findViewById(R.id.tv_profile__date)).getText().toString());
		type(main, R.id.et_profile_first_name, "Noa");
		click(main, R.id.rl_profile__datebox);
		// Cancelling the picker must leave the date unset.
		ShadowDialog.getLatestDialog().cancel();
		click(main, R.id.nbi_main__lobby);
		String token = ParseUser.getCurrentUser().getSessionToken();
		// firstName appearing marks the save as done before birthDate is checked for absence.
		waitFor("the profile on the server", () -> serverUser(token).has("firstName"));
		assertFalse(rest("GET", "users/me", token, null).has("birthDate"));
	}

	/** Opens the segments list from the profile, taps its first question and takes the pick back. */
	private static void tapFirstSegment(MainActivity main) {
		click(main, R.id.ib_profile__add_segment);
		// nextStarted gives the intent the profile started for the segments list; building the
		// list from it gives that activity the same extras.
		Intent toSegments = nextStarted(main);
		SegmentsList segments = Robolectric.buildActivity(SegmentsList.class, toSegments).setup().get();
		ListView segmentRows = (ListView) segments.findViewById(R.id.lv_segments);
		waitFor("the questions", () -> segmentRows.getChildCount() > 0);
		segmentRows.getChildAt(0).performClick();
		shadowOf(segments).clickMenuItem(R.id.selectSegments);
		// The two activities are built apart, so the list's result code and intent are handed to
		// main by hand as the answer to that request.
		shadowOf(main).receiveResult(toSegments, shadowOf(segments).getResultCode(), shadowOf(segments).getResultIntent());
	}

	/** Types into a place box of the profile and picks the first suggestion, which the box's map then shows. */
	private static void pickPlace(MainActivity main, int boxId, int mapId, String typed, double latitude) {
		AutoCompleteTextView box = (AutoCompleteTextView) main.findViewById(boxId);
		box.setText(typed);
		waitFor("the place suggestions", () -> box.getAdapter() != null && box.getAdapter().getCount() > 0);
		// A one-element array lets the listener lambda record the camera target.
		LatLng[] shown = new LatLng[1];
		((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(mapId)).getMap()
				.setOnCameraChangeListener(position -> shown[0] = position.target);
		// The listener is set before the pick, so the camera move the pick causes is caught.
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// The target latitude must equal the expected one exactly.
		waitFor("the place on the map", () -> shown[0] != null && shown[0].latitude == latitude);
	}
}
