/*
 * Builds the sign-up country list once per instance by splitting each semicolon-separated line of
 * the fixed table into a CountryInfoClass, after a placeholder row with empty codes. Both lookups
 * scan that list from index 1, so the placeholder never matches, and they return positions in the
 * same list that getAsArrayList exposes, which lets a caller use the result directly as an index
 * into that list.
 */
package com.raldedex.ag.model;

import java.util.ArrayList;

/**
 * The countries offered at sign-up, with their dial codes. Index 0 is the "choose a country"
 * entry. Each dial code appears once, so a typed dial code names exactly one country.
 */
public class CountryCodes {

	/** One country per line: ISO code; name; dial code. */
	private static final String[] COUNTRIES = {
			"af;Afghanistan;+93",
			"al;Albania;+355",
			"dz;Algeria;+213",
			"ar;Argentina;+54",
			"am;Armenia;+374",
			"au;Australia;+61",
			"at;Austria;+43",
			"az;Azerbaijan;+994",
			"bh;Bahrain;+973",
			"bd;Bangladesh;+880",
			"by;Belarus;+375",
			"be;Belgium;+32",
			"bo;Bolivia;+591",
			"ba;Bosnia and Herzegovina;+387",
			"br;Brazil;+55",
			"bg;Bulgaria;+359",
			"kh;Cambodia;+855",
			"cm;Cameroon;+237",
			"cl;Chile;+56",
			"cn;China;+86",
			"co;Colombia;+57",
			"cr;Costa Rica;+506",
			"hr;Croatia;+385",
			"cu;Cuba;+53",
			"cy;Cyprus;+357",
			"cz;Czech Republic;+420",
			"dk;Denmark;+45",
			"ec;Ecuador;+593",
			"eg;Egypt;+20",
			"sv;El Salvador;+503",
			"ee;Estonia;+372",
			"et;Ethiopia;+251",
			"fi;Finland;+358",
			"fr;France;+33",
			"ge;Georgia;+995",
			"de;Germany;+49",
			"gh;Ghana;+233",
			"gr;Greece;+30",
			"gt;Guatemala;+502",
			"hn;Honduras;+504",
			"hk;Hong Kong;+852",
			"hu;Hungary;+36",
			"is;Iceland;+354",
			"in;India;+91",
			"id;Indonesia;+62",
			"ir;Iran;+98",
			"iq;Iraq;+964",
			"ie;Ireland;+353",
			"il;Israel;+972",
			"it;Italy;+39",
			"jp;Japan;+81",
			"jo;Jordan;+962",
			"ke;Kenya;+254",
			"kw;Kuwait;+965",
			"lv;Latvia;+371",
			"lb;Lebanon;+961",
			"ly;Libya;+218",
			"lt;Lithuania;+370",
			"lu;Luxembourg;+352",
			"my;Malaysia;+60",
			"mt;Malta;+356",
			"mx;Mexico;+52",
			"md;Moldova;+373",
			"ma;Morocco;+212",
			"np;Nepal;+977",
			"nl;Netherlands;+31",
			"nz;New Zealand;+64",
			"ni;Nicaragua;+505",
			"ng;Nigeria;+234",
			"no;Norway;+47",
			"om;Oman;+968",
			"pk;Pakistan;+92",
			"ps;Palestine;+970",
			"pa;Panama;+507",
			"py;Paraguay;+595",
			"pe;Peru;+51",
			"ph;Philippines;+63",
			"pl;Poland;+48",
			"pt;Portugal;+351",
			"qa;Qatar;+974",
			"ro;Romania;+40",
			"ru;Russia;+7",
			"sa;Saudi Arabia;+966",
			"sn;Senegal;+221",
			"rs;Serbia;+381",
			"sg;Singapore;+65",
			"sk;Slovakia;+421",
			"si;Slovenia;+386",
			"za;South Africa;+27",
			"kr;South Korea;+82",
			"es;Spain;+34",
			"lk;Sri Lanka;+94",
			"se;Sweden;+46",
			"ch;Switzerland;+41",
			"sy;Syria;+963",
			"tw;Taiwan;+886",
			"tz;Tanzania;+255",
			"th;Thailand;+66",
			"tn;Tunisia;+216",
			"tr;Turkey;+90",
			"ug;Uganda;+256",
			"ua;Ukraine;+380",
			"ae;United Arab Emirates;+971",
			"gb;United Kingdom;+44",
			"us;United States;+1",
			"uy;Uruguay;+598",
			"uz;Uzbekistan;+998",
			"ve;Venezuela;+58",
			"vn;Vietnam;+84",
			"ye;Yemen;+967",
			"zm;Zambia;+260",
			"zw;Zimbabwe;+263",
	};

	/**
	 * Position i holds COUNTRIES[i - 1], since the placeholder takes position 0.
	 */
	private ArrayList<CountryInfoClass> mCountries = new ArrayList<CountryInfoClass>();

	public CountryCodes() {
		// The placeholder's empty dial code makes toString show only "Choose a country".
		mCountries.add(new CountryInfoClass("", "Choose a country", ""));
		for (String line : COUNTRIES) {
			// Each line must have three fields, or parts[2] throws; for example "us;United
			// States;+1" gives iso "us", name "United States", dial code "+1".
			String[] parts = line.split(";");
			mCountries.add(new CountryInfoClass(parts[0], parts[1], parts[2]));
		}
	}

	public ArrayList<CountryInfoClass> getAsArrayList() {
		// Returns the list itself, so changes made through it also change what the lookups search.
		return mCountries;
	}

	/** Index of the country with this ISO code (e.g. "us" from the SIM), or -1. */
	public int getCountryIndex(String isoCode) {
		// Starts at 1 to skip the placeholder; the match ignores case, so "US" finds "us", while a
		// null code never matches and yields -1.
		for (int i = 1; i < mCountries.size(); i++) {
			if (mCountries.get(i).mIsoCode.equalsIgnoreCase(isoCode)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the country with this dial code (e.g. "+972"), or -1. */
	public int getCountryByDialCode(String dialCode) {
		// The match is exact and needs the plus: "+972" finds Israel, while "972" returns -1.
		for (int i = 1; i < mCountries.size(); i++) {
			if (mCountries.get(i).mDialCode.equals(dialCode)) {
				return i;
			}
		}
		return -1;
	}

	public static class CountryInfoClass {

		private String mIsoCode;
		private String mName;
		private String mDialCode;

		public CountryInfoClass(String isoCode, String name, String dialCode) {
			mIsoCode = isoCode;
			mName = name;
			mDialCode = dialCode;
		}

		public String getDialCodeWithoutPlus() {
			// "+972" becomes "972"; the placeholder gives "".
			return mDialCode.replace("+", "");
		}

		/** The spinner row text: name and dial code. */
		@Override
		public String toString() {
			// Gives "Israel (+972)" for a country and just the name for the placeholder.
			return mDialCode.isEmpty() ? mName : mName + " (" + mDialCode + ")";
		}
	}
}
