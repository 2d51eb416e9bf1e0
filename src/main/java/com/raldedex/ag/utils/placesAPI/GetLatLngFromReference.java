package com.raldedex.ag.utils.placesAPI;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.raldedex.ag.model.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads the place details for a reference, then parses the JSON in a second task and hands the
 * address and location to the listener.
 */
public class GetLatLngFromReference extends AsyncTask<String, Void, String> {

	OnLatLngExtractedFromReference onLatLngExtractedFromReference;

	public GetLatLngFromReference(OnLatLngExtractedFromReference onLatLngExtractedFromReference) {
		this.onLatLngExtractedFromReference = onLatLngExtractedFromReference;
	}

	@Override
	protected String doInBackground(String... reference) {

		// For storing data from web service
		String data = "";
		// Only the first reference is used; it is inserted as is, without URL encoding.
		String url = String.format("%sreference=%s%s", Constants.GooglePlaces.PREFIX_DETAILS, reference[0], Constants.GooglePlaces.POSTFIX_DETAILS);

		try {
			// Fetching the data from web service
			data = downloadUrl(url);
		} catch (Exception e) {
			Log.d("Background Task", e.toString());
		}
		// Returns an empty string on failure, and the parser turns that into the fallback result.
		return data;
	}

	/** A method to download json data from url */
	private String downloadUrl(String strUrl) throws IOException{
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try{
			URL url = new URL(strUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuffer sb  = new StringBuffer();

			String line = "";
			while( ( line = br.readLine())  != null){
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		}catch(Exception e){
			Log.d("Exception while downloading url", e.toString());
		}finally{
			// Closes the stream and connection even after a failure; close can still throw
			// IOException.
			if (iStream != null) {
				iStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}

	/** A class to parse the Google Places in JSON format */
	private ParserTask parserTask;
	/**
	 * Holds the address and location together, since the task returns only one value.
	 */
	private class Result { // Since we will return two values from async task
		public String address;
		public LatLng latLng;
		public Result(String address, LatLng latLng){
			this.address = address;
			this.latLng = latLng;
		}
	}
	
	private class ParserTask extends AsyncTask<String, Integer, Result>{

		@Override
		protected Result doInBackground(String... jsonData) {

			Result result;
			try{
				// Extracting latlng
				org.json.JSONObject jLatLng = new org.json.JSONObject(jsonData[0]).getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
				// Extracting address
				org.json.JSONObject jAddress = new org.json.JSONObject(jsonData[0]).getJSONObject("result");

				double lat = jLatLng.getDouble("lat");
				double lng = jLatLng.getDouble("lng");

				String location = jAddress.getString("formatted_address");

				// Saving latlng
				LatLng latLng = new LatLng(lat, lng);
				result = new Result(location, latLng);

			}catch(Exception e){
				Log.d("Exception", e.toString());
				// On any parse error the listener gets an empty address and (0, 0), so callers
				// cannot tell this from a real point at 0, 0.
				LatLng latLng = new LatLng(0, 0);
				result = new Result("", latLng); // If we got a problem, we do not do much about it
			}
			return result;
		}

		// Executed after the complete execution of doInBackground() method
		@Override
		protected void onPostExecute(Result result){
			// Runs on the UI thread, so the listener may update views.
			onLatLngExtractedFromReference.action(result.address, result.latLng);
		}
	}

	// Executed after the complete execution of doInBackground() method
	@Override
	protected void onPostExecute(String result){

		super.onPostExecute(result);

		// Instantiating ParserTask which parses the json data from the Places details web service
		// in a non-ui thread
		parserTask = new ParserTask();

		// Start parsing the places in JSON format
		// Invokes the "doInBackground()" method of the class ParserTask
		parserTask.execute(result);
	}

	
}
