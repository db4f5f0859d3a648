/*
 * MIDlet entry point that builds one GameCanvas on first start, shows it and runs it on its own
 * thread; later starts only show the existing canvas again. Destroying clears the display and
 * tells the platform the app has ended.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Simbad extends MIDlet implements CommandListener
{

	private GameCanvas game;

	public final void destroyApp(boolean unconditional)
	{
		try
		{
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
		}
		catch (Exception e)
		{
		}
	}

	protected final void pauseApp()
	{
		notifyPaused();
	}

	protected final void startApp()
	{
		// A resume shows the running game again
		if (game != null)
		{
			Display.getDisplay(this).setCurrent(game);
			return;
		}
		game = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(game);
		try
		{
			new Thread(game).start();
		}
		catch (Error err)
		{
			// An Error while starting the game thread shuts the app down.
			destroyApp(false);
			notifyDestroyed();
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{

	}

}
