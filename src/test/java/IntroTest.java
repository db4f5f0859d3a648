import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the start door opens at the hero (fire skips it), the hero lands, and fire starts play. */
public class IntroTest extends GameDriver {
	@Test
	public void fireSkipsTheDoorAndStartsPlay() {
		startToMenu();
		playNewGame();
		waitFor("the start door to open", () -> GameCanvas.state == 12 && GameCanvas.stateTimer > 2, 10000);
		// The start door is the last sprite.
		Enemy door = GameCanvas.sprites[GameCanvas.sprites.length - 1];
		assertEquals("the door opens at the hero", 1, door.state);
		// A timer below 3000 shows the door is still opening when fire arrives.
		assertTrue(door.timer < 3000);
		press(FIRE);
		// Fire ends the door at once instead of waiting for it to open.
		assertEquals(-1, door.state);
		waitForIntro();
		assertEquals("the hero has landed", 1, GameCanvas.hero.state);
		press(FIRE);
		waitForState(13, 3000);
	}
}
