/*
 * Drives battles through the running game: each test boots a new game with EmulatorHarness, starts
 * a battle by startBattle, an encounter or a talk, and feeds keys frame by frame.
 * GameCanvas.random is swapped for EmulatorHarness.die so every roll is repeatable. turn and
 * playRound step frames and press FIRE whenever menuState is 7 or 8, so a message never blocks
 * them. Most checks read fighters, gold, bag slot lists and messages afterwards, and a few call
 * BattleScreen methods directly with chosen numbers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battles, from the encounter outside through every command to victory and defeat. */
public class BattleTest
{
	static final int FIRE = EmulatorHarness.FIRE, UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN,
			RIGHT = EmulatorHarness.RIGHT, SOFT_RIGHT = EmulatorHarness.SOFT_RIGHT;

	/**
	 * Replaced by every newGame, so a test that calls battle twice carries on in the second game
	 * only.
	 */
	EmulatorHarness h;
	GameCanvas g;

	/** A fresh boot and a new game (roster 云飞, 山狐, 野鬼) in the town. */
	void newGame()
	{
		h = EmulatorHarness.boot();
		g = h.newGame();
	}

	/** A new game and a battle against those kinds at level 1, run to the player's first choice. */
	void battle(boolean fixed, int... kinds)
	{
		newGame();
		// Runs to the first choice, so every test begins on the command wheel of the first unit.
		g.startBattle(kinds, new int[kinds.length], fixed);
		turn();
	}

	/** Frames, messages closed, until the player's choices have been played and it is the enemy's turn. */
	void playRound()
	{
		// Stops as soon as isReady turns false; unlike turn it does not fail when the 3000 frames
		// run out.
		for (int i = 0; i < 3000 && g.isReady; i++)
			if (GameCanvas.menuState == 7 || GameCanvas.menuState == 8)
				h.press(FIRE);
			else
				h.step();
	}

	/** Frames, messages closed, until the player chooses again or the battle is over. */
	void turn()
	{
		for (int i = 0; i < 3000; i++)
		{
			// Messages are closed before the end check, so a notice shown as the battle ends is
			// dismissed before turn returns.
			if (GameCanvas.menuState == 7 || GameCanvas.menuState == 8)
				h.press(FIRE);
			else if (g.currentBattle == null || (GameCanvas.menuState == 16 && g.level == 1 && g.isReady))
				return;
			else
				h.step();
		}
		fail("the battle stalls in state " + GameCanvas.menuState + ", level " + g.level);
	}

	/** The second unit attacks the first enemy: wheel, 攻击, target. */
	void partnerAttacks()
	{
		// The first FIRE opens the wheel, the second takes 攻击, the third takes the first target.
		h.pressAll(FIRE, FIRE, FIRE);
	}

	@Test
	public void walkingOutsideMeetsTheScenesMonstersThatSlideIn()
	{
		newGame();
		g.enterScene(1, -1, -1, 0);
		// Forces an encounter, so a few steps in the outside scene are enough to start a battle.
		g.encounterRate = 100;
		GameCanvas.initialized = true;
		// Walks down and up in turn, 8 frames each, at most four times, stopping once battle state
		// 16 is reached.
		for (int i = 0; i < 4 && GameCanvas.menuState != 16; i++)
			h.hold(i % 2 == 0 ? DOWN : UP, 8);
		assertEquals(16, GameCanvas.menuState);
		assertNotNull("battle music", GameCanvas.soundPlayer.player);
		// A nonzero slotIds[0] is the sign that the monsters are still sliding in.
		assertTrue("sliding in", g.slotIds[0] > 0);
		for (int i = 0; i < g.backupMembers.length; i++)
			if (g.backupMembers[i] != null)
				assertTrue(g.backupMembers[i].kind == 3 || g.backupMembers[i].kind == 6);
		turn();
		// After turn, rowWidths[0] and slotIds[1] being 0 show that the slide has finished.
		assertEquals(0, g.rowWidths[0]);
		assertEquals(0, g.slotIds[1]);
		h.press(FIRE);
		assertTrue(g.wheelOpen);
		assertSame(g.leftTeam[0], g.activeUnit);
	}

	@Test
	public void attackHurtsTheTargetThenTheEnemiesTakeTheirTurn()
	{
		battle(false, 3);
		GameCanvas.random = EmulatorHarness.die(50);
		// hp is read before the round, because the damage is only dealt once playRound plays the
		// choices.
		Fighter foe = g.backupMembers[0];
		int hp = foe.hp;
		h.pressAll(FIRE, FIRE);
		// State 88 follows the wheel and 攻击; the next FIRE picks the target.
		assertEquals(88, GameCanvas.menuState);
		h.pressAll(FIRE);
		// defeated marks the unit as having used its turn; after the enemies' turn it is false
		// again.
		assertTrue(g.leftTeam[0].defeated);
		partnerAttacks();
		playRound();
		assertTrue(foe.hp < hp);
		turn();
		assertTrue(g.isReady);
		assertFalse(g.leftTeam[0].defeated);
	}

	@Test
	public void skillsCostMpTooDearOnesAreRefusedAndPoisonTicks()
	{
		battle(false, 3, 3);
		GameCanvas.random = EmulatorHarness.die(0);
		Fighter hero = g.leftTeam[0], foe = g.backupMembers[1];
		// Wheel, down to 技能, FIRE opens the skill list (state 19).
		h.pressAll(FIRE, DOWN, FIRE);
		assertEquals(19, GameCanvas.menuState);
		h.pressAll(DOWN, DOWN, FIRE);
		assertEquals("内力不够!", GameCanvas.messageText);
		// FIRE closes the refusal, then the skill list is opened again and the second skill is
		// picked.
		h.pressAll(FIRE, FIRE, DOWN, FIRE);
		// mp and hp are read after the choice but before the round, because the cost and the
		// damage are applied only while the round plays.
		int mp = hero.mp, hp = foe.hp;
		partnerAttacks();
		playRound();
		assertEquals(mp - 8, hero.mp);
		assertEquals(3, foe.activeStatus.effectType);
		assertTrue(foe.hp < hp);
		hp = foe.hp;
		turn();
		assertEquals(2, foe.activeStatus.value);
		// The poison tick is maxHp / 10 * 10 / 10 in integer steps: maxHp 45 gives 4 * 10 / 10 =
		// 4.
		assertEquals(hp - foe.maxHp / 10 * 10 / 10, foe.hp);
	}

	@Test
	public void aPotionFromTheBattleBagHealsAndUsesTheTurnButTheRevivePotionIsRefused()
	{
		battle(false, 3);
		g.addToBag(g.createItem(406));
		g.addToBag(g.createItem(400));
		Fighter hero = g.leftTeam[0];
		hero.hp = 10;
		// Wheel, two down, FIRE opens the battle bag as SHOP_STATE.
		h.pressAll(FIRE, DOWN, DOWN, FIRE);
		assertEquals(GameCanvas.SHOP_STATE, GameCanvas.menuState);
		h.pressAll(FIRE, FIRE);
		assertEquals("战斗中无法使用复活药", GameCanvas.messageText);
		h.pressAll(FIRE);
		assertEquals(GameCanvas.SHOP_STATE, GameCanvas.menuState);
		h.pressAll(DOWN, FIRE, FIRE, FIRE);
		assertEquals(16, GameCanvas.menuState);
		// The potion heals maxHp / 10 * 3: maxHp 50 heals 15, so hp goes from 10 to 25.
		assertEquals(10 + hero.maxHp / 10 * 3, hero.hp);
		assertTrue(hero.defeated);
		// The refused revive potion stays, so slot list 4 keeps exactly one item.
		assertEquals(1, GameCanvas.getSlotList(4).size());
	}

	@Test
	public void aReserveUnitIsSwitchedIn()
	{
		battle(false, 3);
		// The third member is not on the field, since leftTeam holds the first two.
		Fighter reserve = (Fighter) g.teamMembers.elementAt(2);
		h.press(SOFT_RIGHT);
		assertEquals(17, GameCanvas.menuState);
		h.pressAll(DOWN, DOWN, FIRE);
		assertEquals(18, GameCanvas.menuState);
		assertEquals("更换出战", g.menuTexts[0]);
		h.press(FIRE);
		turn();
		assertSame(reserve, g.leftTeam[0]);
		assertFalse(g.leftTeam[1] == reserve);
	}

	@Test
	public void aWeakWildMonsterIsLuredWithAWhipAndJoinsStoryCharactersAndStrongOnesRefuse()
	{
		// Kind 30 is refused as a story character; the next battle call reboots into a fresh game.
		battle(false, 30);
		h.pressAll(RIGHT, SOFT_RIGHT, FIRE);
		assertEquals("剧情角色无法诱惑！", GameCanvas.messageText);
		battle(false, 3, 6);
		g.addToBag(g.createItem(308));
		h.pressAll(RIGHT, SOFT_RIGHT, FIRE);
		// The foe is still at full hp, so the whip is refused.
		assertEquals("体力高于30%无法诱惑", GameCanvas.messageText);
		h.press(FIRE);
		Fighter foe = g.backupMembers[0];
		// hp 1 brings the foe under the 30% limit, and die(0) makes the lure roll succeed.
		foe.hp = 1;
		GameCanvas.random = EmulatorHarness.die(0);
		h.pressAll(FIRE);
		assertEquals(GameCanvas.SHOP_STATE, GameCanvas.menuState);
		h.pressAll(FIRE, FIRE);
		assertTrue(g.lureMode);
		// The test expects messageReturn 34 once lure mode begins.
		assertEquals(34, GameCanvas.messageReturn);
		turn();
		assertTrue(g.teamMembers.contains(foe));
		// A lured foe leaves backupMembers and is added to teamMembers.
		assertFalse(foe == g.backupMembers[0] || foe == g.backupMembers[1]);
	}

	@Test
	public void escapeAsksThenEscapesOrFailsAndAFixedBattleRefuses()
	{
		battle(false, 3);
		// Roll 99 makes the escape fail, which hands the turn to the enemies (isReady false) and
		// leaves the battle running.
		GameCanvas.random = EmulatorHarness.die(99);
		h.pressAll(FIRE, RIGHT, FIRE);
		assertEquals("是否确定逃跑？", GameCanvas.confirmText);
		h.press(FIRE);
		assertFalse(g.isReady);
		turn();
		assertNotNull(g.currentBattle);
		GameCanvas.random = EmulatorHarness.die(0);
		// The last FIRE closes the escape message; one more frame is needed before currentBattle
		// is null and the field (state 2) is back.
		h.pressAll(FIRE, RIGHT, FIRE, FIRE);
		h.step();
		assertNull(g.currentBattle);
		assertEquals(2, GameCanvas.menuState);
		assertTrue(g.notices.contains("逃跑成功"));
		g.enterScene(1, -1, -1, 0);
		// The walker of role 5 in scene 1 starts a fixed battle.
		h.talkTo(5);
		assertTrue(g.fixedBattle);
		turn();
		h.pressAll(FIRE, RIGHT, FIRE, FIRE);
		assertTrue(g.notices.contains("固定战斗中不能逃脱！"));
		assertFalse(g.isReady);
	}

	@Test
	public void theMallAndAnnihilateAnswerUnpaidAndTheBattleGoesOn()
	{
		battle(false, 3);
		// Wheel, RIGHT and DOWN reach the mall entry; FIRE, DOWN, FIRE then reaches the annihilate
		// entry.
		h.pressAll(FIRE, RIGHT, DOWN, FIRE);
		assertEquals("未付费，暂时不能使用", GameCanvas.messageText);
		h.pressAll(FIRE, DOWN, FIRE);
		assertEquals("未付费，暂时不能使用", GameCanvas.messageText);
		h.press(FIRE);
		assertEquals(16, GameCanvas.menuState);
		assertTrue(g.backupMembers[0].alive);
	}

	@Test
	public void victoryGivesExpGoldDropsAndLevelsThenTheFieldIsBack()
	{
		battle(false, 6);
		GameCanvas.random = EmulatorHarness.die(50);
		Fighter hero = g.leftTeam[0];
		// One exp short of the next level, so any gain levels the hero up.
		hero.exp = hero.expToNext - 1;
		int level = hero.level;
		long gold = GameCanvas.gold;
		g.backupMembers[0].hp = 2;
		GameCanvas.initialized = true;
		h.pressAll(FIRE, FIRE, FIRE);
		partnerAttacks();
		turn();
		assertNull(g.currentBattle);
		assertEquals(2, GameCanvas.menuState);
		assertNotNull("field music", GameCanvas.soundPlayer.player);
		assertEquals(level + 1, hero.level);
		assertEquals(1, hero.exp);
		// Gold gain is 10 + 50 % 10 = 10 with every roll at 50.
		assertEquals(gold + 10 + 50 % 10, GameCanvas.gold);
		// Drops: item 400 lands in slot list 4 and item 100 in slot list 1.
		assertEquals(400, ((Item) GameCanvas.getSlotList(4).elementAt(0)).id);
		assertEquals(100, ((Item) GameCanvas.getSlotList(1).elementAt(0)).id);
		assertTrue(g.activeUnits.isEmpty());
		assertNull(g.guardUnit);
	}

	@Test
	public void defeatTakesAGoldPenaltyAndWakesThePartyInTown()
	{
		// Kind 30 is strong enough that a party left at hp 1 loses within ten rounds.
		battle(false, 30);
		GameCanvas.random = EmulatorHarness.die(50);
		for (int i = 0; i < g.teamMembers.size(); i++)
			((Fighter) g.teamMembers.elementAt(i)).hp = 1;
		long gold = GameCanvas.gold;
		for (int i = 0; i < 10 && g.currentBattle != null; i++)
		{
			partnerAttacks();
			turn();
		}
		assertNull(g.currentBattle);
		// Defeat costs a tenth of the gold in integer steps: 1234 loses 123, leaving 1111.
		assertEquals(gold - gold / 10, GameCanvas.gold);
		assertEquals(0, g.mapId);
		assertTrue(((Fighter) g.teamMembers.elementAt(0)).alive);
	}

	@Test
	public void hitAndDamageRolls()
	{
		battle(false, 3);
		BattleScreen b = g.currentBattle;
		GameCanvas.random = EmulatorHarness.die(50);
		// Every roll at 50: first argument 30 gives damage 20 with flag 0.
		assertArrayEquals(new int[] { 20, 0 }, b.rollDamageRange(30, 0, 0, 10, 0, 0, 0, 10, 0, 10, 0, 0));
		// With a first argument of 5, the result equals 50 % 9.
		assertEquals(50 % 9, b.rollDamageRange(5, 0, 0, 10, 0, 0, 0, 10, 0, 10, 0, 0)[0]);
		GameCanvas.random = EmulatorHarness.die(0);
		// With every roll at 0, a fourth argument of 90 against a tenth of 10 doubles the damage
		// to 40 and sets the flag to 1.
		assertArrayEquals("faster attacker crits", new int[] { 40, 1 }, b.rollDamageRange(30, 0, 0, 90, 0, 0, 0, 10, 0, 10, 0, 0));
		assertEquals("faster target evades", 0, b.rollDamageRange(30, 0, 0, 10, 0, 0, 0, 10, 0, 30, 0, 0)[0]);
		// 烈焰掌 (power 15) at level 2: 20 + 20 / 10 * 30 / 10
		assertEquals(26, b.computeDamage(30, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 1, 2));
		// A hit on a unit of one's own side returns 0.
		assertEquals(0, g.applyDamage(g.leftTeam[0], 50, g.leftTeam[1]));
		// The expected hp is read before the call, so with -9999 the return equals the target's hp
		// before the hit.
		assertEquals(g.backupMembers[0].hp, g.applyDamage(g.leftTeam[0], -9999, g.backupMembers[0]));
	}

	@Test
	public void aBuffOnThePartyRaisesTheOtherUnitsStatsToo()
	{
		newGame();
		// 石坚, whose second skill is 狂暴: more 武力 for every unit of its side
		g.teamMembers.setElementAt(g.newFighter(2, 1), 0);
		g.startBattle(new int[] { 3 }, new int[1], false);
		turn();
		GameCanvas.random = EmulatorHarness.die(0);
		Fighter partner = g.leftTeam[1];
		int atk = partner.atk;
		h.pressAll(FIRE, DOWN, FIRE, DOWN, FIRE);
		partnerAttacks();
		playRound();
		assertEquals(15, partner.activeEffect.effectType);
		// The buff adds atk / 10 * 20 / 10: atk 37 gives 3 * 20 / 10 = 6, so atk becomes 43.
		assertEquals(atk + atk / 10 * 20 / 10, partner.atk);
	}

	@Test
	public void aResistedStatusIsRolledOnlyOnce()
	{
		battle(false, 3);
		Fighter hero = g.leftTeam[0], foe = g.backupMembers[0];
		// 护身符 resists poison at 20%; the first roll, 0, resists and later ones would not
		foe.equips[0] = g.createItem(800);
		GameCanvas.random = EmulatorHarness.die(0);
		h.pressAll(FIRE, DOWN, FIRE, DOWN, FIRE);
		partnerAttacks();
		// Steps until the hero's actionTimer is neither 0 nor 10, so the resist roll under die(0)
		// is made before every roll turns to 99.
		for (int i = 0; i < 3000 && (hero.actionTimer == 0 || hero.actionTimer == 10); i++)
			h.step();
		GameCanvas.random = EmulatorHarness.die(99);
		playRound();
		assertNull(foe.activeStatus);
	}

	@Test
	public void statusTicksHurtButNeverKillAndHealUpToMax()
	{
		battle(false, 3);
		Fighter f = g.backupMembers[0];
		ActionEffect e = new ActionEffect();
		e.effectType = 5;
		e.power = 20;
		f.hp = 5;
		// Effect 5 with power 20 on hp 5 leaves 1, so a tick never kills.
		g.currentBattle.applyStatusTick(f, e);
		assertEquals(1, f.hp);
		e.effectType = 6;
		f.hp = f.maxHp - 1;
		// Effect 6 heals, but only up to maxHp.
		g.currentBattle.applyStatusTick(f, e);
		assertEquals(f.maxHp, f.hp);
	}

	@Test
	public void theEndOfATurnHandsOverAndCountsStatusesAndBuffsDown()
	{
		battle(false, 3);
		Fighter hero = g.leftTeam[0];
		ActionEffect sleep = new ActionEffect(), buff = new ActionEffect();
		sleep.effectType = 2;
		sleep.value = 1;
		buff.effectType = 15;
		buff.power = 50;
		buff.value = 2;
		hero.activeStatus = sleep;
		hero.activeEffect = buff;
		// Applies the buff to the stats, so atk already includes it before the countdown.
		Fighter.refreshStats(hero);
		int atk = hero.atk;
		g.leftTeam[1].defeated = true;
		// With the second unit marked as acted, the call returns true and hands the turn over:
		// isReady goes false, the one-turn sleep ends and the buff drops from 2 to 1.
		assertTrue(g.currentBattle.checkBattleEnd());
		assertFalse(g.isReady);
		assertNull(hero.activeStatus);
		assertEquals(1, buff.value);
		g.backupMembers[0].defeated = true;
		// Once the enemy has also acted, the call returns false and the turn returns to the
		// player.
		assertFalse(g.currentBattle.checkBattleEnd());
		assertTrue(g.isReady);
		hero.activeEffect.value = 1;
		// Locks the team so that the next call counts the buff down from 1, which removes it and
		// lowers atk again.
		g.currentBattle.lockTeam(g.leftTeam);
		g.currentBattle.checkBattleEnd();
		assertNull(hero.activeEffect);
		assertTrue(hero.atk < atk);
	}
}
