/*
 * Drives a booted emulator through the game's field by key presses and frame steps, reading the
 * canvas's public fields and screen pixels. Each test starts a new game through the title menu
 * with newGame, which waits for state 2 before returning the game instance. walker finds a
 * townsperson by id, so a test can place the hero beside him before pressing keys. Positions are
 * in pixels, 16 to a tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A new game into the field, walking, talking, the ways between scenes, the menu. */
public class FieldTest
{
	static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, LEFT = EmulatorHarness.LEFT,
			FIRE = EmulatorHarness.FIRE, BACK = EmulatorHarness.SOFT_RIGHT;

	/**
	 * JUnit makes a new test object for each test, so every test runs on its own freshly booted
	 * harness.
	 */
	EmulatorHarness h = EmulatorHarness.boot();

	/** Title (music on when asked), new game, the intro skipped: the game runs in play. */
	GameCanvas newGame(boolean music)
	{
		h.toTitleMenu();
		// Set before the first FIRE, so the game starts with music on or off as asked; with it on,
		// the first test expects track 2.
		GameCanvas.initialized = music;
		h.press(FIRE);
		h.step(5);
		h.press(FIRE);
		// Waits up to 50 steps for state 2; the test fails if the intro is not left in that time.
		assertTrue(h.waitForState(2, 50));
		return GameCanvas.instance;
	}

	Walker walker(GameCanvas game, int id)
	{
		// Linear search that returns the first walker with the id, or null when none matches.
		for (int i = 0; i < game.walkers.size(); i++)
			if (((Walker) game.walkers.elementAt(i)).id == id)
				return (Walker) game.walkers.elementAt(i);
		return null;
	}

	@Test
	public void newGameStandsTheHeroInTheTownWithItsNameAndMusic()
	{
		GameCanvas game = newGame(true);
		assertNull(h.canvas.current);
		assertEquals(0, game.mapId);
		assertEquals("岳州城", game.notices.elementAt(0));
		// Start tile (8, 15): 8 × 16 = 128 and 15 × 16 = 240 pixels.
		assertEquals(8 * 16, game.player.posX);
		assertEquals(15 * 16, game.player.posY);
		assertEquals(3, game.teamMembers.size());
		assertEquals(9, GameCanvas.cellQueues.length);
		assertEquals(WorldMap.points.length, GameCanvas.unlockFlags.length);
		assertEquals(2, MusicPlayer.instance.currentTrack);
		// the hero is drawn in its own colour where it stands
		h.step();
		// World position minus the view origin gives the screen position; +8 and +4 pick a point
		// inside the hero's sprite.
		int x = game.player.posX - game.viewX + 8, y = game.player.posY - game.viewY + 4;
		assertEquals(0xDC2828, h.pixel(x, y));
	}

	@Test
	public void wallsAndPeopleStopTheHeroAndTheViewFollows()
	{
		GameCanvas game = newGame(false);
		int view = game.viewX;
		h.hold(LEFT, 40);
		// Forty held steps left stop at x 16, tile 1, and the view scrolls left with the hero.
		assertEquals(16, game.player.posX);
		assertTrue(game.viewX < view);
		// the shopkeeper stands at tile (3, 4)
		game.player.posX = 6 * 16;
		game.player.posY = 4 * 16;
		h.hold(LEFT, 20);
		// From tile 6 the hero stops at tile 4, beside the shopkeeper, and bumping into him leaves
		// the state at 2.
		assertEquals(4 * 16, game.player.posX);
		assertEquals(2, game.menuState);
	}

	@Test
	public void theTownspersonTalksPageByPageThenPlayResumes()
	{
		GameCanvas game = newGame(false);
		Walker man = walker(game, 1);
		game.player.posX = man.posX + 16;
		game.player.posY = man.posY;
		game.player.row = -1;
		h.press(FIRE);
		assertSame(man, game.currentNpc);
		assertEquals(1, man.row);
		assertEquals("欢迎来到岳州城！", GameCanvas.messageText);
		h.press(FIRE);
		assertEquals("城外常有妖怪出没，出城要多加小心。", GameCanvas.messageText);
		h.press(FIRE);
		assertNull(GameCanvas.messageText);
		assertEquals(2, GameCanvas.menuState);
		assertNull(game.currentNpc);
		h.hold(UP, 4);
		assertTrue(game.player.posY < man.posY);
	}

	@Test
	public void theTownGateLeadsOutAndTheWayBackLeadsIn()
	{
		GameCanvas game = newGame(false);
		// four steps to the gate, the fifth walks into it
		h.canvas.keyPressed(DOWN);
		h.step(5);
		assertEquals(1, game.mapId);
		assertEquals("衡阳城郊", game.sceneName);
		assertEquals(7 * 16, game.player.posX);
		assertEquals(16, game.player.posY);
		game.encounterRate = 0;
		h.canvas.keyReleased(DOWN);
		// Back in the town the hero lands on column 8 with row 0.
		h.hold(UP, 20);
		assertEquals(0, game.mapId);
		assertEquals(8 * 16, game.player.posX);
		assertEquals(0, game.player.row);
	}

	@Test
	public void keyZeroMenuOpensSoundAndHelpAndGoesBack()
	{
		GameCanvas game = newGame(false);
		// The char '0' is key code 48, the code ShopTest passes for this menu key.
		h.press('0');
		assertEquals(12, GameCanvas.menuState);
		// Three downs reach the entry that opens state 80, and BACK returns to the menu at 12.
		h.press(DOWN);
		h.press(DOWN);
		h.press(DOWN);
		h.press(FIRE);
		assertEquals(80, GameCanvas.menuState);
		h.press(BACK);
		assertEquals(12, GameCanvas.menuState);
		h.press(DOWN);
		h.press(FIRE);
		assertEquals(78, GameCanvas.menuState);
		h.press(FIRE);
		assertEquals(12, GameCanvas.menuState);
		// One more down and fire leave the menu for state 2, with the history emptied.
		h.press(DOWN);
		h.press(FIRE);
		assertEquals(2, GameCanvas.menuState);
		assertEquals(0, GameCanvas.history.size());
	}

	@Test
	public void aHeldKeyRepeatsInPlayButActsOnceInTheMenu()
	{
		GameCanvas game = newGame(false);
		int y = game.player.posY;
		h.hold(UP, 5);
		// Five held steps up move the hero 24 pixels, written as 6 × 4.
		assertEquals(y - 6 * 4, game.player.posY);
		h.press('0');
		// Held in the menu, the same key moves the cursor only one entry.
		h.hold(DOWN, 5);
		assertEquals(1, game.menuCursor);
	}
}
