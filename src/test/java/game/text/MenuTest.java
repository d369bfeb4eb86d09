package game.text;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	Game game;

	@Before
	public void start() throws Exception
	{
		game = new Game();
	}

	@Test
	public void startShowsTheMainMenu()
	{
		assertEquals(16, Config.screenId);
		assertEquals(Tools.getText(0), Config.mainMenuItems[0]);
		assertNotNull(Config.sprites[194]);
		assertNotNull(Config.spriteSheet);
		assertNotNull(game.config.loadImage("/cover.png"));
		game.paint();
	}

	@Test
	public void leftAndRightGoRoundTheItems() throws Exception
	{
		game.press(Canvas.RIGHT);
		assertEquals(25, Config.screenId);
		game.advance(500);
		assertEquals(16, Config.screenId);
		assertEquals(1, Config.mainMenuCursor);
		game.press(Canvas.LEFT);
		game.advance(500);
		game.press(Canvas.LEFT);
		game.advance(500);
		assertEquals(3, Config.mainMenuCursor);
	}

	@Test
	public void helpShowsItsTextAndFireGoesBack() throws Exception
	{
		game.menuItem(2);
		game.fire();
		assertEquals(20, Config.screenId);
		game.paint();
		game.fire();
		assertEquals(16, Config.screenId);
	}

	@Test
	public void aboutScrollsAndFireGoesBack() throws Exception
	{
		game.menuItem(1);
		game.fire();
		assertEquals(21, Config.screenId);
		assertEquals(0, Config.scrollIndex);
		game.press(Canvas.DOWN);
		game.press(Canvas.DOWN);
		game.press(Canvas.UP);
		assertEquals(1, Config.scrollIndex);
		game.paint();
		game.fire();
		assertEquals(16, Config.screenId);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception
	{
		game.menuItem(3);
		game.fire();
		assertFalse(Config.running);
		assertNotSame(War2056.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
