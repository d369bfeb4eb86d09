/*
 * Plays levels through key presses in headless MicroEmulator: the setup screens, view scrolling,
 * building, selling, training, fights, the opponent's moves and pausing, plus drawing a tile map
 * directly. Tests read Config's statics between steps and hold the config lock where they change
 * the opponent's state.
 */
package game.text;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class LevelTest
{
	Game game;

	@Before
	public void start() throws Exception
	{
		game = new Game();
	}

	@Test
	public void newGameGoesThroughTheSetupScreensIntoPlay() throws Exception
	{
		game.briefing(true, 1, 2);
		assertTrue(Config.playerLeft);
		assertEquals(1, Config.levelIndex);
		assertEquals(2, Config.modeIndex);
		game.paint();
		game.fire();
		game.until(14);
		assertEquals(14, Config.screenState);
		assertNotNull(Config.levelMap.tileset);
		// Sixty tile triples of three bytes each.
		assertEquals(3 * 12 * 5, Config.levelMap.backLayer.length);
		assertEquals(7000, Config.gold[0]);
		game.paint();
	}

	@Test
	public void theViewSlidesAcrossTheMapAndBack() throws Exception
	{
		game.play(true, 0, 0);
		Config.cursorLane = 0;
		game.press(Canvas.DOWN);
		assertEquals(2, Config.cursorLane);
		game.press(Canvas.RIGHT);
		assertEquals(3, Config.cursorLane);
		game.hold(Canvas.RIGHT, 300);
		assertEquals(8, Config.screenId);
		// Holding RIGHT for 300 ms slides the view on screen 8 out to 112; holding LEFT as long
		// brings it back to 0 and play.
		assertEquals(112, Config.viewX);
		game.paint();
		game.hold(Canvas.LEFT, 300);
		assertEquals(14, Config.screenId);
		assertEquals(0, Config.viewX);
	}

	@Test
	public void aMapTileOfAnIndexPast127IsDrawn()
	{
		TileMap map = new TileMap();
		map.tileset = Image.createImage(8, 8);
		map.tiles = new Glyph[195];
		map.tiles[194] = new Glyph(8, 8, 0, 0);
		// One triple at tile (1, 1) with index 194, stored as the byte -62, so drawing must read
		// it unsigned to find tiles[194].
		map.backLayer = new byte[]{1, 1, (byte)194};
		map.midLayer = new byte[0];
		map.frontLayer = new byte[0];
		game.config.tools.drawTileMap(map, 0, 0, 0, 0, 176, 138, Image.createImage(176, 138).getGraphics());
		int[] pixel = new int[1];
		// The pixel read lies in tile (1, 1), 8 to 15 on each axis, shifted by 56 and 12.
		map.buffer.getRGB(pixel, 0, 1, 8 + 56, 8 + 12, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void buildingPaysItsCostAndStandsWhenItsTimerRuns() throws Exception
	{
		game.play(true, 0, 0);
		game.fire();
		assertFalse(Config.menuClosed);
		game.key('*');
		assertTrue(Config.menuClosed);
		game.fire();
		assertEquals(0, Config.menuIds[0]);
		game.paint();
		game.fire();
		int slot = Config.cursorLane;
		assertEquals(3000, Config.gold[0]);
		assertTrue(Config.slotBusy[slot]);
		// Building takes between 9500 and 11000 ms, so the slot stands as kind 1 only after the
		// second advance.
		game.advance(9500);
		assertEquals(0, Config.slotBuilding[slot]);
		game.advance(1500);
		assertEquals(1, Config.slotBuilding[slot]);
		assertEquals(1, Config.mineCount[0]);
		int gold = Config.gold[0];
		while(gold == Config.gold[0])
			game.advance(20);
		// A standing mine pays 25 gold at a time; the next payment comes between 2800 and 3100 ms
		// later.
		assertEquals(gold + 25, gold = Config.gold[0]);
		game.advance(2800);
		assertEquals(gold, Config.gold[0]);
		game.advance(300);
		assertEquals(gold + 25, Config.gold[0]);
	}

	/** Opens the menu of the slot under the cursor and buys its item of the given index. */
	void buy(int item) throws Exception
	{
		game.fire();
		for(int i = 0; i < item; i++)
			game.press(Canvas.RIGHT);
		game.fire();
	}

	@Test
	public void unitsOrderedAtABuildingWalkAndHitTheEnemyBase() throws Exception
	{
		game.play(true, 0, 0);
		synchronized(game.config)
		{
			// the opponent has built nothing yet, and builds nothing
			Config.nextSlotIndex = 4;
			for(int i = 4; i < 8; i++)
			{
				Config.slotBusy[i] = false;
				Config.slotTask[i] = -1;
			}
		}
		int slot = Config.cursorLane;
		buy(0);
		game.advance(11000);
		assertEquals(1, Config.slotBuilding[slot]);
		int gold = Config.gold[0];
		buy(0);
		// A unit ordered at the standing building costs 25 gold.
		assertEquals(gold - 25, Config.gold[0]);
		game.advance(5000);
		// After 5000 ms the unit has left the queue and holds unit record 0 as a type-0 unit.
		assertEquals(0, Config.unitQueue[0]);
		assertEquals(0, Config.unitSlots[0]);
		game.paint();
		game.advance(30000);
		// Within 30000 ms more it reaches the enemy base, frees its record to -1 and takes 20
		// points off it.
		assertEquals(-1, Config.unitSlots[0]);
		assertEquals(Config.maxBaseHp[1] - 20, Config.baseHp[1]);
	}

	@Test
	public void theFourthKindUpgradesUnitsAndRaisesAShieldedTower() throws Exception
	{
		game.play(true, 0, 0);
		Config.cursorLane = 0;
		buy(0);
		game.press(Canvas.RIGHT);
		buy(1);
		game.advance(26000);
		assertEquals(1, Config.slotBuilding[0]);
		assertEquals(4, Config.slotBuilding[1]);
		buy(0);
		game.advance(3000);
		buy(1);
		game.advance(5000);
		assertTrue(Config.towerBuilt[0]);
		// A raised tower's shield starts at unitHealth[9].
		assertEquals(Config.unitHealth[9], Config.towerShield[0]);
		game.fire();
		assertArrayEquals(new int[]{17, 21, 11}, Config.menuIds);
		game.paint();
	}

	@Test
	public void aStandingBuildingIsSoldForItsRefund() throws Exception
	{
		game.play(true, 0, 0);
		int slot = Config.cursorLane;
		buy(0);
		game.advance(11000);
		int gold = Config.gold[0];
		buy(1);
		assertEquals(0, Config.slotBuilding[slot]);
		assertEquals(0, Config.mineCount[0]);
		assertEquals(gold + 750, Config.gold[0]);
	}

	@Test
	public void theOpponentBuildsAndTrainsByItself() throws Exception
	{
		game.play(true, 0, 0);
		game.advance(12000);
		assertEquals(1, Config.slotBuilding[4]);
		boolean trained = false;
		for(int t = 0; t < 60 && !trained; t++)
		{
			game.advance(1000);
			// Right-side units hold records from 140 on, 14 ints each, ten in all; any one not -1
			// means a unit was trained.
			for(int i = 140; i < 280; i += 14)
				trained |= Config.unitSlots[i] != -1;
		}
		assertTrue(trained);
		assertTrue(Config.slotBuilding[5] == 2 || Config.slotBusy[5]);
	}

	@Test
	public void sevenPausesAndNineShowsTheMessageBox() throws Exception
	{
		game.play(true, 0, 0);
		game.key('9');
		// Screen 0 holds the game clock still, as the unchanged gameTime after 1000 ms shows.
		assertEquals(0, Config.screenId);
		int time = Config.gameTime;
		game.advance(1000);
		assertEquals(time, Config.gameTime);
		game.paint();
		game.fire();
		assertEquals(14, Config.screenId);
		game.key('7');
		assertEquals(6, Config.screenId);
		game.paint();
		game.fire();
		assertEquals(14, Config.screenId);
		// The second '7' opens screen 6 again, and DOWN then fire leaves the level for the main
		// menu.
		game.key('7');
		game.press(Canvas.DOWN);
		game.fire();
		assertEquals(16, Config.screenId);
		assertEquals(15, Config.screenState);
	}
}
