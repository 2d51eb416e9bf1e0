package com.raldedex.ag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.fragments.GroupFragment;
import com.raldedex.ag.utils.placesAPI.AutoCompleteTextViewGooglePlaces;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Creating a group (J24) with system segments picked in SegmentsList (J25) and custom ones written in CreateSegment (J25b). */
public class CreateNewGroupTest extends AppTestCase {

	/**
	 * J24: an open group with a system and a custom segment and a place lands its creator in it; another
	 * user finds it suggested and on the map, and is asked its two questions.
	 */
	@Test
	public void openGroupWithSegmentsAndPlaceIsCreatedAndFoundByOthers() throws Exception {
		MainActivity main = signUp(newPhoneNumber()).get();
		CreateNewGroup create = openCreateNewGroup(main);

		String name = "NEW" + System.nanoTime();
		type(create, R.id.et_group_name, name);
		TextView nameResult = (TextView) create.findViewById(R.id.tv_groupname_result);
		waitFor("the name checked", () -> create.getString(R.string.create_new_group__group_name_result_positive)
				.equals(nameResult.getText().toString()));
		String segment = pickSystemSegments(create, 0).get(0);
		String question = "Do you like " + name + "?";
		back(create, writeCustomSegment(create, question, "Yes", "No"));
		assertEquals(segment, chip(create, R.id.ll_creategroup_segments, 0));
		assertEquals(question, chip(create, R.id.ll_creategroup_customSegments, 0));
		type(create, R.id.et_group_description, "about " + name);

		click(create, R.id.switch_map);
		AutoCompleteTextViewGooglePlaces where = (AutoCompleteTextViewGooglePlaces) create.findViewById(R.id.autoCompleteTextViewGooglePlaces1);
		where.setText("Sagrada");
		waitFor("the places found", () -> where.getAdapter() != null && where.getAdapter().getCount() == 1);
		GoogleMap map = ((SupportMapFragment) create.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<CameraPosition> moved = new ArrayList<CameraPosition>();
		map.setOnCameraChangeListener(moved::add);
		where.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor("the map at the place", () -> !moved.isEmpty());

		shadowOf(create).clickMenuItem(R.id.createGroup);
		waitFor("the group created", create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		Intent result = shadowOf(create).getResultIntent();
		String groupId = result.getStringExtra("newGroupID");
		assertEquals(name, result.getStringExtra("newGroupName"));
		back(main, create);
		waitFor("the new group", () -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupFragment);
		assertEquals(groupId, main.getFragmentManager().findFragmentById(R.id.frame_container).getArguments().getString("groupID"));
		String me = ParseUser.getCurrentUser().getObjectId();
		JSONObject group = rest("GET", "classes/Groups/" + groupId, ParseUser.getCurrentUser().getSessionToken(), null);
		assertEquals(me, group.getJSONArray("admins").getJSONObject(0).getString("objectId"));
		assertEquals("about " + name, group.getString("groupDescription"));

		String other = otherUser(newPhoneNumber());
		assertTrue(ids((JSONArray) cloud(other, "getSuggestedGroups", new JSONObject())).contains(groupId));
		assertTrue(ids((JSONArray) cloud(other, "searchGroupsInLocation", new JSONObject().put("lat", 41.40).put("long", 2.17)
				.put("radius", 5))).contains(groupId));
		JSONArray asked = ((JSONObject) cloud(other, "getUnansweredGroupSegments", new JSONObject().put("theGroup", groupId)))
				.getJSONArray("theUnAnsweredSegments");
		List<String> questions = new ArrayList<String>();
		for (int i = 0; i < asked.length(); i++)
			questions.add(asked.getJSONObject(i).getString("segmentName"));
		assertEquals(2, questions.size());
		assertTrue(questions.contains(segment) && questions.contains(question));
	}

	/**
	 * J24's checks: an open group needs a name, a segment and a free name; adults only needs an age over
	 * 18; offline the banner shows and nothing is sent; a closed group needs only a name.
	 */
	@Test
	public void openGroupIsRefusedWithoutNameSegmentOrFreeNameButClosedIsNot() throws Exception {
		String taken = "TKN" + System.nanoTime();
		createGroup(otherUser(newPhoneNumber()), groupParams(taken));
		CreateNewGroup create = openCreateNewGroup(signUp(newPhoneNumber()).get());
		shadowOf(create).clickMenuItem(R.id.createGroup);
		assertEquals(create.getString(R.string.create_new_group__error_no_name),
				((EditText) create.findViewById(R.id.et_group_name)).getError().toString());

		type(create, R.id.et_group_name, taken);
		waitFor("the name checked", () -> create.getString(R.string.create_new_group__group_name_result_negative)
				.equals(((TextView) create.findViewById(R.id.tv_groupname_result)).getText().toString()));
		shadowOf(create).clickMenuItem(R.id.createGroup);
		assertEquals(create.getString(R.string.create_new_group__error_no_segment), dialogMessage());
		pickSystemSegments(create, 0);
		shadowOf(create).clickMenuItem(R.id.createGroup);
		waitFor("the name refused", () -> create.getString(R.string.create_new_group__error_name_exist).equals(dialogMessage()));

		Switch adults = (Switch) create.findViewById(R.id.switch_only_adults);
		adults.performClick();
		assertFalse(adults.isChecked());
		assertEquals("You need to be +18 to enable this feature",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgMsgTitleText)).getText().toString());

		// the connectivity broadcasts as Android delivers them to the manifest's receiver
		connectivity(create, false);
		assertEquals(View.VISIBLE, create.findViewById(R.id.rl_notConnected_msg).getVisibility());
		click(create, R.id.rb_createnewgroup__closed_group);
		assertEquals(View.GONE, create.findViewById(R.id.rl_segments).getVisibility());
		shadowOf(create).clickMenuItem(R.id.createGroup);
		assertEquals(create.getString(R.string.ag_general__error_no_network), dialogMessage());
		connectivity(create, true);
		assertEquals(View.GONE, create.findViewById(R.id.rl_notConnected_msg).getVisibility());

		shadowOf(create).clickMenuItem(R.id.createGroup);
		waitFor("the closed group created", create::isFinishing);
		String groupId = shadowOf(create).getResultIntent().getStringExtra("newGroupID");
		JSONObject group = rest("GET", "classes/Groups/" + groupId, ParseUser.getCurrentUser().getSessionToken(), null);
		assertEquals(taken, group.getString("groupName"));
		assertEquals(1, group.getInt("groupType"));
	}

	/**
	 * J25: SegmentsList shows the segments already chosen as ticked, and its pick replaces them; back changes
	 * nothing. J24: a segment is deleted from the bar a selection opens; the screen turns with a name typed.
	 */
	@Test
	public void segmentsListShowsTheChosenAndItsPickReplacesThem() throws Exception {
		CreateNewGroup create = openCreateNewGroup(signUp(newPhoneNumber()).get());
		List<String> picked = pickSystemSegments(create, 0, 1);
		assertEquals(picked.get(1), chip(create, R.id.ll_creategroup_segments, 1));

		SegmentsList list = openSegmentsList(create);
		ListView rows = (ListView) list.findViewById(R.id.lv_segments);
		assertTrue(((CheckedTextView) rows.getChildAt(0)).isChecked() && ((CheckedTextView) rows.getChildAt(1)).isChecked());
		assertFalse(((CheckedTextView) rows.getChildAt(2)).isChecked());
		rows.getChildAt(0).performClick();
		shadowOf(list).clickMenuItem(R.id.selectSegments);
		back(create, list);
		LinearLayout chips = (LinearLayout) create.findViewById(R.id.ll_creategroup_segments);
		assertEquals(1, chips.getChildCount());
		assertEquals(picked.get(1), chip(create, R.id.ll_creategroup_segments, 0));

		list = openSegmentsList(create);
		((ListView) list.findViewById(R.id.lv_segments)).getChildAt(2).performClick();
		list.onBackPressed();
		back(create, list);
		assertEquals(1, chips.getChildCount());

		// the bar closed with its done button, then the segment selected again: the new bar's trash deletes it
		View decor = create.getWindow().getDecorView();
		chips.getChildAt(0).performClick();
		decor.findViewById(create.getResources().getIdentifier("action_mode_close_button", "id", "android")).performClick();
		chips.getChildAt(0).performClick();
		decor.findViewById(R.id.dashboard_fragment__trash).performClick();
		assertEquals(0, chips.getChildCount());

		// the screen turned with a name typed: the name is checked again before the menu is made
		ActivityController<CreateNewGroup> turned = Robolectric.buildActivity(CreateNewGroup.class, create.getIntent()).setup();
		type(turned.get(), R.id.et_group_name, "TURNED");
		turned.recreate();
		assertEquals("TURNED", ((EditText) turned.get().findViewById(R.id.et_group_name)).getText().toString());
	}

	/** J25b: a custom segment needs a question and two answers; a second with the same question and a sixth are refused. */
	@Test
	public void customSegmentNeedsQuestionAndAnswersAndIsUniqueAndAtMostFive() throws Exception {
		CreateNewGroup create = openCreateNewGroup(signUp(newPhoneNumber()).get());
		CreateSegment write = writeCustomSegment(create, "");
		assertEquals(write.getString(R.string.custom_segments__error_question), dialogMessage());
		type(write, R.id.et_segment_question, "Q0");
		((TextView) ((LinearLayout) write.findViewById(R.id.ll_et_answers)).getChildAt(0)).setText("A");
		click(write, R.id.b_createsegment_done);
		assertEquals(write.getString(R.string.custom_segments__error_answers), dialogMessage());
		assertFalse(write.isFinishing());
		((TextView) ((LinearLayout) write.findViewById(R.id.ll_et_answers)).getChildAt(1)).setText("B");
		click(write, R.id.b_createsegment_done);
		back(create, write);

		back(create, writeCustomSegment(create, "q0", "C", "D"));
		assertEquals(create.getString(R.string.create_new_group__alert_custom_segment_already_exist), dialogMessage());
		for (int i = 1; i < 5; i++)
			back(create, writeCustomSegment(create, "Q" + i, "A", "B", "C"));
		assertEquals(5, ((LinearLayout) create.findViewById(R.id.ll_creategroup_customSegments)).getChildCount());
		click(create, R.id.ib_add_custom_segment);
		assertEquals(create.getString(R.string.create_new_group__alert_custom_segment_limit), dialogMessage());
	}

	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgMsgMessage)).getText().toString();
	}

	/** The create group button of the left drawer; the screen it opens. */
	private static CreateNewGroup openCreateNewGroup(MainActivity main) {
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.elv_main__leftDrawer);
		drawer.getChildAt(0).findViewById(R.id.b_button).performClick();
		return child(main, CreateNewGroup.class, 192);
	}

	/** The activity the parent started for a result with this request code, started as Android starts it. */
	private static <T extends Activity> T child(Activity parent, Class<T> type, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the finished child's own result back to the parent. */
	private static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** SegmentsList opened from the create screen, with its system segments shown. */
	private static SegmentsList openSegmentsList(CreateNewGroup create) {
		click(create, R.id.ib_add_segment);
		SegmentsList list = child(create, SegmentsList.class, 190);
		waitFor("the system segments", () -> ((ListView) list.findViewById(R.id.lv_segments)).getChildCount() > 1);
		return list;
	}

	/** Ticks the system segments at these rows in SegmentsList and selects them; their names. */
	private static List<String> pickSystemSegments(CreateNewGroup create, int... rows) {
		SegmentsList list = openSegmentsList(create);
		ListView segments = (ListView) list.findViewById(R.id.lv_segments);
		List<String> names = new ArrayList<String>();
		for (int row : rows) {
			segments.getChildAt(row).performClick();
			names.add(((TextView) segments.getChildAt(row)).getText().toString());
		}
		shadowOf(list).clickMenuItem(R.id.selectSegments);
		back(create, list);
		return names;
	}

	/** Writes a custom segment in CreateSegment and taps done; the segment screen. */
	private static CreateSegment writeCustomSegment(CreateNewGroup create, String question, String... answers) {
		click(create, R.id.ib_add_custom_segment);
		CreateSegment write = child(create, CreateSegment.class, 191);
		type(write, R.id.et_segment_question, question);
		LinearLayout rows = (LinearLayout) write.findViewById(R.id.ll_et_answers);
		for (int i = 0; i < answers.length; i++) {
			if (i >= rows.getChildCount())
				click(write, R.id.b_add_answer);
			((TextView) rows.getChildAt(i)).setText(answers[i]);
		}
		click(write, R.id.b_createsegment_done);
		return write;
	}

	/** The text of a segment chip on the create screen. */
	private static String chip(CreateNewGroup create, int chipsId, int index) {
		View chip = ((LinearLayout) create.findViewById(chipsId)).getChildAt(index);
		return ((TextView) chip.findViewById(R.id.tv_segmentComponent__questionTxt)).getText().toString();
	}

	private static List<String> ids(JSONArray objects) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < objects.length(); i++)
			ids.add(objects.getJSONObject(i).getString("objectId"));
		return ids;
	}
}
