package game.text;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts War2056 in headless MicroEmulator, in this JVM, and plays it as a player would. */
final class Game
{
	Config config;

	private static Config started;

	Game() throws Exception
	{
		if(started != null)
			Config.running = false;
		Headless.main(new String[]{"--appclassloader", "system", "game.text.War2056"});
		for(int i = 0; i < 250 && (config == null || config == started); i++)
		{
			frames(1);
			config = (Config)Display.getDisplay(War2056.getInstance()).getCurrent();
		}
		started = config;
	}

	/** Lets the game thread run a few frames. */
	void frames(int n) throws InterruptedException
	{
		for(int i = 0; i < n; i++)
			Thread.sleep(20);
	}

	/** Moves the game clock on, as if ms had passed. */
	void advance(int ms) throws InterruptedException
	{
		synchronized(config)
		{
			Config.startMillis -= ms;
		}
		frames(2);
	}

	/** Draws a frame the way the host does, so that a drawing fault fails the test. */
	void paint()
	{
		config.paint(Image.createImage(176, 204).getGraphics());
	}

	/** Goes round the main menu to the item of the given index. */
	void menuItem(int index) throws InterruptedException
	{
		while(Config.mainMenuCursor != index)
		{
			press(Canvas.RIGHT);
			advance(500);
		}
	}

	void press(int gameAction) throws InterruptedException
	{
		key(config.getKeyCode(gameAction));
	}

	void key(int keyCode) throws InterruptedException
	{
		config.keyPressed(keyCode);
		frames(3);
		config.keyReleased(keyCode);
		frames(1);
	}

	void fire() throws InterruptedException
	{
		press(Canvas.FIRE);
	}
}
