import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game core: not a Canvas. One instance (GameCanvas.instance) is made when a game starts or
 * loads; the members that callers reach as GameCanvas.x are static. It ticks, paints and routes
 * keys by menuState to the field, the in-game menu, the world map, the battle, the shop, the forge
 * and the character panel, and holds the shared drawing helpers.
 */
public class GameCanvas
{
	/** The running game, or null on the title screens. */
	static GameCanvas instance;

	/** What is shown and which keys do what (the states are listed where they are handled). */
	static int menuState;
	/** The display, for its size. */
	static GameCanvas2 screen;
	static Random random;
	/** The music; its volume is MusicPlayer.volumeLevel. */
	static MusicPlayer soundPlayer;
	/** Music on. */
	static boolean initialized;
	/** The three save slot labels, "" for an empty slot. */
	static String[] slotLabels;
	/** The chosen save slot, 0 to 2. */
	static int saveSlot;
	static int difficulty;
	/** Also holds the text of the help and about panels while they are open. */
	static String panelText;
	/** A panel grows from 1 to 5 fifths of its size while it opens. */
	static int fadeIn;
	/** The state the sound settings return to. */
	static int soundReturnState;
	/** Frames since the start, for blinking and animation. */
	static int frameTick;
	/** Up/down arrows, two 14x8 tiles one above the other: 0 up, 1 down. */
	static Image scrollArrows;
	/** The row pointer. */
	static Image cursorImage2;
	/** Steps of the current load, and how many fill the bar. */
	static int progress;
	static final int PROGRESS_STEPS = 16;
	/** Loading tips, one of which the loading screen shows; from /option/hint.txt. */
	static String[] hints;
	/** The walker sprite files by walker kind, from /option/man.txt. */
	static String[] manFiles;
	/** The walkers scenes place, one record a line, from /option/mapman.txt (read by loadMap). */
	static String[] mapMen;

	/**
	 * One step of a load: the loading screen shows while it runs. The last step of a load shows a
	 * full bar and starts the count again.
	 */
	static void addProgress(int step, boolean last)
	{
		progress = last ? PROGRESS_STEPS : progress + step;
		menuState = 15;
		screen.repaint();
		screen.serviceRepaints();
		if (last)
			progress = 0;
	}

	static void drawLoadingScreen(Graphics g)
	{
		int w = screen.getWidth();
		int h = screen.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		int barW = w - 40;
		int fill = Math.min(progress, PROGRESS_STEPS) * barW / PROGRESS_STEPS;
		g.setColor(0x606060);
		g.drawRect(20, h / 2, barW, 6);
		g.setColor(0xF8F0A0);
		g.fillRect(21, h / 2 + 1, fill - 1 > 0 ? fill - 1 : 0, 5);
		drawOutlinedText(g, "加载中...", (w - GameCanvas2.font.stringWidth("加载中...")) / 2,
				h / 2 - GameCanvas2.font.getHeight() - 4, 0xFFFFFF, 0x0A0A81);
		if (hints != null && hints.length > 0)
		{
			String[] lines = GraphicsUtil.wrapText(hints[frameTick / 50 % hints.length], w - 20, screen);
			g.setColor(0xFFFFFF);
			for (int i = 0; i < lines.length; i++)
				GraphicsUtil.drawColoredString(screen, g, lines[i], 10, h / 2 + 16 + i * GameCanvas2.font.getHeight(), 0);
		}
	}

	/** The up/down arrows. */
	static void loadArrowImages()
	{
		scrollArrows = GraphicsUtil.ensureImage(scrollArrows, "/ui/updown.png");
	}

	/** The shared interface images. */
	static void loadImages()
	{
		cursorImage2 = GraphicsUtil.ensureImage(cursorImage2, "/ui/cursor.png");
	}

	/** The value of "@key=" at or after from, up to the end of its line or the next '|'. */
	static String tagValue(String text, String key, int from)
	{
		int start = text.indexOf("@" + key + "=", from) + key.length() + 2;
		int end = text.indexOf("\r\n", start);
		int bar = text.indexOf('|', start);
		if (bar >= 0 && bar < end)
			end = bar;
		return text.substring(start, end);
	}

	/** The "@count=n" line and the n lines after it. */
	static String[] readTable(String path)
	{
		String text = screen.readResourceText(path);
		int pos = text.indexOf("@count=");
		int n = Integer.parseInt(tagValue(text, "count", pos));
		String[] lines = new String[n];
		for (int i = 0; i < n; i++)
		{
			pos = text.indexOf("\r\n", pos) + 2;
			lines[i] = text.substring(pos, text.indexOf("\r\n", pos));
		}
		return lines;
	}

	/** /option/mapman.txt: one walker a line, "@map=scene|@id=..|@man=kind|..." (see loadMap). */
	static void loadMapManConfig()
	{
		mapMen = readTable("/option/mapman.txt");
	}

	/** /option/man.txt: per walker kind, "@man=kind|@ani=path". */
	static void loadManConfig()
	{
		String[] lines = readTable("/option/man.txt");
		manFiles = new String[lines.length];
		for (int i = 0; i < lines.length; i++)
		{
			int kind = Integer.parseInt(tagValue(lines[i] + "\r\n", "man", 0));
			if (kind < manFiles.length)
				manFiles[kind] = tagValue(lines[i] + "\r\n", "ani", 0);
		}
	}

	/** /option/hint.txt: one "@hint=text" line each. */
	static void loadHints(GameCanvas2 c)
	{
		String[] lines = readTable("/option/hint.txt");
		hints = new String[lines.length];
		for (int i = 0; i < lines.length; i++)
			hints[i] = tagValue(lines[i] + "\r\n", "hint", 0);
	}

	/** Text with a one-pixel outline; (x, y) is its top left. */
	static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outlineColor)
	{
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, 0);
		g.drawString(s, x + 1, y, 0);
		g.drawString(s, x, y - 1, 0);
		g.drawString(s, x, y + 1, 0);
		g.setColor(color);
		g.drawString(s, x, y, 0);
	}

	/**
	 * The soft-key bar: 确定 over the left soft key and 返回 over the right one, each when its flag
	 * is set.
	 */
	static void drawHud(Graphics g, boolean left, boolean right)
	{
		int y = screen.getHeight() - GameCanvas2.font.getHeight() - 1;
		if (left)
			drawOutlinedText(g, "确定", 2, y, 0xFFFFFF, 0);
		if (right)
			drawOutlinedText(g, "返回", screen.getWidth() - GameCanvas2.font.stringWidth("返回") - 2, y, 0xFFFFFF, 0);
	}

	/**
	 * A framed panel: a light and a dark border, filled when filled is set, with a second inner
	 * border when inner is set.
	 */
	static void drawOutlineBox(Graphics g, int x, int y, int w, int h, boolean filled, boolean inner)
	{
		if (filled)
		{
			g.setColor(0x906030);
			g.fillRect(x, y, w, h);
		}
		g.setColor(0x583020);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xF8F0A0);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		if (inner)
		{
			g.setColor(0x583020);
			g.drawRect(x + 3, y + 3, w - 7, h - 7);
		}
	}

	/** A filled panel (the sound settings). */
	static void drawPanel(Graphics g, int x, int y, int w, int h, boolean inner)
	{
		drawOutlineBox(g, x, y, w, h, true, inner);
	}

	/** A filled popup frame. */
	static void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		drawOutlineBox(g, x, y, w, h, true, false);
	}

	/** What lies behind a panel: on the title screens, black. */
	static void drawScene(Graphics g)
	{
		if (instance != null && instance.currentBattle != null)
		{
			instance.currentBattle.drawBattle(g);
			return;
		}
		if (instance != null)
		{
			instance.drawField(g);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
	}

	/** The message box (states 7 and 8): messageText at the bottom, grown by fadeIn in 8. */
	static void drawMessage(Graphics g)
	{
		if (messageText == null)
			return;
		int w = screen.getWidth() - 10;
		String[] lines = GraphicsUtil.wrapText(messageText, w - 16, screen);
		int h = lines.length * GameCanvas2.font.getHeight() + 16;
		int scale = menuState == 8 ? fadeIn : 5;
		int y = screen.getHeight() - h - GameCanvas2.font.getHeight() - 4;
		drawOutlineBox(g, (screen.getWidth() - w * scale / 5) / 2, y + (h - h * scale / 5) / 2, w * scale / 5, h * scale / 5, true, false);
		if (scale < 5)
			return;
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines.length; i++)
			GraphicsUtil.drawColoredString(screen, g, lines[i], 13, y + 8 + i * GameCanvas2.font.getHeight(), 0);
		drawHud(g, true, false);
	}

	/** State 7 in ExitMenuScreen's tick: the message stays until a key closes it. */
	static void updateMessage()
	{
	}

	/** State 8: the box grows, then it is an open message (7). */
	static void updateFadeIn()
	{
		if (fadeIn < 5)
			fadeIn++;
		else
			menuState = 7;
	}

	/*
	 * The central dispatch: update(), paint(g) and the keys go by menuState, one case a state in
	 * handleKey, updateState and paintState.
	 * The states by area:
	 *   start      7, 8 message box (drawMessage; updateFadeIn), 15 loading screen;
	 *              0, 1, 21, 77, 79, 81-83, 92, 93, 120 are title screens, run by GameCanvas2
	 *              while instance is null
	 *   field      2 play, 3 scripted moves (NPC pacing frozen), 12 in-game menu, 78 help and
	 *              80 sound settings opened from the menu
	 *   world map  72
	 *   battle     16, 17, 18, 19, 34, 88, 103
	 *   shop       SHOP_STATE (40);  forge: FORGE_STATE (41)
	 *   panel      20 (CharacterPanel tests gameState)
	 *   save       15 while a save or a load runs
	 */

	/** The hero. WorldMap moves it too. */
	Walker player;
	/** The name of the current scene, shown on arrival. */
	String sceneName = "";
	/** The current scene: /option/map<mapId>.txt. */
	int mapId;
	/** Where loadMap put the hero, in pixels. */
	int heroX, heroY;
	/** The party, Fighters. */
	Vector teamMembers = new Vector();
	/** Money. */
	static long gold;
	/** The bag: one Vector of items per category. */
	static Vector[] cellQueues;
	/** Which world-map points may be entered, one per point. */
	static boolean[] unlockFlags;
	/** The menu stack: "state@n" strings, the latest last. */
	static Vector history = new Vector();
	/** The walker being talked to; it stands still. */
	Walker currentNpc;
	/** Steps the hero has taken since it last stood still. */
	int cursorIndex;
	/** The flash a walker shows in its stop effect (Walker state 10). */
	Animation shanguangAnim;
	/** The emotes walkers show while their direction is 0 to 8, one action each. */
	static Animation effectAnim;
	/** Loaded walker sprites by kind (manFiles). */
	static Animation[] manSprites;

	/** The tiles of the scene, [row][column], numbers into Resources' sheet. */
	int[][] tiles;
	int mapWidth, mapHeight;
	/** The other walkers of the scene. */
	Vector walkers = new Vector();
	/** Monster kinds met in the scene, and the chance in percent a step. */
	int[] encounters;
	int encounterRate;
	/** The top left of the view, in scene pixels. */
	int viewX, viewY;
	/** Where the hero was before each step; followers walk along it. */
	Vector trail = new Vector();

	/** The key held down (-99: none); update hands it on once a frame. */
	int heldKey = -99;
	/** The held key was let go; it still acts once. */
	boolean keyUp;
	/** The hero stepped this frame. */
	boolean walking;

	/** The message box: the text shown, the texts after it, the state it returns to. */
	static String messageText;
	static Vector messageQueue = new Vector();
	static int messageReturn = 2;
	/** The action that waits for the message to close. */
	static Item messageAction;
	/** Short lines shown one after another at the top, each for a moment (queueDialog). */
	Vector notices = new Vector();
	int noticeTimer;

	/** The in-game menu (state 12). */
	static final String[] MENU_ITEMS = { "物品", "状态", "存档", "声音", "帮助", "返回" };
	int menuCursor;

	/**
	 * pendingAction 0: a new game in the chosen slot, in the first scene with its music.
	 */
	static void startNewGame(GameCanvas2 canvas)
	{
		GameCanvas game = freshGame();
		gold = 500;
		unlockFlags = new boolean[WorldMap.points.length];
		unlockFlags[0] = unlockFlags[1] = true;
		AdRenderer.index = 0;
		game.teamMembers.addElement(game.newFighter(0, 3));
		game.teamMembers.addElement(game.newFighter(3, 2));
		game.teamMembers.addElement(game.newFighter(6, 2));
		game.enterScene(0, -1, -1, 0);
		instance = game;
		menuState = 2;
		fieldMusic();
	}

	/** A game with its hero, an empty bag (one list a category), no menus and no messages. */
	static GameCanvas freshGame()
	{
		GameCanvas game = new GameCanvas();
		cellQueues = new Vector[9];
		for (int i = 0; i < cellQueues.length; i++)
			cellQueues[i] = new Vector();
		history.removeAllElements();
		messageQueue.removeAllElements();
		messageText = null;
		game.player = new Walker(game, 0, 0, 0, 4, 1, 0, 0);
		return game;
	}

	/** The field music (the title screens play track 1). */
	static void fieldMusic()
	{
		soundPlayer.playTrack(2);
	}

	/** Loads a scene and puts the hero there; its name shows. */
	void enterScene(int id, int x, int y, int dir)
	{
		loadMap(id, x, y, dir);
		player.posX = heroX;
		player.posY = heroY;
		initSlots(heroX, heroY);
		queueDialog(sceneName);
	}

	/**
	 * Scene id from /option/map<id>.txt: "@count=" rows, "@name=", the hero's start "@x=" "@y="
	 * (tiles) and "@dir=" (up, left, right, down), "@rate=", "@enemy=" monster kinds, then the
	 * "@row=" lines, a digit a tile. Its walkers come from mapMen. x, y are the hero's place in
	 * pixels (x < 0: the scene's start), dir its heading. The hero itself is moved by the caller.
	 */
	void loadMap(int id, int x, int y, int dir)
	{
		String text = screen.readResourceText("/option/map" + id + ".txt");
		int tw = Resources.tileWidth;
		int th = Resources.tileHeight;
		mapId = id;
		sceneName = tagValue(text, "name", 0);
		if (x < 0)
		{
			x = Integer.parseInt(tagValue(text, "x", 0)) * tw;
			y = Integer.parseInt(tagValue(text, "y", 0)) * th;
			dir = parseDir(tagValue(text, "dir", 0));
		}
		encounterRate = Integer.parseInt(tagValue(text, "rate", 0));
		String enemy = tagValue(text, "enemy", 0);
		encounters = enemy.length() == 0 ? new int[0] : Animation.parseInts(enemy);
		mapHeight = Integer.parseInt(tagValue(text, "count", 0));
		tiles = new int[mapHeight][];
		int pos = 0;
		for (int r = 0; r < mapHeight; r++)
		{
			pos = text.indexOf("@row=", pos) + 1;
			String row = tagValue(text, "row", pos - 1);
			tiles[r] = new int[row.length()];
			for (int c = 0; c < row.length(); c++)
				tiles[r][c] = row.charAt(c) - '0';
		}
		mapWidth = tiles[0].length;
		Resources.sheet = GraphicsUtil.ensureImage(Resources.sheet, Resources.sheetPath);
		walkers.removeAllElements();
		for (int i = 0; i < mapMen.length; i++)
		{
			String rec = mapMen[i] + "\r\n";
			if (Integer.parseInt(tagValue(rec, "map", 0)) == id)
				walkers.addElement(newNpc(rec));
		}
		currentNpc = null;
		heroX = snapToGridX(x);
		heroY = snapToGridY(y);
		player.row = dir;
		player.facing = dir;
		player.slot = dir;
		Walker.setMoveAnimation(player);
	}

	/**
	 * A walker from a mapman.txt record: "@id", "@man" (sprite kind), "@x" "@y" (tiles), "@move"
	 * (0 stand, 1 pace), "@dir", "@role" (0 words, 1 shop "@arg", 2 forge, 3 the world map, 4 a
	 * way to scene "@arg" at "@dx" "@dy" heading "@to"), and last "@text", its words with '^'
	 * between pages.
	 */
	Walker newNpc(String rec)
	{
		Walker w = new Walker(this, Integer.parseInt(tagValue(rec, "x", 0)) * Resources.tileWidth,
				Integer.parseInt(tagValue(rec, "y", 0)) * Resources.tileHeight,
				Integer.parseInt(tagValue(rec, "move", 0)), 1, 0, Integer.parseInt(tagValue(rec, "man", 0)), 0);
		w.id = Integer.parseInt(tagValue(rec, "id", 0));
		w.period = 20;
		w.row = parseDir(tagValue(rec, "dir", 0));
		w.facing = w.row;
		Vector role = new Vector();
		role.addElement(tagValue(rec, "role", 0));
		role.addElement(tagValue(rec, "arg", 0));
		role.addElement(tagValue(rec, "dx", 0));
		role.addElement(tagValue(rec, "dy", 0));
		role.addElement(tagValue(rec, "to", 0));
		w.addEntry(role);
		w.lines = new Vector();
		String text = tagValue(rec, "text", 0);
		int start = 0;
		for (int i; (i = text.indexOf('^', start)) >= 0; start = i + 1)
			w.lines.addElement(text.substring(start, i));
		w.lines.addElement(text.substring(start));
		Walker.setMoveAnimation(w);
		return w;
	}

	/** up 0, left -1, right 1, down 2, as WorldMap reads them. */
	static int parseDir(String s)
	{
		if (s.equals("left"))
			return -1;
		if (s.equals("right"))
			return 1;
		if (s.equals("down"))
			return 2;
		return 0;
	}

	/** A scene x in pixels, on the tile grid. */
	static int snapToGridX(int x)
	{
		return x - x % Resources.tileWidth;
	}

	/** A scene y in pixels, on the tile grid. */
	static int snapToGridY(int y)
	{
		return y - y % Resources.tileHeight;
	}

	/** What hangs on the hero's place: its followers gather there and the view follows. */
	void initSlots(int x, int y)
	{
		trail.removeAllElements();
		for (int i = 0; i < actorQueue.size(); i++)
		{
			Walker w = (Walker) actorQueue.elementAt(i);
			w.posX = x;
			w.posY = y;
		}
		cursorIndex = 0;
		followHero();
	}

	/** The view centred on the hero, inside the scene. */
	void followHero()
	{
		viewX = clampView(player.posX + Resources.tileWidth / 2 - screen.getWidth() / 2, mapWidth * Resources.tileWidth, screen.getWidth());
		viewY = clampView(player.posY + Resources.tileHeight / 2 - screen.getHeight() / 2, mapHeight * Resources.tileHeight, screen.getHeight());
	}

	/** A view offset kept inside size; a scene smaller than the view is centred. */
	static int clampView(int v, int size, int view)
	{
		if (size <= view)
			return (size - view) / 2;
		return v < 0 ? 0 : v > size - view ? size - view : v;
	}

	void keyPressed(int keyCode)
	{
		heldKey = keyCode;
		keyUp = false;
	}

	void keyReleased(int keyCode)
	{
		if (keyCode == heldKey)
			keyUp = true;
	}

	/** The key acts no more until it is pressed again. */
	void onKeyReleased(int keyCode)
	{
		if (keyCode == heldKey)
			heldKey = -99;
	}

	/**
	 * Once a frame: the held key, then the state. Play (2) and the world map (72) take a held key
	 * every frame until it is released; the other states once a press.
	 */
	void update()
	{
		walking = false;
		int key = heldKey;
		if (key != -99)
		{
			if (keyUp || (menuState != 2 && menuState != 72))
				heldKey = -99;
			handleKey(key);
		}
		if (updateState(menuState))
			stepFrame();
	}

	/** Keys by state. */
	void handleKey(int key)
	{
		if (confirmText != null)
		{
			answerConfirm(key);
			return;
		}
		confirmKey = key;
		switch (menuState)
		{
		case 2:
			fieldKey(key);
			break;
		case 7:
		case 8:
			messageKey(key);
			break;
		case 12:
			menuKey(key);
			break;
		case 78:
			ExitMenuScreen.handleMenuKey(key);
			break;
		case 80:
			ExitMenuScreen.handleSoundKey(key);
			break;
		case SHOP_STATE:
			keyShop(key);
			break;
		case 16: case 17: case 18: case 19: case 34: case 88: case 103:
			keyBattle(key);
			break;
		case 20:
			keyPanel(key);
			break;
		case 72:
			keyWorldMap(key);
			break;
		case FORGE_STATE:
			keyForge(key);
			break;
		case 120:
			saveSlotKey(key);
			break;
		}
	}

	/** The state's tick; false when the state steps the frame itself (as WorldMap.update does). */
	boolean updateState(int state)
	{
		switch (state)
		{
		case 2:
		case 3:
		case 12:
			updateField();
			break;
		case 7:
		case 8:
			if (state == 8)
				updateFadeIn();
			if (messageReturn == 2)
				updateField();
			break;
		case 16: case 17: case 18: case 19: case 34: case 88: case 103:
			tickBattle(state);
			break;
		case 20:
			tickPanel();
			break;
		case 72:
			updateWorldMap();
			return false;
		case FORGE_STATE:
			updateForge();
			break;
		}
		return true;
	}

	void paint(Graphics g)
	{
		paintState(g, menuState);
		drawConfirm(g);
		drawNotice(g);
	}

	/** What a state shows; a box opened over another state draws that state first. */
	void paintState(Graphics g, int state)
	{
		switch (state)
		{
		case 2:
		case 3:
			drawField(g);
			drawHud(g, true, false);
			break;
		case 7:
		case 8:
			paintState(g, messageReturn);
			drawMessage(g);
			break;
		case 12:
			paintState(g, menuBase());
			drawGameMenu(g);
			break;
		case 15:
			drawLoadingScreen(g);
			break;
		case SHOP_STATE:
			paintShop(g);
			break;
		case 78:
			paintState(g, ExitMenuScreen.returnScene);
			ExitMenuScreen.paintAboutPanel(g);
			break;
		case 80:
			paintState(g, soundReturnState);
			ExitMenuScreen.paintSoundSettings(g);
			break;
		case 16: case 17: case 18: case 19: case 34: case 88: case 103:
			paintBattle(g, state);
			break;
		case 20:
			paintPanel(g);
			break;
		case 72:
			paintWorldMap(g);
			break;
		case FORGE_STATE:
			paintForge(g);
			break;
		case 120:
			paintSaveSlots(g);
			break;
		}
	}

	/** The rest of a frame, in every state: the clock and the notices. */
	void stepFrame()
	{
		frameTick++;
		if (frameTick > 1000)
			frameTick = 0;
		if (notices.size() > 0 && ++noticeTimer > 30)
		{
			notices.removeElementAt(0);
			noticeTimer = 0;
		}
	}

	/** Every walker of the scene steps once; the hero stands when it did not walk. */
	void updateField()
	{
		if (menuState == 2 && !walking)
			Walker.setMoveAnimation(player);
		Walker.tick(player);
		player.facing = player.row;
		for (int i = 0; i < walkers.size(); i++)
			Walker.tick((Walker) walkers.elementAt(i));
		for (int i = 0; i < actorQueue.size(); i++)
			Walker.tick((Walker) actorQueue.elementAt(i));
	}

	/** Play: arrows walk, fire talks to whom the hero faces, 0 opens the menu. */
	void fieldKey(int key)
	{
		switch (key)
		{
		case -1:
		case 50:
			moveHero(0);
			break;
		case -2:
		case 56:
			moveHero(2);
			break;
		case -3:
		case 52:
			moveHero(-1);
			break;
		case -4:
		case 54:
			moveHero(1);
			break;
		case -5:
		case -6:
		case 53:
			onKeyReleased(key);
			talk();
			break;
		case 48:
			onKeyReleased(key);
			enterMenuState();
			break;
		default:
			onKeyReleased(key);
			break;
		}
	}

	/** One step of the hero; walking into a way out takes it. */
	void moveHero(int dir)
	{
		walking = true;
		player.row = dir;
		player.facing = dir;
		if (Walker.tryStep(player, player.speed))
		{
			followHero();
			stepTaken();
			return;
		}
		Walker w = walkerAhead(player.speed);
		if (w != null && role(w, 0) >= 3)
			act(w);
	}

	/** The walker the hero would touch within reach pixels ahead, or null. */
	Walker walkerAhead(int reach)
	{
		int hit = collidesEntity(player.row, reach, player.posX, player.posY, player);
		return hit > 0 ? (Walker) walkers.elementAt(hit - 1) : null;
	}

	/** Part n of a walker's role: 0 role, 1 arg, 2 dx, 3 dy, 4 heading. */
	static int role(Walker w, int n)
	{
		String s = (String) ((Vector) w.entries.elementAt(0)).elementAt(n);
		return n == 4 ? parseDir(s) : Integer.parseInt(s);
	}

	/** Fire: the walker ahead turns to the hero and does what its role says. */
	void talk()
	{
		Walker w = walkerAhead(Resources.tileWidth / 2);
		if (w == null)
			return;
		currentNpc = w;
		w.row = player.row == 0 ? 2 : player.row == 2 ? 0 : -player.row;
		w.facing = w.row;
		Walker.setMoveAnimation(w);
		act(w);
	}

	/**
	 * A walker's role: words, the shop, the forge, the world map, a way to another scene, a fixed
	 * battle with the monster kind arg at level dx.
	 */
	void act(Walker w)
	{
		switch (role(w, 0))
		{
		case 0:
			for (int i = 0; i < w.lines.size(); i++)
				showDialog((String) w.lines.elementAt(i), null);
			break;
		case 1:
			openShop(role(w, 1));
			break;
		case 2:
			openForge();
			break;
		case 3:
			openWorldMap();
			break;
		case 4:
			enterScene(role(w, 1), role(w, 2) * Resources.tileWidth, role(w, 3) * Resources.tileHeight, role(w, 4));
			break;
		case 5:
			startBattle(new int[] { role(w, 1) }, new int[] { role(w, 2) }, true);
			break;
		}
	}

	/** The shopkeeper's shop. */
	void openShop(int shopId)
	{
		openShopMenu(shopId, false);
	}

	/** The smith's forge, on its categories; it closes itself back to the field. */
	void openForge()
	{
		history.addElement("" + menuState + "@" + 0);
		ForgeMenu.state = ForgeMenu.STATE_MENU;
		ForgeMenu.getInstance(this);
		craftImage = GraphicsUtil.ensureImage(craftImage, "/dz/craft.png");
		menuState = FORGE_STATE;
	}

	/** The way out to the world map: the hero at the point of this scene (else the last one entered), to travel. */
	void openWorldMap()
	{
		int at = lastCommand;
		for (int i = WorldMap.points.length - 1; i >= 0; i--)
			if (WorldMap.points[i].spriteId == mapId)
				at = i;
		if (bannerSprite == null)
			bannerSprite = new Animation("/ui/banner.ani");
		WorldMap.show(this, at, 0, WorldMap.MODE_TRAVEL, 0, 2);
	}

	/** After each step the hero takes in a scene: a monster may be met. */
	void stepTaken()
	{
		stepEncounter();
	}

	/**
	 * 0 when a walker's box (one tile) moved speed pixels towards dir from (x, y) touches no other
	 * walker; else the number of the one it touches in walkers, counted from 1 (-1: the hero).
	 */
	int collidesEntity(int dir, int speed, int x, int y, Walker self)
	{
		int tw = Resources.tileWidth;
		int th = Resources.tileHeight;
		x += dir == -1 ? -speed : dir == 1 ? speed : 0;
		y += dir == 0 ? -speed : dir == 2 ? speed : 0;
		for (int i = 0; i < walkers.size(); i++)
		{
			Walker w = (Walker) walkers.elementAt(i);
			if (w != self && !(w.posX == -1 && w.posY == -1) && rectsOverlap(x, y, tw, th, w.posX, w.posY, tw, th))
				return i + 1;
		}
		if (player != self && rectsOverlap(x, y, tw, th, player.posX, player.posY, tw, th))
			return -1;
		return 0;
	}

	/** True when the two rectangles overlap. */
	boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** True when a one-tile box at (x, y) lies inside the scene on passable tiles only. */
	boolean isTileRangeValid(int x, int y)
	{
		int tw = Resources.tileWidth;
		int th = Resources.tileHeight;
		if (x < 0 || y < 0 || x + tw > mapWidth * tw || y + th > mapHeight * th)
			return false;
		for (int r = y / th; r <= (y + th - 1) / th; r++)
			for (int c = x / tw; c <= (x + tw - 1) / tw; c++)
				if (!Resources.passable[tiles[r][c]])
					return false;
		return true;
	}

	/** Before each step of the hero: its place goes on the trail. */
	void nextPhase()
	{
		trail.insertElementAt(new int[] { player.posX, player.posY, player.row }, 0);
		if (trail.size() > (actorQueue.size() + 1) * 4)
			trail.removeElementAt(trail.size() - 1);
		cursorIndex++;
	}

	/** After each step of the hero: each follower takes the place the hero had 4 steps per follower before. */
	void animatePositions()
	{
		for (int i = 0; i < actorQueue.size(); i++)
		{
			Walker w = (Walker) actorQueue.elementAt(i);
			int n = Math.min((i + 1) * 4, trail.size()) - 1;
			if (n < 0 || cursorIndex == 0)
				continue;
			int[] p = (int[]) trail.elementAt(n);
			w.posX = p[0];
			w.posY = p[1];
			w.row = p[2];
			Walker.updateFacing(w);
		}
	}

	/** A pushed walker's step moves the view along with it. */
	void moveLeft(int speed)
	{
		viewX -= speed;
	}

	void moveRight(int speed)
	{
		viewX += speed;
	}

	void moveUp(int speed)
	{
		viewY -= speed;
	}

	void moveDown(int speed)
	{
		viewY += speed;
	}

	/** A scripted action a walker held is done. */
	void releaseFocus(Item action)
	{
		if (action instanceof Command)
			((Command) action).armed = false;
	}

	/** After a release: scripted moves (state 3) end when no walker holds an action any more. */
	void advanceActions()
	{
		if (menuState != 3 || player.target != null)
			return;
		for (int i = 0; i < walkers.size(); i++)
			if (((Walker) walkers.elementAt(i)).target != null)
				return;
		menuState = 2;
	}

	/** A walker's sprite by its kind, loaded when first needed. */
	Animation getObjectSprite(Walker w)
	{
		if (manSprites == null)
			manSprites = new Animation[manFiles.length];
		if (manSprites[w.kind] == null)
			manSprites[w.kind] = new Animation(manFiles[w.kind]);
		return manSprites[w.kind];
	}

	/** The emote sheet (one action per emote 0 to 8). */
	static void loadEffectAnim(int effectId)
	{
		if (effectAnim == null)
			effectAnim = new Animation("/effect/emote.ani");
	}

	Animation getShanguangAnim()
	{
		if (shanguangAnim == null)
			shanguangAnim = new Animation("/effect/shanguang.ani");
		return shanguangAnim;
	}

	/** The scene's images go while the world map shows. */
	void releaseImages(boolean all)
	{
		Resources.sheet = null;
	}

	/** The walker sprites' images go; they load again when drawn. */
	void releaseSprites()
	{
		for (int i = 0; manSprites != null && i < manSprites.length; i++)
			Animation.release(manSprites[i]);
	}

	/** Back from the world map: the scene's images again, the view on the hero. */
	void renderMap(boolean reload)
	{
		if (reload)
			loadMap(mapId, player.posX, player.posY, player.row);
		Resources.sheet = GraphicsUtil.ensureImage(Resources.sheet, Resources.sheetPath);
		followHero();
	}

	/** The scene: tiles, then the walkers from the back to the front; the world map while it is open. */
	void drawField(Graphics g)
	{
		if (WorldMap.instance != null)
		{
			WorldMap.instance.drawMap(g);
			return;
		}
		int tw = Resources.tileWidth;
		int th = Resources.tileHeight;
		g.setColor(0);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		for (int r = Math.max(0, viewY / th); r < mapHeight && r * th - viewY < screen.getHeight(); r++)
			for (int c = Math.max(0, viewX / tw); c < mapWidth && c * tw - viewX < screen.getWidth(); c++)
				GraphicsUtil.drawTileFrame(screen, g, Resources.sheet, c * tw - viewX, r * th - viewY, tw, th, tiles[r][c]);
		Vector all = new Vector();
		all.addElement(player);
		for (int i = 0; i < walkers.size(); i++)
			all.addElement(walkers.elementAt(i));
		for (int i = 0; i < actorQueue.size(); i++)
			all.addElement(actorQueue.elementAt(i));
		while (all.size() > 0)
		{
			Walker front = (Walker) all.elementAt(0);
			for (int i = 1; i < all.size(); i++)
				if (((Walker) all.elementAt(i)).posY < front.posY)
					front = (Walker) all.elementAt(i);
			all.removeElement(front);
			drawWalker(g, front);
		}
	}

	/** A walker with what its state shows: its emote, its flash, blinking while it fades out. */
	void drawWalker(Graphics g, Walker w)
	{
		if ((w.posX == -1 && w.posY == -1) || (w.lastFrame == 200 && w.state % 2 == 1))
			return;
		int x = w.posX - viewX + Resources.tileWidth / 2;
		int y = w.posY - viewY + Resources.tileHeight;
		Animation a = getObjectSprite(w);
		Animation.draw(a, g, x, y, w.currentIndex, w.elapsed, GraphicsUtil.isNoValue(w.row));
		if (w.direction >= 0 && w.direction <= 8 && effectAnim != null)
			Animation.draw(effectAnim, g, x, y - a.cellH, w.direction, w.stepCount / 2 % Math.max(1, Animation.getFrameCount(effectAnim, w.direction)), false);
		if (w.lastFrame == 10 && w.cursorY >= 0)
			Animation.draw(getShanguangAnim(), g, x, y, 0, w.cursorY, false);
	}

	/** The top notice line, if any. */
	void drawNotice(Graphics g)
	{
		if (notices.size() == 0)
			return;
		String s = (String) notices.elementAt(0);
		int w = GameCanvas2.font.stringWidth(s) + 20;
		drawFrame(g, (screen.getWidth() - w) / 2, 10, w, GameCanvas2.font.getHeight() + 10);
		drawOutlinedText(g, s, (screen.getWidth() - w) / 2 + 10, 15, 0xFFFFFF, 0);
	}

	/** A line shown a moment at the top of the screen, after the ones before it. */
	void queueDialog(String text)
	{
		notices.addElement(text);
	}

	/**
	 * The message box over the current state (7, growing in 8); fire shows the next text and
	 * then closes it. A message asked for while one shows waits its turn. action, if any, is
	 * released when the box closes.
	 */
	static void showDialog(String text, Item action)
	{
		if (menuState == 7 || menuState == 8)
		{
			messageQueue.addElement(text);
			return;
		}
		messageReturn = menuState;
		messageText = text;
		messageAction = action;
		fadeIn = 1;
		menuState = 8;
	}

	/** The next waiting text, or back to the state under the box. */
	static void closeMessage()
	{
		if (messageQueue.size() > 0)
		{
			messageText = (String) messageQueue.elementAt(0);
			messageQueue.removeElementAt(0);
			menuState = 7;
			return;
		}
		messageText = null;
		menuState = messageReturn;
		instance.currentNpc = null;
		if (messageAction != null)
		{
			instance.releaseFocus(messageAction);
			messageAction = null;
			instance.advanceActions();
		}
	}

	void messageKey(int key)
	{
		if (key == -5 || key == -6 || key == 53)
			closeMessage();
	}

	/** Key 0: the in-game menu over the field or the world map. */
	void enterMenuState()
	{
		history.addElement("" + menuState + "@" + menuCursor);
		menuCursor = 0;
		menuState = 12;
	}

	/** The state the in-game menu lies over: the latest history entry that is not the menu. */
	static int menuBase()
	{
		for (int i = history.size() - 1; i >= 0; i--)
		{
			String s = (String) history.elementAt(i);
			int state = Integer.parseInt(s.substring(0, s.indexOf('@')));
			if (state != 12)
				return state;
		}
		return 2;
	}

	/** Back to the state the latest history entry holds. */
	static void popScriptState()
	{
		if (history.size() == 0)
			return;
		String s = (String) history.lastElement();
		history.removeElementAt(history.size() - 1);
		menuState = Integer.parseInt(s.substring(0, s.indexOf('@')));
	}

	/** A new scene: no menu is left open under it. */
	static void resetScriptState()
	{
		history.removeAllElements();
	}

	/** Back to play, the talk over. */
	void resumeGame()
	{
		currentNpc = null;
		menuState = 2;
	}

	/** The bag list of one category. */
	static Vector getSlotList(int t)
	{
		return cellQueues[t];
	}

	void menuKey(int key)
	{
		switch (key)
		{
		case -1:
		case 50:
			menuCursor = (menuCursor + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
			break;
		case -2:
		case 56:
			menuCursor = (menuCursor + 1) % MENU_ITEMS.length;
			break;
		case -5:
		case -6:
		case 53:
			selectMenuItem(menuCursor);
			break;
		case -7:
		case 48:
			popScriptState();
			break;
		}
	}

	/** The chosen entry of MENU_ITEMS. */
	void selectMenuItem(int item)
	{
		switch (item)
		{
		case 0:
			openShopMenu(0, true);
			break;
		case 1:
			openCharacterPanel();
			break;
		case 2:
			openSaveSlots();
			break;
		case 3:
			ExitMenuScreen.openSoundSettings(12);
			break;
		case 4:
			ExitMenuScreen.openHelp(screen);
			break;
		case 5:
			popScriptState();
			break;
		default:
			break;
		}
	}

	void drawGameMenu(Graphics g)
	{
		int fh = GameCanvas2.font.getHeight();
		int w = GameCanvas2.font.stringWidth(MENU_ITEMS[0]) + 40;
		int h = MENU_ITEMS.length * fh + 10;
		drawMenuList(g, MENU_ITEMS, (screen.getWidth() - w) / 2, (screen.getHeight() - h) / 2, w, h, menuCursor);
		drawHud(g, true, true);
	}

	/**
	 * A framed list, rows from x+30, y+5, the pointer at row sel; it scrolls to keep sel
	 * in sight when the rows do not fit.
	 */
	void drawMenuList(Graphics g, String[] items, int x, int y, int w, int h, int sel)
	{
		int fh = GameCanvas2.font.getHeight();
		int rows = Math.max(1, (h - 10) / fh);
		int first = sel < rows ? 0 : sel - rows + 1;
		drawOutlineBox(g, x, y, w, h, true, false);
		for (int i = first; i < items.length && i < first + rows; i++)
			drawOutlinedText(g, items[i], x + 30, y + 5 + (i - first) * fh, 0xFFFFFF, 0);
		g.drawImage(cursorImage2, x + 8 + frameTick / 6 % 2 * 2, y + 5 + (sel - first) * fh + (fh - cursorImage2.getHeight()) / 2, 0);
	}

	/** The travel prompt at the bottom of the world map. */
	static Animation bannerSprite;
	/** The world-map point the hero last travelled to. */
	int lastCommand;
	/** Steps the hero has taken on the world map. */
	int actionCount;
	/** Cleared when the hero arrives in a scene from the world map. */
	boolean idleEnabled;

	/** 72: the world map steps the frame itself. */
	void updateWorldMap()
	{
		WorldMap.instance.update();
	}

	void paintWorldMap(Graphics g)
	{
		WorldMap.instance.drawMap(g);
	}

	void keyWorldMap(int key)
	{
		WorldMap.instance.onKey(key);
	}

	/** The battle being fought, or null outside a battle. */
	BattleScreen currentBattle;
	/** Units a side can field at once. */
	static int attackMaxMan = 2;
	/** The player's fielded units; enemyList is the player's roster (teamMembers) they come from. */
	Fighter[] leftTeam;
	Vector enemyList;
	/** The enemy's fielded units and its reserves. */
	Fighter[] backupMembers;
	Vector activeUnits = new Vector();
	/** The left and the right unit of the exchange now playing, and the units coming in for them. */
	Fighter activeUnit, guardUnit, currentUnit, nextUnit;
	/** Targets of the action now playing. */
	Fighter[] enemyList2;
	/** Battle phase (0 slide-in, 8/9 panel opening/closing, 1 selection, 2 playback, 100 victory). */
	int level;
	int coinCount, bottomMargin, scaleY, eventCount, leftRowOffset, rightRowOffset;
	int moveIndex, stepCount, cellIndex, subMenuIndex, animFrame, cursor, dropIndex, maxMessages, evolvePoints, lureTimer;
	int cellX, cellY, spriteX, spriteY;
	/** Slide offsets of the right (rowWidths) and left (slotIds) slots, and their extra x offsets. */
	int[] rowWidths, rowSpeeds, slotIds, rowY;
	boolean isReady, isBarShown, critFlash, canContinue, fixedBattle, lureMode, wheelOpen;
	Vector chatList = new Vector();
	Vector actionQueue = new Vector();
	/** {roster index, damage dealt} per unit that hurt the enemy. */
	Vector deadList = new Vector();
	ActionRequest statusPanel;
	String[] labels, menuTexts;
	static int menuIndex;
	/** The billing service is there to ask: 毁灭 goes to it. */
	static boolean soundOn = true;
	/** Party-wide stat bonuses, numeric strings "0".."6". */
	Vector dropList = new Vector();
	Image attackImage, shadowImage, background3, effectImg;
	Image[] cornerImages;
	static Image charSheetImage;
	int[][] iconRects;
	Animation aAnim, bAnim, idleAnim, actorSprite;
	/** Every enemy of this battle, for the rewards. */
	Vector battleEnemies = new Vector();
	/** Set by the end callbacks; the battle is torn down after the frame that set it. */
	boolean battleOver;
	/** What the end of the battle tells, or null; and whether the party wakes in the town. */
	String battleResult;
	boolean goTown;

	/** A new unit of that kind and level with the skills its kind starts with. */
	Fighter newFighter(int kind, int lv)
	{
		Fighter f = new Fighter(this, kind);
		Fighter.levelUpTo(f, lv);
		int[][] rows = Fighter.loadSkillLevels(kind, this);
		for (int i = 0; i < rows.length; i++)
			Fighter.tryAddSkill(f, rows[i][0], rows[i][1]);
		return f;
	}

	/** A step in the outside scene: at encounterRate percent a battle with one to three of the scene's monsters. */
	void stepEncounter()
	{
		if (encounters == null || encounters.length == 0 || GraphicsUtil.nextRandomInt(random, 100) >= encounterRate)
			return;
		int alive = 0;
		for (int i = 0; i < teamMembers.size(); i++)
			if (((Fighter) teamMembers.elementAt(i)).alive)
				alive++;
		if (alive == 0)
			return;
		int n = GraphicsUtil.nextRandomInt(random, 3) + 1;
		int[] kinds = new int[n];
		int[] levels = new int[n];
		for (int i = 0; i < n; i++)
		{
			kinds[i] = encounters[GraphicsUtil.nextRandomInt(random, encounters.length)];
			levels[i] = GraphicsUtil.nextRandomInt(random, 2) + 1;
		}
		startBattle(kinds, levels, false);
	}

	/** Fields the first living roster units against new enemies of those kinds and levels. */
	void startBattle(int[] kinds, int[] levels, boolean fixed)
	{
		history.addElement(menuState + "@0");
		enemyList = teamMembers;
		leftTeam = new Fighter[attackMaxMan];
		backupMembers = new Fighter[attackMaxMan];
		slotIds = new int[attackMaxMan];
		rowY = new int[attackMaxMan];
		rowWidths = new int[attackMaxMan];
		rowSpeeds = new int[attackMaxMan];
		activeUnits.removeAllElements();
		battleEnemies.removeAllElements();
		for (int i = 0, n = 0; i < enemyList.size() && n < attackMaxMan; i++)
		{
			Fighter f = (Fighter) enemyList.elementAt(i);
			Fighter.resetState(f);
			f.defeated = false;
			if (f.alive)
			{
				leftTeam[n] = f;
				slotIds[n++] = Animation.getFrameSize(Fighter.loadSprite(f.kind, this), 0, 0)[0] + 30;
			}
		}
		for (int i = 0; i < kinds.length; i++)
		{
			Fighter f = newFighter(kinds[i], levels[i]);
			battleEnemies.addElement(f);
			if (i < attackMaxMan)
			{
				backupMembers[i] = f;
				rowWidths[i] = Animation.getFrameSize(Fighter.loadSprite(f.kind, this), 0, 0)[0] + 30;
			}
			else
				activeUnits.addElement(f);
		}
		if (cornerImages == null)
			loadBattleImages();
		eventCount = 40;
		leftRowOffset = rightRowOffset = 0;
		bottomMargin = 60;
		coinCount = 0;
		level = 0;
		isReady = true;
		dropIndex = 0;
		maxMessages = 15;
		wheelOpen = isBarShown = critFlash = battleOver = false;
		labels = null;
		moveIndex = stepCount = cellIndex = cursor = 0;
		enemyList2 = null;
		activeUnit = guardUnit = currentUnit = nextUnit = null;
		chatList.removeAllElements();
		actionQueue.removeAllElements();
		deadList.removeAllElements();
		statusPanel = new ActionRequest();
		fixedBattle = fixed;
		currentBattle = new BattleScreen(this, screen);
		menuState = 16;
		soundPlayer.stopPlayback();
		if (initialized)
		{
			soundPlayer.playSceneMusic(1);
			soundPlayer.startPlayback();
		}
	}

	void loadBattleImages()
	{
		attackImage = GraphicsUtil.ensureImage(null, "/attack/1.png");
		shadowImage = GraphicsUtil.ensureImage(null, "/fight/shadow.png");
		background3 = GraphicsUtil.ensureImage(null, "/fight/acted.png");
		effectImg = GraphicsUtil.ensureImage(null, "/fight/burst.png");
		charSheetImage = GraphicsUtil.ensureImage(null, "/fight/num.png");
		cornerImages = new Image[5];
		for (int i = 0; i < 5; i++)
			cornerImages[i] = GraphicsUtil.ensureImage(null, "/fight/wheel" + i + ".png");
		iconRects = new int[6][];
		for (int i = 0; i < 6; i++)
			iconRects[i] = new int[] { i * 16, 0, 16, 16 };
		aAnim = new Animation("/fight/a.ani");
		bAnim = new Animation("/fight/b.ani");
		idleAnim = actorSprite = new Animation("/fight/hit.ani");
	}

	/** Every frame of a battle state (also while a message is open over it). */
	void tickBattle(int state)
	{
		if (state == 103)
			currentBattle.advanceIntro();
		else if (state == 34)
		{
			if (--lureTimer <= 0)
				endLure();
		}
		else
			currentBattle.updateBattle();
		if (battleOver)
			endBattle();
	}

	void paintBattle(Graphics g, int state)
	{
		switch (state)
		{
			case 88: currentBattle.drawTargetPicker(g); break;
			case 103: currentBattle.drawIntro(g); break;
			case 19: currentBattle.drawBattle(g); drawSkillList(g); break;
			case 17: currentBattle.drawBattle(g); currentBattle.drawReserveList(g); break;
			case 18: currentBattle.drawBattle(g); currentBattle.drawReserveList(g); currentBattle.drawStatusMenu(g); break;
			case 34: currentBattle.drawBattle(g); drawLure(g); break;
			default: currentBattle.drawBattle(g); break;
		}
	}

	void keyBattle(int code)
	{
		switch (menuState)
		{
			case 16:
				// the right soft key: on a ready unit of the player the roster (候补), on an enemy the lure (诱惑)
				if (code != -7 || level != 1 || !isReady || wheelOpen)
					currentBattle.handleBattleKey(code);
				else if (moveIndex >= attackMaxMan)
					currentBattle.openTargetSelect(2, true);
				else if (!leftTeam[moveIndex].defeated && currentBattle.canBeTargeted(leftTeam[moveIndex]))
				{
					activeUnit = leftTeam[moveIndex];
					currentBattle.openReserveList();
				}
				break;
			case 88: currentBattle.handleTargetKey(code); break;
			case 19: currentBattle.handleSkillKey(code); break;
			case 17: currentBattle.handleReserveKey(code); break;
			case 18: currentBattle.handleStatusMenuKey(code); break;
		}
	}

	/** The skill list of state 19: name and mp cost a row, the chosen skill's description below. */
	void drawSkillList(Graphics g)
	{
		int fh = GameCanvas2.font.getHeight();
		int w = screen.getWidth() - 10;
		int rows = getSkillCount(activeUnit);
		drawOutlineBox(g, 5, 5, w, fh * rows + 10, true, false);
		g.setFont(GameCanvas2.font);
		for (int i = 0; i < rows; i++)
		{
			int id = activeUnit.skillSlots[i][0];
			int cost = Action2.getSkillCost(id, this);
			g.setColor(i == cursor ? 0xFFFF00 : cost > activeUnit.mp ? 0x999999 : 0xFFFFFF);
			g.drawString(Action2.getSkillName(id, this), 20, 10 + i * fh, 0);
			g.drawString("内力" + cost, 5 + w - 8, 10 + i * fh, Graphics.TOP | Graphics.RIGHT);
		}
		g.drawImage(cursorImage2, 8, 10 + cursor * fh + (fh - cursorImage2.getHeight()) / 2, 0);
		if (ExitMenuScreen.textLines == null)
		{
			ExitMenuScreen.textLines = GraphicsUtil.wrapText(Action2.getDescription(activeUnit.skillSlots[cursor][0], this), w - 10, screen);
			ExitMenuScreen.scrollIndex = 0;
		}
		int y = fh * rows + 20;
		drawOutlineBox(g, 5, y, w, fh * 2 + 10, true, false);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < 2 && ExitMenuScreen.scrollIndex + i < ExitMenuScreen.textLines.length; i++)
			g.drawString(ExitMenuScreen.textLines[ExitMenuScreen.scrollIndex + i], 10, y + 5 + i * fh, 0);
		drawHud(g, true, true);
	}

	/** The lure countdown: a bar that empties over lureTimer's 100 frames. */
	void drawLure(Graphics g)
	{
		int w = screen.getWidth() - 40;
		int y = screen.getHeight() / 2 - 20;
		drawOutlineBox(g, 20, y, w, 40, true, false);
		g.setColor(0xFFFFFF);
		g.drawString("诱惑中...", screen.getWidth() / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFF66CC);
		g.fillRect(30, y + 26, (w - 20) * lureTimer / 100, 6);
	}

	/** The capture whip picked after the lure target: roll and start the countdown. */
	void lureWith(Item item)
	{
		boolean caught = currentBattle.rollCapture((Equipment) item, guardUnit);
		shopMenu.exitShop();
		popScriptState();
		currentBattle.startLure(caught);
	}

	/** The end of the countdown: a caught monster joins the roster and leaves the field. */
	void endLure()
	{
		menuState = 16;
		if (!lureMode)
		{
			showDialog("诱惑失败", null);
			return;
		}
		Fighter f = guardUnit;
		Fighter.resetState(f);
		f.defeated = false;
		enemyList.addElement(f);
		registerKind(f.kind);
		battleEnemies.removeElement(f);
		currentBattle.summonReplacement();
		showDialog(describeCard(f, true) + " 加入队伍", null);
	}

	/** A potion used from the battle bag ends the turn of the unit whose wheel was open. */
	void battleItemUsed()
	{
		shopMenu.exitShop();
		activeUnit.defeated = true;
		guardUnit = null;
		currentBattle.beginSelection();
		currentBattle.processActionQueue();
		if (currentBattle.noneReady(leftTeam) && actionQueue.size() == 0)
		{
			currentBattle.switchState(2);
			currentBattle.checkBattleEnd();
		}
	}

	/** 物品 in battle: the bag, on the list the battle code then picks. */
	void enterLoadState()
	{
		openShopMenu(0, true);
	}

	/** 商城: the paid mall. */
	void enterCharState()
	{
		AdRenderer.open();
	}

	/** Victory: exp by the damage each unit dealt, gold and drops by the enemies, level-ups. */
	void computeRewards()
	{
		int money = 0;
		String text = "战斗胜利！";
		for (int i = 0; i < battleEnemies.size(); i++)
		{
			Fighter e = (Fighter) battleEnemies.elementAt(i);
			money += e.level * 10 + GraphicsUtil.nextRandomInt(random, 10);
			int[][] items = Fighter.getMonsterItems(e.kind, this);
			for (int k = 0; items != null && k < items.length; k++)
			{
				for (int c = 0; c < items[k][1]; c++)
					addToBag(createItem(items[k][0]));
				text += "&获得 " + itemInfo.getName(items[k][0]) + " x" + items[k][1];
			}
		}
		gold += money;
		text += "&获得金钱 " + money;
		for (int i = 0; i < deadList.size(); i++)
		{
			int[] r = (int[]) deadList.elementAt(i);
			if (r[0] < 0 || r[1] <= 0)
				continue;
			Fighter f = (Fighter) enemyList.elementAt(r[0]);
			if (!f.alive)
				continue;
			f.exp += r[1];
			text += "&" + describeCard(f, true) + " 获得经验 " + r[1];
			while (f.exp >= f.expToNext)
			{
				Fighter.levelUp(f, false);
				text += "&" + describeCard(f, true) + " 升到 " + f.level + " 级";
			}
		}
		battleResult = text;
		battleOver = true;
	}

	/** Defeat: a tenth of the gold is lost and the party wakes in the town. */
	void depositGold()
	{
		long loss = gold / 10;
		gold -= loss;
		for (int i = 0; i < enemyList.size(); i++)
		{
			Fighter f = (Fighter) enemyList.elementAt(i);
			f.alive = true;
			f.hp = 0;
			Fighter.refreshStats(f);
		}
		battleResult = "战斗失败，损失金钱 " + loss;
		battleOver = true;
		goTown = true;
	}

	void escapeBattle()
	{
		battleResult = null;
		battleOver = true;
	}

	/** Leaves the battle: nothing of it stays for the save, the field and its music come back. */
	void endBattle()
	{
		for (int i = 0; i < enemyList.size(); i++)
		{
			Fighter f = (Fighter) enemyList.elementAt(i);
			Fighter.resetState(f);
			f.defeated = false;
			f.activeStatus = null;
			if (f.activeEffect != null)
			{
				f.activeEffect = null;
				Fighter.refreshStats(f);
			}
		}
		currentBattle = null;
		activeUnits.removeAllElements();
		battleEnemies.removeAllElements();
		guardUnit = activeUnit = currentUnit = nextUnit = null;
		leftTeam = backupMembers = enemyList2 = null;
		chatList.removeAllElements();
		actionQueue.removeAllElements();
		deadList.removeAllElements();
		battleOver = false;
		Fighter.releaseAllImages();
		soundPlayer.stopPlayback();
		popScriptState();
		if (goTown)
		{
			goTown = false;
			enterScene(0, -1, -1, 0);
		}
		fieldMusic();
		if (battleResult != null)
			showDialog(battleResult, null);
	}

	/** A side can still fight while a living unit is on the field or waits in its reserve. */
	boolean hasActiveUnits(boolean playerSide)
	{
		Fighter[] field = playerSide ? leftTeam : backupMembers;
		for (int i = 0; i < field.length; i++)
			if (field[i] != null && field[i].alive)
				return true;
		Vector pool = playerSide ? enemyList : activeUnits;
		for (int i = 0; i < pool.size(); i++)
			if (((Fighter) pool.elementAt(i)).alive)
				return true;
		return false;
	}

	/** A living unit of the pool that is neither on the field nor already coming in. */
	Fighter summonFrom(Vector pool, Fighter[] field, Vector pending)
	{
		for (int i = 0; i < pool.size(); i++)
		{
			Fighter f = (Fighter) pool.elementAt(i);
			if (f.alive && f.hp > 0 && f != currentUnit && f != nextUnit && indexOf(field, f) == -1 && !isComing(f, pending))
				return f;
		}
		return null;
	}

	static int indexOf(Fighter[] units, Fighter f)
	{
		for (int i = 0; units != null && i < units.length; i++)
			if (units[i] == f)
				return i;
		return -1;
	}

	static boolean isComing(Fighter f, Vector pending)
	{
		for (int i = 0; i < pending.size(); i++)
			if (((QueuedAction) pending.elementAt(i)).target == f)
				return true;
		return false;
	}

	/** A roster unit that can be switched in. */
	boolean isLearnable(Fighter f)
	{
		return f.alive && f != currentUnit && indexOf(leftTeam, f) == -1 && !isComing(f, chatList);
	}

	int findSlotIndex(Fighter f, boolean left)
	{
		return indexOf(left ? leftTeam : backupMembers, f);
	}

	int getSkillCount(Fighter f)
	{
		return f.skillCount;
	}

	/** Exp needed from level lv to the next: an eighth of the kind's tier need per level. */
	int expForLevel(Fighter f, int lv)
	{
		return Fighter.getExpNeeded(f.kind, this) / 8 * lv;
	}

	/** Kinds the player has owned. */
	Vector ownedKinds = new Vector();

	void registerKind(int kind)
	{
		if (!ownedKinds.contains("" + kind))
			ownedKinds.addElement("" + kind);
	}

	int skillEffectId(Fighter caster, int skillId)
	{
		return skillId;
	}

	/** The credit an attack earns: the damage done to an enemy, at most its hp; nothing for a unit of one's own side. */
	int applyDamage(Fighter attacker, int amount, Fighter target)
	{
		if (findSlotIndex(target, false) == -1)
			return 0;
		int d = Math.abs(amount);
		return d > target.hp ? target.hp : d;
	}

	void showFighterStatus(Fighter f)
	{
		showDialog(describeCard(f, true) + " LV:" + f.level + "&体力 " + f.hp + "/" + f.maxHp + " 内力 " + f.mp + "/" + f.maxMp
				+ "&武力 " + f.atk + " 防御 " + f.spd + "&敏捷 " + f.magic + " 爆击 " + f.crit, null);
	}

	/** The panel at the bottom: the unit's name, level, hp and mp. side -1 is the player's. */
	void drawFighterPanel(Graphics g, Fighter f, int side)
	{
		int fh = GameCanvas2.font.getHeight();
		int y = screen.getHeight() - bottomMargin;
		drawFrame(g, 5, y - 5, screen.getWidth() - 10, bottomMargin);
		g.setFont(GameCanvas2.font);
		g.setColor(side == -1 ? 0x99CCFF : 0xFF9999);
		g.drawString(describeCard(f, true) + " LV:" + f.level, 12, y, 0);
		g.setColor(0xFFFFFF);
		g.drawString("体力 " + f.hp + "/" + f.maxHp, 12, y + fh, 0);
		g.drawString("内力 " + f.mp + "/" + f.maxMp, 12, y + fh * 2, 0);
	}

	/** A unit's name: its own label, else its kind's name. */
	String describeCard(Fighter f, boolean plain)
	{
		return f.label != null && f.label.length() > 0 ? f.label : Fighter.getMonsterName(f.kind, this);
	}

	/** Wears an item by one use; true when it is used up, and then it leaves the bag (a gem the forge used). */
	boolean updateEffect(Item item)
	{
		if (--item.durability > 0)
			return false;
		getSlotList(itemInfo.groupIndex(item.id)).removeElement(item);
		return true;
	}

	/** Takes off the piece of e's kind (the weapon, or the armour of its slot) into the bag. */
	void unequipSlot(Fighter f, Equipment e)
	{
		Equipment old;
		if (f.weapon != null && f.weapon.id == e.id)
		{
			old = f.weapon;
			f.weapon = null;
		}
		else
		{
			int k = Fighter.indexOfSlot(f, itemInfo.groupIndex(e.id));
			old = f.equips[k];
			f.equips[k] = null;
		}
		addToBag(old);
		Fighter.refreshStats(f);
	}

	/** A number in the small font at (x, y), top left; returns its width. */
	static int drawSmallNumber(Graphics g, long value, int x, int y)
	{
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		g.setColor(0xFFFFFF);
		g.drawString("" + value, x, y, 0);
		g.setFont(GameCanvas2.font);
		return f.stringWidth("" + value);
	}

	/** A number in the battle font, a minus sign before a negative one. */
	static void drawLargeNumber(Graphics g, int value, int x, int y)
	{
		g.setFont(GameCanvas2.font);
		g.setColor(value < 0 ? 0xFF3333 : 0x33FF33);
		g.drawString("" + value, x, y, 0);
	}

	/** The shop or the bag is open: shopMenu takes the keys and draws the screen. */
	static final int SHOP_STATE = 40;
	/** The item look-ups: names, prices, stats, descriptions. */
	ItemInfo itemInfo = new ItemInfo(this);
	/** The open shop or bag. */
	ShopMenu shopMenu;
	/** The bag opens on the 道具 category. */
	boolean openItemsFirst = true;
	/** The yes of the last question: confirmed for the shop (showConfirm), autoBattle for the rest (enterMessage); the asker clears it when it acts. */
	static boolean confirmed, autoBattle;
	static boolean refreshNeeded;
	/** The question over the current state, else null; asked by the shop or not. */
	static String confirmText;
	static boolean askedByShop;
	/** The last key handed to a state: the one sent again on yes. */
	static int confirmKey;
	/** The map a shop took the place of, entered again when it closes; null when the shop lies over the map. */
	static int[] previousMap;
	static Image coinIcon;
	/** The item icon sheets, frame Item.iconIndex: the chosen category and the others. */
	static Image weaponIcon, weaponIcon1;
	/** Left and right arrows, two 8x14 tiles. */
	static Image leftRightArrowImage;
	/** Giving (1) or using (2) shopMenu.focusedItem: the team member is being picked. */
	int pickAction;
	int pickIndex;

	{
		coinIcon = GraphicsUtil.ensureImage(coinIcon, "/item/coin.png");
		weaponIcon = GraphicsUtil.ensureImage(weaponIcon, Equipment.defaultIconPath);
		weaponIcon1 = GraphicsUtil.ensureImage(weaponIcon1, "/item/icon1.png");
		leftRightArrowImage = GraphicsUtil.ensureImage(leftRightArrowImage, "/panel/arrow.png");
	}

	/** Opens a shop, or with bag set the bag, over the current screen. */
	void openShopMenu(int shopId, boolean bag)
	{
		history.addElement(menuState + "@" + 0);
		shopMenu = new ShopMenu(this, screen, shopId);
		if (bag)
			shopMenu.openBag();
		menuState = SHOP_STATE;
		fadeIn = 0;
	}

	void enterMap(int[] map)
	{
		loadMap(map[0], map[1], map[2], map[3]);
	}

	Equipment createItem(int id)
	{
		return new Equipment(this, id, Item.maxDurability(id, this));
	}

	/** Into the bag list of its category; a potion joins a stack of the same id. */
	void addToBag(Item item)
	{
		Vector list = getSlotList(itemInfo.groupIndex(item.id));
		for (int i = 0; Item.isUsable(item.id, this) && i < list.size(); i++)
		{
			Item old = (Item) list.elementAt(i);
			if (old.id == item.id)
			{
				old.durability += item.durability;
				return;
			}
		}
		list.addElement(item);
	}

	void healParty()
	{
		for (int i = 0; i < teamMembers.size(); i++)
		{
			Fighter f = (Fighter) teamMembers.elementAt(i);
			f.alive = true;
			f.hp = f.maxHp;
			f.mp = f.maxMp;
		}
	}

	/** c goes on f, as its weapon or in the armour slot of its category; the piece it replaces goes back to the bag. */
	void equipItem(Fighter f, Equipment c)
	{
		int type = itemInfo.groupIndex(c.id);
		Equipment old;
		if (Equipment.isWeapon(c.id, this))
		{
			old = f.weapon;
			f.weapon = c;
		}
		else
		{
			int k = Fighter.indexOfSlot(f, type);
			old = f.equips[k];
			f.equips[k] = c;
		}
		getSlotList(type).removeElement(c);
		if (old != null)
			getSlotList(itemInfo.groupIndex(old.id)).addElement(old);
		Fighter.refreshStats(f);
	}

	/** Equipment to a member; in battle the chosen whip lures the target. */
	void giveEquipment()
	{
		if (currentBattle != null)
		{
			lureWith(shopMenu.focusedItem);
			return;
		}
		pickAction = 1;
		pickIndex = 0;
	}

	/** A potion for a member; in battle for the unit whose turn it is. */
	void useItem()
	{
		pickAction = 2;
		pickIndex = 0;
		if (currentBattle != null)
			giveTo(activeUnit);
	}

	/** The picked member gets shopMenu.focusedItem: put on, or used up by one. */
	void giveTo(Fighter f)
	{
		Item item = shopMenu.focusedItem;
		int type = itemInfo.groupIndex(item.id);
		if (pickAction == 1)
		{
			if (Equipment.isWeapon(item.id, this) ? Fighter.monsters[f.kind].slotType != type : Fighter.indexOfSlot(f, type) < 0)
			{
				showDialog("无法装备", null);
				return;
			}
			equipItem(f, (Equipment) item);
			showDialog("已经装备完毕", null);
		}
		else if (!f.alive && item.id != 406)
		{
			showDialog("请先复活".concat(Fighter.getMonsterName(f.kind, this)), null);
			return;
		}
		else
		{
			itemInfo.applyEffect((Equipment) item, this, f);
			shopMenu.removeOneItem(item);
		}
		pickAction = 0;
		if (currentBattle != null)
		{
			battleItemUsed();
			return;
		}
		shopMenu.closeOptions();
		int left = getSlotList(type).size();
		if (shopMenu.itemIndex >= left)
			shopMenu.itemIndex = left - 1;
		if (left == 0)
		{
			shopMenu.level = 0;
			shopMenu.itemIndex = 0;
		}
		shopMenu.descriptionLines = null;
	}

	/** A yes/no question over the shop; yes sets confirmed and sends the asking key again. */
	static void showConfirm(String s)
	{
		confirmText = s;
		askedByShop = true;
	}

	/** The same question for the others; yes sets autoBattle. */
	static void enterMessage(String s)
	{
		confirmText = s;
		askedByShop = false;
	}

	/** Fire or the left soft key is yes, the right soft key no. */
	void answerConfirm(int key)
	{
		onKeyReleased(key);
		boolean yes = key == -5 || key == -6 || key == 53;
		if (!yes && key != -7)
			return;
		confirmText = null;
		if (!yes)
			return;
		if (askedByShop)
			confirmed = true;
		else
			autoBattle = true;
		handleKey(confirmKey);
	}

	static void drawConfirm(Graphics g)
	{
		if (confirmText == null)
			return;
		int w = screen.getWidth() - 20;
		String[] lines = GraphicsUtil.wrapText(confirmText, w - 16, screen);
		int h = lines.length * GameCanvas2.font.getHeight() + 16;
		int y = (screen.getHeight() - h) / 2;
		drawOutlineBox(g, 10, y, w, h, true, false);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines.length; i++)
			GraphicsUtil.drawColoredString(screen, g, lines[i], 18, y + 8 + i * GameCanvas2.font.getHeight(), 0);
		drawHud(g, true, true);
	}

	void paintShop(Graphics g)
	{
		shopMenu.paint(g);
		if (pickAction != 0)
		{
			int w = screen.getWidth() - 20;
			String[] names = new String[teamMembers.size()];
			for (int i = 0; i < names.length; i++)
			{
				Fighter f = (Fighter) teamMembers.elementAt(i);
				names[i] = describeCard(f, true) + " " + f.hp + "/" + f.maxHp;
			}
			int h = names.length * GameCanvas2.font.getHeight() + 10;
			drawMenuList(g, names, 10, (screen.getHeight() - h) / 2, w, h, pickIndex);
		}
	}

	void keyShop(int key)
	{
		if (pickAction != 0)
		{
			int n = teamMembers.size();
			if (key == -1 || key == 50)
				pickIndex = (pickIndex + n - 1) % n;
			else if (key == -2 || key == 56)
				pickIndex = (pickIndex + 1) % n;
			else if (key == -7)
				pickAction = 0;
			else if (key == -5 || key == -6 || key == 53)
				giveTo((Fighter) teamMembers.elementAt(pickIndex));
		}
		else
			shopMenu.keyPressed(key);
	}

	/** The forge is open: ForgeMenu takes the keys and draws over the field. */
	static final int FORGE_STATE = 41;
	/** The forge's detail headers, three 29x15 cells. */
	Image craftImage;
	/** While above 0, forging always succeeds. */
	int delayTicks;

	void updateForge()
	{
		ForgeMenu.getInstance(this).update();
	}

	void paintForge(Graphics g)
	{
		drawField(g);
		ForgeMenu.getInstance(this).render(g);
	}

	void keyForge(int key)
	{
		ForgeMenu.getInstance(this).handleKey(key);
	}

	/** 20 while the character panel is the screen, under its messages too (CharacterPanel.paint tests it). */
	static int gameState;
	/** The open character panel, else null. */
	CharacterPanel panel;
	/** Page icons, plain [0] and highlighted [1] (32x14 each, one above the other), and the 内功 row labels [3] (89x20 each). */
	Image[] panelImages = new Image[4];
	/** Stat icons, 29x13 tiles: 0 hp, 1 mp, 2 atk, 3 exp, 4 def, 5 speed, 6 crit, 7 level. */
	static Image iconImage2;
	/** The "/" between a value and its maximum. */
	static Image charImage;
	/** 5 and 6 a full and an empty star, 7 the 内功 row icon, 8 an equipment slot box. */
	static Image[] iconImages = new Image[9];
	/** Better and worse than what is worn: two blinking 7x9 tiles each. */
	static Image upArrowImage, downArrowImage;
	/** End caps of the red and the blue bar of CharacterPanel.drawExpBar. */
	static Image bgImage2, iconImage;

	/** 状态: the character panel over the menu, on the first unit of the roster. */
	void openCharacterPanel()
	{
		if (teamMembers.size() == 0)
			return;
		panelImages[0] = GraphicsUtil.ensureImage(panelImages[0], "/panel/page0.png");
		panelImages[1] = GraphicsUtil.ensureImage(panelImages[1], "/panel/page1.png");
		panelImages[3] = GraphicsUtil.ensureImage(panelImages[3], "/panel/neigong.png");
		iconImage2 = GraphicsUtil.ensureImage(iconImage2, "/panel/stat.png");
		charImage = GraphicsUtil.ensureImage(charImage, "/panel/slash.png");
		for (int i = 5; i < iconImages.length; i++)
			iconImages[i] = GraphicsUtil.ensureImage(iconImages[i], "/panel/icon" + i + ".png");
		upArrowImage = GraphicsUtil.ensureImage(upArrowImage, "/panel/up.png");
		downArrowImage = GraphicsUtil.ensureImage(downArrowImage, "/panel/down.png");
		history.addElement(menuState + "@" + 0);
		menuState = gameState = 20;
		panel = new CharacterPanel(this);
		panel.selectedHero = (Fighter) teamMembers.elementAt(0);
		panel.skillAnim = Fighter.loadSprite(panel.selectedHero.kind, this);
		CharacterPanel.textLines = null;
		ExitMenuScreen.textLines = null;
	}

	/** Closes the character panel: back to the menu it was opened from. */
	void closeDialog()
	{
		panel.releaseResources();
		panel = null;
		gameState = 0;
		CharacterPanel.textLines = null;
		ExitMenuScreen.textLines = null;
		popScriptState();
	}

	void keyPanel(int key)
	{
		panel.onKeyDispatch(key);
	}

	void tickPanel()
	{
		panel.updateAnimation();
	}

	void paintPanel(Graphics g)
	{
		panel.paint(g);
	}

	/** The exp row: icon, exp "/" the exp of the next level. */
	void drawCurrencyRow(Graphics g, int x, int y, int exp, int next)
	{
		GraphicsUtil.drawTileFrame(screen, g, iconImage2, x, y, 29, 13, 3);
		int w = 30 + drawSmallNumber(g, exp, x + 30, y + 2);
		GraphicsUtil.drawTileFrame(screen, g, charImage, x + w, y + 1, 9, 10, 0);
		drawSmallNumber(g, next, x + w + 12, y + 2);
	}

	/** A unit's race (人众, 鬼众, 兽众, 神众) as a tag. */
	void drawFaction(Graphics g, String faction, int x, int y)
	{
		drawOutlinedText(g, faction, x, y, 0xEFFF00, 0);
	}

	/** The level badge and the level. */
	void drawValueIcon(Graphics g, int value, int x, int y)
	{
		CharacterPanel.drawStatRow(g, x, y, value, 3);
	}

	/** A 12-px scroll bar h high at (x, y); its thumb shows row pos of total. */
	void drawGauge(Graphics g, int x, int y, int pos, int total, int h)
	{
		g.setColor(0x583020);
		g.fillRect(x + 4, y, 4, h);
		if (total <= 0)
			return;
		int th = Math.max(6, h / total);
		g.setColor(0xF8F0A0);
		g.fillRect(x + 2, y + (h - th) * pos / Math.max(1, total - 1), 8, th);
	}

	// Game state that only the save record reads back: SaveManager writes and reads each of these.
	boolean actionBlocked, isSpeaking, animating, canEdit, dirty3, autoMode, advancedMode, isFinished;
	/** Script variables; a save holds exactly this many. */
	int[] buffer = new int[32];
	String deletedEventIds = "";
	String caption = "";
	String descText = "";
	String infoText = "";
	/** "<id>*<data>" entries; a load gives each to setPathPoints again. */
	Vector hintQueue = new Vector();
	/** Quests: the event list and the blocked list. */
	Vector eventList = new Vector();
	Vector blockedList = new Vector();
	/** Fighters kept beside the team. */
	Vector actorList = new Vector();
	/** Walkers that follow the hero, each known by its id. */
	Vector actorQueue = new Vector();
	static int[] slotCounts;
	/** Story flags; a save holds exactly this many. */
	static boolean[] keyFlags;
	static boolean vibrateOn, paused;
	static int levelMultiplier, speed, speedScale, comboCount;

	{
		// every game, new or loaded, starts these afresh
		slotCounts = new int[4];
		keyFlags = new boolean[64];
		vibrateOn = false;
		paused = false;
		levelMultiplier = 0;
		speed = 0;
		speedScale = 0;
		comboCount = 0;
	}

	/** The date for a save label, month/day. */
	String getDateString()
	{
		Calendar c = Calendar.getInstance();
		return twoDigits(c.get(Calendar.MONTH) + 1) + "/" + twoDigits(c.get(Calendar.DAY_OF_MONTH));
	}

	/** The time for a save label, hours:minutes. */
	String getTimeString()
	{
		Calendar c = Calendar.getInstance();
		return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
	}

	static String twoDigits(int n)
	{
		return n < 10 ? "0" + n : "" + n;
	}

	/**
	 * A follower again after a load: the scene walker with that id (mapMen), standing at (x, y)
	 * and heading dir.
	 */
	void addCursor(int id, int x, int y, int dir, int unused)
	{
		for (int i = 0; i < mapMen.length; i++)
		{
			String rec = mapMen[i] + "\r\n";
			if (Integer.parseInt(tagValue(rec, "id", 0)) != id)
				continue;
			Walker w = newNpc(rec);
			w.lastFrame = 0;
			w.posX = x;
			w.posY = y;
			w.row = w.facing = dir;
			Walker.setMoveAnimation(w);
			actorQueue.addElement(w);
			return;
		}
	}

	/**
	 * A path kept in hintQueue as "id*data": the walker with that id, in the scene or following
	 * the hero, walks the points of data ("x&y" in tiles, separated by ';').
	 */
	void setPathPoints(int id, String data)
	{
		Vector all = new Vector();
		for (int i = 0; i < walkers.size(); i++)
			all.addElement(walkers.elementAt(i));
		for (int i = 0; i < actorQueue.size(); i++)
			all.addElement(actorQueue.elementAt(i));
		for (int i = 0; i < all.size(); i++)
		{
			Walker w = (Walker) all.elementAt(i);
			if (w.id != id)
				continue;
			w.waypoints = new Vector();
			int start = 0;
			for (int end; (end = data.indexOf(';', start)) >= 0; start = end + 1)
				w.waypoints.addElement(data.substring(start, end));
			w.waypoints.addElement(data.substring(start));
			Walker.enterMoveState(w, w.posX, w.posY);
		}
	}

	/**
	 * pendingAction 10: the game saved in slot saveSlot. A new game with every list empty reads
	 * the save; then its scene is built as the world map builds one on arrival, the hero and its
	 * followers at the saved place, and play goes on there with the field music.
	 */
	static void loadGame(GameCanvas2 canvas)
	{
		GameCanvas game = freshGame();
		new SaveManager(game, canvas).loadFromStore();
		game.enterScene(game.mapId, game.heroX, game.heroY, game.player.slot);
		// the paths were read before the scene had its walkers
		for (int i = 0; i < game.hintQueue.size(); i++)
		{
			String s = (String) game.hintQueue.elementAt(i);
			game.setPathPoints(Integer.parseInt(s.substring(0, s.indexOf('*'))), s.substring(s.indexOf('*') + 1));
		}
		instance = game;
		menuState = 2;
		fieldMusic();
	}

	/** 存档 in the in-game menu: the slot picker (120) over the game; refused in a battle. */
	void openSaveSlots()
	{
		if (currentBattle != null)
		{
			showDialog("战斗中不能存档", null);
			return;
		}
		history.addElement("" + menuState + "@" + menuCursor);
		if (saveSlot > 1)
			saveSlot = 0;
		menuState = 120;
	}

	/** The slot picker: slots 0 and 1 (2 is the autosave's); fire saves there, then the menu is back. */
	void saveSlotKey(int key)
	{
		switch (key)
		{
		case -1:
		case -2:
		case -3:
		case -4:
		case 50:
		case 52:
		case 54:
		case 56:
			saveSlot = 1 - saveSlot;
			break;
		case -5:
		case -6:
		case 53:
			// the save holds where the hero stands now
			heroX = player.posX;
			heroY = player.posY;
			player.slot = player.row;
			slotLabels[saveSlot] = "存档" + (saveSlot + 1) + ":&#" + sceneName + "/&  " + getDateString() + "  " + getTimeString();
			new SaveManager(this, screen).saveGame(true);
			popScriptState();
			break;
		case -7:
			popScriptState();
			break;
		}
	}

	void paintSaveSlots(Graphics g)
	{
		ExitMenuScreen.drawSaveSlots(g);
		drawHud(g, true, true);
	}
}
