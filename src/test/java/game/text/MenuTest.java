/*
 * Checks the main menu after a fresh start: its texts and images, reloading the text table,
 * drawing and wrapping text with a glyph missing, moving round the items, the help and about
 * screens, and exiting.
 */
package game.text;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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
	public void theTextTableLoadsForAnEncodingNameMadeAtRunTime() throws Exception
	{
		String text = Tools.getText(56);
		// The encoding name is assembled at run time, and reloading with it yields the same text
		// as before.
		assertTrue(Tools.loadTextTable("/text.dat", new StringBuffer("UTF-16").append("LE").toString()) > 0);
		assertEquals(text, Tools.getText(56));
	}

	@Test
	public void aCharacterOutsideTheGlyphTableIsSkippedInDrawnText()
	{
		game.config.tools.drawText(Image.createImage(176, 204).getGraphics(), 0, 0, 0, Config.sprites, "Ёж");
		// Drawing does not fail on a character with no glyph, and wrapping at 168 pixels keeps
		// both letters on one line.
		assertEquals("Ёж", Tools.wrapText("Ёж", 168)[0]);
	}

	@Test
	public void leftAndRightGoRoundTheItems() throws Exception
	{
		game.press(Canvas.RIGHT);
		// Each move plays a 500 ms transition on screen 25 before the menu returns on 16.
		assertEquals(25, Config.screenId);
		game.advance(500);
		assertEquals(16, Config.screenId);
		assertEquals(1, Config.mainMenuCursor);
		game.press(Canvas.LEFT);
		game.advance(500);
		game.press(Canvas.LEFT);
		game.advance(500);
		// Four items wrap round: from 1, two LEFTs go to 0 and then to 3.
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
		// The host no longer runs this MIDlet once exit destroys it.
		assertNotSame(War2056.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
