package com.raldedex.ag.components.emoji;

/**
 * One emoji of the picker, kept as the text that is put into the message field.
 */
public class Emojicon {

	private String mEmoji;

	private Emojicon() {
	}

	/**
	 * Builds the emoji from a Unicode code point, which may lie outside the basic plane (two chars).
	 */
	public static Emojicon fromCodePoint(int aCodePoint) {
		Emojicon emoji = new Emojicon();
		emoji.mEmoji = new String(Character.toChars(aCodePoint));
		return emoji;
	}

	public static Emojicon fromChar(char aChar) {
		Emojicon emoji = new Emojicon();
		emoji.mEmoji = Character.toString(aChar);
		return emoji;
	}

	public String getEmoji() {
		return mEmoji;
	}
}
