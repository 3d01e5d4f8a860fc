/*
 * Exercises the world map opened from the outside scene. Each test starts a new game with
 * WorldMap.instance cleared, and closeMap clears it again afterwards, because the static instance
 * survives between tests. openMap puts the hero in scene 1 at tile (7, 14) and presses DOWN into
 * the way out, giving state 72 and the map instance. Map coordinates are pixels; in the arrows
 * test, 53 held steps right move the hero 54 pixels.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The world map, opened from the outside scene, through the running game. */
public class WorldMapTest
{
	static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, LEFT = EmulatorHarness.LEFT,
			RIGHT = EmulatorHarness.RIGHT, FIRE = EmulatorHarness.FIRE, YES = EmulatorHarness.SOFT_LEFT,
			BACK = EmulatorHarness.SOFT_RIGHT;

	EmulatorHarness h = EmulatorHarness.boot();
	GameCanvas game = newGame();

	GameCanvas newGame()
	{
		WorldMap.instance = null;
		h.toTitleMenu();
		GameCanvas.startNewGame(h.canvas);
		return GameCanvas.instance;
	}

	/** A map left open would be taken up again by the next game's show. */
	@After
	public void closeMap()
	{
		WorldMap.instance = null;
	}

	/** In the outside scene, just above its way to the world map, the hero walks into it. */
	WorldMap openMap()
	{
		// Tile (7, 14) in pixels: 7 × 16 = 112 and 14 × 16 = 224.
		game.enterScene(1, 7 * 16, 14 * 16, 2);
		h.press(DOWN);
		assertEquals(72, GameCanvas.menuState);
		return WorldMap.instance;
	}

	/** From 衡阳城郊 (96, 250) onto 岳州城 (150, 200). */
	void moveToTown()
	{
		// 53 steps right take x from 96 to 150, and 49 steps up take y from 250 to 200.
		h.hold(RIGHT, 53);
		h.hold(UP, 49);
	}

	@Test
	public void theMapOpensWithItsPlacesAndTheHeroWhereHeStands()
	{
		// Three places, of which the third, 皇宫, starts locked.
		assertArrayEquals(new boolean[] { true, true, false }, GameCanvas.unlockFlags);
		WorldMap map = openMap();
		h.step();
		// The hero starts on point 1, the outside scene he came from.
		assertEquals(1, WorldMap.selectedPoint);
		MapPoint town = WorldMap.points[0];
		assertEquals("岳州城", town.name);
		assertEquals(0xC08A30, h.pixel(town.x + map.offsetX, town.y + map.offsetY + 5));
		// Two pixels above his point the hero's marker shows 0xDC2828, the colour FieldTest finds
		// on the hero in the field.
		assertEquals(0xDC2828, h.pixel(map.currentX + map.offsetX, map.currentY + map.offsetY - 2));
	}

	@Test
	public void arrowsMoveTheHeroAndPickOutThePlaceUnderIt()
	{
		WorldMap map = openMap();
		h.hold(RIGHT, 53);
		assertEquals(96 + 54, map.currentX);
		// Between places no point is selected, which reads as -1.
		assertEquals(-1, WorldMap.selectedPoint);
		assertEquals(7, game.player.currentIndex);
		// The pixel at (161, 4) changes from 0x4A7A3A to 0x906030 once a place is under the hero.
		assertEquals(0x4A7A3A, h.pixel(161, 4));
		h.hold(UP, 49);
		assertEquals(0, WorldMap.selectedPoint);
		assertEquals(4, game.player.currentIndex);
		assertEquals(0x906030, h.pixel(161, 4));
	}

	@Test
	public void fireAsksWhetherToGoNoStaysYesArrivesInTheScene()
	{
		WorldMap map = openMap();
		moveToTown();
		h.press(FIRE);
		assertEquals("是否前往 岳州城 ?", GameCanvas.confirmText);
		// BACK cancels the question and keeps the same map instance in state 72.
		h.press(BACK);
		assertNull(GameCanvas.confirmText);
		assertEquals(72, GameCanvas.menuState);
		assertSame(map, WorldMap.instance);
		h.press(FIRE);
		// YES travels: the map closes and the hero stands on the town's start tile (8, 15), as in
		// a new game.
		h.press(YES);
		assertNull(WorldMap.instance);
		assertEquals(2, GameCanvas.menuState);
		assertEquals(0, game.mapId);
		assertEquals(0, game.lastCommand);
		assertEquals(8 * 16, game.player.posX);
		assertEquals(15 * 16, game.player.posY);
		assertEquals(0, game.player.row);
		assertEquals("岳州城", game.notices.lastElement());
	}

	@Test
	public void rightSoftLeavesTheMapOpenAndTravellingToThePlaceItselfLeavesIt()
	{
		WorldMap map = openMap();
		// BACK with no question pending leaves the map open.
		h.press(BACK);
		assertSame(map, WorldMap.instance);
		assertEquals(72, GameCanvas.menuState);
		h.press(FIRE);
		assertEquals("是否前往 衡阳城郊 ?", GameCanvas.confirmText);
		h.press(YES);
		assertNull(WorldMap.instance);
		assertEquals(2, GameCanvas.menuState);
		assertEquals(1, game.mapId);
	}

	@Test
	public void keyZeroOpensTheMenuOverTheMapAndBackReturnsToIt()
	{
		WorldMap map = openMap();
		h.press('0');
		assertEquals(12, GameCanvas.menuState);
		// The map stays drawn behind the menu, so the corner still shows its colour.
		assertEquals(0x4A7A3A, h.pixel(2, 2));
		h.press(BACK);
		assertEquals(72, GameCanvas.menuState);
		assertSame(map, WorldMap.instance);
	}

	@Test
	public void aLockedPlaceCannotBeReached()
	{
		openMap();
		// Counting as in the arrows test, 26 pixels left and 190 up take the hero from (96, 250)
		// to (70, 60), on 皇宫.
		h.hold(LEFT, 25);
		h.hold(UP, 189);
		assertEquals("皇宫", WorldMap.points[WorldMap.selectedPoint].name);
		h.press(FIRE);
		// A locked place asks nothing and shows a message instead; after fire dismisses it the map
		// stays open and the hero stays in scene 1.
		assertNull(GameCanvas.confirmText);
		assertEquals("皇宫暂时不能进入！", GameCanvas.messageText);
		h.step(5);
		h.press(FIRE);
		assertEquals(72, GameCanvas.menuState);
		assertEquals(1, game.mapId);
	}
}
