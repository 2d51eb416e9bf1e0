/*
 * Drives the map screen end to end against the server. Another user makes two location-only
 * groups, one at fixed coordinates and one at a random spot at sea. A new user then pans the map,
 * sends a location and picks a typed place, and each search is checked by the message bar and the
 * marker titles. createGroupAt builds each group's location as a Parse GeoPoint. titles lists
 * marker titles in the map's marker order, so an index into it is also an index into getMarkers.
 */
package com.raldedex.ag.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class LocationFragmentTest extends AppTestCase {

	/**
	 * Groups made at a place of the places data and at a random spot at sea: a pan to empty sea finds
	 * nothing, a location fix finds only the group at sea, a typed and picked place only the other,
	 * whose info window joins it.
	 */
	@Test
	public void findsGroupsNearTheUserAndAtAPickedPlace() throws Exception {
		String creator = otherUser(newPhoneNumber());
		String suffix = newPhoneNumber();
		// nextDouble is in [0, 1), so the sea group lands at latitude -55 up to -45 and longitude
		// -140 up to -100, thousands of km from the fixed group.
		double seaLat = -55 + new Random().nextDouble() * 10, seaLong = -140 + new Random().nextDouble() * 40;
		// These coordinates must lie within the search around the first suggestion for "tokyo",
		// since that pick is expected to find this group.
		String tokyoGroupId = createGroupAt(creator, "TOKYO" + suffix, 35.6636, 139.7454);
		createGroupAt(creator, "SEA" + suffix, seaLat, seaLong);

		MainActivity main = signUp(newPhoneNumber()).get();
		click(main, R.id.nbi_main__map);
		waitFor("the map", () -> main.findViewById(R.id.map) != null);
		GoogleMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		TextView message = main.findViewById(R.id.tv_location__message);

		// Five degrees of latitude north of the sea group is about 555 km away, far from both
		// groups, so this pan must find none.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(seaLat + 5, seaLong), 12));
		advance(0);
		advance(2400);
		waitFor("an empty result", () -> message.getText().toString().equals("No groups found in this location"));

		Location fix = new Location("gps");
		// 0.01 degree of latitude is about 1.1 km, so the location sits next to the sea group and
		// far from the other.
		fix.setLatitude(seaLat + 0.01);
		fix.setLongitude(seaLong);
		map.setMyLocation(fix);
		waitFor("groups near me", () -> message.getText().toString().endsWith("Groups in your location"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_location__messagesBar).getVisibility());
		// Exactly one group must be counted, so any other group within range of this location
		// fails the check.
		assertEquals("1 Groups in your location", message.getText().toString());
		// A title is the group name after a left-to-right mark, then " - " and the location
		// string, which createGroupAt sets to "there".
		assertEquals(List.of("\u200eSEA" + suffix + " - there"), titles(map));

		AutoCompleteTextView where = main.findViewById(R.id.autoCompleteTextViewGooglePlacesLocation);
		where.setText("tokyo");
		waitFor("suggestions", () -> where.getAdapter() != null && where.getAdapter().getCount() > 0);
		HashMap<?, ?> place = (HashMap<?, ?>) where.getAdapter().getItem(0);
		assertTrue(place.get("description").toString().startsWith("Tokyo Tower"));
		// while the server can't be reached the place's search fails, and searching ends all the same
		serverReachable(false);
		where.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// The place box showing again is the sign that the failed search has ended.
		waitFor("the failed search to end", () -> where.getVisibility() == View.VISIBLE);
		serverReachable(true);
		where.setText("tokyo");
		// The box is typed into again and its suggestions awaited before the second pick, which is
		// made with the server reachable.
		waitFor("suggestions", () -> where.getAdapter().getCount() > 0);
		where.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor("groups at the place", () -> message.getText().toString().startsWith("Found "));
		assertTrue(titles(map).contains("\u200eTOKYO" + suffix + " - there"));
		// The pick replaces the earlier results, so the sea group found near the user must be gone
		// from the markers.
		assertFalse(titles(map).contains("\u200eSEA" + suffix + " - there"));

		Marker tokyo = map.getMarkers().get(titles(map).indexOf("\u200eTOKYO" + suffix + " - there"));
		map.clickInfoWindow(tokyo);
		TextView join = ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgAlrtNext);
		waitFor("the group's info", () -> join.getVisibility() == View.VISIBLE);
		assertEquals("JOIN GROUP", join.getText().toString());
		join.performClick();
		// The join counts as finished once the window no longer carries FLAG_NOT_TOUCHABLE, so
		// touches reach it again.
		waitFor("the join", () -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
		// Exactly one membership row must exist, so both a missing join and a doubled one fail
		// here.
		assertEquals(1, ParseQuery.getQuery("UsersGroups").whereEqualTo("user", ParseUser.getCurrentUser())
				.whereEqualTo("group", ParseObject.createWithoutData("Groups", tokyoGroupId)).count());
	}

	private static String createGroupAt(String sessionToken, String name, double lat, double lng) throws Exception {
		// Parse's REST form of a GeoPoint: a JSON object whose __type is "GeoPoint".
		JSONObject location = new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lng);
		// The returned string is used as the group's id by the test.
		return createGroup(sessionToken, groupParams(name).put("onlyLocation", true).put("location", location).put("locationString", "there"));
	}

	private static List<String> titles(GoogleMap map) {
		// Titles are collected in getMarkers order, so indexOf here matches the marker index used
		// to click an info window.
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		return titles;
	}
}
