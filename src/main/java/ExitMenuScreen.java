/*
 * Runs the title sequence and the front-end menus around it: a scripted intro (scene 0 to 8) that
 * ends on an interactive main menu (scene 9), plus the sound prompt, scrolling intro and credit
 * text, help and about panels, sound settings, save-slot chooser and a link page. Keys are not
 * handled when they arrive: setPendingKey stores one, and the next tick() passes it through
 * applyPendingKey to dispatchKey, which routes it by GameCanvas.menuState; tick() then advances
 * the state's animation, and paint() draws the same state. The text screens share the static
 * textLines and scrollIndex, and setting textLines to null makes the next paint re-wrap the
 * current text. One instance is kept through getInstance, and release() drops its images and the
 * instance so the next getInstance builds a fresh one.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ExitMenuScreen implements Screen {
	
	GameCanvas2 canvas;
	/**
	 * Filled by openIntroText, wrapped into textLines on the first paintIntroScroll frame, and set
	 * back to null when that scroll finishes.
	 */
	String introText = null;
	int itemSpacing = 14;
	int level;
	/**
	 * The three ad arrays are parallel and filled by loadExitUrls; entry i of each belongs to the
	 * same ad, and loadAdPage reads all three with one random index.
	 */
	static String[] adImageUrls = null;
	static String[] adLinkUrls = null;
	static String[] adIntroTexts = null;
	Image adImage = null;
	String adLink = "";
	int adScrollY = 0;
	String[] adLines = null;
	/**
	 * Singleton created by getInstance and cleared by release().
	 */
	static ExitMenuScreen instance = null;
	int pageIndex = 0;
	int cursor = 0;
	int fadeTimer = 0;
	/**
	 * Frame counter that wraps from 1001 to 0 in tick(); paintAboutPanel uses frameTick / 6 % 2 to
	 * bob its scroll arrows by one pixel every six ticks.
	 */
	static int frameTick = 0;
	/**
	 * Intro stage, 0 to 9; updateScene and paintScene both switch on it, and handleSplashKey
	 * treats any value other than 9 as the intro still playing.
	 */
	int scene = 0;
	/**
	 * Selected main-menu entry, kept in 0..menuCount-1 by wrapping in handleSplashKey.
	 */
	int menuIndex = 0;
	/**
	 * Lines of the text currently on a scrolling or panel screen; null means the next paint must
	 * wrap the source text again.
	 */
	static String[] textLines = null;
	/**
	 * Index of the first visible line in textLines; handleMenuKey moves it with wrap-around.
	 */
	static int scrollIndex;
	/**
	 * Counts down from 10 in paintCreditsScroll; while it is 0 or more that method only draws the
	 * wipe and does not scroll.
	 */
	int wipeStep;
	/**
	 * Y of the first text line in the scrolling screens; values at or below -900 suppress drawing,
	 * which handleTextKey uses to end a scroll at once.
	 */
	int scrollPos;
	/**
	 * Cursor row in sound settings: 0 is the volume row, 1 the return row.
	 */
	static int optionIndex;
	int animTick = 0;
	
	/**
	 * Six main-menu entries, or seven when the canvas reports a link, which adds entry 6 in
	 * handleSplashKey.
	 */
	int menuCount = 6;
	
	Image attackImage;
	Image textBgImage;
	Image titleImage;
	boolean ready;
	Image[] nameImages;
	Image backImage;
	Animation menuBgAnim;
	Image coverImage;
	Image fallImage;
	/**
	 * State that the help and about panels return to when closed by handleMenuKey.
	 */
	static int returnScene;
	/**
	 * Height of the black letterbox bars in the portrait scenes and the downward offset of the
	 * backdrop image.
	 */
	int imageOffsetY = 45;
	Image menuImage;
	Image titleLogo;
	Image titleLogoSmall;
	/**
	 * Horizontal scroll of the menu background, advanced one pixel per frame in paintHomeScreen
	 * and wrapped past the image width.
	 */
	int bgScrollX;
	Image backgroundImage;
	/**
	 * animFrame picks the action of headAnim and animSubTick the frame within it.
	 */
	int animFrame;
	int animSubTick;
	int pauseTimer;
	Vector particles = new Vector();
	/**
	 * Counts passes past the last action of headAnim; once it exceeds maxLoops the playAnimPhase
	 * methods move on.
	 */
	int loopCount;
	int maxLoops = 12;
	Image arrowImage;
	Image headImage;
	int hintTimer;
	int idleTimer;
	int shakeTimer;
	/**
	 * Shared by several scenes with different meanings: the slide distance of portraits and name
	 * plates, the half-height of the curtain gap, a tick counter in the animation phases, and the
	 * remaining steps of the menu slide in scene 9 (negative for left, positive for right).
	 */
	int slideX;
	Animation headAnim;
	String errorText = "";
	int tapCount = 0;
	// -99 means no key is waiting
	int pendingKey = -99;
	Image spareImage;

	// Reads the @count entry and then one @img/@url/@intro triple per ad
	static void loadExitUrls(GameCanvas2 canvas) {
		
			int lineEnd = 0;
			String text = canvas.readResourceText("/exiturl.txt");
			int searchFrom = 0;
			searchFrom = text.indexOf("@count", searchFrom);
			int countPos = text.indexOf("=", searchFrom);
			lineEnd = text.indexOf("\r\n", countPos);
			String numStr = text.substring(countPos + 1, lineEnd);
			int count = Integer.parseInt(numStr);

			adImageUrls = new String[count];
			adLinkUrls = new String[count];
			adIntroTexts = new String[count];

			for (int i = 0; i < count; i++) {

				// The inner indexOf finds the label and the outer one the '=' inside it, so the
				// value starts just after "@img=".
				int imgPos = text.indexOf("=", text.indexOf("@img=", lineEnd));
				String imgUrl = text.substring(imgPos + 1,
						text.indexOf("\r\n", imgPos));

				int urlPos = text.indexOf("=", text.indexOf("@url=", imgPos));
				String linkUrl = text.substring(urlPos + 1,
						text.indexOf("\r\n", urlPos));

				int introPos = text.indexOf("=", text.indexOf("@intro=", urlPos));
				// lineEnd is carried to the next iteration so the next @img search begins after
				// this ad's intro line.
				lineEnd = text.indexOf("\r\n", introPos);
				String introLine = text.substring(introPos + 1, lineEnd);

				adImageUrls[i] = imgUrl;
				adLinkUrls[i] = linkUrl;
				adIntroTexts[i] = introLine;

			}
		
	}

	public ExitMenuScreen(GameCanvas2 gameCanvas2) {
		this.canvas = gameCanvas2;
		// A link present adds the seventh menu entry, index 6, which opens that link.
		if (GameCanvas2.hasUrl) {
			menuCount = 7;
		}
	}
	public static ExitMenuScreen getInstance(GameCanvas2 gameCanvas) {
		if (instance == null) {
			instance = new ExitMenuScreen(gameCanvas);
		}
		return instance;
	}
	public void onShow() {
	}
	public void onHide() {
	}
	/**
	 * Resets the main-menu state (selected entry, scene 0, timers, no pending key) and loads the
	 * menu images; the twelve addProgress calls advance the loading bar, with only the last
	 * passing true.
	 */
	void loadMenuImages() {
		pendingKey = -99;
		menuIndex = 0;
		scene = 0;
		hintTimer = 0;
		idleTimer = 0;
		shakeTimer = 0;
		ready = true;
		coverImage = GraphicsUtil.ensureImage(coverImage, "/mainmenu/fengmian.png");
		titleLogo = GraphicsUtil.ensureImage(titleLogo, "/mainmenu/biaoti.png");
		titleLogoSmall = GraphicsUtil.ensureImage(titleLogoSmall,
				"/mainmenu/biaoti1.png");
		menuImage = GraphicsUtil.ensureImage(menuImage, "/mainmenu/textmenu.png");
		menuBgAnim = new Animation("/mainmenu/menubg.ani");
		fallImage = GraphicsUtil.ensureImage(fallImage, "/mainmenu/fall.png");
		nameImages = new Image[3];
		backgroundImage = GraphicsUtil.ensureImage(backgroundImage, "/mainmenu/backim.png");
		for (byte i = 0; i < nameImages.length; i++) {
			nameImages[i] = GraphicsUtil.ensureImage(nameImages[i], 
					new StringBuffer().append("/mainmenu/name").append(i)
							.append(".png").toString());
		}
		arrowImage = GraphicsUtil.ensureImage(arrowImage, "/mainmenu/arrow.png");
		backImage = GraphicsUtil.ensureImage(backImage, "/mainmenu/back.png");
		GameCanvas.addProgress(1, false);
		attackImage = GraphicsUtil.ensureImage(attackImage, "/attack/1.png");
		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, false);
		textBgImage = GraphicsUtil.ensureImage(textBgImage, "/mainmenu/textbg.png");
		GameCanvas.addProgress(1, false);
		titleImage = GraphicsUtil.ensureImage(titleImage, "/mainmenu/title.png");
		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, false);
		GameCanvas.addProgress(1, true);
		// If sound is on the music is started with a loop count of 1; otherwise the player is
		// stopped.
		if (GameCanvas.initialized) {
			GameCanvas.soundPlayer.setLoopCount(1);
			GameCanvas.soundPlayer.play();
		} else {
			GameCanvas.soundPlayer.stop();
		}
	}
	static void handleMenuKey(int keyCode) {
		switch (keyCode) {
			case -7 :
			case -6 :
			case -5 :
			case 53 : 
				GameCanvas.panelText = null;
				textLines = null;
				GameCanvas.menuState = returnScene;
				break;
			case -1 :
			case 50 : 
				if (textLines != null) {
					--scrollIndex;
					if (scrollIndex < 0) {
						scrollIndex = textLines.length - 1;
					}
				}
				break;
			case -2 :
			case 56 : 
				if (textLines != null) {
					++scrollIndex;
					if (scrollIndex > textLines.length - 1) {
						scrollIndex = 0;
					}
				}
				break;
		}
	}
	/**
	 * Draws the three save slots inside a framed panel over the current scene; with a font height
	 * of 12 the panel is 61 + 108 + 15 = 184 pixels tall. Each slot box is three lines plus 4
	 * pixels tall and the next starts three lines plus 8 pixels lower. Colors are packed as red *
	 * 65536 + green * 256 + blue.
	 */
	static void drawSaveSlots(Graphics g) {
		int savedColor = g.getColor();
		int screenW = GameCanvas.screen.getWidth();
		int screenH = GameCanvas.screen.getHeight();
		int w = 176;
		int lineH = GameCanvas2.font.getHeight();
		int h = 61 + lineH * 9 + 15;
		GameCanvas.drawScene(g);
		GameCanvas.drawFrame(g, (screenW - w) / 2, (screenH - h) / 2, w, h);

		int slotY = (screenH - h) / 2 + 39;
		for (byte i = 0; i < 3; ++i) {
			g.setColor(239 * 256 * 256 + 209 * 256 + 136);
			g.fillRect((screenW - w) / 2 + 14, slotY, w - 28,
					lineH * 3 + 4);
			// The selected slot gets a darker inner rectangle, inset 4 pixels on each side of the
			// slot box.
			if (i == GameCanvas.saveSlot) {
				g.setColor(184 * 256 * 256 + 136 * 256 + 93);
				g.fillRect((screenW - w) / 2 + 18, slotY + 2,
						w - 18 - 18, lineH * 3);
			}
			g.setColor(126 * 256 * 256 + 85 * 256 + 58);
			if (GameCanvas.slotLabels[i] == null
					|| GameCanvas.slotLabels[i].equals("")) {
				g.setColor(255, 255, 255);
				// An empty slot shows a centred placeholder; slot 2 uses a different placeholder
				// from slots 0 and 1.
				if (i == 2) {
					g.drawString("自动存档",
							(screenW - GameCanvas2.font.stringWidth("自动存档")) / 2,
							slotY + 2 + lineH, 0);
				} else {
					g.drawString("空",
							(screenW - GameCanvas2.font.stringWidth("空")) / 2,
							slotY + 2 + lineH, 0);
				}
				slotY += lineH * 3 + 8;
			} else {
				// A used slot's label is wrapped to 40 pixels less than the panel width and drawn
				// line by line, with colour markup handled by drawColoredString.
				String[] saveLabelLines = GraphicsUtil.wrapText(
						GameCanvas.slotLabels[i], w - 20 - 20, GameCanvas.screen);
				for (byte j = 0; j < saveLabelLines.length; ++j) {
					GraphicsUtil.drawColoredString(
							GameCanvas.screen,
							g, saveLabelLines[j], (screenW - w) / 2 + 20,
							slotY + 2 + j * lineH, 0);
				}
				slotY += lineH * 3 + 8;
			}
		}
		g.setColor(savedColor);
	}
	public void setPendingKey(int keyCode) {
		pendingKey = keyCode;
	}
	/**
	 * State 21 leaves clearing to handleSplashKey, which during the intro drops every key but the
	 * skip and later clears only for keys it acts on. Every other listed state clears the pending
	 * key after handling, even when the handler ignores the key.
	 */
	public void dispatchKey(int keyCode) {
		switch (GameCanvas.menuState) {
			case 21 :
				handleSplashKey(keyCode);
				break;
			case 0 :
				handleYesNoKey(keyCode);
				clearPendingKey(keyCode);
				break;
			case 82 :
			case 81 :
			case 77 :
				handleTextKey(keyCode);
				clearPendingKey(keyCode);
				break;
			case 78 :
			case 79 :
				handleMenuKey(keyCode);
				clearPendingKey(keyCode);
				break;
			case 80 :
				handleSoundKey(keyCode);
				clearPendingKey(keyCode);
				break;
			case 93 :
				handleAdKey(keyCode);
				clearPendingKey(keyCode);
				break;
			case 120 :
				handleSaveSlotKey(keyCode);
				clearPendingKey(keyCode);
				break;
		}
	}
	/**
	 * Keys for the save-slot chooser (state 120). Back returns to the main menu with slot 0
	 * selected; confirm asks the canvas for pending action 10 only when the selected slot has a
	 * label. Right and down step forward and left and up step back, wrapping over slots 0 to 2, so
	 * right on slot 2 selects slot 0.
	 */
	void handleSaveSlotKey(int keyCode) {
		switch (keyCode) {
			case -7 : 
				GameCanvas.saveSlot = 0;
				GameCanvas.menuState = 21;
				break;
			case -6 :
			case -5 :
			case 53 : 
				if (!GameCanvas.slotLabels[GameCanvas.saveSlot]
						.equals("")) {  
					canvas.pendingAction = 10;
				}
				break;
			case -4 :
			case 54 : 
			case -2 :
			case 56 : 
				++GameCanvas.saveSlot;
				if (GameCanvas.saveSlot >= 3) {
					GameCanvas.saveSlot = 0;
				}
				break;
			case -3 :
			case 52 : 
			case -1 :
			case 50 : 
				--GameCanvas.saveSlot;
				if (GameCanvas.saveSlot < 0) {
					GameCanvas.saveSlot = 3 - 1;
				}
				break;
		}
	}
	/**
	 * Confirm or back on a scrolling text screen sets scrollPos to -9999: nothing is drawn below
	 * -900, and the next paint's end test finishes the scroll for any text block shorter than
	 * about 10000 pixels.
	 */
	void handleTextKey(int keyCode) {
		switch (keyCode) {
			case -7 :
			case -6 :
			case -5 :
			case 53 : 
				scrollPos = -9999;
				break;
		}
	}
	/**
	 * Same request the save-slot chooser makes on confirm.
	 */
	void requestLoadGame() {
		canvas.pendingAction = 10;
	}
	/**
	 * Keys for state 21. During the intro the skip key jumps to scene 9, drops the intro images
	 * and animation, resets the slide and animation counters and asks for garbage collection. In
	 * scene 9, left/up and right/down move menuIndex with wrap-around and set slideX to -7 or 7,
	 * which paintHomeScreen plays out as a seven-frame slide. Confirm acts on the selected entry.
	 * Any exception is shown as text through errorText and a forced repaint.
	 */
	void handleSplashKey(int keyCode) {
		try {
		// Until the intro has finished only the skip key is accepted
		if (scene != 9) {
			switch (keyCode) {
				case -7 : 
					scene = 9;
					headImage = null;
					attackImage = null;
					if (headAnim != null) {
						Animation.release(headAnim);
					}
					menuIndex = 0;
					headAnim = null;
					slideX = 0;
					bgScrollX = 0;
					animFrame = 0;
					animSubTick = 0;
					System.gc();
					break;
				default :
					// Any other key is dropped, so it does not act on the menu once scene
					// reaches 9.
					clearPendingKey(keyCode);
					return;
			}
		}
		switch (keyCode) { 
			case -1 : 
			case 50 : 
			case -3 :
			case 52 : 
				slideX = -7;
				--menuIndex;
				if (menuIndex < 0) {
					// With six entries, pressing left on entry 0 selects entry 5.
					menuIndex = menuCount - 1;
				}
				clearPendingKey(keyCode);
				break;
			case -2 :
			case 56 : 
			case -4 :
			case 54 : 
				slideX = 7;
				++menuIndex;
				if (menuIndex >= menuCount) {
					menuIndex = 0;
				}
				clearPendingKey(keyCode);
				break;
			case -5 : 
			case -6 :
			case 53 : 
				switch (menuIndex) {
					// New game: slot 0, labels refreshed, difficulty 0, then the scrolling intro
					// text in state 77.
					case 0 :
						GameCanvas.saveSlot = 0;
						loadSaveSlots();
						GameCanvas.difficulty = 0;
						openIntroText(canvas);
						break;
					case 1 : 
						loadSaveSlots();
						// Load game: labels refreshed before the chooser in state 120 draws them.
						GameCanvas.menuState = 120;
						GameCanvas.saveSlot = 0;
						break;
					case 2 : 
						openHelp(canvas);
						break;
					case 3 : 
						// The current state, 21, is stored so that leaving sound settings returns
						// to this menu.
						openSoundSettings(GameCanvas.menuState);
						break;
					case 4 : 
						openAbout(canvas);
						break;
					case 5 : 
						canvas.pauseLoop();
						break;
					// Only reachable when menuCount is 7; the link is read from an application
					// property and handed to the platform.
					case 6 : 
						try {
							GameCanvas2.url = canvas.midlet.getAppProperty("QQGameUrl");
							System.out.println(GameCanvas2.url);
							canvas.midlet.platformRequest(GameCanvas2.url);
						} catch (ConnectionNotFoundException cnfe) {
							;
						}
						break;
					}
				clearPendingKey(keyCode);
				break;
		}
		
					} catch (Exception ex) {
                           errorText = new StringBuffer().append("keypress").append(scene).append(ex.toString()).toString();
                           canvas.repaint();
                           canvas.serviceRepaints();
                     }
	}
	/**
	 * Opening with create set to true makes an empty store for every slot that has none. A slot
	 * counts as used when its store holds at least one record, and each store is closed on either
	 * branch. Returns true only when the selected slot, GameCanvas.saveSlot, is used; any
	 * RecordStore failure gives false.
	 */
	boolean loadSaveSlots() {
		// Each of the three slot stores is opened and closed; recordCounts[i] ends as 1 for a
		// store with records and 0 otherwise.
		RecordStore rs0=null,rs1=null,rs2 = null,rms = null;
		int[] recordCounts = {0,0,0};
		try {
			rs0 = RecordStore.openRecordStore(
					GameCanvas2.gameName + "Game0", true);
			if (rs0.getNumRecords() > 0) {
				rs0.closeRecordStore();
				rs0 = null;
				++recordCounts[0];
			}
			if (recordCounts[0] == 0) {
				rs0.closeRecordStore();
				rs0 = null;
			}
			rs1 = RecordStore.openRecordStore(
					GameCanvas2.gameName + "Game1", true);
			if (rs1.getNumRecords() > 0) {
				rs1.closeRecordStore();
				rs1 = null;
				++recordCounts[1];
			}
			if (recordCounts[1] == 0) {
				rs1.closeRecordStore();
				rs1 = null;
			}
			rs2 = RecordStore.openRecordStore(
					GameCanvas2.gameName + "Game2", true);
			if (rs2.getNumRecords() > 0) {
				rs2.closeRecordStore();
				rs2 = null;
				++recordCounts[2];
			}
			if (recordCounts[2] == 0) {
				rs2.closeRecordStore();
				rs2 = null;
			}
			// Labels are cleared before reading so that a missing or unreadable label record
			// leaves every slot showing as empty.
			for (byte i = 0; i < 3; ++i) {
				GameCanvas.slotLabels[i] = "";
			}
			rms = RecordStore.openRecordStore(
					GameCanvas2.gameName + "save", true);
			try {
				// Record 1 of the label store holds three UTF strings, one per slot in slot order.
				byte[] record = rms.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						record);
				DataInputStream input = new DataInputStream(byteStream);
				for (byte i = 0; i < 3; ++i) {
					GameCanvas.slotLabels[i] = input.readUTF();
				}
				rms.closeRecordStore();
				rms = null;
			} catch (Exception e) {
				rms.closeRecordStore();
				rms = null;
			}
			// recordCounts is indexed by the selected slot, so saveSlot must be 0, 1 or 2 here.
			if (recordCounts[GameCanvas.saveSlot] == 1) {

				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	public void clearPendingKey(int keyCode) {
		pendingKey = -99;
	}
	/**
	 * Credits screen (states 81 and 82). While wipeStep is 0 or more it draws black bars wipeStep
	 * wide at every 10-pixel column across the top 5 pixels, one frame per step, and returns
	 * without scrolling; a 176-pixel canvas gives 18 columns. Afterwards lines from textLines,
	 * starting at scrollIndex, are drawn only when they overlap the band below y = 5, and the
	 * block moves up 2 pixels per frame. Once the last line has passed the top, textLines is
	 * cleared and the canvas is sent pending action 1 with screen 21.
	 */
	void paintCreditsScroll(Graphics g) {
		int savedColor = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		int lineHeight = GameCanvas2.font.getHeight();
		int wrapWidth = canvas.getWidth() - 10;
		int wipeSteps = canvas.getWidth() / 10;
		if (canvas.getWidth() % 10 != 0) {
			++wipeSteps;
		}
		int clipY = 5;
		int clipH = canvas.getHeight() - clipY;
		if (wipeStep >= 0) {
			for (int i = 0; i < wipeSteps; ++i) {
				g.fillRect(i * 10, 0, wipeStep, clipY);
			}
			--wipeStep;
			return;
		}
		int extraPad = clipH - 3 - ((clipH - 3) / lineHeight
				* lineHeight);
		int textX = (canvas.getWidth() - wrapWidth) >> 1;
		if (scrollPos > -900) {
			g.setClip(0, clipY, canvas.getWidth(), clipH);
			g.setColor(255, 255, 255);
			for (int i = 0; i < textLines.length; ++i) {
				if (scrollPos + i * lineHeight > clipY - lineHeight
						&& scrollPos
								+ i * lineHeight < canvas.getHeight()
										+ lineHeight) {
					g.drawString(textLines[scrollIndex + i], textX,
							scrollPos + i * lineHeight, 0);
				}
			}
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		scrollPos -= 2;
		if (scrollPos < clipY - textLines.length * lineHeight) {
			textLines = null;
			canvas.pendingAction = 1;
			canvas.screenId = 21;
		}
		GameCanvas.drawHud(g, true, true);
		g.setColor(savedColor);
	}
	/**
	 * Intro text screen (state 77). On the first frame introText is wrapped and scrollPos starts
	 * at the canvas height, so the text rises from the bottom edge with a pitch of lineHeight +
	 * 10. With a font height of 12 and 20 lines the end test is scrollPos < 5 - 440 = -435; from a
	 * start of 208 that takes 322 frames at 2 pixels each. On completion the text is dropped and
	 * the canvas gets pending action 0.
	 */
	void paintIntroScroll(Graphics g) {
		int savedColor = g.getColor();
		int lineHeight = GameCanvas2.font.getHeight();
		int wrapWidth = canvas.getWidth() - 10;
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		int clipY = 5;
		int clipH = canvas.getHeight() - clipY;

		if (textLines == null) {
			textLines = GraphicsUtil.wrapText(introText, wrapWidth, GameCanvas.screen);
			scrollIndex = 0;
			scrollPos = canvas.getHeight();
		}
		int extraPad = clipH - 3 - ((clipH - 3) / lineHeight
				* lineHeight);
		int textX = (canvas.getWidth() - wrapWidth) >> 1;
		if (scrollPos > -900) {
			g.setClip(0, clipY, canvas.getWidth(), clipH);
			g.setColor(16777215);
			for (int i = 0; i < textLines.length; ++i) {
				if (scrollPos + i * (lineHeight + 10) > clipY - lineHeight
						&& scrollPos + i *
								(lineHeight + 10) < canvas.getHeight()
										+ lineHeight) {
					// Each line is drawn in white with a dark blue outline, packed as 10 * 65536 +
					// 10 * 256 + 129.
					GameCanvas.drawOutlinedText(g, textLines[scrollIndex + i],
							textX, scrollPos + i * (lineHeight + 10),
							16777215, 10
									* 256 * 256 + 10 * 256 + 129);
				}
			}
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		scrollPos -= 2;
		if (scrollPos < clipY - textLines.length *
				(lineHeight + 10)) {
			textLines = null;
			introText = null;
			canvas.pendingAction = 0;
		}
		GameCanvas.drawHud(g, true, true);
		g.setColor(savedColor);
	}
	/**
	 * Opens the help panel: returnScene remembers the current state, the first character of the
	 * help resource is dropped, and fadeIn = 1 starts the panel's growth animation in
	 * paintAboutPanel.
	 */
	static void openHelp(GameCanvas2 gameCanvas) {
		returnScene = GameCanvas.menuState;
		String helpText = gameCanvas.readResourceText("help");
		GameCanvas.panelText = helpText.substring(1, helpText.length());
		helpText = null;
		GameCanvas.menuState = 78;
		textLines = null;
		GameCanvas.fadeIn = 1;
	}
	void openAbout(GameCanvas2 gameCanvas) {
		returnScene = GameCanvas.menuState;
		String aboutFile = gameCanvas.readResourceText("/tt");
		int pos = aboutFile.indexOf("@about=", 0);
		int lineEnd = aboutFile.indexOf("\r\n", pos);
		GameCanvas.panelText = aboutFile.substring(pos + 7, lineEnd);
		aboutFile = null;
		GameCanvas.menuState = 79;
		textLines = null;
		GameCanvas.fadeIn = 1;
	}
	/**
	 * Panel for help and about. The box is drawn at fadeIn / 5 of its full size and centred, so
	 * fadeIn 1 draws a fifth-size box and the box reaches full size after four more frames. Text
	 * and HUD appear only at fadeIn 5. With a 198-pixel-tall panel and a 12-pixel font,
	 * visibleLines is (198 - 16) / 12 = 15 and extraPad is 2, so the text moves down 1 pixel to
	 * centre it.
	 */
	static void paintAboutPanel(Graphics g) {
		int panelH = GameCanvas.screen.getHeight() - 10;
		int panelW = GameCanvas.screen.getWidth() - 10;
		int panelX = (GameCanvas.screen.getWidth() - panelW) >> 1;
		int panelY = (GameCanvas.screen.getHeight() - panelH) >> 1;
		int lineH = GameCanvas2.font.getHeight();

		if (GameCanvas.menuState == 78) {
			GameCanvas.drawOutlineBox(g,
					((GameCanvas.screen.getWidth() - panelW *
					GameCanvas.fadeIn / 5) >> 1),
					((GameCanvas.screen.getHeight() - panelH *
					GameCanvas.fadeIn / 5) >> 1),
					(panelW * GameCanvas.fadeIn / 5),
					(panelH * GameCanvas.fadeIn /
					5), true, false);
		} else {
			GameCanvas.drawOutlineBox(g,
					((GameCanvas.screen.getWidth() - panelW *
					GameCanvas.fadeIn / 5) >> 1),
					((GameCanvas.screen.getHeight() - panelH *
					GameCanvas.fadeIn / 5) >> 1),
					(panelW * GameCanvas.fadeIn / 5),
					(panelH * GameCanvas.fadeIn /
					5), true, false);
		}
		if (textLines == null) {
			textLines = GraphicsUtil.wrapText(GameCanvas.panelText,
					panelW - 12 - 12, GameCanvas.screen);
			scrollIndex = 0;
		}
		// The up arrow shows when lines are hidden above, and the down arrow until the last line
		// is at the top.
		if (scrollIndex > 0) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows,
					panelX + ((panelW -
					14) >> 1), panelY + frameTick / 6 % 2, 14, 8,
							0);
		}
		if (scrollIndex < textLines.length - 1) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows,
					panelX + ((panelW - 14) >> 1),
					panelY + panelH - 8 - frameTick / 6 % 2, 14,
					8, 1);
		}
		int visibleLines = (panelH - 8 - 8) / lineH;
		int extraPad = panelH - 8 - 8 - visibleLines * lineH;
		g.setColor(255, 255, 255);
		if (GameCanvas.fadeIn >= 5) {
			for (int i = 0; i < visibleLines; ++i) {
				if (scrollIndex + i < textLines.length) {
					GraphicsUtil.drawColoredString(
							GameCanvas.screen,
							g, textLines[scrollIndex + i], panelX + 14,
							panelY + 8 + i * lineH + extraPad / 2, 0);
				}
			}
			GameCanvas.drawHud(g, true, true);
		}
		if (GameCanvas.fadeIn < 5) {
			++GameCanvas.fadeIn;
		}
	}
	/**
	 * Draws the screen for the current menuState; errorText, empty unless an intro step threw, is
	 * drawn at the top-left after every state.
	 */
	public void paint(Graphics g) {
		switch (GameCanvas.menuState) {
			case 7 :
				GameCanvas.drawMessage(g);
				break;
			case 8 :
				GameCanvas.drawMessage(g);
				break;
			case 15 :
				GameCanvas.drawLoadingScreen(g);
				break;
			case 21 :
				paintScene(g);
				break;
			case 0 :
				paintConfirmSound(g);
				break;
			case 82 :
			case 81 :
				paintCreditsScroll(g);
				break;
			case 78 :
			case 79 :
				paintAboutPanel(g);
				break;
			case 80 :
				paintSoundSettings(g);
				break;
			case 77 :
				paintIntroScroll(g);
				break;
			case 83 :
				AdRenderer.paint(g);
				break;
			case 93 :
				paintAdPage(g);
				break;
			case 120 :
				drawSaveSlots(g);
				break;
		}
		g.setColor(16777215);
		g.drawString(errorText, 0, 0, 0);
	}
	/**
	 * Scene 0: the backdrop is shown through a gap between two black bars, the top one ending at
	 * H/2 - slideX and the bottom one starting at H/2 + slideX. With H = 208 and slideX = 40 the
	 * top bar covers 0 to 64 and the bottom bar 144 to 208.
	 */
	public void paintSplashFade(Graphics g) {
		int prevColor = g.getColor();
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.drawImage(
				attackImage,
				(W - attackImage.getWidth()) / 2,
				(H - attackImage.getHeight()) / 2
						+ imageOffsetY, 0);
		g.setColor(0);
		g.fillRect(0, 0, W, H / 2 - slideX);
		g.fillRect(0, H / 2 + slideX, W, H / 2 - slideX);
		g.setColor(prevColor);
	}
	/**
	 * Scene 7: the same curtain as paintSplashFade, plus a label in the bottom-right corner;
	 * closeCurtain shrinks slideX so the gap closes.
	 */
	public void paintSkipFrame(Graphics g) {
		int prevColor = g.getColor();
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.drawImage(
				attackImage,
				(W - attackImage.getWidth()) / 2,
				(H - attackImage.getHeight()) / 2
						+ imageOffsetY, 0);
		g.setColor(0);
		g.fillRect(0, 0, W, H / 2 - slideX);
		g.fillRect(0, H / 2 + slideX, W, H / 2 - slideX);
		g.setColor(prevColor);
		g.setColor(16777215);
		g.drawString("跳过", W
				- GameCanvas2.font.stringWidth("跳过"), H
						- GameCanvas2.font.getHeight(), 0);
	}
	/**
	 * Scene 8: the menu background without scrolling or particles while openMenuCurtain opens the
	 * curtain.
	 */
	public void paintHomeBackground(Graphics g) {
		int prevColor = g.getColor();
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, W, H);
		if (bgScrollX > backgroundImage.getWidth()) {
			bgScrollX = 0;
		}
		// When the window crosses the image's right edge it is drawn in two parts: with an image
		// 300 wide, a 176-wide canvas and bgScrollX 200, 100 pixels from x 200 go to x 0 and the
		// first 76 pixels go to x 100.
		if (bgScrollX + canvas.getWidth() <= backgroundImage.getWidth()) {
			GraphicsUtil.drawImageRegion(g, backgroundImage, bgScrollX, 0,
					canvas.getWidth(), backgroundImage.getHeight(),
					0, 0, 0, 0);
		} else {
			GraphicsUtil.drawImageRegion(g, backgroundImage, bgScrollX, 0,
					backgroundImage.getWidth() - bgScrollX,
					backgroundImage.getHeight(), 0, 0, 0, 0);
			GraphicsUtil.drawImageRegion(
					g,backgroundImage,0, 0, canvas.getWidth()
					-
					(backgroundImage.getWidth() - bgScrollX),
					backgroundImage.getHeight(), 0,
					backgroundImage.getWidth() - bgScrollX, 0, 0);
		}
		g.drawImage(coverImage, (W - coverImage.getWidth()) >> 1,
				H - coverImage.getHeight(), 0);
		g.drawImage(titleLogo, 3, 5, 0);
		g.drawImage(titleLogoSmall, 69, 165, 0);
		int barY = H - 40;
		Animation.draw(menuBgAnim, g, (W - 127) >> 1, barY,
				0, 0, false);
		// Maps the menu index to its row in textmenu.png
		int[] menuTileSeq = { 0, 1, 4, 5, 3, 2, 6 };
		GraphicsUtil.drawImageRegion(g, menuImage, 0,
				menuTileSeq[menuIndex] * 18, 96, 18, 0,
				(W - 96) >> 1, barY - 28 + 3, 0);
		g.drawImage(arrowImage, (W - 15) >> 1, barY - 30 - 20, 0);
		GraphicsUtil.drawImageRegion(g, arrowImage, 0, 0, 15, 11,
				3, (W - 15) >> 1, barY + 40 - 31,
				0);
		// openMenuCurtain opens this curtain 10 pixels a tick; at H/2 the interactive menu begins.
		g.setColor(0);
		g.fillRect(0, 0, W, H / 2 - slideX);
		g.fillRect(0, H / 2 + slideX, W, H / 2 - slideX);
		g.setColor(prevColor);
	}
	/**
	 * Moves each Cloud one step and then draws it, so particles advance once per painted frame.
	 */
	void paintParticles(Graphics g) {
		for (byte i = 0; i < particles.size(); ++i) {
			((Cloud) particles.elementAt(i)).move();
			paintParticle(
					g, ((Cloud) particles.elementAt(i)).offsetX, ((Cloud)
							particles.elementAt(i)).offsetY,
					((Cloud) particles.elementAt(i)).height);
		}
	}
	/**
	 * The clip rectangle and negative offsets cut one piece out of fallImage; case 1, for example,
	 * shows a 23 by 13 area taken from x 14 of the sheet. Values of height above 4 share the last
	 * piece. The clip is reset afterwards so later drawing is not cut off.
	 */
	void paintParticle(Graphics g, int x, int y, int height) {
		switch (height) {
			case 0 :
				g.setClip(x, y, 13, 10);
				g.drawImage(fallImage, x, y, 0);
				break;
			case 1 :
				g.setClip(x, y, 23, 13);
				g.drawImage(fallImage, x - 14, y, 0);
				break;
			case 2 :
				g.setClip(x, y, 4, 5);
				g.drawImage(fallImage, x - 6, y - 15, 0);
				break;
			case 3 :
				g.setClip(x, y, 9, 7);
				g.drawImage(fallImage, x - 12, y - 18, 0);
				break;
			case 4 :
				g.setClip(x, y, 12, 6);
				g.drawImage(fallImage, x - 5, y - 29, 0);
				break;
			default :
				g.setClip(x, y, 15, 12);
				g.drawImage(fallImage, x - 24, y - 20, 0);
				break;
		}
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}
	/**
	 * Scene 9, the interactive menu. The background scrolls one pixel per frame and wraps. A
	 * negative slideX plays action 0 of menuBgAnim at frame 7 + slideX and counts up, a positive
	 * one plays action 1 at frame 7 - slideX and counts down, so both run frames 0 to 6 over seven
	 * frames before returning to the still bar. The entry label is hidden during the slide except
	 * on its last frame.
	 */
	public void paintHomeScreen(Graphics g) {
		int prevColor = g.getColor();
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, W, H);
		++bgScrollX;
		if (bgScrollX > backgroundImage.getWidth()) {
			bgScrollX = 0;
		}
		if (bgScrollX + canvas.getWidth() <= backgroundImage.getWidth()) {
			GraphicsUtil.drawImageRegion(g, backgroundImage, bgScrollX, 0,
					canvas.getWidth(), backgroundImage.getHeight(),
					0, 0, 0, 0);
		} else {
			GraphicsUtil.drawImageRegion(g, backgroundImage, bgScrollX, 0,
					backgroundImage.getWidth() - bgScrollX,
					backgroundImage.getHeight(), 0, 0, 0, 0);
			GraphicsUtil.drawImageRegion(
					g,backgroundImage,0, 0, canvas.getWidth()
					-
					(backgroundImage.getWidth() - bgScrollX),
					backgroundImage.getHeight(), 0,
					backgroundImage.getWidth() - bgScrollX, 0, 0);
		}
		g.drawImage(coverImage, (W - coverImage.getWidth()) >> 1,
				H - coverImage.getHeight(), 0);
		g.drawImage(titleLogo, 3, 5, 0);
		g.drawImage(titleLogoSmall, 69, 165, 0);
		int barY = H - 40;
		if (slideX < 0) {
			Animation.draw(menuBgAnim, g, (W - 127) >> 1, barY,
					0, 0 + 7 + slideX, false);
			int[] menuTileSeq = { 0, 1, 4, 5, 3, 2, 6 };
			if (slideX == -1) {
				GraphicsUtil.drawImageRegion(g, menuImage, 0,
						menuTileSeq[menuIndex] * menuImage.getHeight() /
						7, 96, 18, 0,
						(W - 96) >> 1, barY - 28 + 3, 0);
			}
			++slideX;
		} else if (slideX > 0) {
			Animation.draw(menuBgAnim, g, (W - 127) >> 1, H - 40,
					1, 7 - slideX, false);
			if (slideX == 1) {
				int[] menuTileSeq = { 0, 1, 4, 5, 3, 2, 6 };
				GraphicsUtil.drawImageRegion(g, menuImage, 0,
						menuTileSeq[menuIndex] * 18, 96, 18, 0,
						(W - 96) >> 1, H - 40 - 25, 0);
			}
			--slideX;
		} else {
			Animation.draw(menuBgAnim, g, (W - 127) >> 1, H - 40,
					0, 0, false);
			int[] menuTileSeq = { 0, 1, 4, 5, 3, 2, 6 };
			GraphicsUtil.drawImageRegion(g, menuImage, 0,
					menuTileSeq[menuIndex] * 18, 96, 18, 0,
					(W - 96) >> 1, H - 40 - 25, 0);
		}
		g.drawImage(arrowImage, (W - 15) >> 1, barY - 30 - 20, 0);
		GraphicsUtil.drawImageRegion(g, arrowImage, 0, 0, 15, 11,
				3, (W - 15) >> 1, barY + 40 - 31,
				0);
		paintParticles(g);
		g.setColor(prevColor);
	}
	/**
	 * Scene 1: the portrait enters from the right at W - slideX - headWidth / 2, so it is centred
	 * when slideX is W/2, while the name plate moves in from the left. The name is centred inside
	 * a 115-pixel area starting 58 pixels into the plate.
	 */
	void paintSlideNameOne(Graphics g) {
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.drawImage(
				attackImage,
				(W - attackImage.getWidth()) / 2,
				(H - attackImage.getHeight()) / 2
						+ imageOffsetY, 0);
		g.setColor(0);
		g.fillRect(0, 0, W, imageOffsetY);
		g.fillRect(0, H - imageOffsetY, W, imageOffsetY);
		int baseY = (H - headImage.getHeight() - 20) / 2;
		g.drawImage(backImage, slideX - backImage.getWidth(),
				baseY + headImage.getHeight() - 20, 0);
		g.drawImage(
				nameImages[0],
				slideX - backImage.getWidth() + 58 +
				(115 - nameImages[0].getWidth()) / 2,
				baseY + headImage.getHeight() - 20 + 22, 0);
		g.drawImage(headImage, W - slideX
						- (headImage.getWidth() / 2), baseY,
				0);
		g.setColor(16777215);
		g.drawString("跳过", W
				- GameCanvas2.font.stringWidth("跳过"), H
						- GameCanvas2.font.getHeight(), 0);
	}
	/**
	 * Draws headAnim at x = W - slideX between the letterbox bars, at the action and frame held in
	 * animFrame and animSubTick.
	 */
	void paintAnimPhaseA(Graphics g) {
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.drawImage(
				attackImage,
				(W - attackImage.getWidth()) / 2,
				(H - attackImage.getHeight()) / 2
						+ imageOffsetY, 0);
		g.setColor(0);
		g.fillRect(0, 0, W, imageOffsetY);
		g.fillRect(0, H - imageOffsetY, W, imageOffsetY);
		Animation.draw(headAnim, g, W - slideX, H
				/ 2 + imageOffsetY + 15, animFrame,
						animSubTick, true);
		g.setColor(16777215);
		g.drawString("跳过", W
				- GameCanvas2.font.stringWidth("跳过"), H
						- GameCanvas2.font.getHeight(), 0);
	}
	/**
	 * Scene 3: the same layout as paintSlideNameOne with the second name, driven by slideNameTwo
	 * counting slideX down.
	 */
	void paintSlideNameTwo(Graphics g) {
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.drawImage(
				attackImage,
				(W - attackImage.getWidth()) / 2,
				(H - attackImage.getHeight()) / 2
						+ imageOffsetY, 0);
		g.setColor(0);
		g.fillRect(0, 0, W, imageOffsetY);
		g.fillRect(0, H - imageOffsetY, W, imageOffsetY);
		int baseY = (H - headImage.getHeight() - 20) / 2;
		g.drawImage(backImage, slideX - backImage.getWidth(),
				baseY + headImage.getHeight() - 20, 0);
		g.drawImage(
				nameImages[1],
				slideX - backImage.getWidth() + 58 +
				(115 - nameImages[1].getWidth()) / 2,
				baseY + headImage.getHeight() + 22 - 20, 0);
		g.drawImage(headImage, W - slideX
						- (headImage.getWidth() / 2), baseY,
				0);
		g.setColor(16777215);
		g.drawString("跳过", W
				- GameCanvas2.font.stringWidth("跳过"), H
						- GameCanvas2.font.getHeight(), 0);
	}
	void paintAnimPhaseB(Graphics g) {
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.drawImage(
				attackImage,
				(W - attackImage.getWidth()) / 2,
				(H - attackImage.getHeight()) / 2
						+ imageOffsetY, 0);
		g.setColor(0);
		g.fillRect(0, 0, W, imageOffsetY);
		g.fillRect(0, H - imageOffsetY, W, imageOffsetY);
		Animation.draw(headAnim, g, W - slideX, H
				/ 2 + imageOffsetY + 15, animFrame,
						animSubTick, true);
		g.setColor(16777215);
		g.drawString("跳过", W
				- GameCanvas2.font.stringWidth("跳过"), H
						- GameCanvas2.font.getHeight(), 0);
	}
	/**
	 * Scene 5: the same layout with the third name, driven by slideNameThree.
	 */
	void paintSlideNameThree(Graphics g) {
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.drawImage(
				attackImage,
				(W - attackImage.getWidth()) / 2,
				(H - attackImage.getHeight()) / 2
						+ imageOffsetY, 0);
		g.setColor(0);
		g.fillRect(0, 0, W, imageOffsetY);
		g.fillRect(0, H - imageOffsetY, W, imageOffsetY);
		int baseY = (H - headImage.getHeight() - 20) / 2;
		g.drawImage(backImage, slideX - backImage.getWidth(),
				baseY + headImage.getHeight() - 20, 0);
		g.drawImage(
				nameImages[2],
				slideX - backImage.getWidth() + 58 +
				(115 - nameImages[2].getWidth()) / 2,
				baseY + headImage.getHeight() - 20 + 22, 0);
		g.drawImage(headImage, W - slideX
						- (headImage.getWidth() / 2), baseY,
				0);
		g.setColor(16777215);
		g.drawString("跳过", W
				- GameCanvas2.font.stringWidth("跳过"), H
						- GameCanvas2.font.getHeight(), 0);
	}
	void paintAnimPhaseC(Graphics g) {
		int W = canvas.getWidth();
		int H = canvas.getHeight();
		g.drawImage(
				attackImage,
				(W - attackImage.getWidth()) / 2,
				(H - attackImage.getHeight()) / 2
						+ imageOffsetY, 0);
		g.setColor(0);
		g.fillRect(0, 0, W, imageOffsetY);
		g.fillRect(0, H - imageOffsetY, W, imageOffsetY);
		Animation.draw(headAnim, g, W - slideX, H
				/ 2 + imageOffsetY + 15, animFrame,
						animSubTick, true);
		g.setColor(16777215);
		g.drawString("跳过", W
				- GameCanvas2.font.stringWidth("跳过"), H
						- GameCanvas2.font.getHeight(), 0);
	}
	/**
	 * Clears to black and draws the current intro scene; any exception is shown as text at the
	 * top-left instead of ending the paint.
	 */
	void paintScene(Graphics g) {
		try {
			int prevColor = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			switch (scene) {
				case 0 :
					paintSplashFade(g);
					break;
				case 1 :
					paintSlideNameOne(g);
					break;
				case 2 :
					paintAnimPhaseA(g);
					break;
				case 3 :
					paintSlideNameTwo(g);
					break;
				case 5 :
					paintSlideNameThree(g);
					break;
				case 6 :
					paintAnimPhaseC(g);
					break;
				case 8 :
					paintHomeBackground(g);
					break;
				case 7 : 
					paintSkipFrame(g);
					break;
				case 4 :
					paintAnimPhaseB(g);
					break;
				case 9 :
					paintHomeScreen(g);
					break;
			}
			g.setColor(prevColor);
		} catch (Exception ex) {
           g.setColor(16777215);
           g.drawString(new StringBuffer().append("draw").append(scene).append(ex.toString()).toString(), 0, 0, 0);
         } 
	}
	/**
	 * Drops the menu images and animation and clears the shared textLines and the singleton, so
	 * the next getInstance builds a new instance and resetScene recreates the particle list.
	 */
	public void release() {
		textBgImage = null;
		titleImage = null;
		particles = null;
		backgroundImage = null;
		coverImage = null;
		titleLogo = null;
		titleLogoSmall = null;
		if (menuBgAnim != null) {
			Animation.release(menuBgAnim);
		}
		menuBgAnim = null;
		arrowImage = null; 
		menuImage = null;
		fallImage = null;
		System.gc();
		textLines = null;
		instance = null;
		System.gc();
	}
	public void onPause() {
	}
	/**
	 * Moves the portrait fastest at the edges and slowest while it is near the centre. With W =
	 * 176 the bounds are 48, 68, 108 and 128: slideX goes 30, 48 (clamped), then steps of 5 up to
	 * 68, steps of 3 up to 110, steps of 5 up to 130, then 160 and 190, after which the scene
	 * ends.
	 */
	void slideNameOne() {
		int W = canvas.getWidth();
		if (slideX < W / 2 - 40) {
			slideX += 30;
			if (slideX >= W / 2 - 40) {
				slideX = W / 2 - 40;
			}
		} else if (slideX < W / 2 - 20) {
			slideX += 5;
		} else if (slideX < W / 2 + 20) {
			slideX += 3;
		} else if (slideX < W / 2 + 40) {
			slideX += 5;
		} else if (slideX < W) {
			slideX += 30;
		} else {
			scene = 2;
			slideX = W;
			animFrame = 0;
			animSubTick = 0;
			loopCount = 0;
			animFrame = 0;
			headImage = null;
			headImage = GraphicsUtil.ensureImage(headImage, "/head/baifeng.png");
			// The call ends in scene 3 with slideX = W, where slideNameTwo starts counting down,
			// and with the next portrait loaded.
			scene = 3;
		}
	}
	/**
	 * Scene 3 handler; slideNameTwo is the reverse of slideNameOne.
	 */
	void slideNameTwo() {
		int W = canvas.getWidth();
		// This mirrors slideNameOne, using the same speed steps measured from the right, and takes
		// slideX from W down to 0.
		if (slideX > W - (W / 2 - 40)) {
			slideX -= 30;
			if (slideX <= W - (W / 2 - 40)) {
				slideX = W - (W / 2 - 40);
			}
		} else if (slideX > W - (W / 2 - 20)) {
			slideX -= 5;
		} else if (slideX > W - (W / 2 + 20)) {
			slideX -= 3;
		} else if (slideX > W - (W / 2 + 40)) {
			slideX -= 5;
		} else if (slideX > W - W) {
			slideX -= 30;
		} else {
			scene = 4;
			slideX = 0;
			animFrame = 0;
			animSubTick = 0;
			headImage = null;
			headImage = GraphicsUtil.ensureImage(headImage, "/head/2xiaojie.png");
			// Ends in scene 5 with slideX 0, where slideNameThree starts.
			scene = 5;
		}
	}
	/**
	 * Same speed profile as slideNameOne for the third portrait; on finishing it skips the
	 * animation scene and goes straight to the closing curtain.
	 */
	void slideNameThree() {
		int W = canvas.getWidth();
		if (slideX < W / 2 - 40) {
			slideX += 30;
			if (slideX >= W / 2 - 40) {
				slideX = W / 2 - 40;
			}
		} else if (slideX < W / 2 - 20) {
			slideX += 5;
		} else if (slideX < W / 2 + 20) {
			slideX += 3;
		} else if (slideX < W / 2 + 40) {
			slideX += 5;
		} else if (slideX < W) {
			slideX += 30;
		} else {
			scene = 6;
			slideX = 0;
			animFrame = 0;
			animSubTick = 0;
			headImage = null;
			loopCount = 0;
			animFrame = 0;
			// Starting at H/2 - imageOffsetY makes the top curtain exactly imageOffsetY tall,
			// which matches the letterbox bars of the portrait scenes. closeCurtain then closes it
			// from there.
			slideX = canvas.getHeight() / 2 - imageOffsetY;
			headAnim = null;
			scene = 7;
		}
	}
	/**
	 * slideX serves as a tick counter here: animSubTick advances on 3 of every 5 ticks, when
	 * slideX % 5 is 2, 3 or 4. When the frames of an action run out the next action starts, and
	 * passing the last action bumps loopCount. From then on the last frame is held, and every
	 * further sub-frame step bumps loopCount again, so with maxLoops 12 the scene moves on once
	 * loopCount reaches 13.
	 */
	void playAnimPhaseA() {
		++slideX;
		if (slideX % 5 >= 2) {
			++animSubTick;
		}
		if (animSubTick >= Animation.getFrameCount(headAnim, animFrame)) {
			animSubTick = 0;
			++animFrame;
			if (animFrame >= Animation.getActionCount(headAnim)) {
				++loopCount;
			}
		}
		if (loopCount > 0) {
			animFrame = Animation.getActionCount(headAnim) - 1;
			animSubTick = Animation.getFrameCount(headAnim, animFrame) -
					1;
			if (loopCount > maxLoops) {
				loopCount = 0;
				animFrame = 0;
				slideX = 0;
				Animation.release(headAnim);
				headAnim = null;
				headImage = GraphicsUtil.ensureImage(headImage, "/head/baifeng.png");
				scene = 3;
			}
		}
	}
	/**
	 * Same timing as playAnimPhaseA; on finishing it reloads the backdrop and the third portrait
	 * and goes to scene 5.
	 */
	void playAnimPhaseB() {
		++slideX;
		if (slideX % 5 >= 2) {
			++animSubTick;
		}
		if (animSubTick >= Animation.getFrameCount(headAnim, animFrame)) {
			animSubTick = 0;
			++animFrame;
			if (animFrame >= Animation.getActionCount(headAnim)) {
				++loopCount;
			}
		}
		if (loopCount > 0) {
			animFrame = Animation.getActionCount(headAnim) - 1;
			animSubTick = Animation.getFrameCount(headAnim, animFrame) -
					1;
			if (loopCount > maxLoops) {
				loopCount = 0;
				animFrame = 0;
				slideX = 0;
				Animation.release(headAnim);
				headAnim = null;
				attackImage = null;
				attackImage = GraphicsUtil.ensureImage(attackImage, "/attack/1.png");
				headImage = GraphicsUtil.ensureImage(headImage, "/head/2xiaojie.png");
				scene = 5;
			}
		}
	}
	/**
	 * Same timing as playAnimPhaseA; on finishing it sets the curtain gap to H/2 - imageOffsetY
	 * and goes to the closing curtain, scene 7.
	 */
	void playAnimPhaseC() {
		++slideX;
		if (slideX % 5 >= 2) {
			++animSubTick;
		}
		if (animSubTick >= Animation.getFrameCount(headAnim, animFrame)) {
			animSubTick = 0;
			++animFrame;
			if (animFrame >= Animation.getActionCount(headAnim)) {
				++loopCount;
			}
		}
		if (loopCount > 0) {
			animFrame = Animation.getActionCount(headAnim) - 1;
			animSubTick = Animation.getFrameCount(headAnim, animFrame) -
					1;
			if (loopCount > maxLoops) {
				loopCount = 0;
				animFrame = 0;
				slideX = canvas.getHeight() / 2 - imageOffsetY;
				Animation.release(headAnim);
				headAnim = null;
				scene = 7;
			}
		}
	}
	/**
	 * Closes the curtain 8 pixels per tick; at 0 the screen is fully black and scene 8 opens the
	 * menu.
	 */
	void closeCurtain() {
		slideX -= 8;
		if (slideX <= 0) {
			animFrame = 0;
			slideX = 0;
			scene = 8;
		}
	}
	void openMenuCurtain() {
		if (slideX < canvas.getHeight() / 2) {
			slideX += 10;
		} else {
			// slideX must be 0 on entering scene 9, because paintHomeScreen reads any non-zero
			// value as a menu slide in progress.
			slideX = 0;
			scene = 9;
		}
	}
	void idleStep() {
	}
	/**
	 * Scene 0 opens the first curtain 8 pixels per tick; with H = 208 the limit is 74, so it takes
	 * 10 ticks (slideX 80) before the first portrait loads and scene 1 starts with slideX 0.
	 */
	void slideYefeng() {
		int H = canvas.getHeight();
		slideX += 8;
		if (slideX > H / 2 - 30) {
			animFrame = 0;
			slideX = 0;
			headImage = GraphicsUtil.ensureImage(headImage, "/head/yefeng.png");
			scene = 1;
		}
	}
	// Advances the intro sequence; scene 9 is the interactive main menu
	void updateScene() {
		try {
		++animTick;
		if (animTick > 1000) {
			animTick = 0;
		}
		switch (scene) {
			case 0 :
				slideYefeng();
				break;
			case 1 :
				slideNameOne();
				break;
			case 2 :
				playAnimPhaseA();
				break;
			case 3 :
				slideNameTwo();
				break;
			case 4 :
				playAnimPhaseB();
				break;
			case 5 :
				slideNameThree();
				break;
			case 6 :
				playAnimPhaseC();
				break;
			case 7 :
				closeCurtain();
				break;
			case 8 :
				openMenuCurtain();
				break;
			case 9 :
				idleStep();
				break;
		}
			} catch (Exception ex) {
               errorText = new StringBuffer().append("update").append(scene).append(ex.toString()).toString();
               canvas.repaint();
               canvas.serviceRepaints();

			}
	}
	
	/**
	 * -99 means no key is waiting.
	 */
	void applyPendingKey() {
		if (pendingKey != -99) {
			dispatchKey(pendingKey);
		}
	}
	/**
	 * The pending key is handled before the state advances, so a key that changes menuState takes
	 * effect in the same tick.
	 */
	public void tick() {
		++frameTick;
		if (frameTick > 1000) {
			frameTick = 0;
		}
		applyPendingKey();
		switch (GameCanvas.menuState) {
			case 7 :
				GameCanvas.updateMessage();
				break;
			case 8 :
				GameCanvas.updateFadeIn();
				break;
			case 21 :
				updateScene();
				break;
			// Sound settings advance the canvas counter that paintSoundSettings uses to bob its
			// cursor one pixel every five ticks.
			case 80 :
				GameCanvas.frameTick++;
				if (GameCanvas.frameTick > 1000) {
					GameCanvas.frameTick = 0;
				}
				break;
			case 93 :
				scrollAdText();
				break;
		}
	}
	/**
	 * State 0: asks whether to enable sound, with one label in each bottom corner and a third
	 * centred between them; handleYesNoKey handles the answer.
	 */
	void paintConfirmSound(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		g.setColor(255, 255, 255);
		int lineHeight = GameCanvas2.font.getHeight();
		String prompt = "是否开启声音？";
		g.drawString(prompt, (canvas.getWidth() -
				GameCanvas2.font.stringWidth(prompt)) >> 1,
				(canvas.getHeight() - lineHeight) >> 1, 0);
		g.drawString("是", 0, canvas.getHeight() -
				lineHeight, 0);
		String noLabel = "否";
		g.drawString(noLabel, canvas.getWidth()
				- GameCanvas2.font.stringWidth(noLabel), canvas
						.getHeight() - lineHeight, 0);
		String defaultLabel = "默认否";
		g.drawString(defaultLabel, (canvas.getWidth() -
				GameCanvas2.font.stringWidth(defaultLabel)) >> 1,
				canvas.getHeight() - lineHeight, 0);
	}
	/**
	 * Loads the menu images, which also resets scene to 0, refills the particle list with 10 new
	 * clouds and enters state 21 so the intro starts.
	 */
	void resetScene() {
		loadMenuImages();
		if (particles != null) {
			particles.removeAllElements();
		} else {
			particles = new Vector();
		}
		for (byte i = 0; i < 10; ++i) {
			Cloud particle = null;
			particle = new Cloud();
			particles.addElement(particle);
		}
		GameCanvas.menuState = 21;
	}
	void restartSplash() {
		resetScene();
		scene = 0;
	}
	void showSoundPrompt() {
		GameCanvas.menuState = 0;
	}
	/**
	 * Draws the volume row and the return row. The four volume bars are 2, 4, 6 and 8 pixels tall;
	 * bar i is filled when volumeLevel - 1 >= i, so level 2 fills bars 0 and 1 and leaves the
	 * others outlined. The cursor sits on row optionIndex.
	 */
	static void paintSoundSettings(Graphics g) {
		int prevColor = g.getColor();
		int w = 140;
		int lineH = GameCanvas2.font.getHeight();
		int h = lineH * 2 + 10;
		int screenW = GameCanvas.screen.getWidth();
		int screenH = GameCanvas.screen.getHeight();
		int panelX = (screenW - w) >> 1;
		int panelY = (screenH - h) >> 1;
		GameCanvas.drawPanel(g, panelX, panelY - 5, w, h + 10,
				false);
		int rowX = panelX + 20;
		GraphicsUtil.resetClip(g);
		GameCanvas.drawOutlinedText(g, "音乐", rowX, panelY + 5,
				16777215, 
						6908265);
		rowX += 40;
		g.setColor(255, 255, 255);
		GameCanvas.drawOutlinedText(g, "小", rowX, panelY + 5,
				15400704, 
						6908265);
		int volBarX = rowX + GameCanvas2.font.stringWidth("小")
				+ 5;
		GameCanvas.drawOutlinedText(g, "大", volBarX + 30,
				panelY + 5, 16711680, 
						6908265);
		g.setColor(0);
		for (byte i = 0; i < 4; ++i) {
			if (MusicPlayer.volumeLevel - 1 >= i) {
				g.fillRect(volBarX + i * 7, panelY
						+ GameCanvas2.font.getHeight() - 2 * (i +
								1),
						5, 2 * (i + 1) + 1);
			} else {
				g.drawRect(volBarX + i * 7, panelY
						+ GameCanvas2.font.getHeight() - 2 * (i +
								1),
						5, 2 * (i + 1));
			}
		}
		volBarX += 5 + 5;
		g.setColor(255, 255, 255);
		GameCanvas.drawOutlinedText(g, "返回", panelX + 20,
				panelY + 5 + lineH, 16777215, 0);
		g.drawImage(GameCanvas.cursorImage2, panelX
				+ 3 + GameCanvas.frameTick / 5
				% 2, panelY + 5 + ((lineH -
						GameCanvas.cursorImage2.getHeight()) >>
						1)
					+ optionIndex * lineH,
				0);
		GameCanvas.drawHud(g, true, true);
		g.setColor(prevColor);
	}
	/**
	 * Opens sound settings with the cursor on the volume row.
	 */
	static void openSoundSettings(int returnState) {
		// soundReturnState holds the state to return to when settings are left.
		GameCanvas.soundReturnState = returnState;
		optionIndex = 0;
		GameCanvas.menuState = 80;
	}
	/**
	 * Confirm and right raise the volume from 0 to 4 and wrap to 0, and left lowers it and wraps
	 * from 0 to 4; only the volume row reacts to them, and confirm on the return row leaves. Level
	 * 0 turns music off and stops the player. Any other level turns music on if it was off,
	 * looping without end, and sets the device volume to level * 25, so level 3 gives 75. Up and
	 * down toggle between the two rows, and back leaves.
	 */
	static void handleSoundKey(int keyCode) {
		switch (keyCode) {
			case -6 :
			case -5 :
			case 53 : 
				switch (optionIndex) {
					case 0 : 
						if (MusicPlayer.volumeLevel < 4) {
							++MusicPlayer.volumeLevel;
						} else {
							MusicPlayer.volumeLevel = 0;
						}
						if (MusicPlayer.volumeLevel == 0) {
							GameCanvas.initialized = false;
							if (GameCanvas.initialized) {
								GameCanvas.soundPlayer.setLoopCount(-1);
								GameCanvas.soundPlayer.play();
							} else {
								GameCanvas.soundPlayer.stop();
							}
						} else {
							if (GameCanvas.initialized == false) {
								GameCanvas.initialized = true;
								if (GameCanvas.initialized) {
									GameCanvas.soundPlayer.setLoopCount(-1);
									GameCanvas.soundPlayer.play();
								} else {
									GameCanvas.soundPlayer.stop();
								}
							}
							MusicPlayer.volumeControl
									.setLevel(MusicPlayer.volumeLevel *
											25);
						}
						break;
					case 1 : 
						GameCanvas.menuState = GameCanvas.soundReturnState;
						break;
				}
				break;
			case -3 :
			case 52 : 
				switch (optionIndex) {
					case 0 : 
						if (MusicPlayer.volumeLevel > 0) {
							--MusicPlayer.volumeLevel;
						} else {
							MusicPlayer.volumeLevel = 4;
						}
						if (MusicPlayer.volumeLevel == 0) {
							GameCanvas.initialized = false;
							if (GameCanvas.initialized) {
								GameCanvas.soundPlayer.setLoopCount(-1);
								GameCanvas.soundPlayer.play();
							} else {
								GameCanvas.soundPlayer.stop();
							}
						} else {
							if (GameCanvas.initialized == false) {
								GameCanvas.initialized = true;
								if (GameCanvas.initialized) {
									GameCanvas.soundPlayer.setLoopCount(-1);
									GameCanvas.soundPlayer.play();
								} else {
									GameCanvas.soundPlayer.stop();
								}
							}
							MusicPlayer.volumeControl
									.setLevel(MusicPlayer.volumeLevel *
											25);
						}
						break;
				}
				break;
			case -4 :
			case 54 : 
				switch (optionIndex) {
					case 0 : 
						if (MusicPlayer.volumeLevel < 4) {
							++MusicPlayer.volumeLevel;
						} else {
							MusicPlayer.volumeLevel = 0;
						}
						if (MusicPlayer.volumeLevel == 0) {
							GameCanvas.initialized = false;
							if (GameCanvas.initialized) {
								GameCanvas.soundPlayer.setLoopCount(-1);
								GameCanvas.soundPlayer.play();
							} else {
								GameCanvas.soundPlayer.stop();
							}
						} else {
							if (GameCanvas.initialized == false) {
								GameCanvas.initialized = true;
								if (GameCanvas.initialized) {
									GameCanvas.soundPlayer.setLoopCount(-1);
									GameCanvas.soundPlayer.play();
								} else {
									GameCanvas.soundPlayer.stop();
								}
							}
							MusicPlayer.volumeControl
									.setLevel(MusicPlayer.volumeLevel *
											25);
						}
						break;
				}
				break;
			case -1 :
			case 50 : 
				--optionIndex;
				if (optionIndex < 0) {
					optionIndex = 2 - 1;
				}
				break;
			case -2 :
			case 56 : 
				++optionIndex;
				if (optionIndex > 2 - 1) {
					optionIndex = 0;
				}
				break;
			case -7 : 
				GameCanvas.menuState = GameCanvas.soundReturnState;
				break;
		}
	}
	/**
	 * Key -6 turns sound on at level 2; -5, -7 and 53 turn it off. Both paths go on to resetScene
	 * and the intro.
	 */
	void handleYesNoKey(int keyCode) {
		switch (keyCode) {
			case -6 : 
				GameCanvas.initialized = true;
				MusicPlayer.volumeLevel = 2;
				resetScene();
				break;
			case -5 :
			case -7 : 
			case 53 : 
				GameCanvas.initialized = false;
				MusicPlayer.volumeLevel = 0;
				resetScene();
				break;
		}
	}
	/**
	 * Opens the credits scroll with the wipe starting at step 10.
	 */
	void openCredits() {
		GameCanvas.menuState = 82;
		textLines = null;
		scrollPos = 0;
		wipeStep = 10;
	}
	void openIntro() {
		GameCanvas.menuState = 1;
		textLines = null;
		scrollPos = 0;
		wipeStep = 10;
	}
	/**
	 * The first character of the intro resource is dropped; scrollPos is set again to the canvas
	 * height when paintIntroScroll wraps the text.
	 */
	void openIntroText(GameCanvas2 gameCanvas) {
		introText = gameCanvas.readResourceText("/intro");
		introText = introText.substring(1, introText.length());
		GameCanvas.menuState = 77;
		textLines = null;
		scrollPos = 0;
		wipeStep = 10;
	}
	/**
	 * Picks one ad at random and uses the same index for its image, link and text. loadExitUrls
	 * must have run with at least one entry. The text starts below the screen at the canvas
	 * height.
	 */
	void loadAdPage() {
		int pick = GraphicsUtil.nextRandomInt(GameCanvas.random, adImageUrls.length);
		adScrollY = canvas.getHeight();
		String text = "";
		adImage = GraphicsUtil.ensureImage(adImage, adImageUrls[pick]);
		adLink = adLinkUrls[pick];
		adLines = GraphicsUtil.wrapText(adIntroTexts[pick],
				canvas.getWidth() - 10, GameCanvas.screen);
		GameCanvas.menuState = 93;
	}
	void paintAdPage(Graphics g) {
		int savedColor = g.getColor();

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		g.setColor(255, 255, 255);
		int lineHeight = GameCanvas2.font.getHeight();
		for (int i = 0; i < adLines.length; ++i) {
			g.drawString(adLines[i], 5, adScrollY + i * lineHeight, 0);
		} 
		// The 60-pixel black band at the top hides lines that have scrolled up, and the ad image
		// is drawn over it.
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), 60);

		if (adImage != null) {
			g.drawImage(adImage,
					(canvas.getWidth() - adImage.getWidth()) / 2, 0, 0);
		}
		// Still in black from the band above, this clears a strip for the two bottom labels.
		g.fillRect(0, canvas.getHeight() - lineHeight, canvas.getWidth(), lineHeight);
		g.setColor(255, 255, 255);
		g.drawString("去看看", 0, canvas.getHeight() - lineHeight, 0);
		g.drawString("退出", canvas.getWidth() - GameCanvas2.font.stringWidth("退出"),
				canvas.getHeight() - lineHeight, 0);
		g.setColor(savedColor);
	}
	/**
	 * Moves the ad text up one pixel per tick. Once the last line has passed under the top band it
	 * starts again from the bottom, so with 5 lines of 12 pixels the restart comes when adScrollY
	 * drops below 0.
	 */
	void scrollAdText() {
		adScrollY--;
		int lineHeight = GameCanvas2.font.getHeight();
		if (adScrollY < 60 - adLines.length * lineHeight) {
			adScrollY = canvas.getHeight();
		}
	}
	/**
	 * Confirm pauses the game loop and hands adLink to the platform; back only pauses the loop.
	 * Failures of either call are ignored.
	 */
	void handleAdKey(int keyCode) {
		switch (keyCode) {
			case -6 : 
			case -5 :
			case 53 : 
				try {
					canvas.pauseLoop();
				} catch (Exception ex) {
				}
				try {
					canvas.midlet.platformRequest(adLink);
				} catch (ConnectionNotFoundException cnfe) {
					;
				}
				break;
			case -7 : 
				try {
					canvas.pauseLoop();
				} catch (Exception ex) {
				}
		}
	}
}
