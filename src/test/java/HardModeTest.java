/*
 * Checks that choosing Hard in options changes the background colour, and that a new game then
 * starts with two hearts, no heart sprite, and progress saved only in the hard slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 17: hard mode: its own background, two hearts, the hard object file, progress kept apart. */
public class HardModeTest extends GameDriver {
	@Test
	public void hardModeLoadsTheHardLevel() {
		startToMenu();
		choose(1);
		waitForState(9, 3000);
		int[] pixel = new int[1];
		GameCanvas.backImage.getRGB(pixel, 0, 1, 0, 5, 1, 1);
		assertEquals(136, pixel[0] & 0xFFFFFF);
		// Difficulty is index 1, so one move right and fire toggles it.
		press(RIGHT);
		press(FIRE);
		sleep(200);
		GameCanvas.backImage.getRGB(pixel, 0, 1, 0, 5, 1, 1);
		assertEquals(12321913, pixel[0] & 0xFFFFFF);
		press(BACK);
		waitForState(1, 3000);
		playNewGame();
		waitForIntro();
		assertEquals(2, GameCanvas.hero.health);
		assertNull("mh1.bin has no heart to pick up", sprite(8));
		// savedLevelHard 0 means level 1 is saved; the normal savedLevel stays -1.
		assertEquals(0, GameCanvas.savedLevelHard);
		assertEquals(-1, GameCanvas.savedLevel);

	}
}
