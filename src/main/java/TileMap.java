import java.io.IOException;
import java.io.InputStream;

/**
 * This class manages a 2D tile map. It handles loading it, scrolling and
 * rendering.
 */

final class TileMap
{

	// the tile data
	byte[][] blockMap;
	/**
	 * Both layers are indexed [x][y] and sized width by height.
	 */
	byte[][] tileMap;

	// which set of tile graphics we use
	byte style;

	// the tiles to use if we go off the edge
	byte leftTile, rightTile, topTile, bottomTile;

	// the dimensions of this map in tiles
	byte width, height;

	// the size of the tiles in pixels
	byte tileSize;
	/**
	 * tileShift must stay log2 of tileSize (1 << 5 = 32) because all tile conversions shift
	 * instead of divide.
	 */
	byte tileShift;
	int halfWidth, halfHeight;

	int cameraMaxX, cameraMaxY;

	byte firstFrame = 1;
	byte dirty;

	/**
	 * Constructor
	 */
	TileMap(int t, int l, int r, int top, int b)
	{
		style = (byte) t;

		leftTile = (byte) l;
		rightTile = (byte) r;
		topTile = (byte) top;
		bottomTile = (byte) b;

		// The map starts dirty, and render clears the flag.
		dirty = 1;
	}

	final void clear()
	{
		// After this, getTile and drawing need a new load first.
		blockMap = null;
		tileMap = null;
	}

	/**
	 * Loads the tile map from a resource
	 * 
	 * @param fileName The tile map file
	 * @exception IOException File reading errors
	 */
	public final void load(String fileName) throws IOException
	{
		// A relative name resolves against the String class's package. A missing resource gives
		// null, and the first read throws.
		InputStream in = fileName.getClass().getResourceAsStream(fileName);

		readMap(in, true);
		in.close();
	}

	/**
	 * Reads the map header and tile data from a stream
	 * 
	 * @param in The data input stream
	 * @param useMap Unused flag
	 * @exception IOException File reading errors
	 */
	final void readMap(InputStream in, boolean useMap) throws IOException
	{
		String mapName = "";

		int len;

		// If the length byte is nonzero, an int is skipped and then that many single-byte
		// characters form the name.
		if ((len = (in.read() & 0xff)) > 0)
		{
			// skip unwanted stuff
			GameCanvas.readInt(in);

			for (int i = 0; i < len; ++i)
				mapName = mapName + (char) (in.read() & 0xff);
		}

		// The dimensions are stored as bytes, so each must fit in 127.
		width = (byte) GameCanvas.readInt(in);
		height = (byte) GameCanvas.readInt(in);
		tileSize = (byte) GameCanvas.readInt(in);

		// The tile size read from the file is overridden, so the value read only advances the
		// stream.
		tileSize = 32;
		tileShift = 5;

		if ((GameCanvas.screenWidth <= 196) && (GameCanvas.screenHeight <= 228))
		{
			halfWidth = (GameCanvas.screenWidth >> 1);
			halfHeight = (GameCanvas.screenHeight >> 1);
			// The camera stops half a screen short of the map's far edge. For example, 20 tiles is
			// 640 px, and with a 176 px screen cameraMaxX = 640 - 88 = 552.
			cameraMaxX = width * tileSize - halfWidth;
			cameraMaxY = height * tileSize - halfHeight;
		}
		else
		{
			System.out.println("GameCanvas.screenWidth=" + GameCanvas.screenWidth);
			System.out.println("GameCanvas.screenHeight=" + GameCanvas.screenHeight);

			// On larger screens the half sizes are -1 and the camera may reach the full map
			// extent.
			halfWidth = -1;
			halfHeight = -1;
			cameraMaxX = width * tileSize;
			cameraMaxY = height * tileSize;
		}

		blockMap = new byte[width][height];
		tileMap = new byte[width][height];

		// read the map data into memory
		for (int x = 0; x < width; ++x)
		{

			for (int y = 0; y < height; ++y)
			{
				// Each cell is two bytes, block then tile, with all y of one column before the
				// next x. At end of stream, -1 & 0xff gives 255, which is stored as byte -1.
				blockMap[x][y] = (byte) (in.read() & 0xff);
				tileMap[x][y] = (byte) (in.read() & 0xff);
			}
		}
	}

	/**
	 * Converts a world position to a tile location
	 * 
	 * @param pos World position to convert
	 * @return tile location corresponding to given world position
	 */
	final Point toTile(final Point pos)
	{
		// The arithmetic shift floors, so 70,33 becomes tile 2,1 and -1 becomes tile -1, which is
		// off the map.
		return new Point(pos.x >> tileShift, pos.y >> tileShift);
	}

	final Point toTile(int x, int y)
	{
		return new Point(x >> tileShift, y >> tileShift);
	}

	/**
	 * Returns the tile at the specified tile location
	 * 
	 * @param tilePos Tile location
	 * @param layer 0 for the block layer, else the graphics layer
	 * @return Tile found
	 */
	final byte getTile(final Point tilePos, final int layer)
	{
		// have we zipped off the edge?
		if (tilePos.x < 0)
			return 1;
		else if (tilePos.y < 0)
			return 1;
		else if (tilePos.x >= width)
			return 1;
		else if (tilePos.y >= height)
			return 1;
		// ok in which tile array?
		else if (layer == 0)
			return blockMap[tilePos.x][tilePos.y];

		return tileMap[tilePos.x][tilePos.y];
	}

	final int getCollision(int x, int y)
	{
		Point tilePos = toTile(x, y);
		// Code 0 is open, 1 is solid, 2 to 5 are slopes that hit only past their diagonal, and 6
		// is passed through. Unknown codes and off-map cells count as solid.
		switch (getTile(tilePos, 0))
		{
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				// This converts to a position inside the tile, with y flipped so 0 is the tile's
				// bottom. For example, 70,40 in tile 2,1 gives 6,24.
				tilePos.setPosition(x - (tilePos.x << tileShift), tileSize - (y - (tilePos.y << tileShift)));
				if (isBeyondEdge(315, tilePos))
					return 2;
				return 0;
			case 3:
				tilePos.setPosition(x - (tilePos.x << tileShift), tileSize - (y - (tilePos.y << tileShift)));
				if (isBeyondEdge(225, tilePos))
					return 3;
				return 0;
			case 4:
				tilePos.setPosition(x - (tilePos.x << tileShift), tileSize - (y - (tilePos.y << tileShift)));
				if (isBeyondEdge(45, tilePos))
					return 4;
				return 0;
			case 5:
				tilePos.setPosition(x - (tilePos.x << tileShift), tileSize - (y - (tilePos.y << tileShift)));
				if (isBeyondEdge(135, tilePos))
					return 5;
				return 0;
			case 6:
				return 6;
		}
		return 1;

	}

	/**
	 * Tests whether a position inside a tile lies past the diagonal edge
	 * at the given angle
	 */
	final boolean isBeyondEdge(int angle, Point p)
	{
		// a > 0 means past the edge, and an unlisted angle leaves a at 0, so the result is false.
		// For example, at 6,24 angle 45 gives -84 - 336 + 465 = 45, which is a hit.
		int a = 0;
		switch (angle)
		{
			case 45:
				a = -14 * p.x - 14 * p.y + 465;
				break;
			case 135:
				a = 14 * p.x - 14 * p.y + 32;
				break;
			case 225:
				a = 14 * p.x + 14 * p.y - 196;
				break;
			case 315:
				a = -14 * p.x + 14 * p.y + 28;
				break;
		}
		if (a > 0)
			return true;
		return false;
	}
	final void drawAroundPlayer()
	{
		Point position = new Point();
		Point tp = toTile(new Point((GameCanvas.cameraPoint.x), (GameCanvas.cameraPoint.y)));

		// This covers 16 by 16 tiles, from 8 before to 7 after the camera tile.
		for (int x = tp.x - 5 - 3; x < tp.x + 5 + 3; x++)
			for (int y = tp.y - 5 - 3; y < tp.y + 5 + 3; y++)
			{
				position.setPosition((x << tileShift), y << tileShift);
				// worldToScreen's result replaces position, so setPosition on the next pass acts
				// on that returned Point.
				position = GameCanvas.worldToScreen(position);
				// are we off the edges of the map?
				if (y >= height)
				{
					// draw the bottom edge of the map
					GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, bottomTile);
				}
				// zipped off left edge ?
				else if (x < 0)
				{
					GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, leftTile);
				}
				// off top edge?
				else if (y < 0)
				{
					GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, topTile);
				}
				// off right edge?
				else if (x >= width)
				{
					GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, rightTile);
				}
				else
				{
					// ok we must be on a map tile so draw it
					GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, (tileMap[x][y] - 1));
				}
			}
	}
	/**
	 * Draws only the strips of the screen revealed by the last scroll of the map
	 */
	final void drawScrollStrips()
	{
		Point position = new Point();
		// what tile are we on?
		Point tp = toTile(new Point((GameCanvas.cameraPoint.x), (GameCanvas.cameraPoint.y)));

		// how far the picture shifts as the camera moves
		int x = (GameCanvas.previousCameraPoint.x - GameCanvas.cameraPoint.x);
		int y = (GameCanvas.previousCameraPoint.y - GameCanvas.cameraPoint.y);

		// The back image is first copied to bufferImage, so the shifted draw reads a separate copy
		// rather than the image it draws into.
		GameCanvas.bufferGraphics.drawImage(GameCanvas.backImage, 0, 0, 0);
		GameCanvas.backGraphics.drawImage(GameCanvas.bufferImage, x, y, 0);

		// redraw columns for a negative x shift
		if (x < 0)
		{

			// Only the camera columns +2 and +3 are redrawn, so a shift wider than two tiles
			// leaves stale columns.
			for (int i = (tp.x + 5 - 3); i < (tp.x + 5 - 1); ++i)
				for (int j = (tp.y - 5); j < (tp.y + 5); ++j)
				{
					position.setPosition(i << tileShift, j << tileShift);
					position = GameCanvas.worldToScreen(position);

					// are we off the edges of the map?
					if (j >= height)
					{
						// draw the bottom edge of the map
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, bottomTile);
					}
					// zipped off left edge ?
					else if (i < 0)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, leftTile);
					}
					// off top edge?
					else if (j < 0)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, topTile);
					}
					// off right edge?
					else if (i >= width)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, rightTile);
					}
					else
					{
						// ok we must be on a map tile so draw it
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, (tileMap[i][j] - 1));
					}
				}
		}

		// redraw rows for a negative y shift
		if (y < 0)
		{

			// Only the row at camera +4 is redrawn.
			for (int i = tp.y + 5 - 2; i < (tp.y + 5 - 1); ++i)
				for (int j = tp.x - 5; j < tp.x + 5; ++j)
				{
					position.setPosition(j << tileShift, i << tileShift);
					position = GameCanvas.worldToScreen(position);

					// are we off the edges of the map?
					if (i >= height)
					{
						// draw the bottom edge of the map
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, bottomTile);
					}
					// zipped off left edge ?
					else if (j < 0)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, leftTile);
					}
					// off top edge?
					else if (i < 0)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, topTile);
					}
					// off right edge?
					else if (j >= width)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, rightTile);
					}
					else
					{
						// ok we must be on a map tile so draw it
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, (tileMap[j][i] - 1));
					}
				}
		}

		// redraw columns for a positive x shift
		if (x > 0)
		{

			// Only the columns at camera -3 and -2 are redrawn.
			for (int i = (tp.x - 5 + 2); i < (tp.x - 5 + 4); ++i)
				for (int j = (tp.y - 5); j < (tp.y + 5); ++j)
				{
					position.setPosition(i << tileShift, j << tileShift);
					position = GameCanvas.worldToScreen(position);

					// are we off the edges of the map?
					if (j >= height)
					{
						// draw the bottom edge of the map
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, bottomTile);
					}
					// zipped off left edge ?
					else if (i < 0)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, leftTile);
					}
					// off top edge?
					else if (j < 0)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, topTile);
					}
					// off right edge?
					else if (i >= width)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, rightTile);
					}
					else
					{
						// ok we must be on a map tile so draw it
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, (tileMap[i][j] - 1));
					}
				}
		}

		// redraw rows for a positive y shift
		if (y > 0)
		{
			// Only the row at camera -3 is redrawn.
			for (int j = (tp.y - 5 + 2); j < (tp.y - 5 + 3); ++j)
				for (int i = tp.x - 5; i < tp.x + 5; ++i)
				{
					position.setPosition(i << tileShift, j << tileShift);
					position = GameCanvas.worldToScreen(position);

					// are we off the edges of the map?
					if (j >= height)
					{
						// draw the bottom edge of the map
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, bottomTile);
					}
					// zipped off left edge ?
					else if (i < 0)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, leftTile);
					}
					// off top edge?
					else if (j < 0)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, topTile);
					}
					// off right edge?
					else if (i >= width)
					{
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, rightTile);
					}
					else
					{
						// ok we must be on a map tile so draw it
						GameCanvas.drawSprite(GameCanvas.backGraphics, style, position.x, position.y, (tileMap[i][j] - 1));
					}
				}
		}
	}

	/**
	 * Redraws the tiles: everything around the player on the first frame,
	 * otherwise only the strips revealed by scrolling
	 */
	final void render()
	{

		if (firstFrame == 1)
		{
			// This is cleared before drawing, so later frames only draw scroll strips.
			firstFrame = 0;
			drawAroundPlayer();
		} 
		else
			drawScrollStrips();
		dirty = 0;
	}

}
