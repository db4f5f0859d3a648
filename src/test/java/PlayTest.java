import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: Play leads through the story and briefing to level 1; with a saved game, Continue resumes it. */
public class PlayTest extends GameDriver {
	@Test
	public void storyLeadsToLevelOneAndContinueResumesIt() {
		startToMenu();
		playNewGame();
		waitForIntro();
		assertEquals(1, GameCanvas.levelIndex);
		// savedLevel counts levels from 0, so level 1 is saved as 0.
		assertEquals("the game is saved at level 1", 0, GameCanvas.savedLevel);

		beginPlay();
		hold(SELECT, 200);
		waitForState(16, 3000);
		press(LEFT);
		press(LEFT);
		press(FIRE);
		waitForState(1, 3000);
		toSavedGamePrompt();
		assertEquals("Continue", label(2));
		// The prompt opens on Continue: menuIndex 1, which is label 2.
		assertEquals(1, GameCanvas.menuIndex);
		press(FIRE);
		waitForIntro();
		assertEquals(GameCanvas.reachedLevel, GameCanvas.levelIndex);
	}
}
