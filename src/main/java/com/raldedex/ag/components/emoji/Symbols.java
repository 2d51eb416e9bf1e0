package com.raldedex.ag.components.emoji;

/**
 * The Class Symbols: symbols and punctuation.
 */
public class Symbols {
	
	/** The Constant DATA. */
	public static final Emojicon[] DATA = new Emojicon[]{
		//arrows
		Emojicon.fromChar('\u2b06'), // upwards black arrow
		Emojicon.fromChar('\u2b07'), // downwards black arrow
		Emojicon.fromChar('\u2b05'), // leftwards black arrow
		Emojicon.fromChar('\u27a1'), // black rightwards arrow
		Emojicon.fromChar('\u2197'), // north east arrow
		Emojicon.fromChar('\u2196'), // north west arrow
		Emojicon.fromChar('\u2198'), // south east arrow
		Emojicon.fromChar('\u2199'), // south west arrow
		Emojicon.fromChar('\u2194'), // left right arrow
		Emojicon.fromChar('\u2195'), // up down arrow
		Emojicon.fromCodePoint(0x1F504), // anticlockwise downwards and upwards open circle arrows
		Emojicon.fromChar('\u21a9'), // leftwards arrow with hook
		Emojicon.fromChar('\u21aa'), // rightwards arrow with hook
		Emojicon.fromCodePoint(0x1F501), // clockwise rightwards and leftwards open circle arrows
		
		//signs
		Emojicon.fromCodePoint(0x1F197), // squared ok
		Emojicon.fromCodePoint(0x1F195), // squared new
		Emojicon.fromCodePoint(0x1F192), // squared cool
		Emojicon.fromCodePoint(0x1F193), // squared free
		Emojicon.fromCodePoint(0x1F198), // squared sos
		Emojicon.fromCodePoint(0x1F4F6), // antenna with bars
		Emojicon.fromCodePoint(0x1F6BB), // restroom
		Emojicon.fromCodePoint(0x1F6BE), // water closet
		Emojicon.fromChar('\u267f'), // wheelchair symbol
		Emojicon.fromCodePoint(0x1F6AD), // no smoking symbol
		Emojicon.fromCodePoint(0x1F6AB), // no entry sign
		Emojicon.fromCodePoint(0x1F51E), // no one under eighteen symbol
		Emojicon.fromCodePoint(0x1F4F5), // no mobile phones
		Emojicon.fromChar('\u26d4'), // no entry
		Emojicon.fromChar('\u267b'), // black universal recycling symbol
		Emojicon.fromCodePoint(0x1F4AF), // hundred points symbol
		Emojicon.fromCodePoint(0x1F4B2), // heavy dollar sign
		
		//punctuation and marks
		Emojicon.fromChar('\u2705'), // white heavy check mark
		Emojicon.fromChar('\u2714'), // heavy check mark
		Emojicon.fromChar('\u274c'), // cross mark
		Emojicon.fromChar('\u2716'), // heavy multiplication x
		Emojicon.fromChar('\u2795'), // heavy plus sign
		Emojicon.fromChar('\u2796'), // heavy minus sign
		Emojicon.fromChar('\u2797'), // heavy division sign
		Emojicon.fromChar('\u203c'), // double exclamation mark
		Emojicon.fromChar('\u2049'), // exclamation question mark
		Emojicon.fromChar('\u2757'), // heavy exclamation mark symbol
		Emojicon.fromChar('\u2753'), // black question mark ornament
		Emojicon.fromChar('\u2b55'), // heavy large circle
		Emojicon.fromChar('\u00a9'), // copyright sign
		Emojicon.fromChar('\u00ae'), // registered sign
		Emojicon.fromChar('\u2122'), // trade mark sign
		Emojicon.fromChar('\u27b0'), // curly loop
		Emojicon.fromChar('\u3030'), // wavy dash
		
		//shapes
		Emojicon.fromCodePoint(0x1F534), // large red circle
		Emojicon.fromCodePoint(0x1F535), // large blue circle
		Emojicon.fromChar('\u26aa'), // medium white circle
		Emojicon.fromChar('\u26ab'), // medium black circle
		Emojicon.fromChar('\u2b1c'), // white large square
		Emojicon.fromChar('\u2b1b'), // black large square
		Emojicon.fromCodePoint(0x1F536), // large orange diamond
		Emojicon.fromCodePoint(0x1F537), // large blue diamond
		Emojicon.fromCodePoint(0x1F53A), // up-pointing red triangle
		Emojicon.fromCodePoint(0x1F53B) // down-pointing red triangle
	};
}
