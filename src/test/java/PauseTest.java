/*
 * Pauses play with the left soft key and again through hideNotify, walks the pause menu to options
 * and back, and leaves to the main menu. It then sends the host's pause and resume to the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 13: the pause menu, from the soft key or the host hiding the canvas: resume, options, main menu; the host's resume. */
public class PauseTest extends GameDriver {
	@Test
	public void pauseResumesAndReturnsToTheMainMenu() throws Exception {
		startToMenu();
		playNewGame();
		beginPlay();
		// SELECT is held, not pressed, because play reads keys while they are held.
		hold(SELECT, 200);
		waitForState(16, 3000);
		assertEquals("Resume", GameCanvas.levelTexts.elementAt(4));
		press(FIRE);
		waitForState(13, 3000);

		GameCanvas.instance.hideNotify();
		waitForState(16, 3000);
		// Three moves left from Resume reach Options.
		press(LEFT);
		press(LEFT);
		press(LEFT);
		press(FIRE);
		waitForState(9, 3000);
		press(RIGHT);
		assertEquals("difficulty is skipped in a level", 2, GameCanvas.menuIndex);
		press(BACK);
		waitForState(16, 3000);
		press(LEFT);
		press(LEFT);
		press(FIRE);
		waitForState(1, 3000);
		// Leaving for the main menu drops the loaded level.
		assertNull(GameCanvas.level);

		GameCanvas game = GameCanvas.instance;
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// Pausing and restarting through MicroEmulator's MIDlet access must not create a second
		// GameCanvas.
		host.pauseApp();
		host.startApp();
		assertSame("the host's resume keeps the running game", game, GameCanvas.instance);
	}
}
