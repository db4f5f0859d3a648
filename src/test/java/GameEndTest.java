import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: after level 10, the ending, then the about pages, then the main menu. */
public class GameEndTest extends GameDriver {
	@Test
	public void finishingLevelTenShowsTheEndingAndTheAboutPages() {
		startToMenu();
		// a saved game that has reached level 10
		GameCanvas.savedLevel = 0;
		GameCanvas.reachedLevel = 10;
		toSavedGamePrompt();
		press(FIRE);
		beginPlay();
		assertEquals(10, GameCanvas.levelIndex);
		Enemy boss = GameCanvas.boss;
		assertEquals(7, boss.kind);
		// the hero's blows, all at once while the giant rests
		waitFor("the giant to fall", () -> {
			// Damage is set only while the giant is in state 0.
			if (boss.state == 0)
				boss.pendingDamage = boss.health;
			return boss.health <= 0;
		}, 40000);
		walkRight(60000);
		waitForState(14, 3000);
		assertEquals(1, GameCanvas.checkLevelEnd());
		assertEquals(500, GameCanvas.score);
		press(FIRE);
		waitForState(15, 3000);
		waitFor("the summary", () -> GameCanvas.stateTimer > 4, 3000);
		press(FIRE);
		waitFor("the ending", () -> GameCanvas.state == 17 && GameCanvas.stateTimer > 4, 5000);
		assertEquals("The End", label(0));
		// Finishing level 10 raises reachedLevel to 11, past the last level.
		assertEquals(11, GameCanvas.reachedLevel);
		press(FIRE);
		waitForState(8, 3000);
		// Two fires step through the two about pages and leave for the main menu.
		press(FIRE);
		press(FIRE);
		waitForState(1, 3000);
	}
}
