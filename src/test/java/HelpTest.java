import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: help steps its pages and lays out the segmented controls page. */
public class HelpTest extends GameDriver {
	@Test
	public void helpStepsPagesAndLaysOutSegments() {
		startToMenu();
		choose(2);
		waitForState(7, 3000);
		press(FIRE);
		assertEquals(1, GameCanvas.menuIndex);
		sleep(300);
		// "0%-1$Keys:&" wraps at y 66, then each "gap%10$text&" line starts at x 10, 17 pixels apart
		int y = 3 * (GameCanvas.screenHeight / 10) + 17 + 4;
		for (int line = 0; line < 5; line++, y += 17) {
			// Text must be found at x 10, and none in x 0 to 8.
			assertTrue("segment " + line, whiteIn(10, y - 2, 20, 12));
			assertFalse("segment " + line + " starts at x 10", whiteIn(0, y - 2, 9, 12));
		}
		press(FIRE);
		press(FIRE);
		waitForState(1, 3000);
	}
}
