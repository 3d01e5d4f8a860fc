/*
 * Runs the character panel (状态) through key presses on a freshly booted game. Key 0, then DOWN and
 * FIRE open the panel in menuState 20. Each action that ends in a message is closed through
 * closeMessage, which also checks that the panel comes back. The tests turn units and pages, wear,
 * swap, take off and drop equipment, spend points on stats, read a skill description and close the
 * panel, checking the hero's numbers and the bag slot lists after each step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The character panel (状态) through the running game. */
public class CharacterPanelTest
{
	/**
	 * 35 is the MIDP code of the # key, which spends points on the points page.
	 */
	static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, RIGHT = EmulatorHarness.RIGHT,
			FIRE = EmulatorHarness.FIRE, BACK = EmulatorHarness.SOFT_RIGHT, POUND = 35;

	/**
	 * JUnit makes a new instance for each test, so every test gets its own boot and new game.
	 */
	EmulatorHarness h = EmulatorHarness.boot();
	GameCanvas game = h.newGame();
	Fighter hero = (Fighter) game.teamMembers.elementAt(0);

	/** Key 0, then 状态. */
	CharacterPanel open()
	{
		// 48 is the MIDP code of key 0.
		h.pressAll(48, DOWN, FIRE);
		assertEquals(20, GameCanvas.menuState);
		return game.panel;
	}

	/** The message an action showed: its text, and the panel is back once it is closed. */
	String closeMessage()
	{
		// Waits at most 20 frames for message state 7.
		assertTrue(h.waitForState(7, 20));
		String text = GameCanvas.messageText;
		h.pressAll(FIRE);
		assertEquals(20, GameCanvas.menuState);
		return text;
	}

	/** The equipment page, on the weapon slot. */
	CharacterPanel equipPage()
	{
		CharacterPanel p = open();
		// FIRE enters the first page, two RIGHTs reach the equipment page, and FIRE selects the
		// weapon slot (subState 1).
		h.pressAll(FIRE, RIGHT, RIGHT, FIRE);
		assertEquals(2, p.pageIndex);
		assertEquals(1, p.subState);
		return p;
	}

	@Test
	public void statusOpensOnTheFirstUnitThenUnitsAndPagesTurn()
	{
		CharacterPanel p = open();
		assertSame(hero, p.selectedHero);
		assertEquals(20, GameCanvas.gameState);
		h.pressAll(RIGHT);
		assertSame(game.teamMembers.elementAt(1), p.selectedHero);
		assertNotNull(p.skillAnim);
		h.pressAll(FIRE);
		// Pages wrap: from page 0, RIGHT runs 1, 2, 3 and then back to 0.
		int[] pages = { 1, 2, 3, 0 };
		for (int i = 0; i < pages.length; i++)
		{
			h.pressAll(RIGHT);
			assertEquals(pages[i], p.pageIndex);
		}
	}

	@Test
	public void theEquipmentPageShowsMaxMpInItsSecondRow()
	{
		equipPage();
		h.step();
		// 176 by 220 is the harness screen; any changed pixel after maxMp grows by 111 shows that
		// the value is drawn.
		int[] before = new int[176 * 220], after = new int[176 * 220];
		h.screen.getRGB(before, 0, 176, 0, 0, 176, 220);
		hero.maxMp += 111;
		h.step();
		h.screen.getRGB(after, 0, 176, 0, 0, 176, 220);
		assertFalse(java.util.Arrays.equals(before, after));
	}

	@Test
	public void aPieceFromTheBagIsWornThenTakenOffThenDropped()
	{
		Equipment sword = game.createItem(0);
		game.addToBag(sword);
		int atk = hero.atk;
		CharacterPanel p = equipPage();
		h.pressAll(FIRE, FIRE, FIRE);
		assertNotNull(GameCanvas.confirmText);
		h.pressAll(FIRE);
		assertEquals("已经装备完毕", closeMessage());
		assertSame(sword, hero.weapon);
		// Item 0 adds 8 to atk, and wearing it takes it out of slot list 0.
		assertEquals(atk + 8, hero.atk);
		assertEquals(0, GameCanvas.getSlotList(0).size());
		// 卸下装备
		h.pressAll(FIRE, DOWN, FIRE, FIRE);
		assertEquals("已经卸下放回行囊", closeMessage());
		assertNull(hero.weapon);
		assertEquals(atk, hero.atk);
		assertSame(sword, GameCanvas.getSlotList(0).elementAt(0));
		// 丢弃装备, from the bag list the unequip left open
		assertEquals(2, p.subState);
		h.pressAll(FIRE, DOWN, FIRE, FIRE);
		assertEquals("已经丢弃", closeMessage());
		assertEquals(0, GameCanvas.getSlotList(0).size());
	}

	@Test
	public void wearingOverAPieceSwapsItIntoTheBagAndABrokenOneIsRefused()
	{
		Equipment worn = game.createItem(0), other = game.createItem(1), broken = game.createItem(0);
		game.equipItem(hero, worn);
		game.addToBag(other);
		game.addToBag(broken);
		// Durability 0 marks the piece as broken, and the panel refuses to wear it.
		broken.durability = 0;
		CharacterPanel p = equipPage();
		// 更换装备, then the first piece of the list, 替换装备
		h.pressAll(FIRE, FIRE, FIRE, FIRE);
		assertTrue(GameCanvas.confirmText.endsWith("将替换原先已有装备"));
		h.pressAll(FIRE);
		closeMessage();
		assertSame(other, hero.weapon);
		assertTrue(GameCanvas.getSlotList(0).contains(worn));
		// back on the list, not in the menu
		assertEquals(2, p.subState);
		// Moves the cursor down the bag list until it rests on the broken piece.
		while (GameCanvas.getSlotList(0).elementAt(p.itemCursor) != broken)
			h.pressAll(DOWN);
		h.pressAll(FIRE, FIRE);
		assertEquals("装备已经损坏", closeMessage());
		assertSame(other, hero.weapon);
	}

	@Test
	public void pointsRaiseAStatAndTooFewGetTheUnpaidAnswer()
	{
		CharacterPanel p = open();
		h.pressAll(FIRE, RIGHT, RIGHT, RIGHT);
		assertEquals(3, p.pageIndex);
		int points = hero.accum, maxHp = hero.maxHp;
		assertTrue(points < 10);
		// Fewer than 10 points: the press shows the unpaid answer and spends nothing.
		h.pressAll(POUND);
		assertEquals("未付费，暂时不能使用", closeMessage());
		assertEquals(points, hero.accum);
		assertEquals(0, hero.statModifiers[0]);
		hero.accum = 10;
		h.pressAll(POUND);
		closeMessage();
		assertEquals(1, hero.statModifiers[0]);
		assertEquals(0, hero.accum);
		// One step raises maxHp by a fifth: 100 becomes 120.
		assertEquals(maxHp + maxHp / 5, hero.maxHp);
		// the fifth row, 速度, is held in magic
		int magic = hero.magic;
		hero.accum = 10;
		h.pressAll(DOWN, DOWN, DOWN, DOWN, POUND);
		closeMessage();
		assertEquals(1, hero.statModifiers[4]);
		assertEquals(magic + magic / 5, hero.magic);
	}

	@Test
	public void pointsCost10_15_25_50_75AndStopAtFive()
	{
		CharacterPanel p = open();
		h.pressAll(FIRE, RIGHT, RIGHT, RIGHT, DOWN, DOWN);
		// Costs 10, 15, 25, 50 and 75 leave 176 - 10 = 166, then 151, 126, 76 and 1.
		hero.accum = 10 + 15 + 25 + 50 + 75 + 1;
		int[] left = { 166, 151, 126, 76, 1 };
		for (int i = 0; i < left.length; i++)
		{
			h.pressAll(POUND);
			closeMessage();
			assertEquals(left[i], hero.accum);
		}
		// At modifier 5 the press does nothing and shows no message, so menuState stays 20.
		h.pressAll(POUND);
		assertEquals(5, hero.statModifiers[2]);
		assertEquals(1, hero.accum);
		assertEquals(20, GameCanvas.menuState);
	}

	@Test
	public void theSkillPageListsTheSkillsAndShowsADescription()
	{
		CharacterPanel p = open();
		h.pressAll(FIRE, RIGHT);
		assertEquals(1, p.pageIndex);
		assertTrue(game.getSkillCount(hero) > 1);
		h.pressAll(DOWN, FIRE);
		// Page 8 is the description of the second skill; its text starts with the panel's first
		// text line.
		assertEquals(8, p.pageIndex);
		String text = Action2.getDescription(hero.skillSlots[1][0], game);
		assertTrue(text.length() > 0 && text.startsWith(CharacterPanel.textLines[0]));
		h.pressAll(BACK);
		assertEquals(1, p.pageIndex);
	}

	@Test
	public void backClosesThePanelAndTheMenuIsBack()
	{
		CharacterPanel p = open();
		// The first BACK leaves the page but keeps the panel open; the second closes it, clears
		// panel and selectedHero, and returns to menu 12.
		h.pressAll(FIRE, BACK);
		assertEquals(20, GameCanvas.menuState);
		h.pressAll(BACK);
		assertEquals(12, GameCanvas.menuState);
		assertNull(game.panel);
		assertNull(p.selectedHero);
		assertEquals(0, GameCanvas.gameState);
	}
}
