import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: No returns from the quit prompt; Yes shows the farewell and ends the game loop. */
public class QuitTest extends GameDriver {
	@Test
	public void noReturnsAndYesEndsTheLoop() {
		startToMenu();
		// Left from Play wraps to Exit, which opens the quit prompt.
		press(LEFT);
		press(FIRE);
		waitForState(18, 3000);
		// Right moves from Yes to No.
		press(RIGHT);
		press(FIRE);
		waitForState(1, 3000);
		press(BACK);
		waitForState(18, 3000);
		press(FIRE);
		assertEquals(-1, GameCanvas.state);
		// The farewell is drawn near the bottom of the screen.
		assertTrue("farewell", whiteIn(40, GameCanvas.screenHeight - 42, 96, 12));
		// frameCounter stops changing once the game loop has ended.
		int frame = GameCanvas.frameCounter;
		for (int i = 0; i < 10; i++) {
			sleep(50);
			assertEquals("the loop has ended", frame, GameCanvas.frameCounter);
		}
	}
}
