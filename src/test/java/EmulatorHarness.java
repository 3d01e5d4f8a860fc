import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots GameMidlet in MicroEmulator's default device without a window (java.awt.headless, RMS in
 * memory) and drives it one frame at a time, as GameCanvas2's loop thread would: tick, paint once
 * into a 176x220 image, act on pendingAction. The loop thread itself is not started, so every run
 * is the same. Keys go in through GameCanvas2.keyPressed/keyReleased with the device's codes.
 */
public class EmulatorHarness
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Common emulator;
	/** URLs the game asked the platform to open, in order. */
	public static final List<String> platformRequests = new ArrayList<String>();
	/** Application properties (as from the JAD) for the next boot. */
	public static final java.util.Map<String, String> appProperties = new java.util.HashMap<String, String>();

	public GameMidlet midlet;
	public GameCanvas2 canvas;
	public Image screen;
	public Graphics g;
	/** Set once the MIDlet called notifyDestroyed. */
	public boolean destroyed;

	/** A fresh MIDlet: the title screens' singletons and the game's statics start anew. */
	public static EmulatorHarness boot()
	{
		init();
		platformRequests.clear();
		SplashScreen.instance = null;
		ExitMenuScreen.instance = null;
		ExitMenuScreen.textLines = null;
		ExitMenuScreen.scrollIndex = 0;
		GameCanvas.instance = null;
		GameCanvas.menuState = -1;
		GameCanvas.initialized = false;
		GameCanvas.progress = 0;
		MusicPlayer.instance = null;
		MusicPlayer.volumeLevel = 0;
		MusicPlayer.volumeControl = null;
		EmulatorHarness h = new EmulatorHarness();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		h.midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(h.midlet);
		h.canvas = GameMidlet.canvas;
		h.screen = Image.createImage(h.canvas.getWidth(), h.canvas.getHeight());
		h.g = h.screen.getGraphics();
		return h;
	}

	private static synchronized void init()
	{
		if (emulator != null)
			return;
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext()
		{
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return EmulatorHarness.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { platformRequests.add(url); return false; }
		};
		emulator = new Common(context)
		{
			public String getAppProperty(String key)
			{
				return appProperties.get(key);
			}

			public void notifyDestroyed(org.microemu.MIDletContext c)
			{
				current.destroyed = true;
			}
		};
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	private static EmulatorHarness current;

	private EmulatorHarness()
	{
		current = this;
	}

	/** What GameCanvas2's tick, paint and act caught and printed since the last frame ended. */
	private static final List<Throwable> caught = new ArrayList<Throwable>();

	static
	{
		System.setErr(new PrintStream(System.err, true)
		{
			public void println(Object x)
			{
				if (x instanceof Throwable && printedByGameCanvas2())
					caught.add((Throwable) x);
				super.println(x);
			}
		});
	}

	/** Whether the printStackTrace under way was called from GameCanvas2. */
	private static boolean printedByGameCanvas2()
	{
		StackTraceElement[] st = new Throwable().getStackTrace();
		for (int i = st.length - 2; i >= 0; i--)
			if (st[i].getClassName().equals("java.lang.Throwable") && st[i].getMethodName().equals("printStackTrace"))
				return st[i + 1].getClassName().equals("GameCanvas2");
		return false;
	}

	/** One frame, as the loop thread runs it; a frame that caught a Throwable fails the test. */
	public void step()
	{
		canvas.tick();
		canvas.paint(g);
		canvas.act();
		if (!caught.isEmpty())
		{
			Throwable t = caught.get(0);
			caught.clear();
			throw new AssertionError("the frame caught " + t, t);
		}
	}

	public void step(int frames)
	{
		for (int i = 0; i < frames; i++)
			step();
	}

	/** Presses and releases a key, then runs one frame so the screen acts on it. */
	public void press(int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		step();
	}

	/** Runs frames until menuState is state; false if it is not reached within maxFrames. */
	public boolean waitForState(int state, int maxFrames)
	{
		for (int i = 0; i < maxFrames; i++)
		{
			if (GameCanvas.menuState == state)
				return true;
			step();
		}
		return GameCanvas.menuState == state;
	}

	/** From the boot through the splash and the sound prompt (answered no) to the title menu. */
	public ExitMenuScreen toTitleMenu()
	{
		if (!waitForState(0, 200))
			throw new AssertionError("no sound prompt, menuState " + GameCanvas.menuState);
		press(SOFT_RIGHT);
		ExitMenuScreen menu = ExitMenuScreen.instance;
		for (int i = 0; i < 400 && menu.scene != 9; i++)
			step();
		if (menu.scene != 9)
			throw new AssertionError("the intro did not end");
		return menu;
	}

	/** From the boot through the title's new game, the intro text skipped, to play in the first scene. */
	public GameCanvas newGame()
	{
		toTitleMenu();
		press(FIRE);
		step(5);
		press(FIRE);
		if (!waitForState(2, 50))
			throw new AssertionError("no play after the intro, menuState " + GameCanvas.menuState);
		return GameCanvas.instance;
	}

	/** Presses each key in turn, with one more frame after each. */
	public void pressAll(int... keys)
	{
		for (int k : keys)
		{
			press(k);
			step();
		}
	}

	/** Holds a key for some frames, then lets it go. */
	public void hold(int key, int frames)
	{
		canvas.keyPressed(key);
		step(frames);
		canvas.keyReleased(key);
		step();
	}

	/** Puts the hero below the scene's walker of that role, facing it, and presses fire. */
	public void talkTo(int role)
	{
		GameCanvas game = GameCanvas.instance;
		for (int i = 0; i < game.walkers.size(); i++)
		{
			Walker w = (Walker) game.walkers.elementAt(i);
			if (GameCanvas.role(w, 0) == role)
			{
				game.player.posX = w.posX;
				game.player.posY = w.posY + Resources.tileHeight;
				game.player.row = 0;
			}
		}
		press(FIRE);
	}

	/** A GameCanvas.random whose every roll comes out as v (modulo its range). */
	public static java.util.Random die(final int v)
	{
		return new java.util.Random()
		{
			public int nextInt()
			{
				return v << 1;
			}
		};
	}

	/** Writes the three slot labels as the game keeps them: UTF strings in record 1 of the save store. */
	public static void writeSlotLabels(String... labels) throws Exception
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		for (String label : labels)
			out.writeUTF(label);
		byte[] b = bytes.toByteArray();
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(GameCanvas2.gameName + "save", true);
		if (rs.getNumRecords() == 0)
			rs.addRecord(b, 0, b.length);
		else
			rs.setRecord(1, b, 0, b.length);
		rs.closeRecordStore();
	}

	/** The colour (0xRRGGBB) the last frame left at (x, y). */
	public int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
