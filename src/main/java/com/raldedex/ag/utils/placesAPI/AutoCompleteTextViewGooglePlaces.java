/*
 * Text field that fetches place suggestions while the user types. Before each edit, a text watcher
 * cancels any fetch still running. After the edit, it starts a new fetch with the full text if the
 * text grew and searching is on. If the text got shorter, it closes the suggestion list instead. A
 * chosen suggestion is a map of strings, and its description entry becomes the field's text.
 */
package com.raldedex.ag.utils.placesAPI;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.raldedex.ag.R;

import java.util.HashMap;

public class AutoCompleteTextViewGooglePlaces extends AutoCompleteTextView {

	AutoCompleteGooglePlacesFetcher placesTask;
	private Context mSelfContext;
	/**
	 * When false, typing no longer starts fetches, but shortening the text still closes the list.
	 */
	private boolean keepSearching = true;
	
	public AutoCompleteTextViewGooglePlaces (Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
		mSelfContext = aContext;
		this.setDropDownBackgroundResource(R.drawable.white_background);
		this.addTextChangedListener(watcher);
	}
	
	public void setKeepSearching(boolean value) {
		keepSearching = value;
	}
	
	private TextWatcher watcher = new TextWatcher() {
		private String lastString = "";
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			if (placesTask != null) {
				placesTask.cancel(true);
			} 

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Only the length is compared with the last text. For example, going from "Par" to
			// "Pari" starts a search, going to "Pa" closes the list, and replacing text with text
			// of the same length does neither.
			if (s.length() > lastString.length() && keepSearching) {

				placesTask = new AutoCompleteGooglePlacesFetcher(AutoCompleteTextViewGooglePlaces.this, mSelfContext);
				placesTask.execute(s.toString());
			} else if (s.length() < lastString.length()) {
				dismissDropDown();
			}

			lastString = s.toString();

		}
	};


	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		return ((HashMap<String, String>)selectedItem).get("description");
	}
	
	OnKeyListener dismissKeyboardOnEnter = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_ENTER){
				InputMethodManager imm = (InputMethodManager)mSelfContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
			return false;
		}
	};
	
}
