/*
 * Gives each user group id a chat-head colour, taking the next of seven fixed colours in the order
 * they were added, and keeps one shared instance that callers reach through getInstance. Callers
 * should register an id with addUser before asking for its colour. An id that was never added gets
 * blue and a warning log.
 */
package com.raldedex.ag.utils;

import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.Constants.ChatHeadsColors;

import java.util.ArrayList;
import java.util.HashMap;

public class UsersColorAllolcation {

	private static UsersColorAllolcation ref = null;
	
	/**
	 * Singleton
	 */
	public static UsersColorAllolcation getInstance() {

		if (ref == null) {
			ref = new UsersColorAllolcation();
		}

		return ref;
	}

	private HashMap<String,ChatHeadsColors> mColorForUsers = new HashMap<String, ChatHeadsColors>(); 
	private ArrayList<ChatHeadsColors> mListOfColors = new ArrayList<Constants.ChatHeadsColors>();
	private int currentColorIndex = 0;

	private UsersColorAllolcation() { 
		mListOfColors.add(ChatHeadsColors.BLUE);
		mListOfColors.add(ChatHeadsColors.DARK_PURPLE);
		mListOfColors.add(ChatHeadsColors.GREEN);
		mListOfColors.add(ChatHeadsColors.PINK);
		mListOfColors.add(ChatHeadsColors.MAGENTA);
		mListOfColors.add(ChatHeadsColors.PURPLE);
		mListOfColors.add(ChatHeadsColors.ORANGE);
	}

	/**
	 * Adding an id a second time keeps its first colour and does not move the index. The index
	 * wraps after the seventh colour, so the eighth new id gets blue again, like the first.
	 */
	public void addUser(String userGroupId) {
		if (!mColorForUsers.containsKey(userGroupId)) {
			ChatHeadsColors chatHeadsColors = mListOfColors.get(currentColorIndex);
			mColorForUsers.put(userGroupId, chatHeadsColors);
			currentColorIndex++;
			if (currentColorIndex == mListOfColors.size()) {
				currentColorIndex = 0;
			}
		}
	}

	public ChatHeadsColors getColorForUser(String userGroupId) {

		ChatHeadsColors chatHeadsColors = ChatHeadsColors.BLUE; // Fallback for users that were never added
		
		if (mColorForUsers.containsKey(userGroupId)) {
		
			chatHeadsColors = mColorForUsers.get(userGroupId);
		
		} else {
			LoggingUtils.getSingletonObject().logW("User " + userGroupId + " is not in the list");
		}
		
		return chatHeadsColors;
	}



}
