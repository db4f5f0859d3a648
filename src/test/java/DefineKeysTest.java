/*
 * Opens options, enters key definition, binds five digit keys and checks that a key already bound
 * is refused, then steers the menus with the new keys only.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: five new keys, a key already bound refused; the new keys then drive the menus. */
public class DefineKeysTest extends GameDriver {
	@Test
	public void newKeysAreBoundAndDriveTheMenus() {
		startToMenu();
		choose(1);
		waitForState(9, 3000);
		// In the options list of Sound, Difficulty, Define keys and Back, two moves right reach
		// Define keys at index 2.
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitForState(10, 3000);
		assertEquals("Press up", label(1));
		// The second '1' is refused because up already holds it, so the prompt stays at index 1,
		// "Press down".
		press('1');
		press('1');
		assertEquals("a bound key is refused", 1, GameCanvas.menuIndex);
		press('3');
		press('7');
		press('9');
		press('0');
		waitForState(9, 3000);
		assertEquals('1', GameCanvas.keyCodeUp);
		assertEquals('3', GameCanvas.keyCodeDown);
		assertEquals('7', GameCanvas.keyCodeLeft);
		assertEquals('9', GameCanvas.keyCodeRight);
		assertEquals('0', GameCanvas.keyCodeFire);

		// From index 0 the new left key '7' wraps to Back at 3, and the new fire key '0' selects
		// it.
		press(RIGHT);
		assertEquals("the old right key is no longer bound", 0, GameCanvas.menuIndex);
		press('7');
		assertEquals(3, GameCanvas.menuIndex);
		press('0');
		waitForState(1, 3000);
		press('9');
		assertEquals(1, GameCanvas.menuIndex);
	}
}
