/*
 * Follows the boot from the splash, through the data load and the sound prompt, to the title menu
 * and each of its items. The harness is stepped frame by frame and fed key presses. Tests read
 * menu states, static fields of GameCanvas and ExitMenuScreen, screen pixels, and the platform
 * requests and destroy flag the harness records. open brings a fresh boot to the title menu, walks
 * to an item and fires it. appProperties is a static map, so the test that fills it clears it in
 * finally.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** From the boot through the splash and the data load to every title-menu item. */
public class StartTest
{
	EmulatorHarness h = EmulatorHarness.boot();

	/** Opens title-menu item index (down moves to the next item). */
	ExitMenuScreen open(int index)
	{
		ExitMenuScreen menu = h.toTitleMenu();
		for (int i = 0; i < index; i++)
			h.press(EmulatorHarness.DOWN);
		// Checks that each DOWN moved the cursor one item on from 0.
		assertEquals(index, menu.menuIndex);
		h.press(EmulatorHarness.FIRE);
		return menu;
	}

	@Test
	public void startShowsSplashThenLoadsEverythingThenAsksForSound()
	{
		h.step();
		// One step after boot shows the splash, in state 92.
		assertEquals(92, GameCanvas.menuState);
		// the splash frame, centred on white
		javax.microedition.lcdui.Image frame = SplashScreen.instance.frames[0];
		int[] rgb = new int[1];
		// Reads the frame's centre pixel; masking with 0xFFFFFF drops the alpha so it compares
		// with the screen's RGB.
		frame.getRGB(rgb, 0, 1, frame.getWidth() / 2, frame.getHeight() / 2, 1, 1);
		assertEquals(rgb[0] & 0xFFFFFF, h.pixel(h.canvas.getWidth() / 2, h.canvas.getHeight() / 2));
		assertEquals(0xFFFFFF, h.pixel(2, 2));
		// Fire passes the splash and one step runs the whole load, ending in state 0 with
		// ExitMenuScreen current.
		h.press(EmulatorHarness.FIRE);
		h.step();
		// the data load ran to its last step and the sound prompt is up
		assertNotNull(ExitMenuScreen.adLinkUrls);
		assertNotNull(GameCanvas.hints);
		assertNotNull(Quest.names);
		assertEquals(0, GameCanvas.menuState);
		assertSame(ExitMenuScreen.instance, h.canvas.current);
	}

	@Test
	public void soundPromptYesTurnsMusicOnAndIntroPlaysUntilSkipped()
	{
		assertTrue(h.waitForState(0, 200));
		// SOFT_LEFT answers yes: music on at volume 2, the title player made, state 21.
		h.press(EmulatorHarness.SOFT_LEFT);
		assertTrue(GameCanvas.initialized);
		assertEquals(2, MusicPlayer.volumeLevel);
		assertNotNull("title music", GameCanvas.soundPlayer.player);
		assertEquals(21, GameCanvas.menuState);
		ExitMenuScreen menu = ExitMenuScreen.instance;
		h.step(20);
		// After twenty steps the intro is past scene 0 and not yet at 9, the scene that skipping
		// lands on.
		assertTrue("intro running", menu.scene > 0 && menu.scene < 9);
		h.press(EmulatorHarness.SOFT_RIGHT);
		assertEquals(9, menu.scene);
	}

	@Test
	public void aKeyOtherThanSkipDuringTheIntroIsDropped()
	{
		assertTrue(h.waitForState(0, 200));
		// SOFT_RIGHT answers no to sound; the intro still runs.
		h.press(EmulatorHarness.SOFT_RIGHT);
		h.step(20);
		h.press(EmulatorHarness.FIRE);
		ExitMenuScreen menu = ExitMenuScreen.instance;
		// Steps until scene 9 with a bound of 400, so a stalled intro fails on the state check
		// instead of hanging.
		for (int i = 0; i < 400 && menu.scene != 9; i++)
			h.step();
		h.step(5);
		// The FIRE pressed during the intro is not kept for the menu, so no new game starts.
		assertEquals("the menu did not start a new game", 21, GameCanvas.menuState);
	}

	@Test
	public void titleMenuCyclesThroughSixItems()
	{
		ExitMenuScreen menu = h.toTitleMenu();
		h.press(EmulatorHarness.UP);
		// UP from item 0 wraps to 5, RIGHT moves forward to 0, and six downs come full circle.
		assertEquals(5, menu.menuIndex);
		h.press(EmulatorHarness.RIGHT);
		assertEquals(0, menu.menuIndex);
		for (int i = 0; i < 6; i++)
			h.press(EmulatorHarness.DOWN);
		assertEquals(0, menu.menuIndex);
	}

	@Test
	public void newGameScrollsTheIntroTextThenStartsTheGame()
	{
		open(0);
		assertEquals(77, GameCanvas.menuState);
		h.step(5);
		assertNotNull(ExitMenuScreen.textLines);
		// Fire on the scrolling text, then one step, starts the game.
		h.press(EmulatorHarness.FIRE);
		h.step();
		assertNotNull("pendingAction 0 started a game", GameCanvas.instance);
	}

	@Test
	public void continueShowsThreeSlotsWithSavedLabels() throws Exception
	{
		// Writes the labels of the three slots; only slot 1 has a save.
		EmulatorHarness.writeSlotLabels("", "存档:&#云飞/", "");

		open(1);
		assertEquals(120, GameCanvas.menuState);
		assertEquals("存档:&#云飞/", GameCanvas.slotLabels[1]);
		// The list opens on slot 0, whose empty label refuses the load.
		h.press(EmulatorHarness.FIRE);
		assertEquals("an empty slot cannot be loaded", 120, GameCanvas.menuState);
		// UP wraps from 0 to 2; two downs go 2, 0, 1.
		h.press(EmulatorHarness.UP);
		assertEquals(2, GameCanvas.saveSlot);
		h.press(EmulatorHarness.DOWN);
		h.press(EmulatorHarness.DOWN);
		assertEquals(1, GameCanvas.saveSlot);
		// SOFT_RIGHT goes back to the title and resets the slot to 0.
		h.press(EmulatorHarness.SOFT_RIGHT);
		assertEquals(21, GameCanvas.menuState);
		assertEquals(0, GameCanvas.saveSlot);
	}

	@Test
	public void helpPanelGrowsScrollsAndCloses()
	{
		open(2);
		assertEquals(78, GameCanvas.menuState);
		h.step(5);
		// After five steps the panel's fade-in counter reads 5.
		assertEquals(5, GameCanvas.fadeIn);
		assertTrue(ExitMenuScreen.textLines.length > 1);
		h.press(EmulatorHarness.DOWN);
		// DOWN scrolls one line, which needs more than one line of text.
		assertEquals(1, ExitMenuScreen.scrollIndex);
		h.press(EmulatorHarness.FIRE);
		assertEquals(21, GameCanvas.menuState);
		assertNull(GameCanvas.panelText);
	}

	@Test
	public void soundSettingsChangeTheVolumeAndReturn()
	{
		open(3);
		assertEquals(80, GameCanvas.menuState);
		// The volume starts at 0 here: RIGHT to 1 starts music, LEFT back to 0 stops it and drops
		// the player, and LEFT again wraps to 4.
		h.press(EmulatorHarness.RIGHT);
		assertEquals(1, MusicPlayer.volumeLevel);
		assertTrue("music started", GameCanvas.initialized);
		h.press(EmulatorHarness.LEFT);
		assertEquals(0, MusicPlayer.volumeLevel);
		assertFalse("music stopped", GameCanvas.initialized);
		assertNull(GameCanvas.soundPlayer.player);
		h.press(EmulatorHarness.LEFT);
		assertEquals(4, MusicPlayer.volumeLevel);
		h.press(EmulatorHarness.DOWN);
		h.press(EmulatorHarness.FIRE);
		assertEquals(21, GameCanvas.menuState);
	}

	@Test
	public void aboutShowsTheAboutTextOfTt()
	{
		open(4);
		assertEquals(79, GameCanvas.menuState);
		String tt = h.canvas.readResourceText("/tt");
		// "@about=" is 7 characters long; the text runs up to the first CRLF in the file, so the
		// about entry is expected on the first line.
		assertEquals(tt.substring(tt.indexOf("@about=") + 7, tt.indexOf("\r\n")), GameCanvas.panelText);
		h.press(EmulatorHarness.SOFT_RIGHT);
		assertEquals(21, GameCanvas.menuState);
	}

	@Test
	public void exitShowsTheExitPageWhoseLinkIsRequestedBeforeTheEnd()
	{
		open(5);
		assertEquals(93, GameCanvas.menuState);
		assertFalse(h.destroyed);
		// Fire requests adLinkUrls[0] once through the platform, then destroys the app.
		h.press(EmulatorHarness.FIRE);
		assertEquals(1, EmulatorHarness.platformRequests.size());
		assertEquals(ExitMenuScreen.adLinkUrls[0], EmulatorHarness.platformRequests.get(0));
		assertTrue(h.destroyed);
	}

	@Test
	public void exitPageRightSoftEndsWithoutTheLink()
	{
		open(5);
		// SOFT_RIGHT destroys the app with no request.
		h.press(EmulatorHarness.SOFT_RIGHT);
		assertTrue(h.destroyed);
		assertTrue(EmulatorHarness.platformRequests.isEmpty());
	}

	@Test
	public void gameUrlPropertyAddsASeventhItemThatRequestsIt()
	{
		// Put in before the reboot so that boot reads it; finally clears it so later tests see no
		// seventh item.
		EmulatorHarness.appProperties.put("QQGameUrl", "http://localhost/games");
		try
		{
			h = EmulatorHarness.boot();
			open(6);
			assertEquals(7, ExitMenuScreen.instance.menuCount);
			assertEquals("http://localhost/games", EmulatorHarness.platformRequests.get(0));
		}
		finally
		{
			EmulatorHarness.appProperties.clear();
		}
	}

	@Test
	public void wrapTextBreaksAtAmpersandAndWidthAndCarriesHighlight()
	{
		// The width of "cdefgh" in the game font: '&' breaks after "ab", and the highlighted span
		// from '#' is cut at that width, each line closing with '/' and the next reopening with
		// '#', so the last line ends with the span's own "/z".
		String[] lines = GraphicsUtil.wrapText("ab&#cdefghijklmnopqrstuvwxyz/z", GameCanvas2.font.stringWidth("cdefgh"), h.canvas);
		assertEquals("ab", lines[0]);
		assertTrue(lines[1].startsWith("#c") && lines[1].endsWith("/"));
		assertTrue(lines[2].startsWith("#"));
		assertTrue(lines[lines.length - 1].endsWith("/z"));
	}
}
