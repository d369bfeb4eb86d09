/*
 * Starts the game on the first startApp: loads the text table, builds Config, makes it the current
 * display and starts its thread; destroyApp only clears Config.running.
 */
package game.text;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//------------|
//  War2056   |
//-------------
/**
 * The MIDlet the host starts. The text table loads before Config is first touched, since
 * Config's static fields read texts.
 */
public final class War2056 extends MIDlet
{
	private static War2056 instance;
	private Config config;

	public War2056()
	{
		// Stored for getInstance, which the tests' Game uses to reach this MIDlet's display.
		instance = this;
	}

	public static War2056 getInstance() throws MIDletStateChangeException
	{
		return instance;
	}

	protected void startApp() throws MIDletStateChangeException
	{
		// startApp also runs after a pause, and an existing config means the game is already
		// going.
		if(config != null)
			return;
		try
		{
			Tools.loadTextTable("/text.dat", "UTF-16LE");
		}
		catch(IOException e)
		{
			throw new MIDletStateChangeException(e.getMessage());
		}
		config = new Config();
		config.initGame();
		Display.getDisplay(this).setCurrent(config);
		config.startThread();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		Config.running = false;
	}
}
