import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts Simbad in MicroEmulator as the host does (headless, in this JVM) and drives it with key presses.
 */
abstract class GameDriver {
	/**
	 * Negative codes stand for the arrows, fire and the two soft keys. Digit keys are pressed as
	 * their characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

	/** Starts the MIDlet and waits for the sound prompt. */
	static void startGame() {
		// Runs on the system class loader in this JVM, so tests read and set GameCanvas's static
		// fields directly.
		Headless.main(new String[] {"--usesystemclassloader", "Simbad"});
		// Waits a few stateTimer ticks so the prompt takes keys.
		waitFor("the sound prompt", () -> GameCanvas.state == 0 && GameCanvas.stateTimer > 7, 20000);
	}

	/** Starts the game and answers the sound prompt with No, reaching the main menu. */
	static void startToMenu() {
		startGame();
		press(FIRE);
		// menuLabels being set shows the menu texts have loaded, not only that the state changed.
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
		// stateTimer > 1 waits past the state's first ticks, so its labels are loaded before tests
		// read them.
		waitFor("state " + state, () -> GameCanvas.state == state && GameCanvas.stateTimer > 1, timeoutMillis);
	}

	/** Waits for a level's intro to end: the door has opened, the hero has landed and the description shows. */
	static void waitForIntro() {
		waitFor("the level intro", () -> GameCanvas.state == 12 && GameCanvas.stateTimer > 1 && GameCanvas.menuIndex == 0, 40000);
	}

	/**
	 * Presses and releases a key once the game has taken the keys before it (it reads one a frame), then
	 * waits until the game has taken it (play takes keys as they are held).
	 */
	static void press(int key) {
		// keyQueueSize < 0 means the queue is empty. In play (state 13) keys are read as held, so
		// there is no queue to wait on.
		BooleanSupplier taken = () -> GameCanvas.keyQueueSize < 0 || GameCanvas.state == 13;
		waitFor("the key queue to empty", taken, 5000);
		GameCanvas.instance.keyPressed(key);
		GameCanvas.instance.keyReleased(key);
		waitFor("key " + key + " to be taken", taken, 5000);
		// The pause lets the game act on the key before the next press or assertion.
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
		// The main menu cycles, so entry n is n presses right of the first entry.
		for (int i = 0; i < entry; i++)
			press(RIGHT);
		press(FIRE);
	}

	/** From the main menu, starts a new game: story mode, the story pages, then the briefing starts level 1. */
	static void playNewGame() {
		press(FIRE);
		waitForState(2, 3000);
		press(FIRE);
		waitForState(4, 3000);
		// Starts at 1 because label 0 is the screen title. The four story labels take three
		// presses.
		for (int page = 1; page < GameCanvas.menuLabels.size(); page++)
			press(FIRE);
		waitForState(5, 3000);
		press(FIRE);
	}

	/** From the main menu, with a saved game: Play, story mode, up to the new game or continue prompt. */
	static void toSavedGamePrompt() {
		press(FIRE);
		waitForState(2, 3000);
		press(FIRE);
		waitForState(3, 3000);
	}

	/** Loads level n's map and its object file ("/m" or "/mh" and n) as the level loading state does. */
	static void loadLevelFiles(int n, String objects) throws Exception {
		// A fresh map each time, so nothing of an earlier level stays.
		GameCanvas.level = new TileMap(5, 0, 0, 0, 0);
		GameCanvas.level.load("/l" + n + ".bin");
		// The object file loads in four sections, in this order.
		for (int section = 1; section <= 4; section++)
			GameCanvas.loadLevel(objects + n + ".bin", section);
	}

	/** Ends a level's intro with fire and waits for play. */
	static void beginPlay() {
		waitForIntro();
		press(FIRE);
		waitForState(13, 3000);
	}

	/** Holds right until the level ends, jumping where a wall stops the hero. */
	static void walkRight(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// still counts polls at an unchanged x. After five polls (about half a second) the hero is
		// taken as stopped by a wall and jumps.
		int lastX = -1, still = 0;
		GameCanvas.instance.keyPressed(RIGHT);
		while (GameCanvas.state == 13) {
			if (System.currentTimeMillis() > end)
				fail("the hero did not reach the exit: " + GameCanvas.hero.position);
			sleep(90);
			int x = GameCanvas.hero.position.x;
			still = x == lastX ? still + 1 : 0;
			lastX = x;
			if (still > 4) {
				GameCanvas.instance.keyReleased(RIGHT);
				sleep(200);
				hold(UP, 200);
				sleep(900);
				GameCanvas.instance.keyPressed(RIGHT);
				still = 0;
			}
		}
		GameCanvas.instance.keyReleased(RIGHT);
	}

	/** The first loaded sprite of a kind, or null. */
	static Enemy sprite(int kind) {
		for (int i = 0; i < GameCanvas.sprites.length; i++)
			if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].kind == kind)
				return GameCanvas.sprites[i];
		return null;
	}

	/** Label the current screen shows at the given index. */
	static String label(int index) {
		return (String) GameCanvas.menuLabels.elementAt(index);
	}

	/** Whether the screen buffer holds near white (text) pixels in the given area. */
	static boolean whiteIn(int x, int y, int width, int height) {
		int[] rgb = new int[width * height];
		// getRGB fills rgb row by row, with width as the scan length.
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
			// Rethrowing keeps an interrupted wait from passing unnoticed as a short sleep.
			throw new RuntimeException(e);
		}
	}
}
