/*
 * Wraps one private SharedPreferences file behind a single shared instance that is created on
 * first use and reused afterwards. The generic getters supply fixed defaults (0, 0L, "" or null),
 * and the typed accessors pin each key name and its default so the model and login read and write
 * the same entries. Every write goes through apply, so a value is readable from this instance at
 * once while the disk write happens later.
 */
package com.raldedex.ag.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's SharedPreferences: generic getters and setters by key, plus typed accessors for the
 * keys the model and login use.
 */
public class PreferenceUtils {

	private static final String PREFS_NAME = "agPrefs";

	/**
	 * Created on the first getSingletonObject call; the Context passed to later calls is ignored.
	 */
	private static PreferenceUtils ref;

	private SharedPreferences mSharedPreferences;

	public static PreferenceUtils getSingletonObject(Context aContext) {
		if (ref == null) {
			// The application context keeps the singleton from holding on to an activity.
			ref = new PreferenceUtils(aContext.getApplicationContext());
		}
		return ref;
	}

	private PreferenceUtils(Context aContext) {
		mSharedPreferences = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/*********************************************************************************************/
	// Generic getters and setters
	/*********************************************************************************************/

	public boolean GetBooleanFromSharedPrefs(String key, boolean defValue) {
		return mSharedPreferences.getBoolean(key, defValue);
	}

	public int GetIntFromSharedPrefs(String key) {
		// A missing key and a stored 0 both read as 0.
		return mSharedPreferences.getInt(key, 0);
	}

	public long GetLongFromSharedPrefs(String key) {
		// A missing key reads as 0, which getLastAllGroupsFetchTimeMs returns when no fetch time
		// was saved.
		return mSharedPreferences.getLong(key, 0);
	}

	public String GetStringFromSharedPrefs(String key) {
		// A missing key reads as "" rather than null, which isUserRegistered relies on.
		return mSharedPreferences.getString(key, "");
	}

	/**
	 * Returns a HashSet copy (callers cast to HashSet), or null when the key is not set.
	 */
	public Set<String> GetStringSetFromSharedPrefs(String key) {
		Set<String> set = mSharedPreferences.getStringSet(key, null);
		// The copy keeps callers from changing the set instance that SharedPreferences hands out,
		// which must not be modified.
		return set == null ? null : new HashSet<String>(set);
	}

	public void SaveBooleanToSharedPrefs(String key, boolean value) {
		// apply returns nothing, so a failed disk write is not reported to the caller.
		mSharedPreferences.edit().putBoolean(key, value).apply();
	}

	public void SaveIntToSharedPrefs(String key, int value) {
		mSharedPreferences.edit().putInt(key, value).apply();
	}

	public void SaveLongToSharedPrefs(String key, long value) {
		mSharedPreferences.edit().putLong(key, value).apply();
	}

	public void SaveStringToSharedPrefs(String key, String value) {
		mSharedPreferences.edit().putString(key, value).apply();
	}

	public void SaveStringSetToSharedPrefs(String key, Set<String> value) {
		mSharedPreferences.edit().putStringSet(key, value).apply();
	}

	/*********************************************************************************************/
	// Typed accessors
	/*********************************************************************************************/

	/** True once both the phone number and the password are stored. */
	public boolean isUserRegistered() {
		// Missing keys read as "", so a user with neither value saved counts as unregistered.
		return !GetStringFromSharedPrefs("phoneNumber").isEmpty()
				&& !GetStringFromSharedPrefs("password").isEmpty();
	}

	public void setPhoneNumber(String phoneNumber) {
		SaveStringToSharedPrefs("phoneNumber", phoneNumber);
	}

	public void setPassword(String password) {
		SaveStringToSharedPrefs("password", password);
	}

	public void setUserCountryPrefix(String prefix) {
		SaveStringToSharedPrefs("userCountryPrefix", prefix);
	}

	/** The dial code digits saved at login, or "" when none was saved. */
	public String getUserCountryPrefix() {
		return GetStringFromSharedPrefs("userCountryPrefix");
	}

	public boolean firstTimeGotMyGroups() {
		// Defaults to true, so it reports a first time until setFirstTimeGotMyGroups(false) is
		// stored.
		return GetBooleanFromSharedPrefs("firstTimeGotMyGroups", true);
	}

	public void setFirstTimeGotMyGroups(boolean value) {
		SaveBooleanToSharedPrefs("firstTimeGotMyGroups", value);
	}

	public boolean firstTimeGotPrivateGroups() {
		return GetBooleanFromSharedPrefs("firstTimeGotPrivateGroups", true);
	}

	public void setFirstTimeGotPrivateGroups(boolean value) {
		SaveBooleanToSharedPrefs("firstTimeGotPrivateGroups", value);
	}

	public long getLastAllGroupsFetchTimeMs() {
		return GetLongFromSharedPrefs("lastAllGroupsFetchTimeMs");
	}

	public void setLastAllGroupsFetchTimeMs(long timeMs) {
		SaveLongToSharedPrefs("lastAllGroupsFetchTimeMs", timeMs);
	}

	public int getNumberOfUnreadNotifications() {
		return GetIntFromSharedPrefs("numberOfUnreadNotifications");
	}

	public void setNumberOfUnreadNotifications(int number) {
		SaveIntToSharedPrefs("numberOfUnreadNotifications", number);
	}

	/** Whether location tracking is restarted after boot; on unless stored otherwise. */
	public boolean getTakeUserLocation() {
		return GetBooleanFromSharedPrefs("takeUserLocation", true);
	}

	public boolean isGroupGotMessagesFirstTime(String groupId) {
		// Each group gets its own key, for example "groupGotMessagesFirstTime_abc" for id "abc";
		// unlike the flags above, this one defaults to false.
		return GetBooleanFromSharedPrefs("groupGotMessagesFirstTime_" + groupId, false);
	}

	public void setGroupGotMessagesFirstTime(String groupId, boolean value) {
		SaveBooleanToSharedPrefs("groupGotMessagesFirstTime_" + groupId, value);
	}

	/** Stored under "getPendingInvitationsSent". */
	public void setGetPendingInvitationsSent(boolean value) {
		SaveBooleanToSharedPrefs("getPendingInvitationsSent", value);
	}
}
