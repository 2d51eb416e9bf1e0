package com.raldedex.ag.components.emoji;

/**
 * The Class Nature.
 */
public class Nature {
	
	/** The Constant DATA. */
	public static final Emojicon[] DATA = new Emojicon[]{ 		
		//animals
		Emojicon.fromCodePoint(0x1F436), // dog face
		Emojicon.fromCodePoint(0x1F43A), // wolf
		Emojicon.fromCodePoint(0x1F431), // cat face
		Emojicon.fromCodePoint(0x1F42D), // mouse face
		Emojicon.fromCodePoint(0x1F439), // hamster
		Emojicon.fromCodePoint(0x1F430), // rabbit face
		Emojicon.fromCodePoint(0x1F438), // frog
		Emojicon.fromCodePoint(0x1F42F), // tiger face
		Emojicon.fromCodePoint(0x1F428), // koala
		Emojicon.fromCodePoint(0x1F43B), // bear
		Emojicon.fromCodePoint(0x1F437), // pig face
		Emojicon.fromCodePoint(0x1F43D), // pig nose
		Emojicon.fromCodePoint(0x1F42E), // cow face
		Emojicon.fromCodePoint(0x1F417), // boar
		Emojicon.fromCodePoint(0x1F435), // monkey face
		Emojicon.fromCodePoint(0x1F412), // monkey
		Emojicon.fromCodePoint(0x1F434), // horse face
		Emojicon.fromCodePoint(0x1F411), // sheep
		Emojicon.fromCodePoint(0x1F418), // elephant
		Emojicon.fromCodePoint(0x1F43C), // panda
		Emojicon.fromCodePoint(0x1F427), // penguin
		Emojicon.fromCodePoint(0x1F426), // bird
		Emojicon.fromCodePoint(0x1F424), // baby chick
		Emojicon.fromCodePoint(0x1F425), // front-facing chick
		Emojicon.fromCodePoint(0x1F423), // hatching chick
		Emojicon.fromCodePoint(0x1F414), // chicken
		Emojicon.fromCodePoint(0x1F40D), // snake
		Emojicon.fromCodePoint(0x1F422), // turtle
		Emojicon.fromCodePoint(0x1F41B), // bug
		Emojicon.fromCodePoint(0x1F41D), // honey bee
		Emojicon.fromCodePoint(0x1F41C), // ant
		Emojicon.fromCodePoint(0x1F41E), // lady beetle
		Emojicon.fromCodePoint(0x1F40C), // snail
		Emojicon.fromCodePoint(0x1F419), // octopus
		Emojicon.fromCodePoint(0x1F41A), // shell
		Emojicon.fromCodePoint(0x1F420), // tropical fish
		Emojicon.fromCodePoint(0x1F41F), // fish
		Emojicon.fromCodePoint(0x1F42C), // dolphin
		Emojicon.fromCodePoint(0x1F433), // spouting whale
		Emojicon.fromCodePoint(0x1F40B), // whale
		Emojicon.fromCodePoint(0x1F404), // cow
		Emojicon.fromCodePoint(0x1F40F), // ram
		Emojicon.fromCodePoint(0x1F400), // rat
		Emojicon.fromCodePoint(0x1F403), // water buffalo
		Emojicon.fromCodePoint(0x1F405), // tiger
		Emojicon.fromCodePoint(0x1F407), // rabbit
		Emojicon.fromCodePoint(0x1F409), // dragon
		Emojicon.fromCodePoint(0x1F40E), // horse
		Emojicon.fromCodePoint(0x1F410), // goat
		Emojicon.fromCodePoint(0x1F413), // rooster
		Emojicon.fromCodePoint(0x1F415), // dog
		Emojicon.fromCodePoint(0x1F416), // pig
		Emojicon.fromCodePoint(0x1F401), // mouse
		Emojicon.fromCodePoint(0x1F402), // ox
		Emojicon.fromCodePoint(0x1F432), // dragon face
		Emojicon.fromCodePoint(0x1F421), // blowfish
		Emojicon.fromCodePoint(0x1F40A), // crocodile
		Emojicon.fromCodePoint(0x1F42B), // two-humped camel
		Emojicon.fromCodePoint(0x1F42A), // dromedary camel
		Emojicon.fromCodePoint(0x1F406), // leopard
		Emojicon.fromCodePoint(0x1F408), // cat
		Emojicon.fromCodePoint(0x1F429), // poodle
		Emojicon.fromCodePoint(0x1F43E), // paw prints
		
		
		//flowers, plants and trees
		Emojicon.fromCodePoint(0x1F490),
		Emojicon.fromCodePoint(0x1F338),
		Emojicon.fromCodePoint(0x1F337),
		Emojicon.fromCodePoint(0x1F340),
		Emojicon.fromCodePoint(0x1F339),
		Emojicon.fromCodePoint(0x1F33B),
		Emojicon.fromCodePoint(0x1F33A),
		Emojicon.fromCodePoint(0x1F341),
		Emojicon.fromCodePoint(0x1F343),
		Emojicon.fromCodePoint(0x1F342),
		Emojicon.fromCodePoint(0x1F33F),
		Emojicon.fromCodePoint(0x1F33E),
		Emojicon.fromCodePoint(0x1F344),
		Emojicon.fromCodePoint(0x1F335),
		Emojicon.fromCodePoint(0x1F334),
		Emojicon.fromCodePoint(0x1F332),
		Emojicon.fromCodePoint(0x1F333),
		Emojicon.fromCodePoint(0x1F330),
		Emojicon.fromCodePoint(0x1F331),
		Emojicon.fromCodePoint(0x1F33C),
		
		
		//sky, sun and weather
		Emojicon.fromCodePoint(0x1F310),
		Emojicon.fromCodePoint(0x1F31E),
		Emojicon.fromCodePoint(0x1F31D),
		Emojicon.fromCodePoint(0x1F31A),
		Emojicon.fromCodePoint(0x1F311),
		Emojicon.fromCodePoint(0x1F312),
		Emojicon.fromCodePoint(0x1F313),
		Emojicon.fromCodePoint(0x1F314),
		Emojicon.fromCodePoint(0x1F315),
		Emojicon.fromCodePoint(0x1F316),
		Emojicon.fromCodePoint(0x1F317),
		Emojicon.fromCodePoint(0x1F318),
		Emojicon.fromCodePoint(0x1F31C),
		Emojicon.fromCodePoint(0x1F31B),
		Emojicon.fromCodePoint(0x1F319),
		Emojicon.fromCodePoint(0x1F30D),
		Emojicon.fromCodePoint(0x1F30E),
		Emojicon.fromCodePoint(0x1F30F),
		Emojicon.fromCodePoint(0x1F30B),
		Emojicon.fromCodePoint(0x1F30C),
		Emojicon.fromCodePoint(0x1F320),
		Emojicon.fromChar('\u2b50'),
		Emojicon.fromChar('\u2600'),
		Emojicon.fromChar('\u26c5'),
		Emojicon.fromChar('\u2601'),
		Emojicon.fromChar('\u26a1'),
		Emojicon.fromChar('\u2614'),
		Emojicon.fromChar('\u2744'),
		Emojicon.fromChar('\u26c4'),
		Emojicon.fromCodePoint(0x1F300),
		Emojicon.fromCodePoint(0x1F301),
		Emojicon.fromCodePoint(0x1F308),
		Emojicon.fromCodePoint(0x1F30A)
			
	};
}
