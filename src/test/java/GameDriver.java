import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts Simbad in MicroEmulator as the host does (headless, in this JVM) and drives it with key presses.
 */
abstract class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

	/** Starts the MIDlet and waits for the sound prompt. */
	static void startGame() {
		Headless.main(new String[] {"--usesystemclassloader", "Simbad"});
		waitFor("the sound prompt", () -> GameCanvas.state == 0 && GameCanvas.stateTimer > 7, 20000);
	}

	/** Starts the game and answers the sound prompt with No, reaching the main menu. */
	static void startToMenu() {
		startGame();
		press(FIRE);
		waitFor("the main menu", () -> GameCanvas.state == 1 && GameCanvas.menuLabels != null, 5000);
	}

	/** Waits until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
			sleep(20);
		}
	}

	/** Waits for the given state. */
	static void waitForState(int state, long timeoutMillis) {
		waitFor("state " + state, () -> GameCanvas.state == state && GameCanvas.stateTimer > 1, timeoutMillis);
	}

	/** Presses and releases a key, then waits until the game has taken it. */
	static void press(int key) {
		GameCanvas.instance.keyPressed(key);
		GameCanvas.instance.keyReleased(key);
		waitFor("key " + key + " to be taken", () -> GameCanvas.keyQueueSize < 0, 5000);
		sleep(200);
	}

	/** Holds a key down for a while, as in play. */
	static void hold(int key, long millis) {
		GameCanvas.instance.keyPressed(key);
		sleep(millis);
		GameCanvas.instance.keyReleased(key);
		sleep(100);
	}

	/** From the main menu, moves right to an entry and selects it. */
	static void choose(int entry) {
		for (int i = 0; i < entry; i++)
			press(RIGHT);
		press(FIRE);
	}

	/** Label the current screen shows at the given index. */
	static String label(int index) {
		return (String) GameCanvas.menuLabels.elementAt(index);
	}

	/** Whether the screen buffer holds near white (text) pixels in the given area. */
	static boolean whiteIn(int x, int y, int width, int height) {
		int[] rgb = new int[width * height];
		GameCanvas.backImage.getRGB(rgb, 0, width, x, y, width, height);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xE0E0E0) == 0xE0E0E0)
				return true;
		return false;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
