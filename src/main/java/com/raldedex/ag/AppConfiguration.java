package com.raldedex.ag;

/**
 * Fixed settings of the app: the Parse backend it talks to and a few tuning values.
 */
public class AppConfiguration {

	private static AppConfiguration ref;

	public static AppConfiguration getSingletonObject() {
		if (ref == null) {
			ref = new AppConfiguration();
		}
		return ref;
	}

	private AppConfiguration() {
	}

	public final String parseApplicationId = "agAppId";
	public final String parseClientKey = "agClientKey";
	public final String parseServerUrl = "http://127.0.0.1:1337/parse/";

	/** Group colors FIRST..FIFTH are spread over the group list. */
	public int numOfGroupColors = 5;

	public int radiusToGetGroupsNearMeInKm = 10;
}
