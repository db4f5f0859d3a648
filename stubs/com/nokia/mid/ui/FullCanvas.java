/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which is not
 * served here: a MIDP 2.0 Canvas that takes the whole screen, with no command bar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	/**
	 * Switches the canvas to full screen mode.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
