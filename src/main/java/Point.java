/**
 * Class for handling an integer 2D screen position in terms of y and x.
 * It's just shorthand really.
 */

final class Point
{
	/**
	 * Both fields are public and changed in place by move, setPosition and copyFrom, so every
	 * holder of the same Point sees the change.
	 */
	public int x, y;

	/**
	 * Initialises with x and y at -1.
	 */
	Point()
	{
		// The pair -1,-1 marks an unset position. A negative tile coordinate counts as off the map
		// in TileMap.getTile.
		x = -1;
		y = -1;
	}

	/**
	 * Initialises with initial x and y values
	 */
	Point(final int corX, final int corY)
	{
		x = corX;
		y = corY;
	}

	/**
	 * Copy constructor
	 */
	Point(final Point pos)
	{
		x = pos.x;
		y = pos.y;
	}

	/**
	 * Works out the Manhattan distance to another location
	 * @param corX The other location's x
	 * @param corY The other location's y
	 */
	final int distance(int corX, int corY)
	{
		// For example, from 1,2 to 4,0 the distance is 3 + 2 = 5.
		return Math.abs(x - corX) + Math.abs(y - corY);
	}

	/**
	 * Compares this position with another to see if they are the same
	 * @param pos The other location
	 * @return True if they are the same position
	 */
	final boolean sameAs(final Point pos)
	{
		if ((x == pos.x) && (y == pos.y))
			return true;
		else
			return false;
	}

	/**
	 * Shorthand function for setting the position
	 */
	final void setPosition(int corX, int corY)
	{
		x = corX;
		y = corY;
	}

	/**
	 * Shorthand function to copy the values from one position to another
	 */
	final void copyFrom(final Point pos)
	{
		x = pos.x;
		y = pos.y;
	}

	public final String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(x);
		buf.append(",");
		buf.append(y);
		
		return buf.toString();
	}
	
	/**
	 * Works out the relative right / left directional relationship between two points
	 * @param pos1 A point
	 * @param pos2 Another point
	 * @return Compass direction (0 centre, 3 right, 4 left)
	 */
	static final byte horizontalDirection(Point pos1, Point pos2)
	{
		// Only x decides the result. Equal x with a different y falls through to 0.
		if (pos2.sameAs(pos1))
			return 0;
		else if (pos2.x > pos1.x)
			return 3;
		else if (pos2.x < pos1.x)
			return 4;

		return 0;
	}

	/**
	 * Works out the relative up / down directional relationship between two points
	 * @param pos1 A point
	 * @param pos2 Another point
	 * @return Compass direction (0 centre, 1 up, 2 down)
	 */
	static final byte verticalDirection(Point pos1, Point pos2)
	{
		// Screen y grows downward, so a smaller y means up.
		if (pos2.sameAs(pos1))
			return 0;
		else if (pos2.y < pos1.y)
			return 1;
		else if (pos2.y > pos1.y)
			return 2;

		return 0;
	}

	/**
	 * Moves according to the specified direction for one time only
	 * @param direction A direction constant
	 */
	final void move(byte direction, int distance)
	{
		// Codes 1 to 4 match horizontalDirection and verticalDirection. Any other value, including
		// 0, leaves the point unchanged, and a diagonal moves the full distance on both axes.
		switch (direction)
		{
			// up
			case 1:
				{
					y -= distance;
					break;
				}
			// down
			case 2:
				{
					y += distance;
					break;
				}
			// right
			case 3:
				{
					x += distance;
					break;
				}
			// left
			case 4:
				{
					x -= distance;
					break;
				}
			// up and right
			case 5:
				{
					y -= distance;
					x += distance;
					break;
				}
			// up and left
			case 6:
				{
					y -= distance;
					x -= distance;
					break;
				}
			// down and right
			case 7:
				{
					y += distance;
					x += distance;
					break;
				}
			// down and left
			case 8:
				{
					y += distance;
					x -= distance;
					break;
				}
		}
	}

}
