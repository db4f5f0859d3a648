import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The map's collision rules: solid, empty, ladder, the four slopes and the map's edges. */
public class TileMapTest {
	@Test
	public void collisionFollowsBlocksSlopesAndEdges() throws Exception {
		// one row of seven tiles: empty, solid, slopes 2-5, ladder
		byte[] data = {0, 0, 0, 0, 7, 0, 0, 0, 1, 0, 0, 0, 32, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7};
		TileMap map = new TileMap(5, 0, 0, 0, 0);
		map.readMap(new ByteArrayInputStream(data), true);

		// Tiles are 32 pixels square, so x 16 is the centre of tile 0 and x 48 the centre of tile
		// 1.
		assertEquals(0, map.getCollision(16, 16));
		assertEquals(1, map.getCollision(48, 16));
		// The ladder tile reports 6.
		assertEquals(6, map.getCollision(6 * 32 + 16, 16));
		// slope 2 fills the upper left, 3 all but the lower left, 4 the lower left, 5 the lower right
		assertEquals(2, map.getCollision(2 * 32 + 4, 4));
		assertEquals(0, map.getCollision(2 * 32 + 28, 28));
		assertEquals(3, map.getCollision(3 * 32 + 28, 4));
		assertEquals(0, map.getCollision(3 * 32 + 2, 28));
		assertEquals(4, map.getCollision(4 * 32 + 4, 28));
		assertEquals(0, map.getCollision(4 * 32 + 28, 4));
		assertEquals(5, map.getCollision(5 * 32 + 28, 28));
		assertEquals(0, map.getCollision(5 * 32 + 4, 4));
		// beyond every edge the map is solid
		assertEquals(1, map.getCollision(-1, 16));
		assertEquals(1, map.getCollision(7 * 32, 16));
		assertEquals(1, map.getCollision(16, -1));
		assertEquals(1, map.getCollision(16, 32));
	}
}
