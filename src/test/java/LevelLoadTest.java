/*
 * Loads all ten levels in both difficulties after start-up. It checks that every sprite stands on
 * ground, that the hero comes first and two kind 13 sprites come last, and that levels 5 and 10
 * have their bosses. Kinds and images seen across all loads are checked at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 9: every level's map, objects and animations load in both difficulties through the game's own loading. */
public class LevelLoadTest extends GameDriver {
	@Test
	public void everyLevelLoadsInBothDifficulties() throws Exception {
		startToMenu();
		Set<Integer> kinds = new HashSet<Integer>();
		for (int hard = 0; hard < 2; hard++) {
			// options[1] is set to match the object file being loaded.
			GameCanvas.options[1] = hard == 1;
			for (int n = 1; n <= 10; n++) {
				loadLevelFiles(n, hard == 1 ? "/mh" : "/m");
				assertTrue(GameCanvas.level.width >= 6 && GameCanvas.level.height >= 7);
				for (int i = 0; i < GameCanvas.sprites.length; i++) {
					Enemy e = GameCanvas.sprites[i];
					assertNotNull("level " + n + " sprite " + i, e);
					// getCollision returns 0 only for empty space, so the pixel just below each
					// sprite's groundOffset must be nonzero.
					assertTrue("level " + n + " kind " + e.kind + " stands on the floor",
							GameCanvas.level.getCollision(e.position.x, e.position.y + e.groundOffset + 1) != 0);
					kinds.add(Integer.valueOf(e.kind));
				}
				assertEquals(GameCanvas.hero, GameCanvas.sprites[0]);
				assertEquals(13, GameCanvas.sprites[GameCanvas.sprites.length - 1].kind);
				assertEquals(13, GameCanvas.sprites[GameCanvas.sprites.length - 2].kind);
				if (n == 5 || n == 10)
					assertEquals(n == 5 ? 6 : 7, GameCanvas.boss.kind);
			}
		}
		// Every kind from 0 to 13 except 5 must turn up in some level.
		for (int kind = 0; kind <= 13; kind++)
			if (kind != 5)
				assertTrue("kind " + kind + " appears", kinds.contains(Integer.valueOf(kind)));
		// Image slots 10 to 28 must be filled, apart from 15 and 23 to 27.
		for (int image = 10; image <= 28; image++)
			if (image != 15 && (image < 23 || image > 27))
				assertNotNull("image " + image, GameCanvas.images[image]);
	}
}
