/*
 * Sets sound on, hard difficulty and five new keys through the menus, then starts a hard game with
 * the new fire key. Calling initGame afterwards must read back the options, a best score, hard
 * progress and every key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: options, records, progress and keys that the game writes are read back by initGame. */
public class PersistenceTest extends GameDriver {
	@Test
	public void savedDataIsReadBack() {
		startGame();
		// Left then fire answers Yes to the sound prompt.
		press(LEFT);
		press(FIRE);
		waitForState(1, 3000);
		choose(1);
		waitForState(9, 3000);
		// Right and fire toggle Hard; right and fire again open Define keys.
		press(RIGHT);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		waitForState(10, 3000);
		for (char key : "13790".toCharArray())
			press(key);
		waitForState(9, 3000);
		press('7');
		press('0');
		waitForState(1, 3000);
		// a best score earned in an earlier game
		GameCanvas.bestScoresHard[2] = 777;
		press('0');
		waitForState(2, 3000);
		press('0');
		waitForState(4, 3000);
		for (int page = 1; page < GameCanvas.menuLabels.size(); page++)
			press('0');
		waitForState(5, 3000);
		press('0');
		waitForIntro();

		// initGame reloads the stored data into the same static fields the asserts read.
		GameCanvas.initGame();
		assertTrue(GameCanvas.options[0]);
		assertTrue(GameCanvas.options[1]);
		assertEquals(777, GameCanvas.bestScoresHard[2]);
		assertEquals(0, GameCanvas.savedLevelHard);
		assertEquals(1, GameCanvas.reachedLevelHard);
		assertEquals(-1, GameCanvas.savedLevel);
		assertEquals('1', GameCanvas.keyCodeUp);
		assertEquals('3', GameCanvas.keyCodeDown);
		assertEquals('7', GameCanvas.keyCodeLeft);
		assertEquals('9', GameCanvas.keyCodeRight);
		assertEquals('0', GameCanvas.keyCodeFire);
	}
}
