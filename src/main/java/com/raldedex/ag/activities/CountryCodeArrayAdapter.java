package com.raldedex.ag.activities;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.raldedex.ag.model.CountryCodes;

import java.util.List;

/**
 * Spinner adapter for the sign-up country list; each row shows the country's name and dial code.
 */
public class CountryCodeArrayAdapter extends ArrayAdapter<CountryCodes.CountryInfoClass> {

	public CountryCodeArrayAdapter(Context context, List<CountryCodes.CountryInfoClass> countries) {
		super(context, android.R.layout.simple_spinner_item, countries);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
