import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The display. GameMidlet builds one; it owns the loop thread (tick, paint once, then act on
 * pendingAction), the key events and the font. It shows SplashScreen, then ExitMenuScreen, then
 * the game (GameCanvas.instance).
 */
public class GameCanvas2 extends Canvas implements Runnable
{
	/** 每帧毫秒数 */
	static final int FRAME_MS = 60;
	/** 闪屏图片（资源根目录下，不带 "/"） */
	static final String[] SPLASH_ENTRIES = { "splash.png" };

	static Font font;
	/** RMS 名字前缀，加上 "presentLing" 也不超过 32 个字符 */
	static String gameName = "rpg";
	static boolean hasUrl;
	static String url;

	GameMidlet midlet;
	String[] entries;
	/** -1 = 无请求；0 = 新游戏；1 = 换屏 (screenId)；10 = 读档 */
	int pendingAction = -1;
	int screenId;
	int cursorStep;
	int cursorX;
	int cursorY;
	int pointerIndex;
	int idleTimer;

	/** The title screen shown while GameCanvas.instance is null. */
	Screen current;
	Thread loop;
	boolean running = true;
	boolean paused;
	boolean destroyed;

	public GameCanvas2(GameMidlet m)
	{
		midlet = m;
		setFullScreenMode(true);
		GameCanvas.screen = this;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameCanvas.random = new java.util.Random();
		GameCanvas.slotLabels = new String[] { "", "", "" };
		GameCanvas.soundPlayer = MusicPlayer.getInstance(this);
		url = m.getAppProperty("QQGameUrl");
		hasUrl = url != null && url.length() > 0;
		// the score and billing stores exist before anything saves them
		SaveManager save = new SaveManager(this);
		save.loadScore();
		save.loadPresent();
		save.loadTotalSms();
		save.loadNowSend();
	}

	protected void showNotify()
	{
		paused = false;
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
		else
		{
			// 暂停后继续播放（声音关闭时 playTrack 不做事）
			GameCanvas.soundPlayer.playTrack(-1);
		}
		if (current != null)
			current.onShow();
	}

	protected void hideNotify()
	{
		if (current != null)
			current.onHide();
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			if (!paused)
			{
				tick();
				repaint();
				serviceRepaints();
				act();
			}
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(left > 5 ? left : 5);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One update of whatever is shown. The first one starts the splash: its frames and the shared
	 * images load here, on the loop thread, so the loading bar can show.
	 */
	void tick()
	{
		try
		{
			if (GameCanvas.instance != null)
			{
				GameCanvas.instance.update();
			}
			else if (current == null)
			{
				SplashScreen splash = SplashScreen.getInstance(this);
				current = splash;
				GameCanvas.menuState = 15;
				entries = SPLASH_ENTRIES;
				splash.loadFrames();
			}
			else if (current instanceof SplashScreen)
			{
				// update 在最后一帧后每次都会重新加载数据，所以请求未处理前不再调用
				if (pendingAction == -1)
					((SplashScreen) current).update();
			}
			else
			{
				((ExitMenuScreen) current).tick();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Carries out the request that a tick or a paint left in pendingAction, and ends the MIDlet
	 * once pauseLoop has asked for it.
	 */
	void act()
	{
		if (!running && !destroyed)
		{
			quit();
			midlet.notifyDestroyed();
			return;
		}
		int action = pendingAction;
		if (action == -1)
			return;
		pendingAction = -1;
		try
		{
			switch (action)
			{
			case 1:
				if (current != null)
					current.release();
				ExitMenuScreen menu = ExitMenuScreen.getInstance(this);
				current = menu;
				if (screenId == 21)
					menu.restartSplash();
				else
					menu.showSoundPrompt();
				break;
			case 0:
				// 新游戏
				GameCanvas.startNewGame(this);
				leaveTitle();
				break;
			case 10:
				// 读档，槽位 GameCanvas.saveSlot
				GameCanvas.loadGame(this);
				leaveTitle();
				break;
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/** Once a game runs, the title screen is dropped. */
	void leaveTitle()
	{
		if (GameCanvas.instance != null && current != null)
		{
			current.release();
			current = null;
		}
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		try
		{
			if (GameCanvas.instance != null)
				GameCanvas.instance.paint(g);
			else if (current != null)
				current.paint(g);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	protected void keyPressed(int keyCode)
	{
		if (GameCanvas.instance != null)
			GameCanvas.instance.keyPressed(keyCode);
		else if (current instanceof SplashScreen)
			((SplashScreen) current).skip(keyCode);
		else if (current instanceof ExitMenuScreen)
			((ExitMenuScreen) current).setPendingKey(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		if (GameCanvas.instance != null)
			GameCanvas.instance.keyReleased(keyCode);
	}

	/**
	 * The whole resource as UTF-8 text. A path without a leading "/" is read from the jar root.
	 */
	String readResourceText(String path)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			throw new RuntimeException("cannot read " + path);
		}
	}

	/**
	 * The exit request. From the title menu it first shows the exit page from /exiturl.txt; there,
	 * or anywhere else, the loop ends after this tick and the MIDlet is destroyed.
	 */
	void pauseLoop()
	{
		if (GameCanvas.instance == null && current instanceof ExitMenuScreen
				&& GameCanvas.menuState != 93 && ExitMenuScreen.adImageUrls != null
				&& ExitMenuScreen.adImageUrls.length > 0)
		{
			((ExitMenuScreen) current).loadAdPage();
			return;
		}
		running = false;
	}

	/** From pauseApp: the loop stops ticking and the music stops until the canvas shows again. */
	void suspendGame()
	{
		paused = true;
		GameCanvas.soundPlayer.stopPlayback();
	}

	/** From destroyApp: ends the loop, the music and the screens. */
	void quit()
	{
		running = false;
		destroyed = true;
		GameCanvas.soundPlayer.stopPlayback();
		if (current != null)
		{
			current.release();
			current = null;
		}
	}
}
