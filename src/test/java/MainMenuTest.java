import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the main menu cycles its entries, back asks to quit, and the idle title waits for a key. */
public class MainMenuTest extends GameDriver {
	@Test
	public void menuCyclesAndBackOpensTheQuitPrompt() {
		startToMenu();
		// Entries cycle, so left from Play reaches Exit at index 4.
		press(LEFT);
		assertEquals(4, GameCanvas.menuIndex);
		press(RIGHT);
		assertEquals(0, GameCanvas.menuIndex);
		// Both keys are pressed within one frame. The queue takes them in turn, so right then left
		// returns to 0.
		GameCanvas.instance.keyPressed(RIGHT);
		GameCanvas.instance.keyPressed(LEFT);
		waitFor("both keys to be taken", () -> GameCanvas.keyQueueSize < 0, 3000);
		sleep(200);
		assertEquals("keys pressed within one frame are taken in turn", 0, GameCanvas.menuIndex);
		press(BACK);
		waitForState(18, 3000);
		press(BACK);
		waitForState(1, 3000);

		// After 80 idle ticks the title shows, and the first key only wakes it.
		waitFor("the idle title", () -> GameCanvas.stateTimer >= 80, 15000);
		press(RIGHT);
		assertEquals("a key only wakes the idle title", 0, GameCanvas.menuIndex);
		press(RIGHT);
		assertEquals(1, GameCanvas.menuIndex);
	}
}
