import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: a hero who dies sees "failed", then the level loads again. */
public class DeathTest extends GameDriver {
	@Test
	public void deathShowsFailedAndReloadsTheLevel() {
		startToMenu();
		playNewGame();
		beginPlay();
		// a blow worth all the hero's hearts, as an enemy's hit lands
		GameCanvas.hero.pendingDamage = 3;
		waitFor("the hero's death", () -> GameCanvas.state == 14, 10000);
		// checkLevelEnd gives 0 for a failed level and 1 for a completed one.
		assertEquals(0, GameCanvas.checkLevelEnd());
		assertEquals("Level failed", GameCanvas.levelTexts.elementAt(2));
		press(FIRE);
		waitForIntro();
		assertEquals(1, GameCanvas.levelIndex);
		// Loading the level again gives the hero back his three hearts.
		assertEquals(3, GameCanvas.hero.health);
	}
}
