/**
 * The game's text table: every text it shows, as UTF-8 bytes.
 * screens holds the texts of each screen, indexed by the game state that loads them.
 */
final class EncodedStrings
{
	// records: a level not played yet
	static final byte[] notPlayedYet = "Not played yet".getBytes();

	// loading label
	static final byte[] loading = "Loading".getBytes();

	// farewell on quitting
	static final byte[] farewell = "Fair winds, sailor!".getBytes();

	// left soft key in play
	static final byte[] pause = "Pause".getBytes();

	// left and right soft keys
	static final byte[][] softKeys = bytes(new String[] {"Select", "Back"});

	// level names
	static final byte[][] levelNames = bytes(new String[] {"The Harbour", "The Docks", "Whale Island", "The Cliffs",
			"Roc's Nest", "Sunken Ruins", "Serpent Caves", "The Old Tower", "Tower Roof", "Giant's Hall"});

	// level descriptions
	static final byte[][] levelDescriptions = bytes(new String[] {"Find your ship at the end of the quay.",
			"Cross the docks and dodge the guards.", "The island moves. Keep to your feet.",
			"Climb the cliffs to the high path.", "The great bird guards its nest. Beat it.",
			"Old stones hide traps. Step with care.", "Snakes lurk in the dark caves.",
			"Climb the tower, floor by floor.", "Wind and spikes on the rooftops.",
			"The giant waits. Win back the treasure."});

	/**
	 * Indexed by game state, so every state from 0 to 18 needs an entry, even an empty one.
	 * Removing or reordering one shifts the texts of every later state. On the help page, each
	 * "gap%10$text&" segment starts a line at x 10, 17 pixels apart, as HelpTest checks.
	 */
	static final byte[][][] screens = {
			// 0 sound prompt
			bytes(new String[] {"Sound?", "Yes", "No"}),
			// 1 main menu
			bytes(new String[] {"Play", "Options", "Help", "About", "Exit"}),
			// 2 game mode
			bytes(new String[] {"Story mode", "Records"}),
			// 3 saved game
			bytes(new String[] {"Story", "New game", "Continue"}),
			// 4 story
			bytes(new String[] {"Story",
					"Simbad the sailor has come home to Basra rich from his voyages. One night thieves take his gold and his ship.",
					"They sail for the islands of the south. Simbad swears to follow them, whatever the sea may hold.",
					"Ten places lie between him and his treasure. Guards, beasts and giants wait on the way."}),
			// 5 briefing
			bytes(new String[] {"Orders", "Orders: Reach the door at the end of each place. Beat the guardian first."}),
			// 6 records
			bytes(new String[] {"Records", "Best score", "Best time"}),
			// 7 help
			bytes(new String[] {"Help",
					"Walk to the door at the end of each level. Where a guardian lives, beat it before the door opens.",
					"0%-1$Keys:&4%10$2 or up: jump, climb&0%10$4 6: walk left, right&0%10$8 or down: crouch&0%10$5 or fire: attack&0%10$Left soft key: pause&",
					"Hearts show your health. A heart heals you, a star keeps you safe and a feather makes you jump higher."}),
			// 8 about
			bytes(new String[] {"About", "Simbad. An action game of the seven seas for MIDP 2.0 phones.",
					"Thank you for playing. Fair winds!"}),
			// 9 options
			bytes(new String[] {"Options", "On", "Off", "Sound", "Normal", "Hard", "Difficulty", "Define keys", "Back"}),
			// 10 define keys
			bytes(new String[] {"Define keys", "Press up", "Press down", "Press left", "Press right", "Press fire"}),
			// 11 level texts
			bytes(new String[] {"Level", "Level complete", "Level failed", "Pause", "Resume", "Restart level", "Help",
					"Options", "Main menu", "Quit", "New best time"}),
			// 12, 13, 14 intro, play and result load none
			new byte[0][], new byte[0][], new byte[0][],
			// 15 summary
			bytes(new String[] {"Summary", "Best score", "Best time"}),
			// 16 pause loads none
			new byte[0][],
			// 17 ending
			bytes(new String[] {"The End",
					"The giant falls and the treasure is Simbad's again. He sails home to Basra, richer and wiser."}),
			// 18 quit
			bytes(new String[] {"Quit?", "Yes", "No"})};

	/**
	 * Turns texts into their UTF-8 bytes (the texts are ASCII)
	 */
	private static byte[][] bytes(String[] texts)
	{
		// One byte array per text, kept in the same order, so each text keeps the index its screen
		// reads it by. An empty input gives an empty result.
		byte[][] result = new byte[texts.length][];
		for (int i = 0; i < texts.length; i++)
			result[i] = texts[i].getBytes();
		return result;
	}
}
