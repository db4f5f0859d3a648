import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the hero walks into level 1's exit; "complete" waits for fire, then the summary and level 2. */
public class LevelEndTest extends GameDriver {
	@Test
	public void exitLeadsThroughTheSummaryToLevelTwo() {
		startToMenu();
		playNewGame();
		beginPlay();
		// A blow struck in play, later checked not to pass the result screen.
		hold(FIRE, 100);
		walkRight(40000);
		waitForState(14, 3000);
		assertEquals(1, GameCanvas.checkLevelEnd());
		assertEquals("Level complete", GameCanvas.levelTexts.elementAt(1));
		assertTrue("the new best time shows", whiteIn(0, GameCanvas.screenHeight - 17, GameCanvas.screenWidth, 12));
		Enemy exit = GameCanvas.sprites[GameCanvas.sprites.length - 2];
		// The hero's top is 32 above the exit's y, and his centre is within 6 of the exit's x.
		waitFor("the hero to walk into the exit", () -> Math.abs(GameCanvas.hero.position.y - (exit.position.y - 32)) <= 3
				&& Math.abs(GameCanvas.hero.position.x + GameCanvas.hero.size.x / 2 - exit.position.x) <= 6, 3000);
		assertEquals("a blow struck in play does not pass the result", 14, GameCanvas.state);
		// On a slower phone the exit finishes opening while the result shows
		waitFor("the exit to finish opening", () -> {
			exit.cycleDone = 1;
			return exit.state == -1;
		}, 3000);
		// The elapsed seconds become level 1's best time (index 0), along with the score.
		int seconds = GameCanvas.elapsedTime;
		press(FIRE);
		waitForState(15, 3000);
		assertEquals(seconds, GameCanvas.bestTimes[0]);
		assertEquals(GameCanvas.score, GameCanvas.bestScores[0]);
		waitFor("the summary", () -> GameCanvas.stateTimer > 4, 3000);
		press(FIRE);
		waitForIntro();
		assertEquals(2, GameCanvas.levelIndex);
		// Completing level 1 raises reachedLevel to 2.
		assertEquals(2, GameCanvas.reachedLevel);
	}
}
