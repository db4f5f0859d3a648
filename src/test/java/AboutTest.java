import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: about steps its pages back to the main menu. */
public class AboutTest extends GameDriver {
	@Test
	public void aboutStepsItsPages() {
		startToMenu();
		// About is the fourth main menu entry, three steps right of Play.
		choose(3);
		waitForState(8, 3000);
		assertEquals("About", label(0));
		// The first fire turns to the second page. The second fire leaves for the main menu.
		press(FIRE);
		assertEquals(1, GameCanvas.menuIndex);
		press(FIRE);
		waitForState(1, 3000);
	}
}
