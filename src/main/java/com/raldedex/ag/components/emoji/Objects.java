package com.raldedex.ag.components.emoji;

/**
 * The Class Objects: objects, food and sports.
 */
public class Objects {
	
	/** The Constant DATA. */
	public static final Emojicon[] DATA = new Emojicon[]{
		//celebration
		Emojicon.fromCodePoint(0x1F381), // wrapped present
		Emojicon.fromCodePoint(0x1F382), // birthday cake
		Emojicon.fromCodePoint(0x1F389), // party popper
		Emojicon.fromCodePoint(0x1F388), // balloon
		Emojicon.fromCodePoint(0x1F384), // christmas tree
		Emojicon.fromCodePoint(0x1F383), // jack-o-lantern
		Emojicon.fromCodePoint(0x1F386), // fireworks
		Emojicon.fromCodePoint(0x1F393), // graduation cap
		
		//devices and tools
		Emojicon.fromCodePoint(0x1F4F1), // mobile phone
		Emojicon.fromChar('\u260e'), // black telephone
		Emojicon.fromCodePoint(0x1F4BB), // personal computer
		Emojicon.fromCodePoint(0x1F4F7), // camera
		Emojicon.fromCodePoint(0x1F3A5), // movie camera
		Emojicon.fromCodePoint(0x1F4FA), // television
		Emojicon.fromCodePoint(0x1F4FB), // radio
		Emojicon.fromCodePoint(0x1F514), // bell
		Emojicon.fromChar('\u23f0'), // alarm clock
		Emojicon.fromChar('\u231a'), // watch
		Emojicon.fromCodePoint(0x1F511), // key
		Emojicon.fromCodePoint(0x1F512), // lock
		Emojicon.fromCodePoint(0x1F4A1), // electric light bulb
		Emojicon.fromCodePoint(0x1F50B), // battery
		Emojicon.fromCodePoint(0x1F528), // hammer
		Emojicon.fromCodePoint(0x1F527), // wrench
		Emojicon.fromCodePoint(0x1F4B0), // money bag
		Emojicon.fromChar('\u2709'), // envelope
		Emojicon.fromCodePoint(0x1F4E6), // package
		Emojicon.fromCodePoint(0x1F4DD), // memo
		Emojicon.fromCodePoint(0x1F4C5), // calendar
		Emojicon.fromCodePoint(0x1F4CE), // paperclip
		Emojicon.fromChar('\u2702'), // black scissors
		Emojicon.fromCodePoint(0x1F4DA), // books
		
		//music and sports
		Emojicon.fromCodePoint(0x1F3B5), // musical note
		Emojicon.fromCodePoint(0x1F3A4), // microphone
		Emojicon.fromCodePoint(0x1F3A7), // headphone
		Emojicon.fromCodePoint(0x1F3B8), // guitar
		Emojicon.fromCodePoint(0x1F3AE), // video game
		Emojicon.fromCodePoint(0x1F3B2), // game die
		Emojicon.fromChar('\u26bd'), // soccer ball
		Emojicon.fromCodePoint(0x1F3C0), // basketball and hoop
		Emojicon.fromCodePoint(0x1F3BE), // tennis racquet and ball
		Emojicon.fromCodePoint(0x1F3C6), // trophy
		
		//food and drink
		Emojicon.fromChar('\u2615'), // hot beverage
		Emojicon.fromCodePoint(0x1F37A), // beer mug
		Emojicon.fromCodePoint(0x1F377), // wine glass
		Emojicon.fromCodePoint(0x1F355), // slice of pizza
		Emojicon.fromCodePoint(0x1F354), // hamburger
		Emojicon.fromCodePoint(0x1F35F), // french fries
		Emojicon.fromCodePoint(0x1F363), // sushi
		Emojicon.fromCodePoint(0x1F366), // soft ice cream
		Emojicon.fromCodePoint(0x1F36B), // chocolate bar
		Emojicon.fromCodePoint(0x1F34E), // red apple
		Emojicon.fromCodePoint(0x1F34C), // banana
		Emojicon.fromCodePoint(0x1F353) // strawberry
	};
}
