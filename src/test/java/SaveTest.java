/*
 * Checks that saving and continuing give back the same game. state writes the map, position, row,
 * gold, each fighter's stats, skills and equipment, and every bag list into one string. That
 * string is taken before saving and compared after a reboot and 继续. continueFrom boots a fresh
 * harness, picks a slot on the title's continue list and returns GameCanvas.instance, which stays
 * null when the slot is refused. The slot list opens on slot 0; DOWN moves to 1 and UP wraps to 2.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** 存档 into a slot, the autosave, and 继续 giving the same game back. */
public class SaveTest
{
	static final int DOWN = EmulatorHarness.DOWN, UP = EmulatorHarness.UP, FIRE = EmulatorHarness.FIRE;

	EmulatorHarness h = EmulatorHarness.boot();

	/** The game started again: 继续, slot picked by the keys given, fire. */
	GameCanvas continueFrom(int... keys)
	{
		// Replaces the harness, so the load starts from a fresh boot and not from the running
		// game.
		h = EmulatorHarness.boot();
		h.toTitleMenu();
		// With music on, the loaded game is expected to play track 2.
		GameCanvas.initialized = true;
		h.press(DOWN);
		h.press(FIRE);
		assertEquals(120, GameCanvas.menuState);
		for (int key : keys)
			h.press(key);
		h.press(FIRE);
		return GameCanvas.instance;
	}

	/** What a save must give back: the place, the gold, the roster and the bag. */
	static String state(GameCanvas game)
	{
		// One line for place and gold, one per fighter, then the bag; a field left out here is not
		// checked by the round trip.
		StringBuilder s = new StringBuilder(game.mapId + " " + game.player.posX + "," + game.player.posY + " " + game.player.row
				+ " gold " + GameCanvas.gold + "\n");
		for (int i = 0; i < game.teamMembers.size(); i++)
		{
			Fighter f = (Fighter) game.teamMembers.elementAt(i);
			s.append(f.kind).append(' ').append(f.level).append(' ').append(f.hp).append('/').append(f.maxHp).append(' ')
					.append(f.mp).append(' ').append(f.atk).append(' ').append(f.def).append(' ').append(f.spd).append(' ')
					.append(f.magic).append(' ').append(f.crit).append(" skills");
			for (int k = 0; k < f.skillCount; k++)
				s.append(' ').append(f.skillSlots[k][0]).append(':').append(f.skillSlots[k][1]);
			s.append(" weapon ").append(item(f.weapon));
			for (int k = 0; k < f.equips.length; k++)
				s.append(' ').append(item(f.equips[k]));
			s.append('\n');
		}
		for (int t = 0; t < GameCanvas.cellQueues.length; t++)
			for (int i = 0; i < GameCanvas.cellQueues[t].size(); i++)
				s.append(item((Equipment) GameCanvas.cellQueues[t].elementAt(i))).append(' ');
		return s.toString();
	}

	static String item(Equipment e)
	{
		if (e == null)
			return "-";
		// Id, durability, then each gem's id: id 0 at durability 100 holding gem 100 gives
		// "0x100+100".
		String s = e.id + "x" + e.durability;
		for (int i = 0; i < e.members.size(); i++)
			s += "+" + ((Equipment) e.members.elementAt(i)).id;
		return s;
	}

	@Test
	public void saveIntoSlotOneThenContinueGivesTheSameGameBack()
	{
		GameCanvas game = h.newGame();
		// two tiles up (a save keeps the hero's tile)
		h.canvas.keyPressed(UP);
		h.step(7);
		h.canvas.keyReleased(UP);
		h.step();
		Fighter hero = (Fighter) game.teamMembers.elementAt(0);
		// Each change below makes the state differ from a fresh game, so a load that fell back to
		// defaults would fail the comparison.
		hero.hp -= 7;
		game.teamMembers.removeElementAt(2);
		game.teamMembers.addElement(game.newFighter(4, 5));
		Equipment sword = game.createItem(0);
		sword.members.addElement(game.createItem(100));
		game.addToBag(sword);
		game.equipItem(hero, sword);
		game.addToBag(game.createItem(401));
		game.addToBag(game.createItem(200));
		GameCanvas.gold = 1234;
		String saved = state(game);

		h.press('0');
		h.press(DOWN);
		h.press(DOWN);
		h.press(FIRE);
		assertEquals(120, GameCanvas.menuState);
		h.press(DOWN);
		// Down picks slot 1, whose label reads 存档2.
		assertEquals(1, GameCanvas.saveSlot);
		h.press(FIRE);
		assertEquals("the menu is back", 12, GameCanvas.menuState);
		assertTrue(GameCanvas.slotLabels[1], GameCanvas.slotLabels[1].startsWith("存档2:&#岳州城/&  "));

		game = continueFrom();
		// With no keys the list stays on empty slot 0, so no game is made and the state stays 120.
		assertNull("an empty slot is refused", game);
		assertEquals(120, GameCanvas.menuState);
		h.press(DOWN);
		h.press(FIRE);
		game = GameCanvas.instance;
		assertNotNull(game);
		assertEquals(2, GameCanvas.menuState);
		assertNull(h.canvas.current);
		assertEquals(saved, state(game));
		assertEquals(2, MusicPlayer.instance.currentTrack);
	}

	@Test
	public void aSlotWhoseSaveWasCutOffAfterItsLabelLoadsNothingButTakesTheNextSave() throws Exception
	{
		// Slot 1 gets a label while its record store is deleted, so the label points at a save
		// with no data.
		EmulatorHarness.writeSlotLabels("", "存档2:&#岳州城/", "");
		try
		{
			// A store that does not exist throws RecordStoreNotFoundException, which is ignored:
			// either way no store is left for slot 1.
			RecordStore.deleteRecordStore(GameCanvas2.gameName + "Game1");
		}
		catch (RecordStoreNotFoundException e)
		{
		}

		// Continuing from the cut-off slot still yields a game.
		GameCanvas game = continueFrom(DOWN);
		assertNotNull(game);
		GameCanvas.gold = 4321;
		h.press('0');
		h.pressAll(DOWN, DOWN, FIRE);
		assertEquals(120, GameCanvas.menuState);
		assertEquals(1, GameCanvas.saveSlot);
		h.press(FIRE);
		assertEquals(12, GameCanvas.menuState);
		// Changed after saving, so reading 4321 back shows the load came from the new save.
		GameCanvas.gold = 1;

		continueFrom(DOWN);
		assertEquals(4321, GameCanvas.gold);
	}

	@Test
	public void arrivingFromTheWorldMapSavesIntoSlotTwoWhichLoadsTheSameWay() throws Exception
	{
		GameCanvas game = h.newGame();
		GameCanvas.gold = 77;
		game.openWorldMap();
		// FIRE asks to travel to the selected place and SOFT_LEFT confirms; arriving writes the
		// autosave into slot 2.
		h.press(FIRE);
		h.press(EmulatorHarness.SOFT_LEFT);
		assertEquals(2, GameCanvas.menuState);
		assertTrue(GameCanvas.slotLabels[2], GameCanvas.slotLabels[2].startsWith("自动存档:&#岳州城/"));
		String saved = state(game);

		// UP wraps from slot 0 to slot 2.
		game = continueFrom(UP);
		assertNotNull(game);
		assertEquals(saved, state(game));
	}
}
