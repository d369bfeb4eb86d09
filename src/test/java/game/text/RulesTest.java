/*
 * Calls Config's level and combat methods straight from the test thread under the config lock, so
 * the game thread cannot run a frame in between. Each test sets up a level with Game.level,
 * changes the statics it needs and checks one rule: the level script, costs and refunds, fights,
 * base and tower damage, and the opponent's choices.
 */
package game.text;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules that a level rests on, run on the started game under its lock. */
public class RulesTest
{
	Game game;
	Config config;

	@Before
	public void start() throws Exception
	{
		game = new Game();
		config = game.config;
	}

	void level(boolean left, int difficulty, int mission)
	{
		game.level(left, difficulty, mission);
	}

	@Test
	public void theLevelScriptIsReadForEitherSide()
	{
		synchronized(config)
		{
			level(true, 1, 2);
			assertArrayEquals(new boolean[]{false, true, false, true, false, true, false, true}, Config.slotOwned);
			assertArrayEquals(new int[]{2, 2}, Config.slotCountPerSide);
			assertArrayEquals(new int[]{7000, 7500}, Config.gold);
			assertArrayEquals(new int[]{4000, 4000}, Config.maxBaseHp);
			assertArrayEquals(new int[]{0, 1, 1, 3}, Config.aiBuildOrder);
			assertArrayEquals(new int[]{3000, 20000}, Config.incomeIntervals);
			assertArrayEquals(new int[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1}, Config.unitTypeChoices);
			assertEquals(15, Config.aiUpgradeTotal);
			assertEquals(0, Config.timeLimit);
			assertEquals(2500, Config.spawnPeriod);
			assertEquals(8, Config.recordSlot);
			assertEquals(0, Config.viewX);

			level(false, 0, 2);
			// The 3000 ms income interval stays with the player's side, index 0 on the left and 1
			// on the right, and the view starts at 112 instead of 0.
			assertArrayEquals(new int[]{5500, 3500}, Config.maxBaseHp);
			assertArrayEquals(new int[]{0, 0, 1, 3}, Config.aiBuildOrder);
			assertArrayEquals(new int[]{20000, 3000}, Config.incomeIntervals);
			assertEquals(18, Config.recordSlot);
			assertEquals(112, Config.viewX);

			level(true, 2, 4);
			assertArrayEquals(new int[]{50, 20}, Config.incomeAmounts);
			assertEquals(250000, Config.timeLimit);
			assertEquals(5, Config.aiUpgradeTotal);
		}
	}

	/** Buys the item of the given index in the menu of slot 0. */
	void buy(int item)
	{
		Config.cursorLane = 0;
		config.buildMenu();
		Config.menuScroll = item;
		Config.menuCursor = 0;
		config.purchaseSelected();
	}

	@Test
	public void costsRefundsAndTheirMessages()
	{
		synchronized(config)
		{
			level(true, 0, 0);
			Config.gold[0] = 999;
			buy(0);
			// 999 is one short of the 1000 cost, so text 25 shows and nothing is spent or started.
			assertEquals(Tools.getText(25), Config.statusMessage);
			assertEquals(999, Config.gold[0]);
			assertFalse(Config.slotBusy[0]);

			Config.gold[0] = 1000;
			// Exactly 1000 is enough: gold reaches 0 and slot 0 starts task 0.
			buy(0);
			assertEquals(0, Config.gold[0]);
			assertEquals(0, Config.slotTask[0]);

			Config.slotBuilding[0] = 1;
			Config.slotTask[0] = -1;
			Config.unitQueue[0] = 8;
			Config.gold[0] = 50;
			buy(0);
			assertEquals(9, Config.unitQueue[0]);
			assertEquals(25, Config.gold[0]);
			// Gold 25 still covers a 25 unit, so this refusal, text 26, comes with the queue
			// standing at 9.
			buy(0);
			assertEquals(Tools.getText(26), Config.statusMessage);
			assertEquals(9, Config.unitQueue[0]);
			assertEquals(25, Config.gold[0]);

			for(int kind = 1; kind <= 4; kind++)
			{
				Config.slotBuilding[0] = kind;
				Config.gold[0] = 0;
				config.buildMenu();
				// Selling is the last item of each kind's menu; its refund comes from
				// refundAmounts[kind - 1].
				buy(Config.menuIds.length - 1);
				assertEquals(Config.refundAmounts[kind - 1], Config.gold[0]);
				assertEquals(0, Config.slotBuilding[0]);
			}
			assertEquals(0, Config.unitQueue[0]);
		}
	}

	/** Trains the first unit of a side in a new level and puts it at pos on lane 9. */
	int unit(boolean left, int type, int pos, int nextAttack)
	{
		config.spawnUnit(left, type);
		// Left units start at record 0 and right ones at 140, 14 ints each: position at +1, lane
		// at +2, next attack time at +4.
		int i = left ? 0 : 140;
		Config.unitSlots[i + 1] = pos;
		Config.unitSlots[i + 2] = 9;
		Config.unitSlots[i + 4] = nextAttack;
		return i;
	}

	@Test
	public void unitsMeetingOnALaneFightAndTheFirstToStrikeCanKill()
	{
		synchronized(config)
		{
			level(true, 0, 0);
			int jeep = unit(true, 1, 40, 1);
			int infantry = unit(false, 0, 40, 0);
			// Both stand at 40 on lane 9; after one update the jeep has lost one infantry hit and
			// the infantry still lives.
			config.updateLanes();
			assertEquals(0, Config.unitSlots[infantry + 12]);
			assertEquals(1, Config.unitSlots[jeep]);
			assertEquals(Config.unitHealth[1] - Config.unitDamages[0], Config.unitSlots[jeep + 7]);
			assertEquals(0, Config.unitSlots[infantry]);

			Config.unitSlots[jeep + 4] = 0;
			Config.unitSlots[infantry + 4] = 1;
			// At 20 the infantry is out of the jeep's reach and survives; back at 40 the jeep
			// kills it.
			Config.unitSlots[infantry + 1] = 20;
			config.updateLanes();
			assertEquals(0, Config.unitSlots[infantry]);
			Config.unitSlots[infantry + 1] = 40;
			config.updateLanes();
			assertEquals(-1, Config.unitSlots[infantry]);
			// Kills of kind 0 by this side land in scoreTally[7], which endLevel weighs at 5
			// points.
			assertEquals(1, Config.scoreTally[7]);
			assertEquals(1, Config.unitSlots[jeep]);
		}
	}

	@Test
	public void attacksWearUnitsDownAndArrivalsHitTheBase() throws Exception
	{
		synchronized(config)
		{
			level(true, 0, 0);
			Config.nextSlotIndex = 4;
			int infantry = unit(true, 0, 10, 0);
			int jeep = unit(false, 1, 10, 0);
			assertTrue(config.tryAttack(infantry, false));
			assertEquals(Config.unitHealth[1] - Config.unitDamages[0], Config.unitSlots[jeep + 7]);
			// The jeep kills the infantry in one hit, and with no target left a third attack
			// returns false.
			assertTrue(config.tryAttack(jeep, false));
			assertEquals(-1, Config.unitSlots[infantry]);
			assertFalse(config.tryAttack(jeep, false));

			// One step short of the end position at +9, with a far-off next attack time so it only
			// moves; within 2500 ms it reaches the left base and hits it for unitDamages[1].
			Config.unitSlots[jeep + 1] = Config.unitSlots[jeep + 9] - 1;
			Config.unitSlots[jeep + 3] = Config.gameTime;
			Config.unitSlots[jeep + 4] = Config.gameTime + 100000;
		}
		game.advance(2500);
		assertEquals(-1, Config.unitSlots[140]);
		assertEquals(Config.maxBaseHp[0] - Config.unitDamages[1], Config.baseHp[0]);
		assertEquals(-1, Config.levelEndTime);

		synchronized(config)
		{
			config.applyDamage(0, Config.baseHp[1], 1, 12, true);
			// Destroying a base sets the end 3000 ms ahead rather than ending the level at once.
			assertEquals(Config.gameTime + 3000, Config.levelEndTime);
		}
	}

	@Test
	public void theTowerShootsAndItsShieldTakesHitsUntilItFalls()
	{
		synchronized(config)
		{
			level(true, 0, 0);
			Config.towerBuilt[0] = true;
			Config.towerShield[0] = 150;
			int jeep = unit(false, 1, 10, 0);
			// With true, the built tower fires at the jeep for unitDamages[4].
			assertTrue(config.tryAttack(0, true));
			assertEquals(Config.unitHealth[1] - Config.unitDamages[4], Config.unitSlots[jeep + 7]);

			config.damageShield(100, false);
			assertEquals(50, Config.towerShield[0]);
			assertTrue(Config.towerBuilt[0]);
			config.damageShield(50, false);
			// The shield takes the damage, and the tower falls when it reaches 0, counted in
			// scoreTally[4].
			assertFalse(Config.towerBuilt[0]);
			assertEquals(1, Config.scoreTally[4]);
		}
	}

	@Test
	public void theOpponentBuildsInItsOrderTrainsAndUpgrades()
	{
		synchronized(config)
		{
			level(true, 0, 0);
			int gold = Config.gold[1];
			config.spawnAiUnits();
			assertEquals(0, Config.slotTask[4]);
			// The opponent's first build follows aiBuildOrder[0], paying itemCosts[4 + kind] and
			// waiting buildTimes[4].
			assertEquals(gold - Config.itemCosts[4 + Config.aiBuildOrder[0]], Config.gold[1]);
			assertEquals(Config.buildTimes[4], Config.slotDelay[4]);
			Config.gold[1] = 1000;
			config.spawnAiUnits();
			// Slot 5 stays idle although 1000 gold is available.
			assertEquals(-1, Config.slotTask[5]);

			config.completeSlot(4);
			Config.slotBusy[4] = false;
			assertEquals(1, Config.opponentBuildingCount);
			assertEquals(1, Config.slotBuilding[4]);
			assertEquals(1, Config.mineCount[1]);
			java.util.Arrays.fill(Config.unitTypeChoices, 0);
			config.spawnAiUnits();
			// With every type choice 0, the finished mine trains a type-0 unit as task 4, paying
			// unitCosts[0] and waiting trainTimes[4].
			assertEquals(4, Config.slotTask[4]);
			assertEquals(1000 - Config.unitCosts[0], Config.gold[1]);
			assertEquals(Config.trainTimes[4], Config.slotDelay[4]);

			Config.slotBuilding[5] = 4;
			Config.nextSpawnTime = Config.gameTime - 1;
			config.spawnAiUnits();
			// A kind-4 building and a due spawn time start upgrade task 12, advance aiUpgradeIndex
			// and schedule the next spawn one spawnInterval on.
			assertEquals(12, Config.slotTask[5]);
			assertEquals(1, Config.aiUpgradeIndex);
			assertEquals(Config.gameTime + Config.spawnInterval, Config.nextSpawnTime);
		}
	}
}
