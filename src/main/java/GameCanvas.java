/*
 * Runs a MIDP game on a full-screen canvas. A thread entering run() paces frames to at least 90
 * ms, and on each frame updateAndDraw advances a byte-coded state machine (splash, menus, level
 * loading, intro, play, result, pause, quit) and draws into an off-screen image; paint then copies
 * that image to the screen and lays sprites and soft-key labels over it. Nearly all state is held
 * in static fields shared by the loop thread, the key callbacks and paint. keyPressed translates
 * keys into a four-slot queue that pollKey drains, while pendingKey holds the key currently down
 * during play. A level is built over several frames: state 11 creates a TileMap, loadLevel reads
 * the level file in four sections into the sprites array (hero first, two marker sprites last),
 * and saveRecords rewrites the record store in four matching sections. setState drops the menu
 * strings and the selection, so each state reloads its strings from EncodedStrings on its first
 * frame and redraws only when dirty is set.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Main game engine: state machine, rendering, menus, and level management.
 * Implements {@link Runnable} for the game loop and {@link PlayerListener} for MIDI playback.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
	// ======================== Resource Slots ========================
	private static final int TOTAL_RESOURCES = 34;

	// ======================== Engine Singletons ========================
	static Random random = null;
	/**
	 * Opened and closed around each load or save; saveRecords(4) closes it when the section-4
	 * write is done.
	 */
	static RecordStore recordStore = null;
	/**
	 * Set by the constructor so that static code can register this canvas as the listener of each
	 * new music player.
	 */
	static GameCanvas instance;
	/**
	 * run() calls destroyApp on it once the state machine reaches -1.
	 */
	static Simbad midlet;

	// ======================== Best Scores ========================
	static boolean[] options;
	/**
	 * One entry per level, indexed by levelIndex - 1; -1 marks a level never finished, and state 6
	 * lets only levels with a value other than -1 be picked.
	 */
	static short[] bestScores;
	/**
	 * Seconds per level, starting at 999 so that the first recorded run is always lower and
	 * replaces it.
	 */
	static short[] bestTimes;
	/**
	 * Counts the non -1 scores found by loadRecords; state 3 resets it to 0 when a new run is
	 * started.
	 */
	static byte scoreCount;
	static short[] bestScoresHard;
	static short[] bestTimesHard;
	static byte scoreCountHard;

	// ======================== Level Progress ========================
	static byte savedLevel;
	/**
	 * Next level number (1-based) for a run in progression mode; the continue path caps it at 10
	 * before using it as levelIndex.
	 */
	static byte reachedLevel;
	/**
	 * -1 means no saved run for hard mode; state 2 goes to the continue prompt only when this, or
	 * savedLevel in normal mode, differs from -1.
	 */
	static byte savedLevelHard;
	static byte reachedLevelHard;
	/**
	 * Carried into savedLevel or savedLevelHard when state 15 advances to the next level.
	 */
	static byte pendingLevel;

	// ======================== Resource Pool ========================
	static Image[] images;

	// ======================== Rendering State ========================
	static Point cameraPoint;
	/**
	 * Holds the camera position from before the latest setCamera call.
	 */
	static Point previousCameraPoint;
	static Graphics backGraphics = null;
	static Image backImage;
	static Graphics bufferGraphics = null;
	static Image bufferImage;
	/**
	 * run() flips this between 0 and 1 on each frame.
	 */
	static byte frameCounter = 0;
	/**
	 * When false, updateAndDraw still advances state but gets renderFrame false, and run() skips
	 * repaint.
	 */
	static boolean renderEnabled = true;
	static int screenWidth;
	static int screenHeight;

	// ======================== Key Queue ========================
	static int pendingKey;
	/**
	 * Four pending key codes filled by keyPressed on the UI thread and drained by pollKey on the
	 * loop thread, both locked on the class.
	 */
	static int[] keyQueue;
	/**
	 * Index of the newest queued key: -1 when empty, 3 when full.
	 */
	static int keyQueueSize;

	// ======================== Audio ========================
	static Player musicPlayer;
	/**
	 * Track id of the current player, -1 before any track has played.
	 */
	static byte currentMusic = -1;
	/**
	 * Set to 1 while track 9, 10 or 11 is playing; playSfx starts nothing else until playerUpdate
	 * clears it at end of media.
	 */
	static byte levelMusicPlaying = 0;

	// ======================== State Machine ========================
	static byte state;
	/**
	 * Only one level deep: returnToPrevious swaps back to it, and setState overwrites it on each
	 * change.
	 */
	static byte previousState;
	/**
	 * Set when the screen must be redrawn; most states draw only when both renderFrame and dirty
	 * are true and clear it first.
	 */
	static boolean dirty = true;
	/**
	 * Frames since the last setState; updateAndDraw raises it only up to 10, and states 1, 12, 14
	 * and 17 raise it further themselves once it reaches 10.
	 */
	static short stateTimer = 0;
	/**
	 * Current menu selection; state 12 also uses it as a phase (-1 before the description panel, 1
	 * to draw it once, 0 after that).
	 */
	static byte menuIndex = 0;
	/**
	 * 1 for a run that moves from level to level (result goes on to state 15), 0 for a single
	 * level picked from the records screen (result goes back to state 6).
	 */
	static byte selectedMode;
	static Vector menuLabels;
	/**
	 * Loaded once in state 11 and never cleared by setState, so states 14 and 16 can index into it
	 * after the menu strings are dropped.
	 */
	static Vector levelTexts = null;

	// ======================== Game Data ========================
	static String levelName = "";
	/**
	 * 1-based level number from 1 to 10; it names the /l, /m and /mh files and picks
	 * EncodedStrings.levelNames[levelIndex - 1].
	 */
	static byte levelIndex;
	static TileMap level;
	/**
	 * Built by loadLevel: slot 0 is the hero, then the enemies and bosses in file order, and the
	 * last two slots hold the goal marker and the marker at the hero's start, which paint and
	 * updateAndDraw read as length-2 and length-1.
	 */
	static Enemy[] sprites;
	static Enemy hero;
	/**
	 * Set by loadLevel when a type 6 or type 7 entry exists; checkLevelEnd sets it back to null
	 * once its state is -1, which enables the goal.
	 */
	static Enemy boss;
	/**
	 * Read from section 4 of the level file; checkLevelEnd compares the hero's distance to it.
	 */
	static Point goalPoint;
	/**
	 * Seconds spent in state 13, counted by run() and compared against the best times.
	 */
	static short elapsedTime;
	/**
	 * Reset to 0 when play starts in state 12 and compared against bestScores at the result
	 * screen.
	 */
	static short score;

	// ======================== Sprite Animation Data ========================
	static byte[][] spriteFrameCounts;
	/**
	 * Animation tables indexed by sprite type (0 to 13), then animation, then frame:
	 * spriteFrameCounts gives the frame count per animation, frameOffsets two ints per frame,
	 * frameData two bytes per frame, all filled by loadSpriteData.
	 */
	static byte[][][][] frameData;
	static int[][][][] frameOffsets;
	/**
	 * The level file stays open across loadLevel sections 1 to 4; section 4 closes it and sets it
	 * to null.
	 */
	static InputStream resourceStream = null;
	/**
	 * Next free slot in sprites while loadLevel fills it.
	 */
	static byte spriteCount;

	// ======================== Level Loading Progress ========================
	static short progressValue = 0;
	/**
	 * -1 together with progressWidth -1 tells drawLoading to size the bar on its next call.
	 */
	static short progressStep = -1;
	/**
	 * Bar width in pixels, screenWidth - 20 once sized.
	 */
	static short progressWidth = -1;

	// ======================== Soft Key Labels ========================
	static String pauseLabel = null;
	static String selectLabel = null;
	static String backLabel = null;
	/**
	 * Pixel width of backLabel, cached together with the label on first use.
	 */
	static byte backLabelWidth = 0;
	/**
	 * Height of the small system font, -1 until drawText first caches it; drawMenuBar reads it for
	 * vertical centring.
	 */
	static byte fontHeight = -1;

	// ======================== Screen Geometry ========================
	static int offsetX;
	/**
	 * Width of the left and right bands drawFrame paints outside the centred 176-pixel-wide play
	 * area, 0 on narrower screens.
	 */
	static int offsetY;
	/**
	 * Persisted as records 52 and 53 and reset by initGame.
	 */
	static byte mapFlagA;
	static byte mapFlagB;

	// ======================== Timing ========================
	private static final int TARGET_FRAME_DELTA = 90;
	/**
	 * Duration of the last frame in ms including its sleep, so at least 90.
	 */
	static long frameDelta;

	// ======================== Play Clock ========================
	static int secondTimer = 0;
	/**
	 * Counts frames since the last one-second rollover in run().
	 */
	static byte framesThisSecond = 0;
	private static final int ONE_SECOND = 1000;

	// ======================== Key Bindings ========================
	static int keyCodeUp;
	/**
	 * Key codes bound to the five actions, defaulting to the keypad digits 2, 8, 4, 6 and 5,
	 * rebound in state 10 and stored as records 47 to 51.
	 */
	static int keyCodeDown;
	static int keyCodeLeft;
	static int keyCodeRight;
	static int keyCodeFire;

	// ======================== Colors ========================
	private static final int COLOR_PANEL = 0x8C7E74;
	private static final int COLOR_WHITE = 0xFFFFFF;

	// ================================================================
	//  Initialization
	// ================================================================

	/**
	 * Game canvas constructor. Initializes the RNG from system time.
	 *
	 * @param midlet reference to the MIDlet application class
	 */
	public GameCanvas(Simbad midlet) {
		try {
			Calendar cal = Calendar.getInstance();
			// Seeds the shared Random from the hash of the current time, so each launch yields a
			// different sequence.
			random = new Random(cal.getTime().hashCode());
			GameCanvas.midlet = midlet;
			instance = this;
		} catch (Exception e) {
		}
	}

	/**
	 * Initializes screen dimensions, input queue, and double-buffer.
	 * Called from {@link #run()} before the game loop.
	 */
	final void initScreen() {
		// keyQueueSize -1 marks the queue as empty; the first keyPressed stores at index 0.
		keyQueue = new int[4];
		keyQueueSize = -1;

		// Cache screen metrics
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Compute offsets for centering the 176×208 play frame
		int offX = (screenWidth - 176) / 2;
		int offY = (screenHeight - 208) / 2;
		if (offX < 0) offX = 0;
		if (offY < 0) offY = 0;

		offsetX = offX;
		offsetY = offY;

		// Create double-buffered graphics
		backImage = Image.createImage(screenWidth, screenHeight);
		// Two full-screen off-screen images: the loop draws into backImage, which paint copies to
		// the display each repaint.
		backGraphics = backImage.getGraphics();
		bufferImage = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = bufferImage.getGraphics();
	}

	// ================================================================
	//  Game Loop
	// ================================================================

	/**
	 * Main game loop. Paces each frame to at least 90 ms, calls {@link #updateAndDraw}
	 * and triggers {@link #repaint()} while rendering is enabled. On exit it frees the
	 * level and destroys the MIDlet.
	 */
	public final void run() {
		initScreen();

		// Loops until the quit confirmation sets state to -1, then falls through to shutdown.
		while (state != -1) {
			long frameStart = System.currentTimeMillis();

			try {
				// An exception thrown inside a frame's update is swallowed, so that frame is
				// dropped and the loop goes on with the next.
				updateAndDraw(backGraphics, renderEnabled);
			} catch (Exception e) {
			}

			if (renderEnabled) {
				repaint();
			}

			frameCounter++;
			if (frameCounter > 1) {
				frameCounter = 0;
			}

			long frameEnd = System.currentTimeMillis();
			long frameTime = frameEnd - frameStart;
			long sleepTime = 0;

			// Sleeps only for the part of the 90 ms target the work did not use; a frame that took
			// 30 ms sleeps 60, and one that took 120 ms does not sleep.
			if (frameTime < TARGET_FRAME_DELTA) {
				sleepTime = TARGET_FRAME_DELTA - frameTime;
			}

			try {
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
			} catch (Exception e) {
			}

			// Sleep plus work time, so 90 for any frame that finished early and the real time for
			// a slow one.
			frameDelta = sleepTime + (frameEnd - frameStart);
			secondTimer += frameDelta;

			// The one-second counter resets to 0 rather than subtracting 1000; with 90 ms frames
			// it reaches 990 after 11 frames and 1080 on the 12th, so each counted second spans
			// about 1.08 s of wall time.
			if (secondTimer < ONE_SECOND) {
				framesThisSecond++;
			} else {
				secondTimer = 0;
				framesThisSecond = 0;

				// Count seconds spent in gameplay
				if (state == 13) {
					elapsedTime++;
				}
			}
		}

		// After the loop the current level and slot 10 are released before the MIDlet is
		// destroyed.
		try {
			unloadLevel();
			releaseImage(10);
			midlet.destroyApp(false);
		} catch (Exception e) {
		}
	}

	// ================================================================
	//  Utilities
	// ================================================================

	/** Returns a non-negative random integer in {@code [0, bound)}. */
	static final int randomInt(int bound) {
		// Shifting left then unsigned right clears the sign bit, so nextInt() = -7 becomes
		// 2147483641 before the modulo; a bound of 0 throws ArithmeticException.
		return (random.nextInt() << 1 >>> 1) % bound;
	}

	/**
	 * Sets the camera position, clamping to map boundaries.
	 * Saves the previous position to {@link #previousCameraPoint}.
	 */
	static final void setCamera(int x, int y) {
		// Clamps each axis to [halfWidth, cameraMaxX] and [halfHeight, cameraMaxY]; both tests
		// compare the raw input, so when a map is narrower than the screen the max bound is
		// applied last and wins. With halfWidth 88, x = 40 gives 88.
		previousCameraPoint.copyFrom(cameraPoint);
		cameraPoint.setPosition(x, y);

		if (x < level.halfWidth) cameraPoint.x = level.halfWidth;
		if (y < level.halfHeight) cameraPoint.y = level.halfHeight;
		if (x > level.cameraMaxX) cameraPoint.x = level.cameraMaxX;
		if (y > level.cameraMaxY) cameraPoint.y = level.cameraMaxY;
	}

	/** Converts a world-space {@link Point} to screen-space by applying the camera offset. */
	static final Point worldToScreen(Point worldP) {
		// Screen = world − camera + half screen; with the camera at (200, 150) on a 176×208
		// screen, world (210, 150) maps to (98, 104).
		Point screenP = new Point(worldP);
		screenP.x -= cameraPoint.x;
		screenP.y -= cameraPoint.y;
		screenP.x += (screenWidth >> 1);
		screenP.y += (screenHeight >> 1);
		return screenP;
	}

	/** Converts world-space (x, y) to screen-space by applying the camera offset. */
	static final Point pointToScreen(int wx, int wy) {
		Point screenP = new Point(wx, wy);
		screenP.x -= cameraPoint.x;
		screenP.y -= cameraPoint.y;
		screenP.x += (screenWidth >> 1);
		screenP.y += (screenHeight >> 1);
		return screenP;
	}

	/** Initializes all game data: option flags, best scores, default key bindings, and persisted records. */
	static final void initGame() {
		// Sets defaults before reading records, so every field keeps its default if the store is
		// new or any read fails.
		try {
			mapFlagA = 0;
			mapFlagB = 0;
			options = new boolean[2];
			for (int i = 0; i < 2; i++) options[i] = false;

			scoreCount = 0;
			bestScores = new short[10];
			bestTimes = new short[10];
			for (int i = 0; i < 10; i++) {
				// -1 marks an unplayed level and 999 a time that any run beats.
				bestScores[i] = -1;
				bestTimes[i] = 999;
			}

			scoreCountHard = 0;
			bestScoresHard = new short[10];
			bestTimesHard = new short[10];
			for (int i = 0; i < 10; i++) {
				bestScoresHard[i] = -1;
				bestTimesHard[i] = 999;
			}

			savedLevel = -1;
			reachedLevel = 1;
			savedLevelHard = -1;
			reachedLevelHard = 1;

			keyCodeUp = KEY_NUM2;
			keyCodeDown = KEY_NUM8;
			keyCodeLeft = KEY_NUM4;
			keyCodeRight = KEY_NUM6;
			keyCodeFire = KEY_NUM5;

			// On a new store the first getRecord throws and the exception is caught here; values
			// read before a failure stay loaded.
			openRecords();
			try {
				loadRecords();
			} catch (Exception e) {
			}
			closeRecords();
		} catch (Exception e) {
		}
	}

	// ================================================================
	//  Persistence
	// ================================================================

	/** Opens the record store (creates if missing). */
	static final void openRecords() throws Exception {
		try {
			// The second argument creates the store when it does not exist yet.
			recordStore = RecordStore.openRecordStore("SimbadO", true);
		} catch (Exception e) {
		}
	}

	/** Closes the record store. */
	static final void closeRecords() throws Exception {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Deletes the entire record store. */
	static final void deleteRecords() throws Exception {
		try {
			// listRecordStores returns null when the suite owns no stores, so deletion is tried
			// only if at least one exists.
			if (RecordStore.listRecordStores() != null) {
				RecordStore.deleteRecordStore("SimbadO");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Saves data to the record store by section.
	 * @param section 1=options, 2=scores(normal), 3=scores(hard), 4=level-save
	 */
	static final void saveRecords(int section) throws Exception {
		// Values are written as decimal strings, one per record. Section 1 recreates the store and
		// the others append, so calling 1, 2, 3, 4 in that order yields the record ids 1-2
		// (options), 3-22 (normal scores then times), 23-42 (hard), 43-53 (levels, keys, flags)
		// that loadRecords expects.
		switch (section) {
			case 0:
				return;

			case 1: // options
				// Dropping and recreating the store makes record ids start again from 1, which
				// keeps the fixed layout aligned.
				deleteRecords();
				openRecords();
				for (int i = 0; i < 2; i++) {
					StringBuffer sb = new StringBuffer();
					sb.append("").append(!options[i] ? 0 : 1);
					byte[] data = sb.toString().getBytes();
					recordStore.addRecord(data, 0, data.length);
				}
				break;

			case 2: // scores (normal mode)
				for (int i = 0; i < 10; i++) {
					StringBuffer sb = new StringBuffer();
					sb.append("").append(bestScores[i]);
					byte[] data = sb.toString().getBytes();
					recordStore.addRecord(data, 0, data.length);
				}
				for (int i = 0; i < 10; i++) {
					StringBuffer sb = new StringBuffer();
					sb.append("").append(bestTimes[i]);
					byte[] data = sb.toString().getBytes();
					recordStore.addRecord(data, 0, data.length);
				}
				break;

			case 3: // scores (hard mode)
				for (int i = 0; i < 10; i++) {
					StringBuffer sb = new StringBuffer();
					sb.append("").append(bestScoresHard[i]);
					byte[] data = sb.toString().getBytes();
					recordStore.addRecord(data, 0, data.length);
				}
				for (int i = 0; i < 10; i++) {
					StringBuffer sb = new StringBuffer();
					sb.append("").append(bestTimesHard[i]);
					byte[] data = sb.toString().getBytes();
					recordStore.addRecord(data, 0, data.length);
				}
				break;

			case 4: // level progress, key bindings and flags
				// Records 43 to 53 in order: savedLevel, reachedLevel, savedLevelHard,
				// reachedLevelHard, the five key codes (up, down, left, right, fire), mapFlagA,
				// mapFlagB.
				StringBuffer sb = new StringBuffer();
				sb.append("").append(savedLevel);
				byte[] data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(reachedLevel);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(savedLevelHard);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(reachedLevelHard);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(keyCodeUp);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(keyCodeDown);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(keyCodeLeft);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(keyCodeRight);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(keyCodeFire);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(mapFlagA);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				sb = new StringBuffer();
				sb.append("").append(mapFlagB);
				data = sb.toString().getBytes();
				recordStore.addRecord(data, 0, data.length);

				// Only this section closes the store, ending a save pass.
				closeRecords();
				break;

			default:
				break;
		}
	}

	/** Loads all persisted data from the record store. */
	static final void loadRecords() throws Exception {
		// Each record is read into a 400-byte buffer and parsed as a decimal string; a record
		// longer than that makes getRecord throw.
		byte[] buffer = new byte[400];
		int bytesRead = 0;

		// Records 1 and 2 hold "1" or "0" for options[0] and options[1].
		for (int i = 1; i <= 2; i++) {
			bytesRead = recordStore.getRecord(i, buffer, 0);
			String data = new String(buffer, 0, bytesRead);
			int value = Integer.parseInt(data);
			if (value == 1) {
				options[i - 1] = true;
			} else {
				options[i - 1] = false;
			}
		}

		// Records 3 to 12 fill bestScores[0..9]; each non -1 entry adds to scoreCount.
		for (int i = 3; i < 13; i++) {
			bytesRead = recordStore.getRecord(i, buffer, 0);
			String data = new String(buffer, 0, bytesRead);
			bestScores[i - 3] = (short) Integer.parseInt(data);
			if (bestScores[i - 3] != -1) {
				scoreCount++;
			}
		}

		// Records 13 to 22 hold the normal-mode best times.
		for (int i = 13; i < 23; i++) {
			bytesRead = recordStore.getRecord(i, buffer, 0);
			String data = new String(buffer, 0, bytesRead);
			bestTimes[i - 13] = (short) Integer.parseInt(data);
		}

		// Records 23 to 32 are the hard-mode scores and 33 to 42 the hard-mode times.
		for (int i = 23; i < 33; i++) {
			bytesRead = recordStore.getRecord(i, buffer, 0);
			String data = new String(buffer, 0, bytesRead);
			bestScoresHard[i - 23] = (short) Integer.parseInt(data);
			if (bestScoresHard[i - 23] != -1) {
				scoreCountHard++;
			}
		}

		for (int i = 33; i < 43; i++) {
			bytesRead = recordStore.getRecord(i, buffer, 0);
			String data = new String(buffer, 0, bytesRead);
			bestTimesHard[i - 33] = (short) Integer.parseInt(data);
		}

		// Records 43 to 53 are read back in the order section 4 of saveRecords writes them.
		bytesRead = recordStore.getRecord(43, buffer, 0);
		String data = new String(buffer, 0, bytesRead);
		savedLevel = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(44, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		reachedLevel = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(45, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		savedLevelHard = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(46, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		reachedLevelHard = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(47, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		keyCodeUp = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(48, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		keyCodeDown = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(49, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		keyCodeLeft = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(50, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		keyCodeRight = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(51, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		keyCodeFire = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(52, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		mapFlagA = (byte) Integer.parseInt(data);

		bytesRead = recordStore.getRecord(53, buffer, 0);
		data = new String(buffer, 0, bytesRead);
		mapFlagB = (byte) Integer.parseInt(data);
	}

	// ================================================================
	//  Input
	// ================================================================

	/**
	 * Polls the next key from the queue.
	 * @return the key, or -10000 if the queue is empty
	 */
	public static final synchronized int pollKey() {
		// Returns -10000 on an empty queue, which the states treat as no key.
		if (keyQueueSize < 0) {
			return -10000;
		}

		pendingKey = keyQueue[0];
		// Shifts the remaining keys down one slot; with keyQueueSize 2, slots 1 and 2 move to 0
		// and 1 and the size becomes 1.
		for (int i = 0; i < keyQueueSize; i++) {
			keyQueue[i] = keyQueue[i + 1];
		}
		keyQueueSize--;
		return pendingKey;
	}

	/** Discards all pending key events. */
	public static final synchronized void clearKeys() {
		// Also resets pendingKey, so a key held when play resumes is not read as held.
		for (int i = 0; i < 4; i++) {
			keyQueue[i] = -1;
		}

		pendingKey = -10000;
		keyQueueSize = -1;
	}

	/** Maps a game action to its default keypad code, or -10000 if it has none. */
	public static final int mapKeyCode(int keyAction) {
		// Maps a Canvas game action (UP, LEFT, RIGHT, DOWN, FIRE) to the matching keypad digit;
		// keyPressed then maps that digit to an action through the bindings.
		switch (keyAction) {
			case UP:
				return KEY_NUM2;
			case LEFT:
				return KEY_NUM4;
			case RIGHT:
				return KEY_NUM6;
			case DOWN:
				return KEY_NUM8;
			case FIRE:
				return KEY_NUM5;
			default:
				return -10000;
		}
	}

	/** Handles key press events from the user interface. */
	public final void keyPressed(int keyCode) {
		try {
			// Soft keys become -6/-7; other keys are translated through their game action
			if (keyCode < KEY_POUND) {
				switch (keyCode) {
					// Codes 22 and -22 count as the right soft key (-7) when the device gives them
					// no game action; otherwise they are translated like any other key.
					case -22:
					case 22:
						if (getGameAction(keyCode) == 0) {
							keyCode = -7;
						} else {
							int action = getGameAction(keyCode);
							keyCode = mapKeyCode(action);
						}
						break;

					// Codes 21 and -21 count as the left soft key (-6) under the same rule.
					case -21:
					case 21:
						if (getGameAction(keyCode) == 0) {
							keyCode = -6;
						} else {
							int action = getGameAction(keyCode);
							keyCode = mapKeyCode(action);
						}
						break;

					// -6 and -7 are kept as they are; menus read -6 as select and -7 as back.
					case -7:
					case -6:
						break;

					// -4 becomes the right soft key only when the device reports it as FIRE;
					// otherwise it follows its game action.
					case -4:
						if (getGameAction(keyCode) == FIRE) {
							keyCode = -7;
						} else {
							int action = getGameAction(keyCode);
							keyCode = mapKeyCode(action);
						}
						break;

					// -1 becomes the left soft key only when the device reports it as FIRE.
					case -1:
						if (getGameAction(keyCode) == FIRE) {
							keyCode = -6;
						} else {
							int action = getGameAction(keyCode);
							keyCode = mapKeyCode(action);
						}
						break;

					// Any other low code is turned into a keypad digit via its game action, or
					// -10000 when it has none.
					default: {
						int action = getGameAction(keyCode);
						keyCode = mapKeyCode(action);
						break;
					}
				}
			}

			// Outside the key setup screen, bound keys become game actions
			if (state != 10) {
				// A code equal to a binding is replaced by the Canvas action constant (UP 1, LEFT
				// 2, RIGHT 5, DOWN 6, FIRE 8) that the menus and play test for; in state 10 the
				// raw code is kept so it can itself be bound.
				if (keyCode == keyCodeLeft) {
					keyCode = LEFT;
				} else if (keyCode == keyCodeRight) {
					keyCode = RIGHT;
				} else if (keyCode == keyCodeFire) {
					keyCode = FIRE;
				} else if (keyCode == keyCodeUp) {
					keyCode = UP;
				} else if (keyCode == keyCodeDown) {
					keyCode = DOWN;
				}
			}

			synchronized (GameCanvas.class) {
				// Drops the key when four are already queued.
				if (keyQueueSize < 3) {
					keyQueueSize++;
					keyQueue[keyQueueSize] = keyCode;
				}
			}

			// During play the last pressed key stays in pendingKey until keyReleased clears it, so
			// a held key can be read on every frame.
			if (state == 13) {
				pendingKey = keyCode;
			}
		} catch (Exception e) {
		}
	}

	/** Handles key release events from the user interface. */
	public final void keyReleased(int keyCode) {
		if (state == 13) {
			pendingKey = -10000;
		}
	}

	// ================================================================
	//  Level Loading
	// ================================================================

	/** Reads a 4-byte big-endian integer from the input stream. */
	static final int readInt(InputStream is) throws IOException {
		// Big-endian: bytes 0x00 0x00 0x01 0x2C give 300. At end of stream each read returns -1,
		// and the OR of the shifted values is -1.
		int b1 = is.read();
		int b2 = is.read();
		int b3 = is.read();
		int b4 = is.read();
		return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	}

	/** Loads the strings of a screen from the encoded string table. */
	static final Vector loadStrings(int stateIndex) throws Exception {
		Vector result = new Vector();
		String line = null;

		// Each byte array of the state's entry in EncodedStrings.screens is decoded as UTF-8 into
		// one element; callers pass the state number as the index.
		for (int i = 0; i < EncodedStrings.screens[stateIndex].length; i++) {
			line = new String(EncodedStrings.screens[stateIndex][i], "UTF-8");
			result.addElement(line);
		}

		return result;
	}

	/** Measures text width in the small system font (no character spacing). */
	static final int measureText(String text, int letterGap) {
		int width = 0;
		int len = text.length();
		// Sums the per-character widths of the small plain system font.
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		for (int i = 0; i < len; i++) {
			width += font.charWidth(text.charAt(i));
		}

		return width;
	}

	/** Measures text width including uniform letter spacing. */
	static final int measureTextSpaced(String text, int letterGap) {
		int width = 0;
		int len = text.length();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		for (int i = 0; i < len; i++) {
			width += font.charWidth(text.charAt(i)) + letterGap;
		}

		return width;
	}

	/** Draws a text label aligned by alignment (0=right edge at x, 1=centered, other=left edge at x). */
	static final void drawText(Graphics g, String text, int xPos, int yPos, int letterGap, int alignment) {
		// fontHeight is cached on the first draw and stays valid for every later call, since the
		// font never changes.
		if (fontHeight == -1) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fontHeight = (byte) font.getHeight();
		}

		int textWidth = measureTextSpaced(text, 0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// Alignment 0 puts the right edge at xPos and 1 centres on it; a 60-pixel label at x = 88
		// with alignment 1 starts at 58.
		switch (alignment) {
			case 0:
				xPos -= textWidth;
				break;
			case 1:
				xPos -= textWidth >> 1;
				break;
			default:
				break;
		}

		// Raised 2 pixels because the anchor (20 = TOP | LEFT) places the top edge, not the
		// baseline, at yPos.
		yPos -= 2;

		// Outlined text everywhere except during gameplay
		if (state != 13) {
			// Outside play, four black copies shifted by one pixel left, right, up and down form
			// an outline before the white text is drawn on top.
			g.setColor(0);
			g.drawString(text, xPos - 1, yPos, 20);
			g.drawString(text, xPos + 1, yPos, 20);
			g.drawString(text, xPos, yPos - 1, 20);
			g.drawString(text, xPos, yPos + 1, 20);
			g.setColor(COLOR_WHITE);
			g.drawString(text, xPos, yPos, 20);
		} else {
			g.setColor(COLOR_WHITE);
			g.drawString(text, xPos, yPos, 20);
		}
	}

	/** Draws text centered on screen with word-wrapping within a constrained width; returns the next line's y. */
	static final int drawWrappedText(Graphics g, String text, int xPos, int yPos, int width, int letterGap, int alignment) {
		// Builds the current line one character at a time; prevLine holds the line up to the last
		// space where it still fit, and lines are drawn at half the screen width, 17 pixels apart.
		// Text must not be empty, since the first charAt would throw.
		char[] ch = new char[1];
		String line = "";
		String prevLine = "";
		int charsProcessed = 0;
		// A 176-pixel width leaves 174 pixels for a line.
		int availableWidth = width - 2;
		int xPos2 = screenWidth >> 1;

		while (true) {
			int lineWidth = measureTextSpaced(line, 0);
			// The last character is consumed before the length test, so it is always included in
			// what is drawn.
			ch[0] = text.charAt(charsProcessed++);

			// At the end, an overlong line is split at prevLine and the rest goes on a second
			// line; the returned y is 17 below the last line drawn.
			if (charsProcessed >= text.length()) {
				if (lineWidth > availableWidth) {
					drawText(g, prevLine, xPos2, yPos, letterGap, alignment);
					yPos += 17;
					drawText(g, line.substring(prevLine.length() + 1) + ch[0] + " ", xPos2, yPos, letterGap, alignment);
				} else {
					drawText(g, line + ch[0], xPos2, yPos, letterGap, alignment);
				}
				return yPos + 17;
			}

			// Width is measured with 3 extra pixels per character at each space, so a break is
			// decided with some margin before the line is full.
			if (ch[0] == ' ') {
				int spacedWidth = measureTextSpaced(line, 3);
				if (spacedWidth > availableWidth) {
					drawText(g, prevLine, xPos2, yPos, letterGap, alignment);
					yPos += 17;
					// The words after prevLine start the new line.
					line = line.substring(prevLine.length() + 1) + " ";
					prevLine = "";
				} else {
					// The line still fits, so the space becomes the new break point.
					prevLine = line;
					line = line + " ";
				}
			} else {
				line = line + ch[0];
			}
		}
	}

	// ================================================================
	//  Resource Management
	// ================================================================

	/** Initializes the image pool: sets all slots to null. */
	static final void initImages() throws Exception {
		// Every slot starts empty; loading is lazy through ensureImage.
		images = new Image[TOTAL_RESOURCES];
		for (int i = 0; i < TOTAL_RESOURCES; i++) {
			images[i] = null;
		}
	}

	/** Loads an image from resource file {@code /im{index}.png} into the given slot. */
	static final void loadImage(int index) throws Exception {
		try {
			StringBuffer sb = new StringBuffer();
			// Slot n loads from "/im" + n + ".png"; a missing file is swallowed and leaves the
			// slot null.
			sb.append("/im").append(index).append(".png");
			String path = sb.toString();
			images[index] = Image.createImage(path);
		} catch (Exception e) {
		}
	}

	/** Ensures an image is loaded; slots 3, 4 and 30 are never loaded. */
	static final void ensureImage(int index) throws Exception {
		// Slots 3, 4 and 30 return at once and are never loaded here.
		switch (index) {
			case 3:
			case 4:
				return;
			case 30:
				return;
			default:
				break;
		}

		if (images[index] == null) {
			loadImage(index);
		}
	}

	/** Releases an image slot for garbage collection. */
	static final void releaseImage(int index) {
		// Nulling the slot drops this class's reference, and System.gc() runs only when something
		// was released.
		if (images[index] != null) {
			images[index] = null;
			System.gc();
		}
	}

	// ================================================================
	//  Rendering Primitives
	// ================================================================

	/** Draws an image slot: full images centered, tile sheets as one 32×32 tile. */
	static final void drawSprite(Graphics g, int imageIndex, int dstX, int dstY, int tileIndex) {
		// Draw calls on empty slots do nothing, so screens degrade when an image is absent.
		if (images[imageIndex] == null) {
			return;
		}

		// Slot groups: 0 and 29 to 33 are centred on screen, 1 and 23 to 27 are centred
		// horizontally at dstY, and 2 and 5 to 9 are tile sheets; any other slot is not drawn.
		switch (imageIndex) {
			case 0:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(images[imageIndex], (screenWidth / 2) - (images[imageIndex].getWidth() / 2), (screenHeight / 2) - (images[imageIndex].getHeight() / 2), 0);
				break;

			case 1:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(images[imageIndex], (screenWidth / 2) - (images[imageIndex].getWidth() / 2), dstY, 0);
				break;

			case 2:
				// The 32×32 clip is cut to the screen edges; at dstX = -10 it starts at 0 with
				// width 22.
				int clipX = dstX;
				int clipW = 32;
				int clipY = dstY;
				int clipH = 32;

				if (dstX < 0) {
					clipX = 0;
					clipW += dstX;
				}

				if (dstY < 0) {
					clipY = 0;
					clipH += dstY;
				}

				if (clipX + clipW > screenWidth) {
					clipW = screenWidth - clipX;
				}

				if (clipY + clipH > screenHeight) {
					clipH = screenHeight - clipY;
				}

				g.setClip(clipX, clipY, clipW, clipH);
				// Tiles run in columns of four, so tileIndex 6 is column 1, row 2 and the sheet is
				// drawn at (dstX − 32, dstY − 64), showing just that tile inside the clip.
				int cols = tileIndex >> 2;
				int rows = tileIndex % 4;
				g.drawImage(images[imageIndex], dstX - (cols * 32), dstY - (rows * 32), 0);
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// Same 32×32 tile cut as slot 2.
				clipX = dstX;
				clipW = 32;
				clipY = dstY;
				clipH = 32;

				if (dstX < 0) {
					clipX = 0;
					clipW += dstX;
				}

				if (dstY < 0) {
					clipY = 0;
					clipH += dstY;
				}

				if (clipX + clipW > screenWidth) {
					clipW = screenWidth - clipX;
				}

				if (clipY + clipH > screenHeight) {
					clipH = screenHeight - clipY;
				}

				g.setClip(clipX, clipY, clipW, clipH);
				cols = tileIndex >> 2;
				rows = tileIndex % 4;
				g.drawImage(images[imageIndex], dstX - (cols * 32), dstY - (rows * 32), 0);
				break;

			default:
				break;
		}

		// The clip is reset so the next draw is not limited by this tile's clip.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Draws a clipped image anchored at its bottom centre, shifted by the given offset. */
	static final void drawImageAt(Graphics g, int imageIndex, Point origin, Point size, Point offset) {
		if (images[imageIndex] == null) {
			return;
		}

		// origin is the bottom centre of a size.x × size.y frame; with origin (100, 150) and size
		// (24, 32) the clip is (88, 118, 24, 32).
		int clipX = origin.x - (size.x >> 1);
		int clipW = size.x;
		int clipY = origin.y - size.y;
		int clipH = size.y;

		// Frames entirely off screen are skipped before any clipping work.
		if (clipX + clipW < 0 || clipX > screenWidth || clipY + clipH < 0 || clipY > screenHeight) {
			return;
		}

		if (clipX < 0) {
			clipW = size.x + clipX;
			clipX = 0;
		}

		if (clipY < 0) {
			clipH = size.y + clipY;
			clipY = 0;
		}

		if (clipX + clipW > screenWidth) {
			clipW = screenWidth - clipX;
		}

		if (clipY + clipH > screenHeight) {
			clipH = screenHeight - clipY;
		}

		g.setClip(clipX, clipY, clipW, clipH);
		// The sheet is shifted left and up by offset so that the frame starting at offset lands
		// inside the clip.
		g.drawImage(images[imageIndex], origin.x - (size.x >> 1) - offset.x, origin.y - size.y - offset.y, 0);
	}

	/** Fills the screen with the background color (depends on the hard mode option). */
	static final void drawBackground(Graphics g) {
		// options is null before initGame runs, so splash frames use the normal-mode colour;
		// options[1] selects the other colour.
		if (options == null) {
			g.setColor(136);
		} else if (!options[1]) {
			g.setColor(136);
		} else {
			g.setColor(12321913);
		}

		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** Draws the play-area border frame, including left, top, right, and bottom quadrants. */
	static final void drawFrame(Graphics g, int x, int y) {
		if (!options[1]) {
			g.setColor(136);
		} else {
			g.setColor(12321913);
		}

		// Four bands, left, top, right and bottom, cover everything outside the centred play area;
		// on 240×320 with offsets (32, 56) the side bands are 32 wide and the top and bottom bands
		// 56 tall.
		g.fillRect(0, 0, x, screenHeight);
		g.fillRect(0, 0, screenWidth, y);
		g.fillRect(screenWidth - x, 0, x, screenHeight);
		g.fillRect(0, screenHeight - y, screenWidth, y);
	}

	/** Draws the pause label over the left soft key in play. */
	static final void drawPauseLabel(Graphics g) {
		try {
			// Bottom edge of the centred 208-pixel frame; on a 320-pixel screen that is 320 − 56 =
			// 264.
			int frameBottomY = screenHeight - ((screenHeight - 208) >> 1);

			if (pauseLabel == null) {
				pauseLabel = new String(EncodedStrings.pause, "UTF-8");
			}

			drawText(g, pauseLabel, 1, frameBottomY - 2, 2, -1);
		} catch (Exception e) {
		}
	}

	/** Draws the select label over the left soft key. */
	static final void drawSelectLabel(Graphics g) {
		try {
			int frameBottomY = screenHeight - ((screenHeight - 208) >> 1);

			g.setColor(0);
			if (selectLabel == null) {
				selectLabel = new String(EncodedStrings.softKeys[0], "UTF-8");
			}

			drawText(g, selectLabel, 1, frameBottomY - 2, 2, -1);
		} catch (Exception e) {
		}
	}

	/** Draws the back label over the right soft key. */
	static final void drawBackLabel(Graphics g) {
		try {
			int frameBottomY = screenHeight - ((screenHeight - 208) >> 1);

			g.setColor(0);
			if (backLabel == null) {
				backLabel = new String(EncodedStrings.softKeys[1], "UTF-8");
				// The width is cached with the label and used to place it 3 pixels from the right
				// edge.
				backLabelWidth = (byte) measureText(backLabel, 4);
			}

			drawText(g, backLabel, (screenWidth - backLabelWidth) - 3, frameBottomY - 2, 2, -1);
		} catch (Exception e) {
		}
	}

	// ================================================================
	//  MIDLet Lifecycle
	// ================================================================

	/**
	 * Called when the application loses focus (Hide Notify).
	 * If currently in gameplay, pauses the game and shows the pause menu.
	 */
	public final void hideNotify() {
		try {
			// Only active play is paused; other states are left as they are.
			if (state != 13) {
				return;
			}

			dirty = true;
			setState((byte) 16);
			// Clears keys so a press made while the canvas was hidden does not act on the pause
			// menu.
			clearKeys();
		} catch (Exception e) {
		}
	}

	/** Orchestrates all rendering for the current frame. */
	public final void paint(Graphics g) {
		try {
			// First copies the frame the loop drew into backImage, then lays state-specific
			// overlays on top.
			if (backImage != null) {
				g.drawImage(backImage, 0, 0, 0);
			}

			switch (state) {
				case 12:
					// No overlays while the level flags a full redraw.
					if (level.dirty == 1) {
						return;
					}

					// menuIndex 0 is the phase after the description panel; in the other intro
					// phases the sprites are drawn from the last slot down to slot 1, and the hero
					// only once the last sprite's timer is past 3000.
					if (menuIndex != 0) {
						if (sprites[sprites.length - 1].timer > 3000) {
							sprites[0].draw(g);
						}

						for (int i = sprites.length - 1; i >= 1; i--) {
							if (sprites[i] != null) {
								sprites[i].draw(g);
							}
						}

						g.setClip(0, 0, screenWidth, screenHeight);
						drawFrame(g, offsetX, offsetY);
					}
					return;

				case 13:
					if (level.dirty == 1) {
						return;
					}

					// The goal marker is drawn only once no boss remains, matching when
					// checkLevelEnd accepts the goal.
					if (boss == null) {
						sprites[sprites.length - 2].draw(g);
					}

					// Descending order puts slot 0, the hero, on top of the others.
					for (int i = sprites.length - 3; i >= 0; i--) {
						if (sprites[i] != null) {
							sprites[i].draw(g);
						}
					}

					g.setClip(0, 0, screenWidth, screenHeight);
					drawFrame(g, offsetX, offsetY);
					drawPauseLabel(g);

					// Remaining lives as hearts
					if (hero.health > 0) {
						// One heart per remaining life, up to three, at x = 10, 30 and 50.
						g.setClip(10, 2, 16, 16);
						g.drawImage(images[18], 10, 2, 0);

						if (hero.health > 1) {
							g.setClip(30, 2, 16, 16);
							g.drawImage(images[18], 30, 2, 0);

							if (hero.health > 2) {
								g.setClip(50, 2, 16, 16);
								g.drawImage(images[18], 50, 2, 0);
							}
						}
					}
					return;

				case 14:
					if (level.dirty == 1) {
						break;
					}

					// While the goal marker's timer is below 3000, Point.move is called with the
					// direction toward a point 32 above the marker and half the hero width to its
					// left, with steps 6 horizontally and 3 vertically; this runs in paint, so the
					// pace follows repaints.
					if (sprites[sprites.length - 2].timer < 3000) {
						hero.position.move(Point.horizontalDirection(hero.position, new Point(sprites[sprites.length - 2].position.x - (hero.size.x / 2), sprites[sprites.length - 2].position.y - 32)), 6);
						hero.position.move(Point.verticalDirection(hero.position, new Point(sprites[sprites.length - 2].position.x - (hero.size.x / 2), sprites[sprites.length - 2].position.y - 32)), 3);
						hero.draw(g);
					}

					// Runs the goal marker's AI and draws it only on a level won.
					if (checkLevelEnd() == 1) {
						sprites[sprites.length - 2].updateAI();
						sprites[sprites.length - 2].draw(g);
					}
					return;

				default:
					// Soft-key labels: the first state shows select after frame 7, state 15 after
					// frame 4, the pause menu only select, state 11 none, and the other states
					// select and back.
					switch (state) {
						case 0:
							if (stateTimer > 7) {
								drawSelectLabel(g);
							}
							return;
						case 11:
							return;
						case 15:
							if (stateTimer > 4) {
								drawSelectLabel(g);
							}
							return;
						case 16:
							drawSelectLabel(g);
							return;
						default:
							drawSelectLabel(g);
							drawBackLabel(g);
							return;
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ================================================================
	//  Audio Player
	// ================================================================

	/** Creates and prefetches the MIDI player for the given track. */
	static final void playMusic(int musicId) throws Exception {
		// Loads "/s" + musicId + ".mid" from the jar as MIDI; prefetch readies it so that start()
		// can begin playing.
		musicPlayer = Manager.createPlayer("m".getClass().getResourceAsStream(new StringBuffer().append("/s").append(musicId).append(".mid").toString()), "audio/midi");
		musicPlayer.setLoopCount(1);
		musicPlayer.prefetch();
		musicPlayer.addPlayerListener(instance);
	}

	/** Stops and releases the current player. */
	static final void stopMusic(int musicId) throws Exception {
		// Closes the player to release it; a null player is left alone.
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer.close();
			musicPlayer = null;
			System.gc();
		}
	}

	/** Starts the given track unless sound is off or one of the tracks 9–11 is still playing. */
	static final void playSfx(int musicId, int action) {
		try {
			// options[0] is the sound switch set by the first prompt and the options menu.
			if (!options[0]) {
				return;
			}

			// While a level tune (9 to 11) is playing, every other request is ignored.
			if (levelMusicPlaying == 1) {
				return;
			}

			// A new id builds a new player; the same id stops the existing one and starts it
			// again.
			if (currentMusic != musicId) {
				stopMusic(-1);
				playMusic(musicId);
			} else {
				musicPlayer.stop();
			}

			musicPlayer.start();
			currentMusic = (byte) musicId;

			// Tracks 9, 10 and 11 set the hold flag cleared by playerUpdate.
			if (currentMusic == 9 || currentMusic == 10 || currentMusic == 11) {
				levelMusicPlaying = 1;
			}
		} catch (Exception e) {
		}
	}

	/** Called by MIDP when the player finishes playback. Clears the hold flag for tracks 9–11. */
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Clears the hold only when a level tune reaches its end.
		if (event == PlayerListener.END_OF_MEDIA && (currentMusic == 9 || currentMusic == 10 || currentMusic == 11)) {
			levelMusicPlaying = 0;
		}
	}

	// ================================================================
	//  State Machine
	// ================================================================

	/** Switches to a new state, remembering the previous one and resetting the timer, menu strings and selection. */
	static final void setState(byte newState) {
		// Setting dirty forces the new state to draw on its first rendered frame.
		dirty = true;
		previousState = state;
		state = newState;
		stateTimer = 0;

		// Dropping the strings makes the new state's first-frame branch reload its own.
		if (menuLabels != null) {
			menuLabels.removeAllElements();
			menuLabels = null;
		}

		menuIndex = 0;
	}

	/** Returns to the previous state. */
	static final void returnToPrevious() {
		// Returns to the state stored by the last setState; after options → key setup → back, the
		// options screen comes back, and its previousState is then key setup.
		setState(previousState);
	}

	/** Initializes the progress bar for a new loading screen. */
	static final void resetProgress() {
		// Resetting to -1 makes the next drawLoading size the bar afresh.
		progressValue = 0;
		progressStep = -1;
		progressWidth = -1;
	}

	/**
	 * Advances and draws the progress bar with the loading text.
	 * @param g graphics context
	 * @param totalSteps number of steps across the bar
	 * @param unused unused parameter
	 * @param clearBackground true to fill the background first
	 */
	static final void drawLoading(Graphics g, int totalSteps, int unused, boolean clearBackground) throws Exception {
		// The bar is sized on the first call after resetProgress: width = screenWidth − 20, step =
		// width / totalSteps, so totalSteps must not be 0.
		if ((progressWidth == -1 && progressStep == -1) || progressWidth < 0) {
			progressValue = 0;
			progressWidth = (short) (screenWidth - 20);
			progressStep = (short) (progressWidth / totalSteps);
		}

		if (clearBackground) {
			drawBackground(g);
		}

		// The first splash frame draws the text with plain drawString; later calls outline it
		// through drawText.
		if (state == 0 && stateTimer == 1) {
			g.setColor(COLOR_WHITE);
			g.drawString(new String(EncodedStrings.loading, "UTF-8"), (screenWidth / 2) - 20, screenHeight - 40, 20);
		} else {
			drawText(g, new String(EncodedStrings.loading, "UTF-8"), screenWidth / 2, screenHeight - 40, 0, 1);
		}

		g.setColor(COLOR_PANEL);
		g.drawRect(10, screenHeight - 20, screenWidth - 20, 10);
		int barLeft = 12;
		// Each call adds one step; on a 176-pixel screen with 4 steps the step is 39 and the fill
		// widths are 36, 75, 114 and 153 inside the 156-pixel frame.
		progressValue += progressStep;
		int filledWidth = progressValue - 3;
		g.fillRect(barLeft, screenHeight - 17, filledWidth, 5);
	}

	/**
	 * Draws a menu bar with label text and optional arrows at both ends.
	 * @return the vertical offset of the text inside the bar
	 */
	static final short drawMenuBar(Graphics g, String label, int position, int posY, int offset, int alignment, boolean showArrows) {
		// The bar spans the screen width, 22 pixels tall at posY.
		int leftMargin = 0;
		int bgColor = COLOR_PANEL;
		int barWidth = screenWidth;

		g.setClip(0, 0, screenWidth, screenHeight);

		int y = posY;

		// Slot 26 provides the bar artwork when loaded; otherwise a panel-coloured box with a
		// white outline is drawn.
		if (images[26] != null) {
			drawSprite(g, 26, 0, y, 0);
		} else {
			g.setColor(bgColor);
			g.fillRect(leftMargin, y, barWidth, 22);
			g.setColor(COLOR_WHITE);
			g.drawRect(leftMargin, y, barWidth - 1, 22);
		}

		int labelX = 0;
		byte fontH = fontHeight;
		// Centres the font in the 22-pixel bar; for a 13-pixel font (22 − 13) / 2 = 4, and since 9
		// is odd it becomes 5. With fontHeight still -1 the result is 12.
		int labelY = (22 - fontH) / 2;

		if (labelY <= 0) {
			labelY = 1;
		}

		if (((22 - fontH) % 2) == 1) {
			labelY++;
		}

		if (label.length() > 0) {
			switch (alignment) {
				case 0:
					drawText(g, label, labelX, y + labelY, 2, alignment);
					break;
				case 1:
					drawText(g, label, (labelX + barWidth) / 2, y + labelY, 2, alignment);
					break;
				default:
					drawText(g, label, labelX, y + labelY, 2, alignment);
					break;
			}
		}

		// Arrows come from tiles 2 and 1 of sheet 2 at the two ends, or "<" and ">" text when the
		// sheet is missing.
		if (showArrows) {
			if (images[2] == null) {
				drawText(g, "<", 4, y + labelY, 2, -1);
				drawText(g, ">", (labelX + barWidth) - 10, y + labelY, 2, -1);
			} else {
				drawSprite(g, 2, labelX, y - 5, 2);
				drawSprite(g, 2, (labelX + barWidth) - 32, y - 5, 1);
			}
		}

		// Callers use the returned offset to draw their own text at the same height as the bar.
		return (short) labelY;
	}

	// ================================================================
	//  Level Resource Loading
	// ================================================================

	/**
	 * Loads a level file by section. Called on successive frames of the level
	 * loading state to spread the work.
	 *
	 * <ul>
	 *   <li>section 1 — opens the file, creates the hero and the camera</li>
	 *   <li>section 2 — first two enemy groups</li>
	 *   <li>section 3 — further enemy groups</li>
	 *   <li>section 4 — bosses, goal and exit markers; closes the file</li>
	 * </ul>
	 */
	static final void loadLevel(String levelFile, int section) throws IOException {
		// The sections share resourceStream and spriteCount and must run 1, 2, 3, 4 in order on
		// successive calls; levelFile is read only in section 1, so later sections continue in the
		// file that section opened.
		int enemyCount = 0;

		switch (section) {
			case 1:
				// Opens the level file, which stays open until section 4.
				resourceStream = levelFile.getClass().getResourceAsStream(levelFile);
				spriteFrameCounts = new byte[14][];
				frameData = new byte[14][][][];
				frameOffsets = new int[14][][][];
				boss = null;

				// The first int sizes sprites as that count + 2; the hero, enemies, bosses and two
				// markers together must fill exactly that many slots so the markers land in the
				// last two.
				enemyCount = readInt(resourceStream);
				sprites = new Enemy[enemyCount + 2];
				spriteCount = 0;

				int heroX = readInt(resourceStream);
				int heroY = readInt(resourceStream);
				int heroDirX = readInt(resourceStream);
				int heroDirY = readInt(resourceStream);

				// The hero (type 0) has 21 animations of up to 10 frames each, read from /a0.bin.
				spriteFrameCounts[0] = new byte[21];
				frameData[0] = new byte[21][10][2];
				frameOffsets[0] = new int[21][10][2];
				loadSpriteData("/a0.bin", 0, 21);

				// Hard mode passes 2 instead of 3 for the fifth constructor argument.
				if (!options[1]) {
					sprites[spriteCount] = new Enemy((byte) 0, heroX, heroY, Point.horizontalDirection(new Point(heroX, heroDirX), new Point(heroY, heroDirY)), (byte) 3, (byte) 3, -1, (byte) 6);
				} else {
					sprites[spriteCount] = new Enemy((byte) 0, heroX, heroY, Point.horizontalDirection(new Point(heroX, heroDirX), new Point(heroY, heroDirY)), (byte) 2, (byte) 3, -1, (byte) 6);
				}

				hero = sprites[spriteCount];
				// The camera starts on the hero and setCamera clamps it to the map;
				// previousCameraPoint starts equal to it.
				cameraPoint = new Point(sprites[spriteCount].position);
				previousCameraPoint = new Point(cameraPoint);
				// Called twice, so previousCameraPoint also holds the clamped position.
				setCamera(cameraPoint.x, cameraPoint.y);
				setCamera(cameraPoint.x, cameraPoint.y);
				++spriteCount;

				try {
					ensureImage(10);
					ensureImage(18);
				} catch (Exception e) {
				}
				break;

			case 2:
				// Each group begins with a count; animation data and image are loaded only when
				// the count is above zero, then each entry takes four ints: position x, y and two
				// direction values.
				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[1] = new byte[9];
					frameData[1] = new byte[9][10][2];
					frameOffsets[1] = new int[9][10][2];
					loadSpriteData("/a1.bin", 1, 9);
					try {
						ensureImage(11);
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 1, posX, posY, Point.horizontalDirection(new Point(posX, dirX), new Point(posY, dirY)), (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 128, posX, posY, dirX, dirY);

					// tryMove is repeated with the same arguments until it returns nonzero; if it
					// never does, loading does not finish.
					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}

				// Type 2 uses a patrol length of 96 where type 1 uses 128.
				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[2] = new byte[9];
					frameData[2] = new byte[9][10][2];
					frameOffsets[2] = new int[9][10][2];
					loadSpriteData("/a2.bin", 2, 9);
					try {
						ensureImage(12);
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 2, posX, posY, Point.horizontalDirection(new Point(posX, dirX), new Point(posY, dirY)), (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 96, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}
				break;

			case 3:
				int skippedCount = 0;
				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[3] = new byte[9];
					frameData[3] = new byte[9][10][2];
					frameOffsets[3] = new int[9][10][2];
					loadSpriteData("/a3.bin", 3, 9);
					try {
						ensureImage(13);
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 3, posX, posY, Point.horizontalDirection(new Point(posX, dirX), new Point(posY, dirY)), (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 96, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}

				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[4] = new byte[9];
					frameData[4] = new byte[9][10][2];
					frameOffsets[4] = new int[9][10][2];
					loadSpriteData("/a4.bin", 4, 9);
					try {
						ensureImage(14);
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 4, posX, posY, Point.horizontalDirection(new Point(posX, dirX), new Point(posY, dirY)), (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 96, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}

				// Skipped entries
				skippedCount = readInt(resourceStream);
				// Entries in this group are read and discarded, four ints each, to keep the stream
				// aligned.
				for (int i = 0; i < skippedCount; i++) {
					readInt(resourceStream);
					readInt(resourceStream);
					readInt(resourceStream);
					readInt(resourceStream);
				}

				// Types 11, 12, 8, 9 and 10 follow in that order, each with two animations and a
				// fixed fourth constructor argument of 4 instead of a direction.
				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[11] = new byte[2];
					frameData[11] = new byte[2][10][2];
					frameOffsets[11] = new int[2][10][2];
					loadSpriteData("/a11.bin", 11, 2);
					try {
						ensureImage(21);
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					// initPatrol gets 0 here in place of the patrol lengths used by types 1 to 4.
					sprites[spriteCount] = new Enemy((byte) 11, posX, posY, (byte) 4, (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 0, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}

				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[12] = new byte[2];
					frameData[12] = new byte[2][10][2];
					frameOffsets[12] = new int[2][10][2];
					loadSpriteData("/a12.bin", 12, 2);
					try {
						ensureImage(22);
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 12, posX, posY, (byte) 4, (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 0, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}

				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[8] = new byte[2];
					frameData[8] = new byte[2][10][2];
					frameOffsets[8] = new int[2][10][2];
					// Type 8 loads its animation data but no image slot.
					loadSpriteData("/a8.bin", 8, 2);
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 8, posX, posY, (byte) 4, (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 0, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}

				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[9] = new byte[2];
					frameData[9] = new byte[2][10][2];
					frameOffsets[9] = new int[2][10][2];
					loadSpriteData("/a9.bin", 9, 2);
					try {
						ensureImage(19);
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 9, posX, posY, (byte) 4, (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 0, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}

				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[10] = new byte[2];
					frameData[10] = new byte[2][10][2];
					frameOffsets[10] = new int[2][10][2];
					loadSpriteData("/a10.bin", 10, 2);
					try {
						ensureImage(20);
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 10, posX, posY, (byte) 4, (byte) 3, (byte) 1, 320, (byte) 4);
					sprites[spriteCount].initPatrol((short) 0, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					++spriteCount;
				}
				break;

			case 4:
				// The boss groups read at most one entry each whatever their count, so the file
				// must give 0 or 1.
				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[6] = new byte[14];
					frameData[6] = new byte[14][10][2];
					frameOffsets[6] = new int[14][10][2];
					loadSpriteData("/a6.bin", 6, 14);
					try {
						ensureImage(16);
					} catch (Exception e) {
					}
				}

				if (enemyCount > 0) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 6, posX, posY, (byte) 4, (byte) 8, (byte) 1, 10240, (byte) 6);
					sprites[spriteCount].initPatrol((short) 1024, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					// boss is set for type 6 and again for type 7, so a level with both keeps type
					// 7 as the boss.
					boss = sprites[spriteCount];
					++spriteCount;
				}

				if ((enemyCount = readInt(resourceStream)) > 0) {
					spriteFrameCounts[7] = new byte[14];
					frameData[7] = new byte[14][10][2];
					frameOffsets[7] = new int[14][10][2];
					loadSpriteData("/a7.bin", 7, 14);
					try {
						ensureImage(17);
					} catch (Exception e) {
					}
				}

				if (enemyCount > 0) {
					int posX = readInt(resourceStream);
					int posY = readInt(resourceStream);
					int dirX = readInt(resourceStream);
					int dirY = readInt(resourceStream);

					sprites[spriteCount] = new Enemy((byte) 7, posX, posY, (byte) 4, (byte) 11, (byte) 1, 10240, (byte) 8);
					sprites[spriteCount].initPatrol((short) 1024, posX, posY, dirX, dirY);

					while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

					boss = sprites[spriteCount];
					++spriteCount;
				}

				// The goal point is two ints after the boss groups; a type 13 marker sprite is
				// placed there.
				int hotspotX = readInt(resourceStream);
				int hotspotY = readInt(resourceStream);
				goalPoint = new Point(hotspotX, hotspotY);

				spriteFrameCounts[13] = new byte[2];
				// Type 13 animations allow up to 18 frames, against 10 for the other types.
				frameData[13] = new byte[2][18][2];
				frameOffsets[13] = new int[2][18][2];
				loadSpriteData("/a13.bin", 13, 2);
				try {
					ensureImage(28);
				} catch (Exception e) {
				}

				sprites[spriteCount] = new Enemy((byte) 13, hotspotX, hotspotY, (byte) 4, (byte) 3, (byte) 1, 320, (byte) 4);
				sprites[spriteCount].initPatrol((short) 0, hotspotX, hotspotY, hotspotX, hotspotY);

				while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 4) == 0) { }

				++spriteCount;
				// The second marker starts at the hero's horizontal centre and is raised by its
				// groundOffset after it is settled.
				int doorX = hero.position.x + (hero.size.x / 2);
				int doorY = hero.position.y;

				sprites[spriteCount] = new Enemy((byte) 13, doorX, doorY, (byte) 4, (byte) 3, (byte) 1, 320, (byte) 4);
				sprites[spriteCount].initPatrol((short) 0, doorX, doorY, doorX, doorY);

				while (sprites[spriteCount].tryMove((byte) 2, (byte) 1, true, (byte) 6) == 0) { }

				sprites[spriteCount].position.y -= sprites[spriteCount].groundOffset;
				++spriteCount;

				try {
					// Closing the file ends the loading sequence; a failure while closing is
					// ignored.
					resourceStream.close();
					resourceStream = null;
					System.gc();
				} catch (Exception e) {
				}
				break;

			default:
				break;
		}
	}

	/** Loads interleaved frame data from a binary file into the parallel sprite animation arrays. */
	static final void loadSpriteData(String filePath, int animationIndex, int count) throws IOException {
		// File layout: one leading byte that is skipped, one frame-count byte per animation, then
		// for each frame two big-endian ints followed by two bytes.
		InputStream is = filePath.getClass().getResourceAsStream(filePath);
		int flag = is.read();
		int frameCount = 0;

		// A frame count above the array size (10, or 18 for type 13) throws
		// ArrayIndexOutOfBoundsException in the next loop.
		for (int i = 0; i < count; i++) {
			frameCount = is.read() & 0xFF;
			spriteFrameCounts[animationIndex][i] = (byte) frameCount;
		}

		for (int i = 0; i < count; i++) {
			for (int j = 0; j < spriteFrameCounts[animationIndex][i]; j++) {
				frameOffsets[animationIndex][i][j][0] = readInt(is);
				frameOffsets[animationIndex][i][j][1] = readInt(is);
				frameData[animationIndex][i][j][0] = (byte) (is.read() & 0xFF);
				frameData[animationIndex][i][j][1] = (byte) (is.read() & 0xFF);
			}
		}

		is.close();
	}

	// ================================================================
	//  Level Cleanup
	// ================================================================

	/** Releases all level-specific resources: images, map and sprites, then garbage collects. */
	static final void unloadLevel() {
		// Frees the level's image slots; slot 10 is left for callers that leave play entirely, and
		// slots 1, 2, 26 and 27 are not released here.
		releaseImage(5);
		releaseImage(6);
		releaseImage(7);
		releaseImage(8);
		releaseImage(9);
		releaseImage(11);
		releaseImage(12);
		releaseImage(13);
		releaseImage(14);
		releaseImage(15);
		releaseImage(16);
		releaseImage(17);
		releaseImage(18);
		releaseImage(19);
		releaseImage(20);
		releaseImage(21);
		releaseImage(22);
		releaseImage(23);
		releaseImage(24);
		releaseImage(25);
		releaseImage(28);

		// Gives the map its own cleanup before dropping the reference.
		if (level != null) {
			level.clear();
		}

		try {
			level = null;
		} catch (Exception e) {
		}

		try {
			spriteFrameCounts = null;
		} catch (Exception e) {
		}

		try {
			frameData = null;
		} catch (Exception e) {
		}

		try {
			frameOffsets = null;
		} catch (Exception e) {
		}

		// Disposes each sprite and empties its slot; the array itself stays allocated until the
		// next level replaces it.
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					try {
						sprites[i].dispose();
						sprites[i] = null;
					} catch (Exception e) {
					}
				}
			}
		}

		System.gc();
	}

	// ================================================================
	//  Game Logic
	// ================================================================

	/**
	 * Checks whether the hero died or reached the goal once no boss is left.
	 * @return 1 if player found the goal, 0 if hero dead, -1 if still playing
	 */
	static final byte checkLevelEnd() {
		// A hero state of -1 ends the level as lost.
		if (hero.state == -1) {
			return 0;
		}

		if (boss != null) {
			// A defeated boss is cleared here but the call still returns -1; the goal can only
			// count from the next check on.
			if (boss.state == -1) {
				boss = null;
			}
		} else {
			// With no boss left, a goal marker whose state is not 0 and a hero within a distance
			// of 64 of goalPoint ends the level as won.
			if (sprites[sprites.length - 2].state != 0 && goalPoint.distance(hero.position.x, hero.position.y) < 64) {
				return 1;
			}
		}

		return -1;
	}

	// ================================================================
	//  Main Update & Draw
	// ================================================================

	/** Main per-frame update-and-draw. Drives state transitions and renders the current screen. */
	public static final void updateAndDraw(Graphics g, boolean renderFrame) throws Exception {
		// The shared counter stops at 10, so "stateTimer == n" checks for n below 10 each fire on
		// one frame.
		if (stateTimer < 10) {
			stateTimer++;
		}

		switch (state) {
			// Frames 1 to 7 are a fixed script (loading bar, first splash, title and strings,
			// records, a pause) and frames 8 on run the sound prompt.
			case 0: // splash screens and sound prompt
				switch (stateTimer) {
					case 1:
						// The image pool is created here, so no image may be drawn before the
						// first frame.
						initImages();
						ensureImage(4);
						dirty = true;
						break;
					case 2:
						dirty = true;
						break;
					case 3:
						dirty = true;
						break;
					case 4:
						// The splash image is loaded on frame 4 and drawn on a white screen that
						// frame.
						ensureImage(0);
						dirty = true;
						break;
					case 5:
						// The 2-second sleep runs after frame 4 was shown, so the splash stays on
						// screen before slot 0 is freed and the title images are loaded.
						try { Thread.sleep(2000L); } catch (Exception e) { }
						menuLabels = loadStrings(state);
						releaseImage(0);
						ensureImage(1);
						ensureImage(2);
						ensureImage(26);
						ensureImage(27);
						dirty = true;
						break;
					case 6:
						initGame();
						dirty = true;
						break;
					case 7:
						// After initGame, the loop thread waits 2 more seconds, then preselects
						// the second choice of the prompt.
						dirty = false;
						if (!dirty) {
							try { Thread.sleep(2000L); } catch (Exception e) { }
							menuIndex = 1;
							dirty = true;
						}
						break;
					default:
						// Select or FIRE sets the sound switch from the choice (choice 0 turns it
						// on) and opens the main menu; LEFT and RIGHT move between the two
						// choices.
						switch (pollKey()) {
							case -6:
							case 8:
								if (menuIndex == 0) {
									options[0] = true;
								} else {
									options[0] = false;
								}
								setState((byte) 1);
								return;
							case 2:
								menuIndex = 0;
								dirty = true;
								break;
							case 5:
								menuIndex = 1;
								dirty = true;
								break;
							default:
								break;
						}
						break;
				}

				// Frames 1 to 3 advance a 4-step loading bar, so the bar is three quarters full
				// when the splash appears.
				if (renderFrame && dirty) {
					dirty = false;
					switch (stateTimer) {
						case 1:
							drawLoading(g, 4, 0, true);
							return;
						case 2:
							drawLoading(g, 4, 0, true);
							return;
						case 3:
							drawLoading(g, 4, 0, true);
							return;
						case 4:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(COLOR_WHITE);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawSprite(g, 0, 0, 0, 0);
							return;
						case 5:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawSprite(g, 1, 0, 0, 0);
							return;
						case 6:
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawSprite(g, 1, 0, 0, 0);
							return;
						default:
							drawBackground(g);
							// Label 0 is the question on a bar; labels 1 and 2 sit left and right
							// of centre, the selected one over a 23×20 panel box.
							drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, (screenHeight / 2) - 15, 2, 1, true);
							if (menuIndex == 0) {
								g.setColor(COLOR_PANEL);
								g.fillRect((screenWidth / 2) - 25, (screenHeight / 2) + 14, 23, 20);
								drawText(g, (String) menuLabels.elementAt(1), (screenWidth / 2) - 20, (screenHeight / 2) + 20, menuIndex == 0 ? 0 : 2, -1);
							} else {
								drawText(g, (String) menuLabels.elementAt(1), (screenWidth / 2) - 20, (screenHeight / 2) + 20, menuIndex == 0 ? 0 : 2, -1);
							}

							if (menuIndex == 1) {
								g.setColor(COLOR_PANEL);
								g.fillRect((screenWidth / 2) + 15, (screenHeight / 2) + 14, 23, 20);
								drawText(g, (String) menuLabels.elementAt(2), (screenWidth / 2) + 20, (screenHeight / 2) + 20, menuIndex == 1 ? 0 : 2, -1);
								return;
							}
							drawText(g, (String) menuLabels.elementAt(2), (screenWidth / 2) + 20, (screenHeight / 2) + 20, menuIndex == 1 ? 0 : 2, -1);
							return;
					}
				}
				break;

			case 1: // main menu
				// Frame 1 starts the menu tune and loads the strings; the list wraps with LEFT and
				// RIGHT and has as many items as there are labels.
				if (stateTimer == 1) {
					if (menuLabels == null) {
						playSfx(0, 1);
						ensureImage(1);
						menuLabels = loadStrings(state);
						menuIndex = 0;
						dirty = true;
					}
				} else {
					// Past 10 the counter runs on every frame so that an idle menu can be timed.
					if (stateTimer >= 10) {
						stateTimer++;
					}

					// After 80 idle frames (about 7 s at 90 ms) only the title is redrawn, the
					// tune replays at frame 160, and any key brings the menu back by resetting the
					// counter to 10.
					if (stateTimer >= 80) {
						dirty = true;

						if (stateTimer == 160) {
							playSfx(0, 1);
						}

						if (pollKey() != -10000) {
							stateTimer = 10;
						}
					} else {
						int key = pollKey();

						switch (key) {
							// The back soft key opens the quit confirmation.
							case -7:
								setState((byte) 18);
								return;
							case -6:
							case 8:
								playSfx(2, 1);
								// Items: 0 game mode menu, 1 options, 2 help, 3 text pages, 4 quit
								// confirmation.
								switch (menuIndex) {
									case 0:
										setState((byte) 2);
										return;
									case 1:
										setState((byte) 9);
										return;
									case 2:
										setState((byte) 7);
										return;
									case 3:
										setState((byte) 8);
										return;
									case 4:
										setState((byte) 18);
										return;
									default:
										break;
								}
								break;
							case 2:
								playSfx(1, 1);
								menuIndex--;
								if (menuIndex < 0) {
									menuIndex = (byte) (menuLabels.size() - 1);
								}
								dirty = true;
								break;
							case 5:
								playSfx(1, 1);
								menuIndex++;
								if (menuIndex >= menuLabels.size()) {
									menuIndex = 0;
								}
								dirty = true;
								break;
							default:
								break;
						}
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);
					drawSprite(g, 1, 0, 0, 0);

					// The bar with the current item is drawn only before the idle phase begins.
					if (stateTimer < 80) {
						drawMenuBar(g, (String) menuLabels.elementAt(menuIndex), screenWidth / 2, (7 * (screenHeight / 10)) + 3, 0, 1, true);
						return;
					}
				}
				break;

			case 2: // game mode menu
				// Item 0 starts a progression run, item 1 opens the per-level records for single
				// plays.
				if (stateTimer == 1) {
					if (menuLabels == null) {
						menuLabels = loadStrings(state);
						menuIndex = 0;
						dirty = true;
					}
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							setState((byte) 1);
							return;
						case -6:
						case 8:
							playSfx(2, 1);
							// A progression run goes to the continue prompt when the current
							// difficulty has a saved run, otherwise straight to the story pages.
							switch (menuIndex) {
								case 0:
									selectedMode = 1;
									if (!options[1]) {
										if (savedLevel != -1) {
											setState((byte) 3);
											return;
										}
										setState((byte) 4);
										return;
									}
									if (savedLevelHard != -1) {
										setState((byte) 3);
										return;
									}
									setState((byte) 4);
									return;
								case 1:
									selectedMode = 0;
									setState((byte) 6);
									return;
								default:
									break;
							}
							break;
						case 2:
							playSfx(1, 1);
							menuIndex--;
							if (menuIndex < 0) {
								menuIndex = (byte) (menuLabels.size() - 1);
							}
							dirty = true;
							break;
						case 5:
							playSfx(1, 1);
							menuIndex++;
							if (menuIndex >= menuLabels.size()) {
								menuIndex = 0;
							}
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					g.setColor(136);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawSprite(g, 1, 0, 0, 0);
					drawMenuBar(g, (String) menuLabels.elementAt(menuIndex), screenWidth / 2, (7 * (screenHeight / 10)) + 3, 0, 1, true);
					return;
				}
				break;

			case 3: // new game or continue
				// Starts with the second choice (continue) selected; UP and LEFT pick the first,
				// RIGHT and DOWN the second.
				if (stateTimer == 1) {
					if (menuLabels == null) {
						menuLabels = loadStrings(state);
						menuIndex = 1;
						dirty = true;
					}
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							returnToPrevious();
							return;
						case -6:
						case 8:
							playSfx(2, 1);
							// The first choice clears the current difficulty's progress and shows
							// the story pages.
							if (menuIndex == 0) {
								if (!options[1]) {
									scoreCount = 0;
									savedLevel = -1;
									reachedLevel = 1;
								} else {
									scoreCountHard = 0;
									savedLevelHard = -1;
									reachedLevelHard = 1;
								}
								setState((byte) 4);
								return;
							}

							// Continue reloads at reachedLevel capped at 10; a reachedLevel of 11
							// left by a finished run replays level 10.
							if (!options[1]) {
								pendingLevel = savedLevel;
								if (reachedLevel > 10) {
									reachedLevel = 10;
								}
								levelIndex = reachedLevel;
							} else {
								pendingLevel = savedLevelHard;
								if (reachedLevelHard > 10) {
									reachedLevelHard = 10;
								}
								levelIndex = reachedLevelHard;
							}
							setState((byte) 11);
							return;
						case 1:
						case 2:
							playSfx(1, 1);
							menuIndex = 0;
							dirty = true;
							break;
						case 5:
						case 6:
							playSfx(1, 1);
							menuIndex = 1;
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);
					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, 2 * (screenHeight / 10), 2, 1, true);

					if (menuIndex == 0) {
						drawMenuBar(g, (String) menuLabels.elementAt(1), screenWidth / 2, 5 * (screenHeight / 10), menuIndex == 0 ? 0 : 2, 1, false);
					} else {
						drawText(g, (String) menuLabels.elementAt(1), screenWidth / 2, 5 * (screenHeight / 10), menuIndex == 0 ? 0 : 2, 1);
					}

					if (menuIndex == 1) {
						drawMenuBar(g, (String) menuLabels.elementAt(2), screenWidth / 2, 7 * (screenHeight / 10), menuIndex == 1 ? 0 : 2, 1, false);
						return;
					}
					drawText(g, (String) menuLabels.elementAt(2), screenWidth / 2, 7 * (screenHeight / 10), menuIndex == 1 ? 0 : 2, 1);
					return;
				}
				break;

			case 4: // story pages
				// Label 0 is the page title; labels 1 to size − 1 are pages shown one per FIRE.
				if (stateTimer == 1) {
					menuLabels = loadStrings(state);
					dirty = true;
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							setState((byte) 1);
							return;
						case -6:
						case 8:
							playSfx(2, 1);
							menuIndex++;
							// With four labels, pages 1, 2 and 3 are shown for menuIndex 0, 1 and
							// 2, and the press that takes menuIndex to 3 moves on to the briefing.
							if (menuIndex >= menuLabels.size() - 1) {
								selectedMode = 1;
								setState((byte) 5);
								return;
							}
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);
					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);

					if (images[27] == null) {
						g.setColor(COLOR_PANEL);
						g.fillRect(0, (2 * (screenHeight / 10)) + 4, screenWidth, screenHeight);
					} else {
						drawSprite(g, 27, 0, (2 * (screenHeight / 10)) + 4, 0);
					}

					// Page menuIndex + 1 is wrapped below the title.
					drawWrappedText(g, (String) menuLabels.elementAt(menuIndex + 1), 20, 3 * (screenHeight / 10), screenWidth, 2, 1);
					return;
				}
				break;

			case 5: // briefing before a level
				// Navigation keeps menuIndex at 0: RIGHT wraps back as soon as it reaches 1 and
				// LEFT clamps at 0.
				if (stateTimer == 1) {
					menuLabels = loadStrings(state);
					dirty = true;
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							returnToPrevious();
							return;
						case -6:
						case 8:
							playSfx(2, 1);
							// In a progression run, pendingLevel (0 here) is saved and the run
							// restarts from level 1; a single play keeps the levelIndex chosen on
							// the records screen.
							pendingLevel = menuIndex;
							if (selectedMode == 1) {
								if (!options[1]) {
									savedLevel = pendingLevel;
									reachedLevel = 1;
									levelIndex = reachedLevel;
								} else {
									savedLevelHard = pendingLevel;
									reachedLevelHard = 1;
									levelIndex = reachedLevelHard;
								}
							}
							setState((byte) 11);
							return;
						case 2:
							playSfx(1, 1);
							menuIndex--;
							if (menuIndex < 0) {
								menuIndex = 0;
							}
							dirty = true;
							break;
						case 5:
							playSfx(1, 1);
							menuIndex++;
							if (menuIndex >= 1) {
								menuIndex = 0;
							}
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);

					if (images[27] == null) {
						g.setColor(COLOR_PANEL);
						g.fillRect(0, (2 * (screenHeight / 10)) + 4, screenWidth, screenHeight);
					} else {
						drawSprite(g, 27, 0, (2 * (screenHeight / 10)) + 4, 0);
					}

					String menuItem = (String) menuLabels.elementAt(1);
					// The first 7 characters of label 1 are drawn as a heading beside tile 0 of
					// sheet 2 and the rest is wrapped below; the label must be at least 7
					// characters long.
					String firstPart = menuItem.substring(0, 7);
					String secondPart = menuItem.substring(7, menuItem.length());

					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, (screenHeight / 10) + 3, 0, 1, false);
					drawText(g, firstPart, 10, 4 * (screenHeight / 10), 0, -1);
					drawSprite(g, 2, screenWidth - 36, (4 * (screenHeight / 10)) - 16, 0);
					drawWrappedText(g, secondPart, 20, 6 * (screenHeight / 10), screenWidth, 2, 1);
					return;
				}
				break;

			case 6: // level records
				// menuIndex runs over the ten levels and wraps at both ends.
				if (stateTimer == 1) {
					menuLabels = loadStrings(state);
					dirty = true;
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							setState((byte) 1);
							return;
						case -6:
						case 8:
							// Only levels with a recorded score can be picked; they open the
							// briefing as a single play of level menuIndex + 1.
							if (!options[1]) {
								if (bestScores[menuIndex] != -1) {
									playSfx(2, 1);
									levelIndex = (byte) (menuIndex + 1);
									selectedMode = 0;
									setState((byte) 5);
									return;
								}
								break;
							}
							if (bestScoresHard[menuIndex] != -1) {
								playSfx(2, 1);
								levelIndex = (byte) (menuIndex + 1);
								selectedMode = 0;
								setState((byte) 5);
								return;
							}
							break;
						case 2:
							playSfx(1, 1);
							menuIndex--;
							if (menuIndex < 0) {
								menuIndex = 9;
							}
							dirty = true;
							break;
						case 5:
							playSfx(1, 1);
							menuIndex++;
							if (menuIndex >= 10) {
								menuIndex = 0;
							}
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);

					if (images[27] == null) {
						g.setColor(COLOR_PANEL);
						g.fillRect(0, (2 * (screenHeight / 10)) + 4, screenWidth, screenHeight);
					} else {
						drawSprite(g, 27, 0, (2 * (screenHeight / 10)) + 4, 0);
					}

					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, (screenHeight / 10) + 3, 0, 1, true);
					// Sheet 2 gives the level's picture: tile 0 for level 1 and tile menuIndex + 2
					// for the others, so the fourth level uses tile 5.
					drawText(g, new String(EncodedStrings.levelNames[menuIndex], "UTF-8"), 2, 4 * (screenHeight / 10), 0, -1);

					if (menuIndex == 0) {
						drawSprite(g, 2, screenWidth - 36, (4 * (screenHeight / 10)) - 16, 0);
					} else {
						// Same tile choice as the loading screen, which uses levelIndex + 1.
						drawSprite(g, 2, screenWidth - 36, (4 * (screenHeight / 10)) - 16, menuIndex + 2);
					}

					if (!options[1]) {
						if (bestScores[menuIndex] != -1) {
							drawWrappedText(g, new String(EncodedStrings.levelDescriptions[menuIndex], "UTF-8"), 20, 5 * (screenHeight / 10), screenWidth, 2, 1);
							drawText(g, new StringBuffer().append((String) menuLabels.elementAt(1)).append(" ").append(bestScores[menuIndex]).toString(), screenWidth / 2, (8 * (screenHeight / 10)) + 4, 0, 1);
							drawText(g, new StringBuffer().append((String) menuLabels.elementAt(2)).append(" ").append(bestTimes[menuIndex]).toString(), screenWidth / 2, (9 * (screenHeight / 10)) + 4, 0, 1);
							return;
						}
						drawText(g, new String(EncodedStrings.notPlayedYet, "UTF-8"), screenWidth / 2, 6 * (screenHeight / 10), 0, 1);
						return;
					}

					if (bestScoresHard[menuIndex] != -1) {
						drawWrappedText(g, new String(EncodedStrings.levelDescriptions[menuIndex], "UTF-8"), 20, 5 * (screenHeight / 10), screenWidth, 2, 1);
						drawText(g, new StringBuffer().append((String) menuLabels.elementAt(1)).append(" ").append(bestScoresHard[menuIndex]).toString(), screenWidth / 2, (8 * (screenHeight / 10)) + 4, 0, 1);
						drawText(g, new StringBuffer().append((String) menuLabels.elementAt(2)).append(" ").append(bestTimesHard[menuIndex]).toString(), screenWidth / 2, (9 * (screenHeight / 10)) + 4, 0, 1);
						return;
					}
					drawText(g, new String(EncodedStrings.notPlayedYet, "UTF-8"), screenWidth / 2, 6 * (screenHeight / 10), 0, 1);
					return;
				}
				break;

			case 7: // help pages; entries may hold "gap%x$text&" segments
				// Paged like the story screen, but leaving the last page returns to the state that
				// opened help (main menu or pause).
				if (stateTimer == 1) {
					menuLabels = loadStrings(state);
					dirty = true;
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							returnToPrevious();
							return;
						case -6:
						case 8:
							playSfx(2, 1);
							menuIndex++;
							if (menuIndex >= menuLabels.size() - 1) {
								returnToPrevious();
								return;
							}
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);
					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);

					if (images[27] == null) {
						g.setColor(COLOR_PANEL);
						g.fillRect(0, (2 * (screenHeight / 10)) + 4, screenWidth, screenHeight);
					} else {
						drawSprite(g, 27, 0, (2 * (screenHeight / 10)) + 4, 0);
					}

					// A page without '&' is wrapped as a whole; otherwise it is a series of
					// "dy%x$text&" segments.
					String entry = (String) menuLabels.elementAt(menuIndex + 1);
					int ampPos = entry.indexOf("&");

					if (ampPos == -1) {
						drawWrappedText(g, entry, 20, 3 * (screenHeight / 10), screenWidth, 2, 1);
						return;
					}

					int yPos = 3 * (screenHeight / 10);

					// Each pass handles one segment and cuts it off, ending when no '&' is left,
					// so text after the last '&' is not drawn.
					do {
						int gapEnd = entry.indexOf("&");
						if (gapEnd == -1) {
							break;
						}

						// dy is added to y first; for "10%20$abc&" the text "abc" is drawn at x =
						// 20, ten pixels below the previous line.
						yPos += Integer.parseInt(entry.substring(0, entry.indexOf("%")));
						int xStart = Integer.parseInt(entry.substring(entry.indexOf("%") + 1, entry.indexOf("$")));

						// x = -1 wraps the text centred and continues at the y drawWrappedText
						// returns; any other x draws one line there and moves down 17.
						if (xStart == -1) {
							yPos = drawWrappedText(g, entry.substring(entry.indexOf("$") + 1, gapEnd), 20, yPos, screenWidth, 2, 1);
						} else {
							String textLine = entry.substring(entry.indexOf("$") + 1, gapEnd);
							drawText(g, textLine, xStart, yPos, 2, -1);
							yPos += 17;
						}

						entry = entry.substring(gapEnd + 1, entry.length());
					} while (true);
				}
				break;

			case 8: // text pages from the main menu and after the game
				// Paged like the story screen; the last page or back returns to the main menu,
				// which is also where the final game text leads.
				if (stateTimer == 1) {
					menuLabels = loadStrings(state);
					dirty = true;
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							setState((byte) 1);
							return;
						case -6:
						case 8:
							playSfx(2, 1);
							menuIndex++;
							if (menuIndex >= menuLabels.size() - 1) {
								setState((byte) 1);
								return;
							}
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					g.setColor(136);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);

					g.setColor(COLOR_PANEL);
					g.fillRect(0, (2 * (screenHeight / 10)) + 4, screenWidth, screenHeight);
					drawWrappedText(g, (String) menuLabels.elementAt(menuIndex + 1), 20, 3 * (screenHeight / 10), screenWidth, 2, 1);
				}
				return;

			case 9: // options
				// Rows: 0 sound, 1 difficulty, 2 key setup, 3 back. Changes only update the flags
				// in memory; they are written out when state 11 or 17 next calls saveRecords.
				if (stateTimer == 1) {
					menuLabels = loadStrings(state);
					dirty = true;
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							// With a level loaded, back returns to the pause menu instead of the
							// main menu.
							if (level != null) {
								setState((byte) 16);
								return;
							}
							setState((byte) 1);
							return;
						case -6:
						case 8:
							playSfx(2, 1);
							dirty = true;
							switch (menuIndex) {
								case 0:
									options[0] = !options[0];
									return;
								case 1:
									// Difficulty can only change outside a level
									if (level == null) {
										options[1] = !options[1];
										return;
									}
									break;
								case 2:
									setState((byte) 10);
									return;
								case 3:
									if (level != null) {
										setState((byte) 16);
										return;
									}
									setState((byte) 1);
									return;
								default:
									break;
							}
							return;
						case 1:
						case 2:
							playSfx(1, 1);
							menuIndex--;
							if (menuIndex < 0) {
								menuIndex = 3;
							}
							// While a level is loaded the difficulty row is skipped in both
							// directions, so it cannot be selected.
							if (level != null && menuIndex == 1) {
								menuIndex = 0;
							}
							dirty = true;
							break;
						case 5:
						case 6:
							playSfx(1, 1);
							menuIndex++;
							if (menuIndex > 3) {
								menuIndex = 0;
							}
							if (level != null && menuIndex == 1) {
								menuIndex = 2;
							}
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);

					if (images[27] == null) {
						g.setColor(COLOR_PANEL);
						g.fillRect(2, (2 * (screenHeight / 10)) + 4, screenWidth - 4, screenHeight - ((2 * (screenHeight / 10)) + 16));
					} else {
						drawSprite(g, 27, 0, (2 * (screenHeight / 10)) + 4, 0);
					}

					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, true);

					// Rows sit at 5/14, 7/14, 9/14 and 11/14 of the height; the selected row is
					// drawn on an empty bar and its text uses the offset drawMenuBar returns.
					if (menuIndex == 0) {
						int yPos = (5 * screenHeight) / 14;
						short labelY = drawMenuBar(g, "", 10, yPos, 0, 1, false);

						drawText(g, (String) menuLabels.elementAt(3), 10, yPos + labelY, menuIndex == 0 ? 0 : 2, -1);
						// Sound uses labels 1/2 for on/off next to label 3; difficulty uses labels
						// 4/5 next to label 6.
						drawText(g, (String) menuLabels.elementAt(options[0] ? 1 : 2), screenWidth - 65, yPos + labelY, menuIndex == 0 ? 0 : 2, -1);
					} else {
						drawText(g, (String) menuLabels.elementAt(3), 10, (5 * screenHeight) / 14, menuIndex == 0 ? 0 : 2, -1);
						drawText(g, (String) menuLabels.elementAt(options[0] ? 1 : 2), screenWidth - 65, (5 * screenHeight) / 14, menuIndex == 0 ? 0 : 2, -1);
					}

					if (menuIndex == 1) {
						int yPos = (7 * screenHeight) / 14;
						short labelY = drawMenuBar(g, "", 10, yPos, 0, 1, false);

						drawText(g, (String) menuLabels.elementAt(6), 10, yPos + labelY, menuIndex == 1 ? 0 : 2, -1);
						drawText(g, (String) menuLabels.elementAt(options[1] ? 5 : 4), screenWidth - 65, yPos + labelY, menuIndex == 1 ? 0 : 2, -1);
					} else {
						drawText(g, (String) menuLabels.elementAt(6), 10, (7 * screenHeight) / 14, menuIndex == 1 ? 0 : 2, -1);
						drawText(g, (String) menuLabels.elementAt(options[1] ? 5 : 4), screenWidth - 65, (7 * screenHeight) / 14, menuIndex == 1 ? 0 : 2, -1);
					}

					if (menuIndex == 2) {
						int yPos = (9 * screenHeight) / 14;
						short labelY = drawMenuBar(g, "", 10, yPos, 0, 1, false);

						drawText(g, (String) menuLabels.elementAt(7), 10, yPos + labelY, menuIndex == 2 ? 0 : 2, -1);
					} else {
						drawText(g, (String) menuLabels.elementAt(7), 10, (9 * screenHeight) / 14, menuIndex == 2 ? 0 : 2, -1);
					}

					if (menuIndex == 3) {
						int yPos = (11 * screenHeight) / 14;
						short labelY = drawMenuBar(g, "", 10, yPos, 0, 1, false);

						drawText(g, (String) menuLabels.elementAt(8), 10, yPos + labelY, menuIndex == 3 ? 0 : 2, -1);
						return;
					}
					drawText(g, (String) menuLabels.elementAt(8), 10, (11 * screenHeight) / 14, menuIndex == 3 ? 0 : 2, -1);
					return;
				}
				break;

			case 10: // key setup; a key already bound is rejected
				// menuIndex walks up, down, left, right and fire; keys arrive raw because
				// keyPressed skips the bindings in this state.
				if (stateTimer == 1) {
					menuLabels = loadStrings(state);
					dirty = true;
				} else {
					int key = pollKey();

					// Each new binding must differ from those already set in this pass; a
					// duplicate is turned into -10000 so the prompt does not advance.
					if (key != -10000) {
						switch (menuIndex) {
							case 0:
								keyCodeUp = key;
								break;

							case 1:
								if (keyCodeUp != key) {
									keyCodeDown = key;
									break;
								}
								key = -10000;
								break;

							case 2:
								if (keyCodeUp != key && keyCodeDown != key) {
									keyCodeLeft = key;
									break;
								}
								key = -10000;
								break;

							case 3:
								if (keyCodeUp != key && keyCodeDown != key && keyCodeLeft != key) {
									keyCodeRight = key;
									break;
								}
								key = -10000;
								break;

							case 4:
								if (keyCodeUp != key && keyCodeDown != key && keyCodeLeft != key && keyCodeRight != key) {
									keyCodeFire = key;
									break;
								}
								key = -10000;
								break;

							default:
								break;
						}

						// After the fifth key the previous screen returns; the new bindings take
						// effect in keyPressed at once.
						if (key != -10000) {
							menuIndex++;
							dirty = true;
							if (menuIndex > 4) {
								returnToPrevious();
								return;
							}
						}
					}
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);

					if (images[27] == null) {
						g.setColor(COLOR_PANEL);
						g.fillRect(2, (2 * (screenHeight / 10)) + 4, screenWidth - 4, screenHeight - ((2 * (screenHeight / 10)) + 16));
					} else {
						drawSprite(g, 27, 0, (2 * (screenHeight / 10)) + 4, 0);
					}

					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, true);
					drawText(g, (String) menuLabels.elementAt(menuIndex + 1), screenWidth / 2, 4 * (screenHeight / 10), 0, 1);
					return;
				}
				break;

			case 11: // level loading, one step per frame; records are saved along the way
				// Frames 1 to 6 and the first frame after them each do one step, so level loading
				// is spread over seven frames.
				switch (stateTimer) {
					case 1:
						// Resets the progress bar so the loading screen starts from empty.
						dirty = false;
						if (!dirty) {
							resetProgress();
							dirty = true;
						}
						break;
					case 2:
						// The title image is freed to make room; levelTexts is loaded only once
						// per session.
						releaseImage(1);
						if (levelTexts == null) {
							levelTexts = loadStrings(state);
						}
						levelName = new String(EncodedStrings.levelNames[levelIndex - 1], "UTF-8");
						break;
					case 3:
						// Each level builds a TileMap with its own constructor arguments; a
						// levelIndex outside 1 to 10 leaves level unset and load throws.
						switch (levelIndex) {
							case 1:
							case 2:
								level = new TileMap(5, 0, 0, 0, 0);
								break;
							case 3:
							case 4:
								level = new TileMap(6, 3, 3, 4, 4);
								break;
							case 5:
								level = new TileMap(6, 3, 3, 0, 4);
								break;
							case 6:
								level = new TileMap(7, 3, 3, 3, 1);
								break;
							case 7:
								level = new TileMap(7, 1, 1, 3, 1);
								break;
							case 8:
								level = new TileMap(8, 8, 8, 11, 1);
								break;
							case 9:
								level = new TileMap(8, 8, 8, 11, 9);
								break;
							case 10:
								level = new TileMap(8, 8, 8, 11, 9);
								break;
							default:
								break;
						}
						// The map comes from "/l" + levelIndex + ".bin".
						level.load(new StringBuffer().append("/l").append(levelIndex).append(".bin").toString());
						break;
					case 4:
						if (!options[1]) {
							// Hard mode opens "/mh" + levelIndex + ".bin"; later sections keep
							// reading that same stream.
							loadLevel(new StringBuffer().append("/m").append(levelIndex).append(".bin").toString(), 1);
						} else {
							loadLevel(new StringBuffer().append("/mh").append(levelIndex).append(".bin").toString(), 1);
						}
						// The save pass starts here because section 1 recreates the store;
						// sections 2 to 4 on the next frames append in record-id order.
						saveRecords(1);
						dirty = true;
						break;
					case 5:
						loadLevel(new StringBuffer().append("/m").append(levelIndex).append(".bin").toString(), 2);
						saveRecords(2);
						break;
					case 6:
						loadLevel(new StringBuffer().append("/m").append(levelIndex).append(".bin").toString(), 3);
						saveRecords(3);
						dirty = true;
						break;
					default:
						// The default case first runs at frame 7, ending loading with section 4,
						// the last records, the map's style image and the switch to the intro.
						loadLevel(new StringBuffer().append("/m").append(levelIndex).append(".bin").toString(), 4);
						saveRecords(4);
						// level.style names the image slot the map draws from.
						ensureImage(level.style);
						level.dirty = 1;
						setState((byte) 12);
						break;
				}

				// Dirty is set on frames 1, 4 and 6 and by setState on the last, giving exactly
				// four bar steps of the four-step bar.
				if (renderFrame && dirty) {
					dirty = false;
					drawLoading(g, 4, 0, true);
					if (stateTimer > 1) {
						drawMenuBar(g, new StringBuffer().append(levelIndex).append(":").append(levelName).toString(), (screenWidth / 2) - 5, 4 * (screenHeight / 10), 2, 1, false);

						if (levelIndex == 1) {
							drawSprite(g, 2, (screenWidth / 2) - 16, screenHeight / 10, 0);
							return;
						}
						// Level 1 uses tile 0 of sheet 2 and the others tile levelIndex + 1.
						drawSprite(g, 2, (screenWidth / 2) - 16, screenHeight / 10, levelIndex + 1);
						return;
					}
				}
				break;

			case 12: // level intro before play starts
				// Phases: the last sprite (the start marker) animates until its timer passes 5500
				// or it ends, then all sprites update until the hero's state becomes 0 or 1, then
				// the level description shows and FIRE starts play.
				if (stateTimer >= 10) {
					stateTimer++;
				}

				switch (stateTimer) {
					case 1:
						// The map is flagged for a first-frame draw and menuIndex -1 marks the
						// phase before the description.
						level.firstFrame = 1;
						clearKeys();
						dirty = true;
						menuIndex = -1;
						break;
					default:
						if (sprites[sprites.length - 1].timer <= 5500 && sprites[sprites.length - 1].state != -1) {
							dirty = true;
							setCamera(hero.position.x, hero.position.y);
							sprites[sprites.length - 1].updateAI();

							// FIRE skips the start marker's animation by pushing its timer past
							// the limit and ending it.
							if (pollKey() == 8) {
								sprites[sprites.length - 1].timer = 6000;
								sprites[sprites.length - 1].cycleDone = 1;
								sprites[sprites.length - 1].state = -1;
							}
							break;
						}

						if (hero.state != 0 && hero.state != 1) {
							dirty = true;
							for (int i = 0; i < sprites.length; i++) {
								if (sprites[i] != null) {
									sprites[i].updateAI();
								}
							}

							setCamera(hero.position.x, hero.position.y);
							break;
						}

						// The switch to 1 makes the render step draw the description panel once.
						if (menuIndex == -1) {
							menuIndex = 1;
							dirty = true;
						}

						// FIRE starts the level: score and time are reset, and the tune is chosen
						// by level (1-5 track 9, 6-7 track 10, 8-10 track 11), which holds back
						// other sounds until it ends.
						if (pollKey() == 8) {
							level.firstFrame = 1;
							clearKeys();
							score = 0;
							elapsedTime = 0;

							if (levelIndex < 6) {
								playSfx(9, 1);
							} else if (levelIndex < 8) {
								playSfx(10, 1);
							} else if (levelIndex < 11) {
								playSfx(11, 1);
							}

							level.dirty = 1;
							dirty = true;
							setState((byte) 13);
						}
						break;
				}

				if (renderFrame && dirty) {
					dirty = false;

					// The first frame draws only the background and the map.
					if (stateTimer == 1) {
						drawBackground(g);
						level.render();
						return;
					}

					// Phase 1 draws the map, sprites, frame bands and the wrapped description of
					// levelIndex, then becomes 0 so the panel is drawn on one frame only.
					switch (menuIndex) {
						case -1:
							level.render();
							return;
						case 1:
							menuIndex = 0;
							level.render();
							for (int i = sprites.length - 1; i >= 0; i--) {
								if (sprites[i] != null) {
									sprites[i].draw(g);
								}
							}

							g.setClip(0, 0, screenWidth, screenHeight);
							drawFrame(g, offsetX, offsetY);
							g.setColor(COLOR_PANEL);
							drawSprite(g, 27, 0, 1 * (screenHeight / 10), 0);
							drawWrappedText(g, new String(EncodedStrings.levelDescriptions[levelIndex - 1], "UTF-8"), 20, 2 * (screenHeight / 10), screenWidth, 2, 1);
							break;
						default:
							break;
					}

					level.render();
					return;
				}
				break;

			case 13: { // gameplay
				// The left soft key held down (pendingKey -6) pauses the game at the start of the
				// next frame.
				if (pendingKey == -6) {
					dirty = true;
					g.setColor(136);
					g.fillRect(0, 0, screenWidth, screenHeight);
					setState((byte) 16);
					clearKeys();
					return;
				}

				// Every sprite except the two markers updates each frame; the goal marker joins
				// only once the boss is gone.
				for (int i = 0; i < sprites.length - 2; i++) {
					if (sprites[i] != null) {
						sprites[i].updateAI();
					}
				}

				if (boss == null) {
					sprites[sprites.length - 2].updateAI();
				}

				setCamera(hero.position.x, hero.position.y);
				byte levelEndResult;
				// A result of 0 (hero dead) plays track 4 and 1 (goal reached) track 3 before the
				// result screen.
				if ((levelEndResult = checkLevelEnd()) != -1) {
					if (levelEndResult == 0) {
						playSfx(4, 1);
					} else {
						playSfx(3, 1);
					}

					// The map gets a full redraw with the frame bands so the result screen starts
					// from a fresh frame.
					level.dirty = 1;
					level.render();
					g.setClip(0, 0, screenWidth, screenHeight);
					drawFrame(g, offsetX, offsetY);
					clearKeys();
					setState((byte) 14);
					return;
				}

				level.render();
				return;
			}

			case 14: // level result
				// The result screen waits for select or FIRE; checkLevelEnd is asked again here to
				// tell a win from a loss.
				if (stateTimer >= 10) {
					stateTimer++;
				}

				switch (stateTimer) {
					case 1:
						setCamera(hero.position.x, hero.position.y);
						dirty = true;
						break;
					default:
						switch (pollKey()) {
							case -6:
							case 8:
								playSfx(2, 1);
								// A single play records time and score against the bests directly
								// from this run, without consulting checkLevelEnd, then frees the
								// level and returns to the records screen.
								if (selectedMode == 0) {
									if (!options[1]) {
										if (elapsedTime < bestTimes[levelIndex - 1]) {
											bestTimes[levelIndex - 1] = elapsedTime;
										}
										if (score > bestScores[levelIndex - 1]) {
											bestScores[levelIndex - 1] = score;
										}
									} else {
										if (elapsedTime < bestTimesHard[levelIndex - 1]) {
											bestTimesHard[levelIndex - 1] = elapsedTime;
										}
										if (score > bestScoresHard[levelIndex - 1]) {
											bestScoresHard[levelIndex - 1] = score;
										}
									}
									// Slot 10 is released only here, on the exits to the main menu
									// and at shutdown.
									unloadLevel();
									releaseImage(10);
									setState((byte) 6);
									return;
								}

								// In a progression run a loss reloads the same level, and a win
								// updates the bests and opens the summary.
								switch (checkLevelEnd()) {
									case 0:
										setState((byte) 11);
										return;
									case 1:
									case 2:
										if (!options[1]) {
											if (elapsedTime < bestTimes[levelIndex - 1]) {
												bestTimes[levelIndex - 1] = elapsedTime;
											}
											if (score > bestScores[levelIndex - 1]) {
												bestScores[levelIndex - 1] = score;
											}
										} else {
											if (elapsedTime < bestTimesHard[levelIndex - 1]) {
												bestTimesHard[levelIndex - 1] = elapsedTime;
											}
											if (score > bestScoresHard[levelIndex - 1]) {
												bestScoresHard[levelIndex - 1] = score;
											}
										}
										setState((byte) 15);
										break;
									default:
										break;
								}
								return;
							default:
								break;
						}
						break;
				}

				// This screen draws whenever dirty is set, whether or not renderFrame is true.
				if (dirty) {
					dirty = false;
					level.render();

					// Slots length − 3 down to 1 are drawn; the hero and the goal marker are drawn
					// by paint in this state.
					for (int i = sprites.length - 3; i >= 1; i--) {
						if (sprites[i] != null) {
							sprites[i].draw(g);
						}
					}

					g.setClip(0, 0, screenWidth, screenHeight);
					drawFrame(g, offsetX, offsetY);

					// Any result other than 0 shows levelTexts 1 on the title bar; a loss shows
					// levelTexts 2.
					if (checkLevelEnd() != 0) {
						drawMenuBar(g, (String) levelTexts.elementAt(1), screenWidth / 2, screenHeight / 10, 0, 1, false);

						// Show the time when it beats the best time
						if (!options[1]) {
							// When this run beats the stored best time, a strip at the bottom
							// shows levelTexts 10 with the time in seconds.
							if (elapsedTime < bestTimes[levelIndex - 1]) {
								if (!options[1]) {
									g.setColor(136);
								} else {
									g.setColor(12321913);
								}

								g.fillRect(0, screenHeight - 20, screenWidth, 20);
								drawText(g, new StringBuffer().append((String) levelTexts.elementAt(10)).append(" ").append(elapsedTime).append(" S").toString(), screenWidth / 2, screenHeight - 15, 0, 1);
								return;
							}
							break;
						}

						if (elapsedTime < bestTimesHard[levelIndex - 1]) {
							if (!options[1]) {
								g.setColor(136);
							} else {
								g.setColor(12321913);
							}

							g.fillRect(0, screenHeight - 20, screenWidth, 20);
							drawText(g, new StringBuffer().append((String) levelTexts.elementAt(10)).append(" ").append(elapsedTime).append(" S").toString(), screenWidth / 2, screenHeight - 15, 0, 1);
							return;
						}
						break;
					}

					drawMenuBar(g, (String) levelTexts.elementAt(2), screenWidth / 2, screenHeight / 10, 0, 1, false);
					return;
				}
				break;

			case 15: // level summary
				// Frames 1 to 3 show three steps of a five-step loading bar, frame 4 frees the
				// level and loads the summary strings and artwork, and after that select or FIRE
				// continues.
				switch (stateTimer) {
					case 1:
						// The reset falls through into the dirty set for frames 2 and 3.
						resetProgress();
					case 2:
					case 3:
						dirty = true;
						break;
					case 4:
						// Levels 1 to 5 use slot 23 for the summary picture and later levels slot
						// 24.
						unloadLevel();
						menuLabels = loadStrings(state);

						if (levelIndex < 6) {
							ensureImage(23);
						} else {
							ensureImage(24);
						}

						dirty = true;
						break;
					default:
						switch (pollKey()) {
							case -6:
							case 8:
								playSfx(2, 1);
								// The finished level's successor becomes the reached level for the
								// current difficulty; after level 10 the end-of-game screen
								// follows instead of loading.
								if (!options[1]) {
									savedLevel = pendingLevel;
									levelIndex++;
									reachedLevel = levelIndex;
								} else {
									savedLevelHard = pendingLevel;
									levelIndex++;
									reachedLevelHard = levelIndex;
								}

								if (levelIndex > 10) {
									releaseImage(10);
									releaseImage(23);
									releaseImage(24);
									System.gc();
									setState((byte) 17);
									return;
								}

								releaseImage(23);
								releaseImage(24);
								System.gc();
								setState((byte) 11);
								return;
							default:
								break;
						}
						break;
				}

				if (renderFrame && dirty) {
					dirty = false;
					switch (stateTimer) {
						case 1:
						case 2:
						case 3:
							// Three calls of a five-step bar leave it at three fifths.
							drawLoading(g, 5, 0, true);
							return;
						default:
							drawBackground(g);
							g.setColor(COLOR_PANEL);
							g.fillRect(0, (2 * (screenHeight / 10)) + 4, screenWidth, screenHeight);

							if (levelIndex < 6) {
								drawSprite(g, 23, 0, (2 * (screenHeight / 10)) + 4, 0);
							} else {
								drawSprite(g, 24, 0, (2 * (screenHeight / 10)) + 4, 0);
							}

							if (stateTimer > 1) {
								drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);
								if (!options[1]) {
									drawText(g, new StringBuffer().append((String) menuLabels.elementAt(1)).append(" ").append(bestScores[levelIndex - 1]).toString(), screenWidth / 2, 6 * (screenHeight / 10), 0, 1);
									drawText(g, new StringBuffer().append((String) menuLabels.elementAt(2)).append(" ").append(bestTimes[levelIndex - 1]).toString(), screenWidth / 2, 7 * (screenHeight / 10), 0, 1);
									return;
								}
								drawText(g, new StringBuffer().append((String) menuLabels.elementAt(1)).append(" ").append(bestScoresHard[levelIndex - 1]).toString(), screenWidth / 2, 6 * (screenHeight / 10), 0, 1);
								drawText(g, new StringBuffer().append((String) menuLabels.elementAt(2)).append(" ").append(bestTimesHard[levelIndex - 1]).toString(), screenWidth / 2, 7 * (screenHeight / 10), 0, 1);
								return;
							}
							break;
					}
				}
				break;

			case 16: // pause menu
				// Items: 0 resume, 1 restart the level, 2 help, 3 options, 4 leave to the main
				// menu, 5 quit confirmation; LEFT and RIGHT wrap over the six.
				switch (pollKey()) {
					case -6:
					case 8:
						playSfx(2, 1);
						// Resume flags a full map redraw and clears keys so the select press is
						// not carried into play.
						switch (menuIndex) {
							case 0:
								dirty = true;
								level.firstFrame = 1;
								level.dirty = 1;
								clearKeys();
								setState((byte) 13);
								return;
							case 1:
								// Restart frees the level and reloads it at the same levelIndex,
								// keeping slot 10 loaded.
								unloadLevel();
								setState((byte) 11);
								return;
							case 2:
								setState((byte) 7);
								return;
							case 3:
								setState((byte) 9);
								return;
							case 4:
								// Leaving to the main menu also frees slot 10, which the next
								// level load brings back.
								unloadLevel();
								releaseImage(10);
								setState((byte) 1);
								return;
							case 5:
								setState((byte) 18);
								return;
							default:
								break;
						}
						break;
					case 2:
						dirty = true;
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = 5;
						}
						playSfx(1, 1);
						break;
					case 5:
						dirty = true;
						menuIndex++;
						if (menuIndex >= 6) {
							menuIndex = 0;
						}
						playSfx(1, 1);
						break;
					default:
						break;
				}

				if (renderFrame && dirty) {
					dirty = false;
					drawBackground(g);
					// Pause item labels are levelTexts 4 to 9.
					drawMenuBar(g, (String) levelTexts.elementAt(menuIndex + 4), screenWidth / 2, (5 * (screenHeight / 10)) + 3, 0, 1, true);
					return;
				}
				break;

			case 17: // whole game finished
				if (stateTimer >= 10) {
					stateTimer++;
				}

				// Frames 3 and 4 write all four save sections in order, recreating the store
				// first, so the finished run's progress and bests are stored.
				switch (stateTimer) {
					case 1:
						resetProgress();
						dirty = true;
						break;
					case 2:
						menuLabels = loadStrings(state);
						dirty = true;
						break;
					case 3:
						saveRecords(1);
						saveRecords(2);
						ensureImage(25);
						dirty = true;
						break;
					case 4:
						saveRecords(3);
						saveRecords(4);
						dirty = true;
						break;
					default:
						// Select or FIRE frees the picture and continues to the text pages.
						switch (pollKey()) {
							case -6:
							case 8:
								releaseImage(25);
								setState((byte) 8);
								return;
							default:
								break;
						}
						break;
				}

				if (renderFrame && dirty) {
					dirty = false;
					switch (stateTimer) {
						case 1:
						case 2:
						case 3:
							drawLoading(g, 4, 0, true);
							return;
						default:
							drawBackground(g);
							drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);
							g.setColor(COLOR_PANEL);
							g.fillRect(0, (2 * (screenHeight / 10)) + 4, screenWidth, screenHeight);
							drawSprite(g, 25, 0, (2 * (screenHeight / 10)) + 4, 0);
							drawWrappedText(g, (String) menuLabels.elementAt(1), 20, 3 * (screenHeight / 10), screenWidth, 2, 1);
							break;
					}
				}
				break;

			case 18: // quit confirmation
				// Starts on the first choice (quit); back or the second choice returns to the
				// screen that asked.
				if (stateTimer == 1) {
					menuLabels = loadStrings(state);
					dirty = true;
				} else {
					int key = pollKey();

					switch (key) {
						case -7:
							returnToPrevious();
							return;
						case -6:
						case 8:
							playSfx(2, 1);
							if (menuIndex == 0) {
								// Set directly, not through setState, so the farewell text can be
								// drawn this frame before run() sees -1 and shuts down.
								state = -1;
								dirty = true;
								break;
							}
							returnToPrevious();
							return;
						case 2:
							playSfx(1, 1);
							menuIndex = 0;
							dirty = true;
							break;
						case 5:
							playSfx(1, 1);
							menuIndex = 1;
							dirty = true;
							break;
						default:
							break;
					}
				}

				if (renderFrame && dirty) {
					dirty = false;

					// On quit only the background and the farewell text are drawn.
					if (state == -1) {
						drawBackground(g);
						drawText(g, new String(EncodedStrings.farewell, "UTF-8"), screenWidth / 2, screenHeight - 40, 0, 1);
						return;
					}

					drawBackground(g);
					drawMenuBar(g, (String) menuLabels.elementAt(0), screenWidth / 2, (screenHeight / 2) - 20, 2, 1, true);

					if (menuIndex == 0) {
						g.setColor(COLOR_PANEL);
						g.fillRect((screenWidth / 2) - 25, (screenHeight / 2) + 14, 23, 20);
						drawText(g, (String) menuLabels.elementAt(1), (screenWidth / 2) - 20, (screenHeight / 2) + 20, menuIndex == 0 ? 0 : 2, -1);
					} else {
						drawText(g, (String) menuLabels.elementAt(1), (screenWidth / 2) - 20, (screenHeight / 2) + 20, menuIndex == 0 ? 0 : 2, -1);
					}

					if (menuIndex == 1) {
						g.setColor(COLOR_PANEL);
						g.fillRect((screenWidth / 2) + 15, (screenHeight / 2) + 14, 23, 20);
						drawText(g, (String) menuLabels.elementAt(2), (screenWidth / 2) + 20, (screenHeight / 2) + 20, menuIndex == 1 ? 0 : 2, -1);
						return;
					}
					drawText(g, (String) menuLabels.elementAt(2), (screenWidth / 2) + 20, (screenHeight / 2) + 20, menuIndex == 1 ? 0 : 2, -1);
					return;
				}
				break;

			default:
				break;
		}
	}

}
