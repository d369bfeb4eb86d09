/*
 * Plays levels to their end in headless MicroEmulator and checks each way a level ends, the score
 * tally, the rank table, name entry and the record store. Every test first deletes the store file
 * and clears Tools.recordStore, so the seeded records return; with "--rms file" a later Game in
 * the same test reads back what an earlier one saved.
 */
package game.text;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class EndTest
{
	Game game;

	@Before
	public void start() throws Exception
	{
		// each test begins with no record store; a MIDlet started without a suite keeps it here
		new File(System.getProperty("user.home"), ".microemulator/suite-null/W56.rs").delete();
		Tools.recordStore = null;
		game = new Game("--rms", "file");
	}

	@Test
	public void theTimeLimitEndsInDefeatAndFireGoesBackToTheMenu() throws Exception
	{
		game.play(true, 0, 4);
		// Mission 4 has a time limit; 100 ms past it, the level ends in defeat, screen 1, within
		// one jump.
		game.jump(Config.timeLimit + 100);
		assertEquals(1, Config.screenId);
		game.paint();
		// A fire right after the defeat is ignored, while one after another 2100 ms reaches the
		// main menu, 16.
		game.fire();
		assertEquals(1, Config.screenId);
		game.advance(2100);
		game.fire();
		assertEquals(16, Config.screenId);
	}

	@Test
	public void theFallOfTheOwnBaseEndsInDefeat() throws Exception
	{
		game.play(false, 0, 0);
		synchronized(game.config)
		{
			// Deals the right-side base its full hit points, bringing it to 0; the level then ends
			// 3000 ms later, which the 3200 ms advance covers.
			game.config.applyDamage(0, Config.baseHp[1], 1, 12, true);
		}
		game.advance(3200);
		assertEquals(0, Config.baseHp[1]);
		assertEquals(1, Config.screenId);
	}

	@Test
	public void victoryLeadsThroughResultsAndNameEntryToTheRankTable() throws Exception
	{
		game.play(true, 1, 3);
		synchronized(game.config)
		{
			// Thirty kills at scoreTally[10] weigh 30 × 50 = 1500 points, the score saved to the
			// rank table below.
			Config.scoreTally[7 + 3] = 30;
			game.config.applyDamage(0, Config.baseHp[1], 1, 12, true);
		}
		game.advance(3200);
		// Victory shows screen 30; fire after 2100 ms moves on to 18, then to 2, and after 3000 ms
		// to the name entry, 29.
		assertEquals(30, Config.screenId);
		game.paint();
		game.advance(2100);
		game.fire();
		assertEquals(18, Config.screenId);
		game.paint();
		game.fire();
		assertEquals(2, Config.screenId);
		game.advance(3000);
		game.paint();
		game.fire();
		assertEquals(29, Config.screenId);
		Config.keyboardCursor = 0;
		game.fire();
		game.press(Canvas.RIGHT);
		game.fire();
		for(int i = 0; i < 4; i++)
			game.press(Canvas.DOWN);
		game.paint();
		game.fire();
		assertEquals(4, Config.screenId);
		game.paint();
		game.fire();
		assertEquals(16, Config.screenId);

		int slot = Config.recordSlot;
		game = new Game("--rms", "file");
		// The 1500 score took the top place and pushed the seeded 1000 down to second.
		assertEquals(1500, Tools.loadIntRecord(slot)[0]);
		assertEquals(1000, Tools.loadIntRecord(slot)[1]);
		assertEquals("АБ", Tools.loadStringRecord(30 + slot)[0]);
	}

	/** Ends a level after its end time with the given base points, own side first. */
	int verdict(boolean left, int own, int enemy) throws Exception
	{
		synchronized(game.config)
		{
			game.level(left, 0, 0);
			Config.baseHp[left ? 0 : 1] = own;
			Config.baseHp[left ? 1 : 0] = enemy;
			// One millisecond in the past makes the end time already due on the next frame.
			Config.levelEndTime = Config.gameTime - 1;
		}
		game.frames(3);
		return Config.screenId;
	}

	@Test
	public void theLevelEndTimeGivesVictoryOnlyToAStandingBaseNoWeakerThanTheEnemys() throws Exception
	{
		// Equal points still win, a standing base beats a destroyed one, a weaker base loses, and
		// two destroyed bases are a defeat.
		assertEquals(30, verdict(true, 500, 500));
		assertEquals(30, verdict(false, 500, 0));
		assertEquals(1, verdict(true, 100, 200));
		assertEquals(1, verdict(false, 0, 0));
	}

	@Test
	public void onlyALevelWithATimeLimitEndsWhenItPasses() throws Exception
	{
		synchronized(game.config)
		{
			game.level(true, 0, 0);
			Config.nextSlotIndex = 4;
		}
		game.jump(1000000);
		assertEquals(14, Config.screenId);
		synchronized(game.config)
		{
			game.level(true, 0, 4);
			Config.nextSlotIndex = 4;
		}
		// The limit lies between 249000 and 251000 ms: the first jump stays short of it, the next
		// 2000 ms pass it.
		game.jump(249000);
		assertEquals(14, Config.screenId);
		game.jump(2000);
		assertEquals(1, Config.screenId);
	}

	@Test
	public void endLevelTalliesScoresAndKillsForBothSides() throws Exception
	{
		synchronized(game.config)
		{
			game.level(false, 0, 0);
			int[] tally = {1, 2, 3, 4, 5, 0, 0, 2, 1, 0, 0, 1, 0, 0};
			System.arraycopy(tally, 0, Config.scoreTally, 0, tally.length);
			Config.levelStartTime = Config.gameTime - 5000;
			game.config.endLevel();
			// Each kind's count is weighted 5, 10, 25, 50, 75: 1×5 + 2×10 + 3×25 + 4×50 + 5×75 =
			// 675.
			assertEquals(5 + 20 + 75 + 200 + 375, Config.scoreTally[6]);
			assertEquals(15, Config.scoreTally[5]);
			// The second group weighs the same way: 2×5 + 1×10 + 1×75 = 95, over 2 + 1 + 1 = 4
			// kills.
			assertEquals(10 + 10 + 75, Config.scoreTally[13]);
			assertEquals(4, Config.scoreTally[12]);
			// endLevel replaces the start time with the level's length, here the 5000 ms set
			// above.
			assertEquals(5000, Config.levelStartTime);
			assertEquals(2, Config.screenId);
			assertEquals(15, Config.screenState);
		}
	}

	@Test
	public void aNewScoreRanksBelowEqualOnesAndALowOneDoesNot() throws Exception
	{
		synchronized(game.config)
		{
			Config.recordSlot = 7;
			Config.playerLeft = true;
			Config.scoreTally[13] = 600;
			// With seeded scores 1000 down to 100, 600 goes in at index 5, below the existing 600,
			// and 100 falls off the end.
			game.config.prepareRankings();
			assertEquals(29, Config.screenId);
			assertEquals(5, Config.newRankIndex);
			assertArrayEquals(new int[]{1000, 900, 800, 700, 600, 600, 500, 400, 300, 200}, Config.rankScores);

			// The right side's score is read from scoreTally[6], the left side's from
			// scoreTally[13].
			Config.playerLeft = false;
			Config.scoreTally[6] = 100;
			// The table is read again, so the unsaved insert is gone; 100 only ties the last
			// entry, does not rank and goes to screen 4.
			game.config.prepareRankings();
			assertEquals(4, Config.screenId);
			assertEquals(100, Config.rankScores[9]);
		}
	}

	/** Presses a key on the name entry, as handleGameInput passes it on. */
	void nameKey(int action)
	{
		Config.keyAction = action;
		Config.handleCharInput();
	}

	@Test
	public void theNameEntryMovesTypesErasesAndSaves() throws Exception
	{
		synchronized(game.config)
		{
			Config.recordSlot = 2;
			Config.playerLeft = true;
			Config.scoreTally[13] = 5000;
			game.config.prepareRankings();
			Config.typedName = "";
			Config.keyboardCursor = 0;
			nameKey(3);
			assertEquals(0, Config.keyboardCursor);
			nameKey(2);
			nameKey(4);
			nameKey(9);
			assertEquals("К", Config.typedName);
			// Nine letter presses in all leave eight letters: the name stops growing at eight.
			for(int i = 0; i < 8; i++)
				nameKey(9);
			assertEquals("ККККККК" + "К", Config.typedName);
			nameKey(2);
			nameKey(2);
			nameKey(2);
			assertEquals(33, Config.keyboardCursor);
			nameKey(4);
			assertEquals(33, Config.keyboardCursor);
			nameKey(1);
			assertEquals(28, Config.keyboardCursor);
			nameKey(2);
			nameKey(3);
			assertEquals(32, Config.keyboardCursor);
			nameKey(9);
			assertEquals("ККККККК", Config.typedName);
			nameKey(1);
			assertEquals(27, Config.keyboardCursor);
			nameKey(2);
			nameKey(4);
			// The last fire ends the entry, saving the name as string record 32, slot 2 plus 30,
			// and the score in int record 2.
			nameKey(9);
			assertEquals(4, Config.screenId);
		}
		assertEquals("ККККККК", Tools.loadStringRecord(32)[0]);
		assertEquals(5000, Tools.loadIntRecord(2)[0]);
	}

	@Test
	public void recordsAreSeededOnceAndSavedAndLoadedBack() throws Exception
	{
		// A new store holds sixty records: ten seeded scores from 1000 down to 100 under each slot
		// number, and empty names under slot plus 30.
		assertArrayEquals(new int[]{1000, 900, 800, 700, 600, 500, 400, 300, 200, 100}, Tools.loadIntRecord(30));
		assertEquals(Tools.emptyText, Tools.loadStringRecord(60)[9]);
		assertEquals(60, Tools.recordStore.getNumRecords());
		Tools.saveIntRecord(new int[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0}, 30);
		Tools.saveStringRecord(new String[]{"А", "Б", "В", "Г", "Д", "Е", "Ж", "З", "И", "К"}, 60);
		Tools.recordStore = null;
		Tools.initRecordStore();
		assertEquals(60, Tools.recordStore.getNumRecords());
		assertEquals(9, Tools.loadIntRecord(30)[0]);
		assertEquals("К", Tools.loadStringRecord(60)[9]);
	}
}
