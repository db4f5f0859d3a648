import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the options toggle sound and difficulty and lead back to the main menu. */
public class OptionsTest extends GameDriver {
	@Test
	public void optionsToggleSoundAndDifficulty() {
		startToMenu();
		choose(1);
		waitForState(9, 3000);
		assertFalse(GameCanvas.options[0]);
		// Sound starts off because the prompt was answered No. Fire toggles it on.
		press(FIRE);
		assertTrue(GameCanvas.options[0]);
		press(RIGHT);
		press(FIRE);
		assertTrue(GameCanvas.options[1]);
		// Two steps left from Difficulty wrap to index 3, which leads back.
		press(LEFT);
		press(LEFT);
		assertEquals(3, GameCanvas.menuIndex);
		press(FIRE);
		waitForState(1, 3000);
	}
}
