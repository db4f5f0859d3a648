import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start-up screens end in the sound prompt, whose answer sets the sound option. */
public class StartUpTest extends GameDriver {
	@Test
	public void soundPromptSetsTheOptionAndLeadsToTheMainMenu() {
		startGame();
		assertEquals("Sound?", label(0));
		// The prompt starts on No (index 1). Left moves to Yes, and fire turns sound on.
		assertEquals(1, GameCanvas.menuIndex);
		press(LEFT);
		assertEquals(0, GameCanvas.menuIndex);
		press(FIRE);
		waitForState(1, 3000);
		assertTrue(GameCanvas.options[0]);
		assertEquals("Play", label(0));
	}
}
