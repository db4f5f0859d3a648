/*
 * Seeds level 1's best score and time, opens Records, and checks by white pixels that level 1
 * shows its score and level 2 shows "not played". Replaying level 1 then returns to Records,
 * keeping the higher score of 300 and lowering the best time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: records show each level's best or "not played"; a played level replays, then back to the records. */
public class RecordsTest extends GameDriver {
	@Test
	public void playedLevelShowsItsBestAndReplays() {
		startToMenu();
		// level 1 played in an earlier session
		GameCanvas.bestScores[0] = 300;
		GameCanvas.bestTimes[0] = 99;
		press(FIRE);
		waitForState(2, 3000);
		press(RIGHT);
		press(FIRE);
		waitForState(6, 3000);
		// The rows sit at tenths of the screen height: the score near 8/10 and the not-played
		// label near 6/10.
		int scoreLine = 8 * (GameCanvas.screenHeight / 10) + 2;
		int notPlayedLine = 6 * (GameCanvas.screenHeight / 10) - 2;
		sleep(200);
		assertTrue("best score", whiteIn(0, scoreLine, GameCanvas.screenWidth, 12));
		press(RIGHT);
		assertFalse("no best score for level 2", whiteIn(0, scoreLine, GameCanvas.screenWidth, 12));
		assertTrue("not played", whiteIn(0, notPlayedLine, GameCanvas.screenWidth, 12));
		press(FIRE);
		// Fire on level 2, never played, leaves the records screen, state 6, showing.
		assertEquals("an unplayed level cannot be chosen", 6, GameCanvas.state);

		press(LEFT);
		press(FIRE);
		waitForState(5, 3000);
		press(FIRE);
		beginPlay();
		assertEquals(1, GameCanvas.levelIndex);
		walkRight(40000);
		waitForState(14, 3000);
		// From a replay, fire on the result returns to Records, not to the summary.
		press(FIRE);
		waitForState(6, 3000);
		assertEquals(300, GameCanvas.bestScores[0]);
		assertTrue(GameCanvas.bestTimes[0] < 99);
	}
}
