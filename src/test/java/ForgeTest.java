/*
 * Exercises the smith's forge through the running game. Fields are set up in declaration order:
 * the harness boots, newGame starts a game with the forge singleton cleared, then a sword is made
 * and the bag's gem list is kept, so tests can check both after the menu acts. talkToSmith puts
 * the sword and two gems in the bag and opens the forge, and toDetail walks the menu to the
 * forging detail. GameCanvas.random is replaced with a fixed die to pick success or failure.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The smith's forge, through the running game. */
public class ForgeTest
{
	static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, FIRE = EmulatorHarness.FIRE,
			BACK = EmulatorHarness.SOFT_RIGHT;

	EmulatorHarness h = EmulatorHarness.boot();
	/**
	 * Must come after h, because newGame uses the booted harness.
	 */
	GameCanvas game = newGame();
	/** A 铁剑 (gem cap 3, attack 8) and two 玄铁石 (attack +5) in the bag. */
	Equipment sword = game.createItem(0);
	/**
	 * The size checks on gems rely on this being the bag's own slot-1 list, which the forge
	 * changes.
	 */
	Vector gems = GameCanvas.getSlotList(1);

	GameCanvas newGame()
	{
		// The forge's static game and instance outlive a test, so both are cleared before each new
		// game.
		ForgeMenu.game = null;
		ForgeMenu.clearInstance();
		h.toTitleMenu();
		GameCanvas.startNewGame(h.canvas);
		return GameCanvas.instance;
	}

	/** The hero stands below the smith, facing him, and talks. */
	ForgeMenu talkToSmith()
	{
		game.addToBag(sword);
		game.addToBag(game.createItem(100));
		game.addToBag(game.createItem(100));
		h.talkTo(2);
		return ForgeMenu.getInstance(game);
	}

	/** 长剑, the sword, the first gem: the detail. */
	void toDetail()
	{
		h.press(DOWN);
		h.press(FIRE);
		// These fires pick the sword and then the first gem, leaving the forge in state 4.
		h.press(FIRE);
		h.press(FIRE);
		assertEquals(4, ForgeMenu.state);
	}

	int attack()
	{
		// Entry 2 of the summed stats is the attack: 8 for the bare sword, 13 with one gem.
		return game.itemInfo.sumStats(sword, sword.id)[2];
	}

	@Test
	public void aCategoryListsThePlayersPiecesOrSaysThereAreNone()
	{
		ForgeMenu forge = talkToSmith();
		// The first category, 大刀, has no pieces, so a message shows; five steps later fire
		// dismisses it and state 1 returns.
		h.press(FIRE);
		assertEquals("没有大刀可以锻造!", GameCanvas.messageText);
		h.step(5);
		h.press(FIRE);
		assertEquals(1, ForgeMenu.state);
		h.press(DOWN);
		h.press(FIRE);
		assertEquals(2, ForgeMenu.state);
		assertArrayEquals(new String[] { "铁剑" }, forge.recipeNames);
	}

	@Test
	public void aPieceShowsItsDetailWithTheCapAndTheGemsThatFit()
	{
		ForgeMenu forge = talkToSmith();
		toDetail();
		assertEquals(2, forge.materials.size());
		assertEquals("铁剑(1/3)", forge.upperInfo);
		assertEquals("玄铁石(1/2)", forge.lowerInfo);
	}

	@Test
	public void forgingSucceedsTheGemGoesIntoThePieceAndItsStatsRise()
	{
		ForgeMenu forge = talkToSmith();
		// A roll of 79 succeeds here while 80 fails in the next test, so the success bound lies
		// between them.
		GameCanvas.random = EmulatorHarness.die(79);
		toDetail();
		h.press(FIRE);
		assertEquals(5, ForgeMenu.state);
		// State 5 runs on its own; fifty steps are enough for it to come back to state 2.
		h.step(50);
		assertEquals(2, ForgeMenu.state);
		assertEquals("锻造成功！", GameCanvas.messageText);
		h.step(5);
		h.press(FIRE);
		assertEquals("获得 铁剑+1", GameCanvas.messageText);
		assertEquals(1, sword.members.size());
		assertEquals(1, gems.size());
		// 8 + 5: the gem's +5 attack is added to the sword's 8.
		assertEquals(8 + 5, attack());
		assertEquals("铁剑+1", forge.recipeNames[0]);
	}

	@Test
	public void forgingThatFailsUsesTheGemAndLeavesThePieceAsItWas()
	{
		talkToSmith();
		GameCanvas.random = EmulatorHarness.die(80);
		toDetail();
		h.press(FIRE);
		h.step(50);
		assertEquals("锻造失败！", GameCanvas.messageText);
		assertEquals(0, sword.members.size());
		// Failure still uses a gem: two become one, while the sword keeps no members and attack 8.
		assertEquals(1, gems.size());
		assertEquals(8, attack());
	}

	@Test
	public void atTheCapForgingIsRefused()
	{
		// Three gems fill the sword to its cap of 3 before the forge opens.
		for (int i = 0; i < 3; i++)
			sword.members.addElement(game.createItem(100));
		talkToSmith();
		h.press(DOWN);
		h.press(FIRE);
		h.press(FIRE);
		assertEquals("已经到最高锻造上限，无法继续锻造", GameCanvas.messageText);
		assertEquals(2, ForgeMenu.state);
		// The refusal uses no gem, so both stay in the bag.
		assertEquals(2, gems.size());
	}

	@Test
	public void theDescriptionShowsFromItsTopAndScrolls()
	{
		talkToSmith();
		// Set to 20 first, so the check for 0 shows that opening the description resets the
		// scroll.
		ExitMenuScreen.scrollIndex = 20;
		h.press(UP);
		h.press(FIRE);
		assertEquals(7, ForgeMenu.state);
		assertEquals(0, ExitMenuScreen.scrollIndex);
		assertTrue(ExitMenuScreen.textLines[0].startsWith("#玄铁石/"));
		h.press(DOWN);
		assertEquals(1, ExitMenuScreen.scrollIndex);
		h.press(UP);
		assertEquals(0, ExitMenuScreen.scrollIndex);
		h.press(BACK);
		// BACK from the description returns to state 1.
		assertEquals(1, ForgeMenu.state);
	}

	@Test
	public void backLeavesTheForgeForTheField()
	{
		talkToSmith();
		h.press(BACK);
		assertEquals(2, GameCanvas.menuState);
		assertEquals(0, GameCanvas.history.size());
		assertNull(game.currentNpc);
	}
}
