package com.raldedex.ag.model;

/**
 * App-wide constants: the UI actions the model fires to IUIUpdateInterface listeners, chat head
 * colors, bubble directions, the places web routes and the share-in argument key.
 */
public class Constants {

	public enum UIActions {
		uiaAllGroupsRefreshed, uiaAllMessagesSent, uiaBanUsers, uiaBlockedInLobbyStateChanged,
		uiaBlockedUserFromLobby, uiaBlockedUsers, uiaCreatePrivateGroup,
		uiaGotAllGroupPrivateGroups, uiaGotAllUsersGroup, uiaGotBannedUsers, uiaGotBlockedUsers,
		uiaGotComment, uiaGotGroupSegments, uiaGotGroupsInLocation, uiaGotGroupsNearMe,
		uiaGotMessages, uiaGotNewLike, uiaGotNewSMS, uiaGotNotifications, uiaGotStats,
		uiaGotSystemSegmentsFromParse, uiaGotUserInfo, uiaGroupSearchingFinished, uiaIsAdmin,
		uiaJoiningGroup, uiaJoiningGroupFinished, uiaLikeMessage, uiaMakeCall,
		uiaMarkedNotificationsAsSeen, uiaMessageDeleted, uiaMyGroupsRefreshed,
		uiaNetworkStateChanged, uiaPrivateGroupsRefreshed, uiaSearching, uiaSetGroupAdmins,
		uiaTutorialFinished, uiaUnBannedUsers, uiaUnBlockedUsers, uiaUnsubscribeFromGroup,
		uiaUserBannedFromGroup, uiaUserDataUpdatedFromParse, uiaUserSearchingFinished
	}

	public enum ChatHeadsColors {
		BLUE, DARK_PURPLE, GREEN, PINK, MAGENTA, PURPLE, ORANGE
	}

	public enum Directions {
		LEFT, RIGHT
	}

	/**
	 * Places web service routes (served by the local stand-in server).
	 */
	public static class GooglePlaces {
		public static final String PREFIX_AUTOCOMPLETE = "http://127.0.0.1:1337/places/autocomplete/json?input=";
		public static final String PREFIX_DETAILS = "http://127.0.0.1:1337/places/details/json?";
		public static final String POSTFIX_DETAILS = "&sensor=false";
	}

	public static class SHARE_IN {
		/** Fragment argument key for the shared text or image URI. */
		public static final String INTENT_EXTRA = "shareInData";
	}
}
