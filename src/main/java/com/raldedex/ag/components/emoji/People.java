package com.raldedex.ag.components.emoji;

/**
 * The Class People: smileys, people and hearts.
 */
public class People {
	
	/** The Constant DATA. */
	public static final Emojicon[] DATA = new Emojicon[]{
		//faces
		Emojicon.fromCodePoint(0x1F604), // smiling face with open mouth and smiling eyes
		Emojicon.fromCodePoint(0x1F603), // smiling face with open mouth
		Emojicon.fromCodePoint(0x1F600), // grinning face
		Emojicon.fromCodePoint(0x1F60A), // smiling face with smiling eyes
		Emojicon.fromChar('\u263a'), // white smiling face
		Emojicon.fromCodePoint(0x1F609), // winking face
		Emojicon.fromCodePoint(0x1F60D), // smiling face with heart-shaped eyes
		Emojicon.fromCodePoint(0x1F618), // face throwing a kiss
		Emojicon.fromCodePoint(0x1F61A), // kissing face with closed eyes
		Emojicon.fromCodePoint(0x1F617), // kissing face
		Emojicon.fromCodePoint(0x1F61C), // face with stuck-out tongue and winking eye
		Emojicon.fromCodePoint(0x1F61B), // face with stuck-out tongue
		Emojicon.fromCodePoint(0x1F633), // flushed face
		Emojicon.fromCodePoint(0x1F601), // grinning face with smiling eyes
		Emojicon.fromCodePoint(0x1F614), // pensive face
		Emojicon.fromCodePoint(0x1F60C), // relieved face
		Emojicon.fromCodePoint(0x1F612), // unamused face
		Emojicon.fromCodePoint(0x1F61E), // disappointed face
		Emojicon.fromCodePoint(0x1F622), // crying face
		Emojicon.fromCodePoint(0x1F602), // face with tears of joy
		Emojicon.fromCodePoint(0x1F62D), // loudly crying face
		Emojicon.fromCodePoint(0x1F62A), // sleepy face
		Emojicon.fromCodePoint(0x1F630), // face with open mouth and cold sweat
		Emojicon.fromCodePoint(0x1F605), // smiling face with open mouth and cold sweat
		Emojicon.fromCodePoint(0x1F629), // weary face
		Emojicon.fromCodePoint(0x1F628), // fearful face
		Emojicon.fromCodePoint(0x1F631), // face screaming in fear
		Emojicon.fromCodePoint(0x1F620), // angry face
		Emojicon.fromCodePoint(0x1F621), // pouting face
		Emojicon.fromCodePoint(0x1F606), // smiling face with open mouth and tightly-closed eyes
		Emojicon.fromCodePoint(0x1F60B), // face savouring delicious food
		Emojicon.fromCodePoint(0x1F637), // face with medical mask
		Emojicon.fromCodePoint(0x1F60E), // smiling face with sunglasses
		Emojicon.fromCodePoint(0x1F634), // sleeping face
		Emojicon.fromCodePoint(0x1F632), // astonished face
		Emojicon.fromCodePoint(0x1F608), // smiling face with horns
		Emojicon.fromCodePoint(0x1F610), // neutral face
		Emojicon.fromCodePoint(0x1F615), // confused face
		Emojicon.fromCodePoint(0x1F607), // smiling face with halo
		Emojicon.fromCodePoint(0x1F60F), // smirking face
		Emojicon.fromCodePoint(0x1F648), // see-no-evil monkey
		Emojicon.fromCodePoint(0x1F64A), // speak-no-evil monkey
		Emojicon.fromCodePoint(0x1F47B), // ghost
		Emojicon.fromCodePoint(0x1F4A9), // pile of poo
		
		//hands and people
		Emojicon.fromCodePoint(0x1F44D), // thumbs up sign
		Emojicon.fromCodePoint(0x1F44E), // thumbs down sign
		Emojicon.fromCodePoint(0x1F44C), // ok hand sign
		Emojicon.fromChar('\u270c'), // victory hand
		Emojicon.fromCodePoint(0x1F44B), // waving hand sign
		Emojicon.fromCodePoint(0x1F44F), // clapping hands sign
		Emojicon.fromCodePoint(0x1F64F), // person with folded hands
		Emojicon.fromCodePoint(0x1F4AA), // flexed biceps
		Emojicon.fromCodePoint(0x1F476), // baby
		Emojicon.fromCodePoint(0x1F466), // boy
		Emojicon.fromCodePoint(0x1F467), // girl
		Emojicon.fromCodePoint(0x1F468), // man
		Emojicon.fromCodePoint(0x1F469), // woman
		Emojicon.fromCodePoint(0x1F46A), // family
		
		//hearts
		Emojicon.fromChar('\u2764'), // heavy black heart
		Emojicon.fromCodePoint(0x1F494), // broken heart
		Emojicon.fromCodePoint(0x1F495), // two hearts
		Emojicon.fromCodePoint(0x1F496), // sparkling heart
		Emojicon.fromCodePoint(0x1F498), // heart with arrow
		Emojicon.fromCodePoint(0x1F48B) // kiss mark
	};
}
