/*
 * Runs War2056 through Headless.main in this JVM, finds its Config as the current display, and
 * steps the game by moving Config.startMillis back and waiting for Config.frameTimeMark to change.
 * Every state change goes under the config lock; the key helpers call keyPressed and keyReleased
 * directly, with frames in between so the game thread sees each press.
 */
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

	Game(String... hostArgs) throws Exception
	{
		// a new start sets the clock back to 0: move it past the last game's, which Config's
		// statics remember
		int clock = 0;
		// Config's statics outlive the MIDlet: stopping the old thread and keeping its gameTime
		// lets the final jump move the new clock past it.
		if(started != null)
		{
			Config.running = false;
			clock = Config.gameTime;
		}
		String[] args = new String[hostArgs.length + 3];
		args[0] = "--appclassloader";
		args[1] = "system";
		System.arraycopy(hostArgs, 0, args, 2, hostArgs.length);
		args[args.length - 1] = "game.text.War2056";
		Headless.main(args);
		// Waits up to 250 × 20 ms = 5 s for a Config other than the previous game's to become
		// current.
		for(int i = 0; i < 250 && (config == null || config == started); i++)
		{
			Thread.sleep(20);
			config = (Config)Display.getDisplay(War2056.getInstance()).getCurrent();
		}
		started = config;
		jump(clock);
	}

	/** Waits until the game thread has run n more frames. */
	void frames(int n) throws InterruptedException
	{
		for(int i = 0; i < n; i++)
		{
			int mark = mark();
			// Gives each frame about 500 ms at most; a frame counts once frameTimeMark changes.
			for(int wait = 0; wait < 500 && mark == mark(); wait++)
				Thread.sleep(1);
		}
	}

	private int mark()
	{
		synchronized(config)
		{
			return Config.frameTimeMark;
		}
	}

	/** Moves the game clock on by ms at once, in one frame. */
	void jump(int ms) throws InterruptedException
	{
		synchronized(config)
		{
			// Moving the start back by ms makes the next frame see ms more elapsed game time.
			Config.startMillis -= ms;
		}
		frames(2);
	}

	/** Moves the game clock on, as if ms had passed, a frame for every 20 ms. */
	void advance(int ms) throws InterruptedException
	{
		for(int done = 0; done < ms; done += 20)
		{
			synchronized(config)
			{
				// The last step takes only the remainder: 50 ms goes as 20, 20 and 10.
				Config.startMillis -= Math.min(20, ms - done);
			}
			frames(1);
		}
		// Two more frames let the game act on the final time before the caller checks state.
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
			// Each step waits 500 ms because the menu passes through screen 25 before it takes the
			// next key.
			advance(500);
		}
	}

	/** Moves the clock on in steps until the given screen shows. */
	void until(int screen) throws InterruptedException
	{
		// Gives up after 100 steps of 100 ms, 10 s of game time, and then fails.
		for(int i = 0; i < 100 && Config.screenId != screen; i++)
			advance(100);
		org.junit.Assert.assertEquals(screen, Config.screenId);
	}

	/** Starts a level as the mission screens do, without playing through them; under the lock. */
	void level(boolean left, int difficulty, int mission)
	{
		Config.playerLeft = left;
		Config.levelIndex = difficulty;
		Config.modeIndex = mission;
		config.startLevel();
		Config.screenState = 14;
		Config.screenId = 14;
	}

	/** Plays the new-game screens: side, difficulty, mission, up to the briefing. */
	void briefing(boolean left, int difficulty, int mission) throws InterruptedException
	{
		menuItem(0);
		fire();
		until(24);
		if(!left)
		{
			press(Canvas.RIGHT);
			until(24);
		}
		fire();
		until(3);
		for(int i = 0; i < difficulty; i++)
		{
			press(Canvas.LEFT);
			until(3);
		}
		fire();
		until(10);
		for(int i = 0; i < mission; i++)
		{
			press(Canvas.LEFT);
			until(10);
		}
		fire();
		until(17);
	}

	/** From the briefing, through the loading splash, into play. */
	void play(boolean left, int difficulty, int mission) throws InterruptedException
	{
		briefing(left, difficulty, mission);
		fire();
		until(14);
	}

	void press(int gameAction) throws InterruptedException
	{
		key(config.getKeyCode(gameAction));
	}

	/** Holds a key down while the clock moves on by ms. */
	void hold(int gameAction, int ms) throws InterruptedException
	{
		config.keyPressed(config.getKeyCode(gameAction));
		advance(ms);
		config.keyReleased(config.getKeyCode(gameAction));
		frames(2);
	}

	void key(int keyCode) throws InterruptedException
	{
		config.keyPressed(keyCode);
		// Three frames with the key down make sure the game thread polls it while pressed.
		frames(3);
		config.keyReleased(keyCode);
		frames(1);
	}

	void fire() throws InterruptedException
	{
		press(Canvas.FIRE);
	}
}
