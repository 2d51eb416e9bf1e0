package com.raldedex.ag.utils.placesAPI;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import com.raldedex.ag.model.Constants;
import com.raldedex.ag.utils.LoggingUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Asks the places autocomplete service for the typed text and shows the predictions in the
 * view's dropdown. Each suggestion is a map with "description" (shown) and "reference" (for
 * GetLatLngFromReference).
 */
public class AutoCompleteGooglePlacesFetcher extends AsyncTask<String, Void, List<HashMap<String, String>>> {

	private AutoCompleteTextViewGooglePlaces mView;
	private Context mContext;

	public AutoCompleteGooglePlacesFetcher(AutoCompleteTextViewGooglePlaces aView, Context aContext) {
		mView = aView;
		mContext = aContext;
	}

	@Override
	protected List<HashMap<String, String>> doInBackground(String... text) {
		List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
		try {
			String url = Constants.GooglePlaces.PREFIX_AUTOCOMPLETE + URLEncoder.encode(text[0], "UTF-8");
			JSONArray predictions = new JSONObject(downloadUrl(url)).getJSONArray("predictions");
			for (int i = 0; i < predictions.length(); i++) {
				JSONObject prediction = predictions.getJSONObject(i);
				HashMap<String, String> place = new HashMap<String, String>();
				place.put("description", prediction.getString("description"));
				place.put("reference", prediction.getString("reference"));
				places.add(place);
			}
		} catch (Exception e) {
			// A failed lookup shows no suggestions.
			LoggingUtils.getSingletonObject().logE("places autocomplete failed: " + e.toString());
		}
		return places;
	}

	/** A method to download json data from url */
	private String downloadUrl(String strUrl) throws Exception {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			InputStream iStream = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return sb.toString();
		} finally {
			urlConnection.disconnect();
		}
	}

	// Runs on the UI thread, and only when the task was not cancelled by newer typing.
	@Override
	protected void onPostExecute(List<HashMap<String, String>> places) {
		SimpleAdapter adapter = new SimpleAdapter(mContext, places, android.R.layout.simple_list_item_1,
				new String[] { "description" }, new int[] { android.R.id.text1 });
		mView.setAdapter(adapter);
		if (!places.isEmpty())
			mView.showDropDown();
	}
}
