/*
 * Holds string constants in three nested groups, category, action and label, which callers read by
 * qualified name such as AnalyticsEventUtils.CATEGORY.CAT__SPLASH.
 */
package com.raldedex.ag.utils;

public class AnalyticsEventUtils {

	/**
	 * These nested classes are not static, but their fields are compile-time constants, so reading
	 * them needs no instance.
	 */
	public class CATEGORY {
		public static final String CAT__SPLASH = "splash";
		public static final String CAT__LOGIN = "login";
		public static final String CAT__CREATE_GROUP = "createGroup";
		public static final String CAT__MODEL_LOGIC = "modelLogic";
	}

	public class ACTION {
		/**
		 * Each action value equals the category value of the same name, for example "login" in
		 * both.
		 */
		public static final String ACTION__SPLASH = "splash";
		public static final String ACTION__LOGIN = "login";
		public static final String ACTION__CREATE_GROUP = "createGroup";
		public static final String ACTION__MODEL_LOGIC = "modelLogic";

	}

	public class LABEL {
		/**
		 * LABEL__START_APP and LABEL__START hold the same string "start", so a receiver cannot
		 * tell them apart.
		 */
		public static final String LABEL__START_APP = "start";
		public static final String LABEL__START = "start";
		public static final String LABEL__SUCCESS = "success";
		public static final String LABEL__FAIL = "fail";
		public static final String LABEL__LOGIN_ERROR = "loginError";
		public static final String LABEL__SEND_PHONE = "sendPhone";
		public static final String LABEL__GOT_SMS = "gotSMS";
		public static final String LABEL__SEND_TO_SERVER = "sendToServer";
		public static final String LABEL__WAITING_FOR_CODE = "waitForCode";
		public static final String LABEL__GROUP_CREATED = "groupCreated";
		public static final String LABEL__GROUP_NOT_CREATED = "groupNotCreated";

	}

}
