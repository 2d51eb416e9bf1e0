package com.raldedex.ag.components.emoji;

/**
 * The Class Places: places and transport.
 */
public class Places {
	
	/** The Constant DATA. */
	public static final Emojicon[] DATA = new Emojicon[]{
		//buildings and places
		Emojicon.fromCodePoint(0x1F3E0), // house building
		Emojicon.fromCodePoint(0x1F3E1), // house with garden
		Emojicon.fromCodePoint(0x1F3EB), // school
		Emojicon.fromCodePoint(0x1F3E2), // office building
		Emojicon.fromCodePoint(0x1F3E5), // hospital
		Emojicon.fromCodePoint(0x1F3E6), // bank
		Emojicon.fromCodePoint(0x1F3E8), // hotel
		Emojicon.fromCodePoint(0x1F3EA), // convenience store
		Emojicon.fromChar('\u26ea'), // church
		Emojicon.fromCodePoint(0x1F3F0), // european castle
		Emojicon.fromCodePoint(0x1F3ED), // factory
		Emojicon.fromChar('\u26fa'), // tent
		Emojicon.fromChar('\u26f2'), // fountain
		Emojicon.fromCodePoint(0x1F5FD), // statue of liberty
		Emojicon.fromCodePoint(0x1F5FB), // mount fuji
		Emojicon.fromCodePoint(0x1F304), // sunrise over mountains
		Emojicon.fromCodePoint(0x1F306), // cityscape at dusk
		Emojicon.fromCodePoint(0x1F309), // bridge at night
		Emojicon.fromCodePoint(0x1F3A1), // ferris wheel
		Emojicon.fromCodePoint(0x1F3A2), // roller coaster
		Emojicon.fromCodePoint(0x1F3AA), // circus tent
		
		//transport
		Emojicon.fromCodePoint(0x1F697), // automobile
		Emojicon.fromCodePoint(0x1F695), // taxi
		Emojicon.fromCodePoint(0x1F68C), // bus
		Emojicon.fromCodePoint(0x1F693), // police car
		Emojicon.fromCodePoint(0x1F691), // ambulance
		Emojicon.fromCodePoint(0x1F692), // fire engine
		Emojicon.fromCodePoint(0x1F69A), // delivery truck
		Emojicon.fromCodePoint(0x1F6B2), // bicycle
		Emojicon.fromCodePoint(0x1F682), // steam locomotive
		Emojicon.fromCodePoint(0x1F686), // train
		Emojicon.fromCodePoint(0x1F687), // metro
		Emojicon.fromCodePoint(0x1F68A), // tram
		Emojicon.fromChar('\u2708'), // airplane
		Emojicon.fromCodePoint(0x1F681), // helicopter
		Emojicon.fromCodePoint(0x1F680), // rocket
		Emojicon.fromCodePoint(0x1F6A2), // ship
		Emojicon.fromChar('\u26f5'), // sailboat
		Emojicon.fromCodePoint(0x1F6A4), // speedboat
		Emojicon.fromChar('\u2693'), // anchor
		
		//road and signs
		Emojicon.fromChar('\u26fd'), // fuel pump
		Emojicon.fromCodePoint(0x1F6A6), // vertical traffic light
		Emojicon.fromCodePoint(0x1F6A7), // construction sign
		Emojicon.fromChar('\u26a0'), // warning sign
		Emojicon.fromCodePoint(0x1F68F), // bus stop
		Emojicon.fromCodePoint(0x1F4CD), // round pushpin
		Emojicon.fromCodePoint(0x1F6A9), // triangular flag on post
		Emojicon.fromCodePoint(0x1F3C1) // chequered flag
	};
}
