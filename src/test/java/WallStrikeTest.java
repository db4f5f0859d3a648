import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero strikes while flush against the tall wall behind level 1's start, and the game goes on. */
public class WallStrikeTest extends GameDriver {
	@Test
	public void strikingAgainstAWallLeavesTheGameRunning() {
		startToMenu();
		playNewGame();
		beginPlay();
		// Two and a half seconds of walking left bring the hero flush against the wall.
		hold(LEFT, 2500);
		int wallX = GameCanvas.hero.position.x;
		GameCanvas.instance.keyPressed(FIRE);
		// State 8 is the strike.
		waitFor("the strike", () -> GameCanvas.hero.state == 8, 2000);
		GameCanvas.instance.keyReleased(FIRE);
		sleep(1000);
		hold(RIGHT, 1000);
		// Walking more than 16 past the wall shows the strike left the hero free to move.
		assertTrue("the hero walks away from the wall: " + GameCanvas.hero.position, GameCanvas.hero.position.x > wallX + 16);
	}
}
