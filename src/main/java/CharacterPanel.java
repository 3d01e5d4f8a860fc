/*
 * Draws a tabbed character panel for one team member from host.teamMembers and turns key codes
 * into panel actions. The tabs are a detail page of stats and sprite, a skill list, an equipment
 * page and a five-row upgrade page. paint reaches the pages through paintPage and keys reach their
 * handlers through onKeyDispatch, both switching on pageIndex, so the two switches must keep the
 * same page numbers; pages 8, 9 and 10 draw a tab page and then a popup over it. Fields hold the
 * shared state: the member (heroIndex, selectedHero, skillAnim), cursors, equipment steps, and
 * wrapped popup text that paint builds lazily and key handlers reset to null to force a rebuild.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CharacterPanel {
	/**
	 * Canvas that supplies the team list, item data and drawing helpers used throughout.
	 */
	GameCanvas host;
	/**
	 * Set from teamMembers when heroIndex changes in onKeyMain; paint and key methods dereference
	 * it without a null check, so it must be set while the panel is shown.
	 */
	Fighter selectedHero = null;
	/**
	 * 0 while left and right switch between team members, 1 while they switch pages (see
	 * onKeyMain).
	 */
	int focusArea = 0;
	/**
	 * 0 to 3 are the tabs; 8 is the skill description popup, 9 the equipment action menu and 10
	 * the upgrade tips. drawTabBar lights the tab icon whose index equals this value.
	 */
	int pageIndex = 0;
	/**
	 * Sprite of the selected member from Fighter.loadSprite; its animation 0 sets the frame count
	 * used by updateAnimation.
	 */
	Animation skillAnim = null;
	/**
	 * Item the page-9 menu acts on: set by openEquipMenu, read by drawActionMenu and
	 * confirmEquipAction, cleared by closeSubMenu.
	 */
	Equipment pendingEquip = null;
	/**
	 * Labels for either the page-9 menu (openEquipMenu) or the subState-3 menu (openEquipOptions);
	 * in the second case the first label tells which set was built.
	 */
	String[] menuItems = null;
	/**
	 * Index into host.teamMembers, wrapped at both ends in onKeyMain.
	 */
	int heroIndex = 0;
	/**
	 * Row on the skill and upgrade pages; on the equipment page the slot, where 0 is the weapon
	 * and 1 to 4 map to equips[cursor - 1].
	 */
	int cursor = 0;
	/**
	 * Row in the page-9 action menu; reset by openSelectedEquip.
	 */
	int menuCursor = 0;
	/**
	 * Wrapped text for the popups of pages 8, 9 and 10; null means the next paint wraps the text
	 * again.
	 */
	static String[] textLines = null;
	/**
	 * Index of the first popup line shown; reset to 0 whenever textLines is rebuilt.
	 */
	static int textScroll = 0;
	/**
	 * Counts equipment-page paints since the last key; onKeyEquip sets it to 0, and description
	 * popups appear once it passes 30.
	 */
	int idleTicks;
	/**
	 * Toggled by the confirm keys in onKeyMain; when true the detail page draws the bobbing side
	 * arrows.
	 */
	boolean arrowsVisible;
	int savedIndex;
	/**
	 * Equipment-page step: 0 tab focus, 1 choosing a slot, 2 choosing from the bag list for that
	 * slot, 3 option menu.
	 */
	int subState = 0;
	/**
	 * Index into the bag list GameCanvas.cellQueues[slotType] of the current slot.
	 */
	int itemCursor;
	/**
	 * Row in the subState-3 option menu.
	 */
	int optionCursor;

	/**
	 * Only the host is stored; selectedHero and skillAnim stay null until a member is picked, so
	 * no page can be painted before that.
	 */
	public CharacterPanel(GameCanvas host) {
		this.host = host;
	}

	/**
	 * The frame advances every 4 ticks and cycles through animation 0's frames, e.g. tick 37 with
	 * 6 frames gives 37 / 4 = 9 and 9 % 6 = 3. skillAnim and selectedHero must both be set.
	 */
	void updateAnimation() {
		selectedHero.frameCounter = GameCanvas.frameTick / 4 % Animation.getFrameCount(skillAnim, 0);
	}

	/**
	 * Only game state 20 draws this panel; in every other state the method draws nothing.
	 */
	void paint(Graphics g) {
		switch (GameCanvas.gameState) {
			case 20 : paintPage(g); break;
			default : break;
		}
	}

	/**
	 * Detail page: sprite on the left, four combat stats beside it, and hp, mp, experience and
	 * level in a block near the panel bottom.
	 */
	void paintDetailPage(Graphics g) {
		int w = 176, h = 208;
		if (GameCanvas.screen.getWidth() > 200) { w = 200; }

		// Centres the 176x208 panel, or the 200-wide one on screens wider than 200 px. Subtraction
		// binds tighter than the shift, so this is (width - w) >> 1; a 240x320 screen gives x = 20
		// and y = 56.
		int x = GameCanvas.screen.getWidth() - w >> 1, y = GameCanvas.screen.getHeight() - h >> 1;
		GameCanvas.drawOutlineBox(g, x, y, w, h, true, false);

		Animation.draw(skillAnim, g, x + 40, y + 125, selectedHero.frame, selectedHero.frameCounter, false);

		// barHeight is the tab bar height: font height plus 28 px, which is 44 for a 16-px font.
		int barWidth = w, barHeight = 9 + GameCanvas2.font.getHeight() + 19, mainH = h, infoH = 80;

		// Stat rows start 5 px below the tab bar, whose height was computed above.
		drawTabBar(g, x, y, barWidth, barHeight);
		int frameTop = 0, frameBottom = 0, statX = x + 65;
		// Moves the stat column 21 px right, which tracks the 24-px wider panel on wide screens.
		if (GameCanvas.screen.getWidth() > 200) { statX += 21; }
		// Rows are 15 px apart; stat codes 1, 2, 6 and 7 select tiles 2, 4, 5 and 6 in
		// drawStatRow.
		int statRowH = 15, statValueX = 3, statStartY = y + barHeight + 5;
		drawStatRow(g, statX + statValueX, statStartY + statRowH * 0, selectedHero.atk, 1);
		drawStatRow(g, statX + statValueX, statStartY + statRowH * 1, selectedHero.spd, 2);
		drawStatRow(g, statX + statValueX, statStartY + statRowH * 2, selectedHero.magic, 6);
		drawStatRow(g, statX + statValueX, statStartY + statRowH * 3, selectedHero.crit, 7);
		// The info block starts 74 px above the panel bottom (80 minus 6); with y = 56 that is 56
		// + 208 - 80 + 6 = 190.
		int infoX = x + 15, infoY = y + mainH - infoH + 6;
		drawAttributeRow(g, infoX, infoY + statRowH * 0, selectedHero.maxHp, selectedHero.hp, true);
		drawAttributeRow(g, infoX, infoY + statRowH * 1, selectedHero.maxMp, selectedHero.mp, false);
		host.drawCurrencyRow(g, infoX, infoY + statRowH * 2, selectedHero.exp, selectedHero.expToNext);
		// Level uses stat code 3, which drawStatRow maps to tile 7.
		drawStatRow(g, infoX, infoY + statRowH * 3, selectedHero.level, 3);

		GameCanvas.drawHud(g, true, true);

		// Both arrows are vertically centred 14-px tiles that bob 0 to 3 px as frameTick / 3 % 4
		// cycles, the left one moving right and the right one moving left.
		if (arrowsVisible) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, 0 + GameCanvas.frameTick / 3 % 4, GameCanvas.screen.getHeight() - 14 >> 1, 8, 14, 0);
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, GameCanvas.screen.getWidth() - 8 - GameCanvas.frameTick / 3 % 4, GameCanvas.screen.getHeight() - 14 >> 1, 8, 14, 1);
		}
	}

	/**
	 * Draws three member-name boxes, a three-line separator along the bar bottom, then four page
	 * icons above it. Boxes are (w - 12) / 3 wide, e.g. 54 px for w = 176. The caller's colour is
	 * restored at the end.
	 */
	public void drawTabBar(Graphics g, int x, int y, int w, int h) {
    int boxWidth = (w - 12) / 3;
    int oldColor = g.getColor();

    for (int i = 0; i < 3; i++) {
        // Same as x + 3 + i * boxWidth for the three boxes.
        int textX = 0;

        switch (i) {
            case 0: textX = x + 3; break;
            case 1: textX = x + 3 + boxWidth; break;
            case 2: textX = x + 3 + boxWidth * 2; break;
            default: break;
        }

        // True when no member exists at index i, so an empty team shows three placeholder boxes.
        if (i > host.teamMembers.size() - 1) {
            drawBevelBox(g, x + i * boxWidth, y, boxWidth, GameCanvas2.font.getHeight() + 10);
            GameCanvas.drawOutlinedText(g, "???", textX + (boxWidth - GameCanvas2.font.stringWidth("???")) / 2, y + 5, 6709859, 6908265);
        } else {
            String name = Fighter.getMonsterName(((Fighter) host.teamMembers.elementAt(i)).kind, host);
            // The current member gets no bevel box and a different text colour, which marks it as
            // selected.
            if (i == heroIndex) {
                GameCanvas.drawOutlinedText(g, name, textX + (boxWidth - GameCanvas2.font.stringWidth(name)) / 2, y + 5, 15728384, 6908265);
            } else {
                drawBevelBox(g, x + i * boxWidth, y, boxWidth, GameCanvas2.font.getHeight() + 10);
                GameCanvas.drawOutlinedText(g, name, textX + (boxWidth - GameCanvas2.font.stringWidth(name)) / 2, y + 5, 6709859, 6908265);
            }
        }
    }

    // Same three colours as drawBevelBox, drawn as 1-px lines at rows h - 1, h and h + 1 below the
    // bar top.
    g.setColor(9461808);
    g.drawLine(x + 3, y + h - 1, x + w - 3, y + h - 1);
    g.setColor(16314528);
    g.drawLine(x + 3, y + h, x + w - 3, y + h);
    g.setColor(5779488);
    g.drawLine(x + 3, y + h + 1, x + w - 3, y + h + 1);

    // Four icon slices, e.g. (176 - 12) / 4 = 41 px; each 32-px icon is centred with (41 - 32) / 2
    // = 4 px of margin.
    int iconSlice = (w - 12) / 4;
    for (byte iconIndex = 0; iconIndex < 4; iconIndex++) {
        int iconID = 0;

        // Source y offsets inside the panel images: tab 0 uses 0, tab 1 uses 28, tab 2 uses 14 and
        // tab 3 uses 42.
        if (iconIndex == 0) iconID = 0;
        else if (iconIndex == 1) iconID = 28;
        else if (iconIndex == 2) iconID = 14;
        else if (iconIndex == 3) iconID = 42;

        // panelImages[1] is used for the current tab and [0] for the others; pageIndex 8 to 10
        // match no icon, so none is lit then.
        if (iconIndex == pageIndex) {
            GraphicsUtil.drawImageRegion(g, host.panelImages[1], 0, iconID, 32, 14, 0, x + iconSlice * iconIndex + (iconSlice - 32) / 2, y + h - 3 - 15, 0);
        } else {
            GraphicsUtil.drawImageRegion(g, host.panelImages[0], 0, iconID, 32, 14, 0, x + iconSlice * iconIndex + (iconSlice - 32) / 2, y + h - 3 - 15, 0);
        }
    }

    g.setColor(oldColor);
}

	/**
	 * Three nested outlines, each inset 1 px from the last. MIDP drawRect outlines w + 1 by h + 1
	 * pixels, so the outer one is one pixel wider and taller than w by h.
	 */
	void drawBevelBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(9461808);
		g.drawRect(x, y, w, h);
		g.setColor(16314528);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(5779488);
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
	}

	/**
	 * The sprite and all fighter images are freed only when backupMembers is null or holds only
	 * null entries; otherwise they are kept. The member, equipment cache and a garbage-collection
	 * request happen in every case, so selectedHero must be set again before the next paint.
	 */
	void releaseResources() {
		boolean hasEmptyBackup = true;
		if (host.backupMembers != null) {
			for (byte i = 0; i < host.backupMembers.length; i++)
				if (host.backupMembers[i] != null)
					hasEmptyBackup = false;
		}
		if (hasEmptyBackup) {
			Animation.release(skillAnim);
			skillAnim = null;
			Fighter.releaseAllImages();
		}
		selectedHero = null;
		Equipment.releaseCache();
		System.gc();
	}

	/**
	 * Four-line header box across the full screen top: a description line with faction and
	 * evolution label, then hp with level and mp with experience. Returns the box height so
	 * callers can place content below it.
	 */
	int paintHeader(Graphics g) {
		int os = g.getColor();
		int w = GameCanvas.screen.getWidth();
		int lineH = GameCanvas2.font.getHeight();
		int h = lineH * 4;
		int x = 0, y = 0;

		GameCanvas.drawOutlineBox(g, x, y, w, h, true, false);

		// Content is inset 3 px from the box corner.
		x += 3; y += 3;

		g.setColor(255, 255, 255);
		String s = host.describeCard(selectedHero, true);
		g.drawString(s, x + 5, y, 0);
		int n = GameCanvas2.font.stringWidth(s);
		String faction = Fighter.factionName(Fighter.getMonsterUseId(selectedHero.kind, host));
		host.drawFaction(g, faction, x + n + 10, y);
		// The faction label gets a fixed 36 px before the evolution label, which is drawn at x + n
		// + 10 after this.
		n += 36;
		Fighter.getMonsterUseId(selectedHero.kind, host);
		String evolve;
		// The evolvable label needs (kind + 1) % 3 != 0 and pendingHit == 0; kind 4 gives 5 % 3 =
		// 2 and can qualify, while kind 5 gives 6 % 3 = 0 and cannot.
		if ((selectedHero.kind + 1) % 3 != 0 && selectedHero.pendingHit == 0) {
			evolve = "可进化";
		} else {
			evolve = "不可进化";
		}
		g.drawString(evolve, x + n + 10, y, 0);

		g.setColor(255, 255, 255);
		// The returned row width places the level icon 5 px after the hp row; the mp row places
		// the experience row the same way.
		int k = drawAttributeRow(g, x, y + lineH, selectedHero.maxHp, selectedHero.hp, true);
		host.drawValueIcon(g, selectedHero.level, x + 5 + k, y + lineH);
		k = drawAttributeRow(g, x, y + lineH * 2, selectedHero.maxMp, selectedHero.mp, false);
		host.drawCurrencyRow(g, x + 5 + k, y + lineH * 2, selectedHero.exp, selectedHero.expToNext);

		g.setColor(os);
		return h;
	}

	/**
	 * Gauge 6 px high. max is the maximum, value the current value, width the bar width in px, and style picks
	 * the palette and end-cap image (0 uses bgImage2, anything else iconImage).
	 */
	static void drawExpBar(Graphics g, int x, int y, int max, int value, int width, int style)
	{
		// Shifting right by 3 lets the left end cap, drawn at x - 3, start at the caller's x.
		x += 3;
		int oldColor = g.getColor();
		// Black background across the full width first, so the unfilled part of the gauge stays
		// dark.
		g.setColor(0);
		g.fillRect(x, y, width, 6);
		if (style == 0)
		{
			g.setColor(14155776);
			// Values above the maximum fill the whole bar. Otherwise the fill is width * value / max,
			// e.g. 60 * 30 / 120 = 15 px; max must not be 0 on that path.
			if (value > max)
			{
				g.fillRect(x, y, width, 6);
			}
			else
			{
				g.fillRect(x, y, width * value / max, 6);
			}
			// Darker lines over the top and bottom rows of the 6-px gauge frame the fill.
			g.setColor(8912896);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x, y + 5, x + width, y + 5);
		}
		else
		{
			g.setColor(41471);
			if (value > max)
			{
				g.fillRect(x, y, width, 6);
			}
			else
			{
				g.fillRect(x, y, width * value / max, 6);
			}
			g.setColor(23697);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x, y + 5, x + width, y + 5);
		}
		// End caps: the left one is drawn with transform argument 2 at x - 3 and the right one
		// with 0 at x + width, from the same image.
		if (style == 0)
		{
			GraphicsUtil.drawImageRegion(g, GameCanvas.bgImage2, 0, 0, GameCanvas.bgImage2.getWidth(), GameCanvas.bgImage2.getHeight(), 2, x - 3, y, 0);
			GraphicsUtil.drawImageRegion(g, GameCanvas.bgImage2, 0, 0, GameCanvas.bgImage2.getWidth(), GameCanvas.bgImage2.getHeight(), 0, x + width, y, 0);
		}
		else
		{
			GraphicsUtil.drawImageRegion(g, GameCanvas.iconImage, 0, 0, GameCanvas.iconImage.getWidth(), GameCanvas.iconImage.getHeight(), 2, x - 3, y, 0);
			GraphicsUtil.drawImageRegion(g, GameCanvas.iconImage, 0, 0, GameCanvas.iconImage.getWidth(), GameCanvas.iconImage.getHeight(), 0, x + width, y, 0);
		}
		g.setColor(oldColor);
	}

	/**
	 * Draws "icon value / max" and returns the width used, so callers can place the next item
	 * after it. isHp picks icon tile 0 (true, used for hp) or 1 (false, used for mp).
	 */
	static int drawAttributeRow(Graphics g, int x, int y, int maxValue, int value, boolean isHp) {
		int offset = 0;
    	// Icon tile is 29x13 and the row advances 30 px; numbers sit 2 px lower to align with the
    	// icon.
    	GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.iconImage2, x, y, 29, 13, isHp ? 0 : 1);
    	offset += 30;

    	// Each drawSmallNumber return value is added as the width of the drawn number, e.g. 30 +
    	// 15 + 12 + 15 = 72 px for two 15-px numbers.
    	offset += GameCanvas.drawSmallNumber(g, value, x + offset, y + 2);
    	GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.charImage, x + offset, y + 1, 9, 10, 0);
    	offset += 12;

    	offset += GameCanvas.drawSmallNumber(g, maxValue, x + offset, y + 2);
    	return offset;
	}

	/**
	 * Skill page: one row per skill of selectedHero, labelled with name and cost, with the list
	 * scrolled so the cursor row stays visible.
	 */
	void paintSkillPage(Graphics g) {
		int os = g.getColor();

		int w = 176, h = 208;
		if (GameCanvas.screen.getWidth() > 200) { w = 200; }
		int x = GameCanvas.screen.getWidth() - w >> 1, y = GameCanvas.screen.getHeight() - h >> 1;
		GameCanvas.drawOutlineBox(g, x, y, w, h, true, false);

		int barWidth = w, barHeight = 9 + GameCanvas2.font.getHeight() + 19;
		drawTabBar(g, x, y, barWidth, barHeight);

		g.setColor(16777215);

		int n = host.getSkillCount(selectedHero);
		// Height of the list area below the tab bar, e.g. 208 - 44 = 164 px with a 16-px font,
		// which fits 164 / 16 = 10 rows.
		int n4 = h - barHeight;
		GameCanvas.screen.getWidth();
		int n6 = GameCanvas2.font.getHeight();
		int n8 = y + barHeight;
		if (n > 0) {
			// rows that fit, and the visible window of the list
			int n9 = n4 / n6;
			int n11, n13;
			// While the cursor lies within the first screenful, the list shows from row 0; after
			// that the cursor stays on the last visible row. With 10 visible rows, 14 skills and
			// cursor 12, rows 3 to 12 are drawn.
			if (this.cursor < n9) {
				n11 = 0;
				n13 = n11 + n9 < n ? n11 + n9 : n;
			}
			else {
	            n11 = this.cursor - (n9 - 1);
	            n13 = n11 + n9 < n ? n11 + n9 : n;
			}

			// First row sits 3 px below the tab bar.
			int rowY = n8 + 3;
			for (int i = n11; i < n13; i++) {
				// Column 0 of each skill slot is the skill id. Rows 0 to n-1 are read, so
				// getSkillCount must count slots packed from the front.
				int skillId = selectedHero.skillSlots[i][0];

				if (this.cursor == i) {
					// Pointer bobs 3 px every 6 ticks and is centred vertically in the row.
					g.drawImage(GameCanvas.cursorImage2, x + GameCanvas.frameTick / 6 % 2 * 3, rowY + (n6 - GameCanvas.cursorImage2.getHeight()) / 2, 0);
				}

				// Label is centred on the screen width rather than on the panel.
				String s = String.valueOf(Action2.getSkillName(skillId, host)) + " 消耗 " + Action2.getSkillCost(selectedHero.skillSlots[i][0], host);
	            GameCanvas.drawOutlinedText(g, s, GameCanvas.screen.getWidth() - GameCanvas2.font.stringWidth(s) >> 1, rowY, 16777215, 6908265);
				rowY += n6;
			}

			// Up arrow when rows are hidden above, down arrow when rows are hidden below; both bob
			// 2 px.
			if (n11 > 0) {
				GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, GameCanvas.screen.getWidth() - 14 >> 1, n8 - 6 - GameCanvas.frameTick / 6 % 2 * 2, 14, 8, 0);
			}
			if (n13 < n) {
				GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, GameCanvas.screen.getWidth() - 14 >> 1, n8 + n4 - GameCanvas.frameTick / 6 % 2 * 2, 14, 8, 1);
			}
		}
		else {
		    // Shown when getSkillCount returns zero or less.
		    String s = "无技能";
		    g.drawString(s, GameCanvas.screen.getWidth() - GameCanvas2.font.stringWidth(s) >> 1, n8 + 20, 0);
		}

		GameCanvas.drawHud(g, true, true);
		// Unlike the detail page, this page draws the side arrows on every paint.
		GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, 0 + GameCanvas.frameTick / 3 % 4, GameCanvas.screen.getHeight() - 14 >> 1, 8, 14, 0);
		GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, GameCanvas.screen.getWidth() - 8 - GameCanvas.frameTick / 3 % 4, GameCanvas.screen.getHeight() - 14 >> 1, 8, 14, 1);

		g.setColor(os);
	}

	/**
	 * Upgrade page: five fixed rows, each a label strip plus five stars for that row's level, with
	 * the available points in a bottom frame and a blinking hint at the top.
	 */
	void paintExpPage(Graphics g) {
		int os = g.getColor();

		int w = 176, h = 208;
		if (GameCanvas.screen.getWidth() > 200) { w = 200; }
		int x = GameCanvas.screen.getWidth() - w >> 1;
		int y = GameCanvas.screen.getHeight() - h >> 1;
		GameCanvas.drawOutlineBox(g, x, y, w, h, true, false);

		host.drawFrame(g, 0, GameCanvas.screen.getHeight() - GameCanvas2.font.getHeight() - 6, GameCanvas.screen.getWidth(), GameCanvas2.font.getHeight() + 6);
		String s = "当前内功经验" + String.valueOf(selectedHero.accum);
		g.drawString(s, GameCanvas.screen.getWidth() - GameCanvas2.font.stringWidth(s) >> 1, GameCanvas.screen.getHeight() - GameCanvas2.font.getHeight() - 3, 0);

		int barWidth = w, b = 9 + GameCanvas2.font.getHeight() + 19;
		drawTabBar(g, x, y, barWidth, b);

		g.setColor(16777215);

		int n = 5;
		int n5 = h - b;
		GameCanvas.screen.getWidth();
		// Rows are 40 px tall, so a 164-px list area shows 4 rows; cursor 4 scrolls to rows 1 to
		// 4.
		int n6 = 40;
		int n8 = y + b;
		if (n > 0) {
			int n9 = n5 / n6;
			int n11, n13;
			if (this.cursor < n9) {
				n11 = 0;
				n13 = n11 + n9 < n ? n11 + n9 : n;
			}
			else {
	            n11 = this.cursor - (n9 - 1);
	            n13 = n11 + n9 < n ? n11 + n9 : n;
			}

			int rowY = n8 + 3;
			for (int i = n11; i < n13; i++) {
				if (this.cursor == i) {
					g.drawImage(GameCanvas.cursorImage2, x + GameCanvas.frameTick / 6 % 2 * 3, rowY + (n6 - GameCanvas.cursorImage2.getHeight()) / 2, 0);
				}

				// Row label is the 89x20 strip at source y i * 20 in panelImages[3], centred on
				// screen.
				GraphicsUtil.drawImageRegion(g, host.panelImages[3], 0, i * 20, 89, 20, 0, (GameCanvas.screen.getWidth() - 89) / 2, rowY, 0);
				// Left edge of a 145-px-wide row centred on screen; star k is drawn at npc + 23 +
				// 21 * k.
				int npc = (GameCanvas.screen.getWidth() - 145) / 2;
				g.drawImage(GameCanvas.iconImages[7], npc, rowY + 14, 0);
				// one star per level, five levels
				for (byte star = 0; star < 5; star++) {
					// Filled while the level exceeds the star index: level 3 fills stars 0 to 2
					// and leaves 3 and 4 empty.
					if (selectedHero.statModifiers[i] > star) {
						g.drawImage(GameCanvas.iconImages[5], npc + 20 + 21 * star + 3, rowY + 8 + 14, 0);
					}
					else {
						g.drawImage(GameCanvas.iconImages[6], npc + 20 + 21 * star + 3, rowY + 8 + 14, 0);
					}
				}
				rowY += n6;
			}

			if (n11 > 0) {
				GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, GameCanvas.screen.getWidth() - 14 >> 1, n8 - 6 - GameCanvas.frameTick / 6 % 2 * 2, 14, 8, 0);
			}
			if (n13 < n) {
				GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, GameCanvas.screen.getWidth() - 14 >> 1, n8 + n5 - GameCanvas.frameTick / 6 % 2 * 2, 14, 8, 1);
			}

			// The hint is hidden when frameTick / 6 % 3 is 0 and shown for the other two values,
			// so it is visible two thirds of the time.
			if (GameCanvas.frameTick / 6 % 3 > 0)
            {
                GameCanvas.drawOutlinedText(g, "请按#键升级内功", GameCanvas.screen.getWidth() - GameCanvas2.font.stringWidth("请按#键升级内功") >> 1, 0, 16777215, 0);
            }
		}
		else {
		    String s1 = "无技能";
		    g.drawString(s1, GameCanvas.screen.getWidth() - GameCanvas2.font.stringWidth(s1) >> 1, n8 + 20, 0);
		}

		GameCanvas.drawHud(g, true, true);
		GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, 0 + GameCanvas.frameTick / 3 % 4, GameCanvas.screen.getHeight() - 14 >> 1, 8, 14, 0);
		GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, GameCanvas.screen.getWidth() - 8 - GameCanvas.frameTick / 3 % 4, GameCanvas.screen.getHeight() - 14 >> 1, 8, 14, 1);
		g.setColor(os);
	}

	/**
	 * Equipment page. The upper area has five slot frames around the sprite on the left and six
	 * stats with change arrows on the right. Below it is the bag list for the current slot's type,
	 * and there are description popups and an option menu depending on subState.
	 */
	void paintEquipPage(Graphics g) {
		int w = GameCanvas.screen.getWidth(), h = GameCanvas.screen.getHeight();
		int os = g.getColor();
		int pw = 176, ph = 208;
		// Counts paints since the last key; onKeyEquip resets it, which drives the delayed
		// descriptions below.
		idleTicks++;
		if (GameCanvas.screen.getWidth() > 200) { pw = 200; }
		int x = w - pw >> 1, y = h - ph >> 1;
		GameCanvas.drawOutlineBox(g, x, y, pw, ph, true, false);

		int barWidth = pw, barHeight = 9 + GameCanvas2.font.getHeight() + 19;
		drawTabBar(g, x, y, barWidth, barHeight);

		GameCanvas2.font.getHeight();
		// The upper area begins 1 px below the tab bar and is 80 px tall.
		int n4 = y + barHeight + 1;
		int n5 = 80;
		// Triple line separating the upper area from the bag list.
		g.setColor(9461808);
		g.drawLine(x + 3, n4 + n5 - 1, x + barWidth - 3, n4 + n5 - 1);
		g.setColor(16314528);
		g.drawLine(x + 3, n4 + n5, x + barWidth - 3, n4 + n5);
		g.setColor(5779488);
		g.drawLine(x + 3, n4 + n5 + 1, x + barWidth - 3, n4 + n5 + 1);

		// Vertical divider at screen centre minus 20, e.g. 100 on a 240-px screen; the stat column
		// starts 3 px to its right.
		int n6 = w / 2 - 20;
		g.setColor(9461808);
		g.drawLine(n6 - 1, n4, n6 - 1, n4 + n5 - 1);
		g.setColor(16314528);
		g.drawLine(n6, n4, n6, n4 + n5 - 1);
		g.setColor(5779488);
		g.drawLine(n6 + 1, n4, n6 + 1, n4 + n5 - 1);

		// slot 0 is the weapon, slots 1-4 the other equipment
		int n9 = 16;
		// Positions indexed like cursor: 0 top-left, 1 top-right against the divider, 2
		// bottom-left, 3 bottom-right, 4 centred in the left area; each is 16 px square.
		int[][] n11y = {
				{x + 3, n4}, {n6 - n9, n4},
				{x + 3, n4 + n5 - n9}, {n6 - n9, n4 + n5 - n9},
				{x + (n6 - x) / 2 - n9 / 2, n4 + n5 / 2 - n9 / 2}
			};
		// The sprite is drawn before the frames so slot icons appear over it.
		Animation.draw(skillAnim, g, x + 40, y + 115, selectedHero.frame, selectedHero.frameCounter, false);
		g.setColor(16777215);
		// 18-px highlight around the 16-px slot at cursor.
		g.drawRect(n11y[this.cursor][0] - 1, n11y[this.cursor][1] - 1, 18, 18);
		if (this.subState == 1) {
			g.drawImage(GameCanvas.cursorImage2, n11y[this.cursor][0] - 15, n11y[this.cursor][1] + 2, 0);
		}
		// The slot under the cursor uses weaponIcon, the others weaponIcon1; an empty slot shows
		// only its background.
		if (selectedHero.weapon != null && cursor == 0) {
			g.drawImage(GameCanvas.iconImages[8], n11y[0][0], n11y[0][1], 0);
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, host.weaponIcon, n11y[0][0] + 1, n11y[0][1] + 1, 14, 14, Item.iconIndex(host.itemInfo.groupIndex(selectedHero.weapon.id), host));
		}
		else if (selectedHero.weapon != null) {
			g.drawImage(GameCanvas.iconImages[8], n11y[0][0], n11y[0][1], 0);
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, host.weaponIcon1, n11y[0][0] + 1, n11y[0][1] + 1, 14, 14, Item.iconIndex(host.itemInfo.groupIndex(selectedHero.weapon.id), host));
		}
		else {
			g.drawImage(GameCanvas.iconImages[8], n11y[0][0], n11y[0][1], 0);
		}
		// Same drawing for equips[0..3] at positions 1 to 4, where b equals cursor - 1 for the
		// highlighted one.
		for (byte b = 0; b < 4; b++) {
			if (b == this.cursor - 1 && selectedHero.equips[b] != null) {
				g.drawImage(GameCanvas.iconImages[8], n11y[b + 1][0], n11y[b + 1][1], 0);
				GraphicsUtil.drawTileFrame(GameCanvas.screen, g, host.weaponIcon, n11y[b + 1][0] + 1, n11y[b + 1][1] + 1, 14, 14, Item.iconIndex(host.itemInfo.groupIndex(selectedHero.equips[b].id), host));
			}
			else if (selectedHero.equips[b] != null) {
				g.drawImage(GameCanvas.iconImages[8], n11y[b + 1][0], n11y[b + 1][1], 0);
				GraphicsUtil.drawTileFrame(GameCanvas.screen, g, host.weaponIcon1, n11y[b + 1][0] + 1, n11y[b + 1][1] + 1, 14, 14, Item.iconIndex(host.itemInfo.groupIndex(selectedHero.equips[b].id), host));
			}
			else {
				g.drawImage(GameCanvas.iconImages[8], n11y[b + 1][0], n11y[b + 1][1], 0);
			}
		}

		// Pairs of stat code and current value in row order; drawStatRow maps codes 10 and 4 to
		// the hp and mp tiles 0 and 1.
		int[][] n13y = {
			{10, selectedHero.maxHp},
			{4, selectedHero.maxMp},
			{1, selectedHero.atk},
			{2, selectedHero.spd},
			{6, selectedHero.magic},
			{7, selectedHero.crit}
		};
		// stat change if the highlighted item replaced the current one
		int[] n14y = new int[6];
		// Per-stat difference between the highlighted bag item and what the slot holds now; an
		// empty slot counts as all zeros. Example: candidate 12, current 8 gives +4, drawn as an
		// up arrow and 4. sumStats must return at most six values.
		if (this.subState == 2) {
			int slotType;
			// The weapon slot takes its type from the member's monster entry, slots 1 to 4 from
			// slotIds; onKeyEquip picks the type the same way.
			if (cursor == 0) {
				slotType = Fighter.monsters[selectedHero.kind].slotType;
			}
			else {
				slotType = selectedHero.slotIds[this.cursor - 1];
			}
			// itemCursor must be valid for this list; onKeyEquip enters subState 2 only after
			// checking the list is not empty.
			Equipment ap = (Equipment) GameCanvas.cellQueues[slotType].elementAt(this.itemCursor);
			int[] n14x = host.itemInfo.sumStats(ap, ap.id);
			Equipment ap2;
			if (this.cursor == 0) {
				ap2 = selectedHero.weapon;
			}
			else {
				ap2 = selectedHero.equips[this.cursor - 1];
			}
			// All-zero stats when the slot is empty.
			int[] n14 = new int[6];
			if (ap2 != null) {
				n14 = host.itemInfo.sumStats(ap2, ap2.id);
			}
			for (byte b = 0; b < n14x.length; b++) {
				n14y[b] = n14x[b] - n14[b];
			}
		}

		for (byte b = 0; b < n13y.length; b++) {
			// Rows are 13 px apart, so six rows take 78 of the 80 px. The arrow goes right after
			// the value and the magnitude 7 px after that.
			int n12 = n4 + 1 + b * 13;
			int n14x = n6 + 3 + drawStatRow(g, n6 + 3, n12, n13y[b][1], n13y[b][0]);

			if (n14y[b] > 0) {
				// Arrow tiles alternate between frames 0 and 1 every 3 ticks.
				GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.upArrowImage, n14x, n12, 7, 9, GameCanvas.frameTick / 3 % 2);
			}
			else if (n14y[b] < 0) {
				GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.downArrowImage, n14x, n12, 7, 9, GameCanvas.frameTick / 3 % 2);
			}

			if (n14y[b] != 0) {
				GameCanvas.drawSmallNumber(g, Math.abs(n14y[b]), n14x + 7, n12);
			}
		}

		int slotType;
		if (this.cursor == 0) {
			slotType = Fighter.monsters[selectedHero.kind].slotType;
		}
		else {
			slotType = selectedHero.slotIds[this.cursor - 1];
		}
		int itemCount = GameCanvas.cellQueues[slotType].size();
		// Gauge on the panel's right edge spans from the separator down to the panel bottom and
		// shows itemCursor out of the list size.
		host.drawGauge(g, x + pw - 12, n4 + n5 + 1, this.itemCursor, itemCount, y + ph - n4 - n5);
		// True when the current slot holds an item; it gates the slot description popup below.
		boolean hasEquip = false;
		if (this.cursor == 0 && selectedHero.weapon != null
		|| this.cursor != 0 && selectedHero.equips[this.cursor - 1] != null) {
			hasEquip = true;
		}

		int m2d = GameCanvas2.font.getHeight();

		int selectedY = 0;
		if (itemCount > 0) {
			// Visible rows: list height over font height, e.g. 56 + 208 - 101 - 80 = 83 px gives 5
			// rows at 16 px; the window follows the cursor as on the skill page.
			int rows = (y + ph - n4 - n5) / m2d;
			int first, last;
			if (this.itemCursor < rows) {
				first = 0;
				last = first + rows < itemCount ? first + rows : itemCount;
			}
			else {
				first = this.itemCursor - (rows - 1);
				last = first + rows < itemCount ? first + rows : itemCount;
			}
			int rowY = n4 + n5 + 2;
			for (int i = first; i < last; i++) {
				Equipment item = (Equipment) GameCanvas.cellQueues[slotType].elementAt(i);
				// A null entry draws nothing but still takes a row.
				if (item != null) {
					String s = host.itemInfo.getLabel(item, item.id);
					// Highlight bar stops 12 px short to leave room for the gauge; selectedY
					// records the row for placing the menu and popup, and stays 0 when the list is
					// empty.
					if (i == this.itemCursor) {
						g.setColor(12093533);
						g.fillRect(x + 3, rowY, pw - 6 - 12, m2d);
						g.setColor(16774571);
						g.drawString(s, x + 10, rowY, 0);
						selectedY = rowY;
						if (this.subState == 2) {
							g.drawImage(GameCanvas.cursorImage2, x - 5, rowY + (m2d - 12) / 2, 0);
						}
					}
					else {
						g.setColor(16777215);
						g.drawString(s, x + 10, rowY, 0);
					}
				}
				rowY += m2d;
			}
		}
		else {
			g.setColor(16777215);
			g.drawString("无装备", w - GameCanvas2.font.stringWidth("无装备") >> 1, n4 + n5 + 10, 0);
		}

		// description of the equipped item after the cursor rests on its slot
		if (this.subState == 1 && idleTicks > 30 && hasEquip) {
			// Clamped to 31 so the count stays above 30 without growing.
			idleTicks = 31;
			if (ExitMenuScreen.textLines == null) {
				String f4 = "";
				if (this.cursor == 0 && selectedHero.weapon != null) {
					f4 = host.itemInfo.describe(selectedHero.weapon, selectedHero.weapon.id);
				}
				else if (selectedHero.equips[this.cursor - 1] != null) {
					f4 = host.itemInfo.describe(selectedHero.equips[this.cursor - 1], selectedHero.equips[this.cursor - 1].id);
				}

				if (!f4.equals("")) {
					ExitMenuScreen.textLines = GraphicsUtil.wrapText(f4, w - 50, GameCanvas.screen);
				}
			}

			// Frame sits 20 px below the slot and is as tall as the wrapped lines plus 30 px.
			host.drawFrame(g, 10, n11y[this.cursor][1] + 20, w - 20, GameCanvas2.font.getHeight() * ExitMenuScreen.textLines.length + 30);

			g.setColor(12093533);
			for (byte b = 0; b < ExitMenuScreen.textLines.length; b++) {
				GraphicsUtil.drawColoredString(GameCanvas.screen, g, ExitMenuScreen.textLines[b], 25, b * GameCanvas2.font.getHeight() + n11y[this.cursor][1] + 35, 0);
			}
		}

		// The first label picks placement: the bag-item menu (openEquipOptions mode 1) goes near
		// selectedY, and the slot menu (mode 0) opens at the slot's lower-right corner.
		if (this.subState == 3) {
			int k = GameCanvas2.font.stringWidth("更换装备");
			if (this.menuItems[0].equals("替换装备")) {
				host.drawMenuList(g, this.menuItems, (w - k - 35) / 2, selectedY - GameCanvas2.font.getHeight() * 2 + 35, k + 35, GameCanvas2.font.getHeight() * 2 + 20, this.optionCursor);
			}
			else if (this.menuItems[0].equals("更换装备")) {
				host.drawMenuList(g, this.menuItems, n11y[cursor][0] + 16, n11y[cursor][1] + 16, k + 30, GameCanvas2.font.getHeight() * 2 + 10, this.optionCursor);
			}
		}

		// Bag-item description in subState 2 after 30 idle paints. It is drawn above the selected
		// row, e.g. 3 lines of 16 px make a 78-px frame whose top is selectedY - 48 - 35.
		if (GameCanvas.cellQueues[slotType].size() > 0) {
			Equipment ap = (Equipment) GameCanvas.cellQueues[slotType].elementAt(this.itemCursor);
			if (this.subState == 2 && idleTicks > 30) {
				idleTicks = 31;
				if (ExitMenuScreen.textLines == null) {
					String f4 = "";
					String f2 = host.itemInfo.describe(ap, ap.id);
					if (!f2.equals("")) {
						ExitMenuScreen.textLines = GraphicsUtil.wrapText(f2, GameCanvas.screen.getWidth() - 50, GameCanvas.screen);
					}
				}

				host.drawFrame(g, 10, selectedY - m2d * ExitMenuScreen.textLines.length - 35, w - 20, m2d * ExitMenuScreen.textLines.length + 30);

				for (byte b2 = 0; b2 < ExitMenuScreen.textLines.length; b2++) {
					GraphicsUtil.drawColoredString(GameCanvas.screen, g, ExitMenuScreen.textLines[b2], 25, b2 * m2d + selectedY - m2d * ExitMenuScreen.textLines.length - 20, 0);
				}
			}
		}

		GameCanvas.drawHud(g, true, true);
		g.setColor(os);
	}

	/**
	 * The scene is drawn first; pages 8, 9 and 10 draw their base tab and then a popup, and other
	 * values draw only the scene.
	 */
	void paintPage(Graphics g) {
		GameCanvas.drawScene(g);
		switch (pageIndex) {
			case 0 : paintDetailPage(g); break;
			case 1 : paintSkillPage(g); break;
			case 2 : paintEquipPage(g); break;
			case 3 : paintExpPage(g); break;
			case 8 : paintSkillPage(g); drawDescriptionPopup(g); break;
			case 9 : paintEquipPage(g); drawActionMenu(g); break;
			case 10 : paintExpPage(g); drawUpgradeTips(g); break;
			default : break;
		}
	}

	/**
	 * Popup three font lines plus 16 px tall, centred on screen, showing the description of the
	 * skill at cursor from textScroll onward.
	 */
	void drawDescriptionPopup(Graphics g) {
		int n = GameCanvas2.font.getHeight();
		int w = GameCanvas.screen.getWidth() - 10;
		int hx = n * 3 + 16;
		int x = GameCanvas.screen.getWidth() - w >> 1;
		int y = GameCanvas.screen.getHeight() - hx >> 1;
		int h = y - 20;
		GameCanvas.drawOutlineBox(g, x, y, w, hx, true, false);

		int os = g.getColor();
		g.setColor(16777215);

		String FV3 = "";

		// Wrapped only when null; onKeySkill clears it on opening and onKeyPopupList on closing,
		// so each opening rewraps for the current cursor.
		if (textLines == null) {
			textLines = GraphicsUtil.wrapText(Action2.getDescription(selectedHero.skillSlots[cursor][0], host), GameCanvas.screen.getWidth() - 30, GameCanvas.screen);
			textScroll = 0;
		}

		if (textScroll > 0) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, x + GameCanvas.frameTick / 4 % 2 * 2, y + (hx - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
		}
		// The right arrow stays until textScroll reaches the last line, even though three lines
		// are visible at a time.
		if (textScroll < textLines.length - 1) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, GameCanvas.screen.getWidth() - 8 - GameCanvas.frameTick / 4 % 2 * 2, y + (hx - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
		}

		// Lines that fit: (3n + 16 - 16) / n = 3, leaving no remainder h3 to centre with.
		int now2 = (hx - 16) / n;
		int h3 = (hx - 16) - (now2 * n);

		int x2 = x, y2 = y + 3;
		for (int b = 0; b < now2; b++) {
			if (textScroll + b < textLines.length) {
				GraphicsUtil.drawColoredString(GameCanvas.screen, g, textLines[textScroll + b], x2 + 15, y2 + 8 + b * n + h3 / 2, 0);
			}
		}
		g.setColor(os);

		GameCanvas.drawHud(g, true, true);
	}

	/**
	 * Menu for pendingEquip, centred above a 50-px bottom box that holds its scrolling
	 * description; pendingEquip must be set, which openEquipMenu does.
	 */
	void drawActionMenu(Graphics g) {
		int n = GameCanvas2.font.getHeight();
		// Width comes from the first label plus 40 px, and height from one row per label plus 10.
		int w = GameCanvas2.font.stringWidth(menuItems[0]) + 40;
		int hy = n * menuItems.length + 10;
		int w2 = GameCanvas.screen.getWidth() - w >> 1;
		int hy2 = 50;
		// Centres the menu in the screen height minus the bottom box.
		int y = GameCanvas.screen.getHeight() - hy2 - hy >> 1;

		host.drawMenuList(g, menuItems, w2, y, w, hy, menuCursor);

		GameCanvas.drawOutlineBox(g, 0, GameCanvas.screen.getHeight() - hy2, GameCanvas.screen.getWidth(), hy2, true, false);

		if (textLines == null) {
			textLines = GraphicsUtil.wrapText(host.itemInfo.describe(pendingEquip, pendingEquip.id), GameCanvas.screen.getWidth() - 30, GameCanvas.screen);
			textScroll = 0;
		}

		if (textScroll > 0) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, 5 + GameCanvas.frameTick / 4 % 2 * 2, GameCanvas.screen.getHeight() - hy2 + (hy2 - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
		}
		if (textScroll < textLines.length - 1) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, GameCanvas.screen.getWidth() - 3 - GameCanvas.frameTick / 4 % 2 * 2, GameCanvas.screen.getHeight() - hy2 + (hy2 - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
		}

		// The bottom box fits (50 - 10) / n lines, e.g. 2 lines with an 8-px remainder for a 16-px
		// font, and half the remainder centres them.
		int now2 = (hy2 - 10) / n;
		int h3 = (hy2 - 10) - (now2 * n);

		int x2 = 5, y2 = GameCanvas.screen.getHeight() - hy2;
		g.setColor(16777215);
		for (int b = 0; b < now2; b++) {
			if (textScroll + b < textLines.length) {
				GraphicsUtil.drawColoredString(GameCanvas.screen, g, textLines[textScroll + b], x2 + 15, y2 + 5 + b * n + h3 / 2, 0);
			}
		}
	}

	/**
	 * Same layout as drawDescriptionPopup, but the text is the upgrade tip for the row at cursor,
	 * showing that row's level.
	 */
	void drawUpgradeTips(Graphics g) {
		int n = GameCanvas2.font.getHeight();
		int w = GameCanvas.screen.getWidth() - 10;
		int hy = n * 3 + 16;
		int x = GameCanvas.screen.getWidth() - w >> 1;
		int y = GameCanvas.screen.getHeight() - hy >> 1;
		GameCanvas.drawOutlineBox(g, x, y, w, hy, true, false);

		int os = g.getColor();
		g.setColor(16777215);

		// Entries follow the row order of statModifiers, so cursor must be 0 to 4; onKeyExp wraps
		// it within that range.
		String[] q = {
			"每升一级增加20%体力上限,当前等级为" + String.valueOf(selectedHero.statModifiers[0]),
			"每升一级增加20%内力上限,当前等级为" + String.valueOf(selectedHero.statModifiers[1]),
			"每升一级增加20%攻击上限,当前等级为" + String.valueOf(selectedHero.statModifiers[2]),
			"每升一级增加20%防御上限,当前等级为" + String.valueOf(selectedHero.statModifiers[3]),
			"每升一级增加20%速度上限,当前等级为" + String.valueOf(selectedHero.statModifiers[4])
		};

		if (textLines == null) {
			int wrapWidth = GameCanvas.screen.getWidth() - 30;
			textLines = GraphicsUtil.wrapText(q[cursor], wrapWidth, GameCanvas.screen);
			textScroll = 0;
		}
		if (textScroll > 0) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, x + GameCanvas.frameTick / 4 % 2 * 2, y + (hy - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
		}
		if (textScroll < textLines.length - 1) {
			GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, GameCanvas.screen.getWidth() - 8 - GameCanvas.frameTick / 4 % 2 * 2, y + (hy - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
		}

		int now2 = (hy - 16) / n;
		int h3 = (hy - 16) - (now2 * n);

		int x2 = x, y2 = y + 3;
		for (int b = 0; b < now2; b++) {
			if (textScroll + b < textLines.length) {
				GraphicsUtil.drawColoredString(GameCanvas.screen, g, textLines[textScroll + b], x2 + 15, y2 + 8 + b * n + h3 / 2, 0);
			}
		}

		g.setColor(os);

		GameCanvas.drawHud(g, true, true);
	}

	/**
	 * Maps the stat code to its tile in iconImage2 and draws it with the value. Returns the
	 * width used: 33 px plus the number. Unlisted codes fall back to tile 0, the same as code 10.
	 */
	static int drawStatRow(Graphics g, int x, int y, int value, int code)
	{
		int width = 0;
		int tile = 0;
		// Worked case: code 6 selects tile 5; code 10 and unlisted codes both give tile 0.
		switch (code)
		{
		case 10:
			tile = 0;
			break;
		case 4:
			tile = 1;
			break;
		case 1:
			tile = 2;
			break;
		case 5:
			tile = 3;
			break;
		case 2:
			tile = 4;
			break;
		case 6:
			tile = 5;
			break;
		case 7:
			tile = 6;
			break;
		case 3:
			tile = 7;
			break;
		default:
			break;
		}
		GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.iconImage2, x, y, 29, 13, tile);
		// 33 px reserved for the 29-px tile leaves a 4-px gap before the number, which is drawn 1
		// px lower.
		width += 33;
		width += GameCanvas.drawSmallNumber(g, value, x + width, y + 1);
		return width;
	}

	/**
	 * Key handler for the detail page. Each case pairs a negative key code with a keypad constant,
	 * and these handlers share that pattern.
	 */
	void onKeyMain(int n) {
		switch (n) {
			case -7: {
				// With page focus, back returns to member focus and cursor 0; with member focus it
				// closes the dialog.
				if (focusArea == 1) {
					focusArea = 0;
					cursor = 0;
					break;
				}
				host.closeDialog();
				break;
			}
			case -6: case -5:
			case Canvas.KEY_NUM5 : {
				// With an empty or null team the key is ignored; otherwise it moves focus to the
				// pages and toggles the side arrows.
				if (host.teamMembers != null && host.teamMembers.size() != 0) {
					if (focusArea == 0) {
						focusArea = 1;
					}
					arrowsVisible = !arrowsVisible;
					break;
				}
				return;
			}
			case -4:
			case Canvas.KEY_NUM6: {
				if (focusArea == 0) {
					// Next member, wrapping: with 3 members index 2 goes to 0. The sprite is
					// reloaded for the new member.
					heroIndex++;
					if (heroIndex >= host.teamMembers.size()) { heroIndex = 0; }
					cursor = 0;
					selectedHero = (Fighter) host.teamMembers.elementAt(heroIndex);
					skillAnim = Fighter.loadSprite(selectedHero.kind, host);
					break;
				}
				if (focusArea == 1) {
					// With page focus the page advances and wraps to 0 once it reaches 3; the next
					// key then goes to that page's handler through onKeyDispatch.
					pageIndex++;
					if (pageIndex >= 3) { pageIndex = 0; }
					cursor = 0;
				}
				break;
			}
			case -3:
			case Canvas.KEY_NUM4: {
				if (focusArea == 0) {
					// Previous member, wrapping from 0 to the last index; the sprite is reloaded.
					heroIndex--;
					if (heroIndex < 0) { heroIndex = host.teamMembers.size() - 1; }
					cursor = 0;
					selectedHero = (Fighter) host.teamMembers.elementAt(heroIndex);
					skillAnim = Fighter.loadSprite(selectedHero.kind, host);
					break;
				}
				if (focusArea == 1) {
					pageIndex--;
					if (pageIndex < 0) { pageIndex = 3; }
					cursor = 0;
				}
				break;
			}
			case -1:
			case Canvas.KEY_NUM2: {
				// Up only hides the side arrows.
				if (this.arrowsVisible) {
					this.arrowsVisible = false;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Key handler for the skill page; the skill count is read on each key so the cursor wraps over
	 * the current count.
	 */
	void onKeySkill(int n) {
		int n3 = host.getSkillCount(selectedHero);
		switch (n) {
			case -7: {
				// Back returns to the detail page with member focus.
				focusArea = 0;
				pageIndex = 0;
				cursor = 0;
				break;
			}
			case -6:
			case -5:
			case Canvas.KEY_NUM5: {
				// Without skills confirm closes the dialog; otherwise page 8 opens, and the null
				// text makes the popup wrap the description for this cursor.
				if (n3 <= 0) {
					host.closeDialog();
					break;
				}
				pageIndex = 8;
				textLines = null;
				break;
			}
			case -4:
			case Canvas.KEY_NUM6: {
				// Pages wrap within 0 to 3.
				pageIndex++;
				if (pageIndex >= 4) { pageIndex = 0; }
				cursor = 0;
				break;
			}
			case -3:
			case Canvas.KEY_NUM4: {
				pageIndex--;
				if (pageIndex < 0) { pageIndex = 3; }
				cursor = 0;
				break;
			}
			case -2:
			case Canvas.KEY_NUM8: {
				if (n3 == 0) {
					break;
				}
				// Down wraps past the last skill to 0, e.g. 4 skills at cursor 3 gives 0; no
				// skills leaves the cursor alone.
				this.cursor++;
				if (this.cursor >= n3) { this.cursor = 0; }
				break;
			}
			case -1:
			case Canvas.KEY_NUM2: {
				if (n3 == 0) {
					break;
				}
				// Up wraps from 0 to the last skill.
				cursor--;
				if (cursor < 0) { cursor = n3 - 1; }
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Key handler for the upgrade page: five fixed rows, paging like the skill page, and the pound
	 * key spending points to raise the level of the row at cursor.
	 */
	void onKeyExp(int n) {
		int count = 5;
		switch (n) {
			case -7: {
				focusArea = 0;
				pageIndex = 0;
				cursor = 0;
				break;
			}
			case -6:
			case -5:
			case Canvas.KEY_NUM5: {
				if (count <= 0) {
					host.closeDialog();
					break;
				}
				// Confirm opens page 10; clearing the text makes drawUpgradeTips wrap the tip for
				// this row.
				pageIndex = 10;
				textLines = null;
				break;
			}
			case -4:
			case Canvas.KEY_NUM6: {
				pageIndex++;
				if (pageIndex >= 4) { pageIndex = 0; }
				cursor = 0;
				break;
			}
			case -3:
			case Canvas.KEY_NUM4: {
				pageIndex--;
				if (pageIndex < 0) { pageIndex = 3; }
				cursor = 0;
				break;
			}
			case -2:
			case Canvas.KEY_NUM8: {
				if (count == 0) {
					break;
				}
				cursor++;
				if (cursor >= count) { cursor = 0; }
				break;
			}
			case -1:
			case Canvas.KEY_NUM2: {
				if (count == 0) {
					break;
				}
				cursor--;
				if (cursor < 0) { cursor = count - 1; }
				break;
			}
			case Canvas.KEY_POUND: {
				// A member that is not alive gets a dialog and no upgrade.
				if (!selectedHero.alive) {
					GameCanvas.showDialog("请先复活".concat(String.valueOf(Fighter.getMonsterName(selectedHero.kind, host))), null);
					return;
				}
				// experience needed for each next level
				int[] n2 = { 10, 15, 25, 50, 75 };
				// Levels are capped at the table length 5; at the cap the key does nothing.
				if (selectedHero.statModifiers[cursor] >= n2.length) {
					break;
				}
				// The cost is indexed by the current level, so level 2 costs 25. With fewer points
				// AdRenderer.open is called and nothing changes.
				if (selectedHero.accum < n2[selectedHero.statModifiers[cursor]]) {
					AdRenderer.open();
					break;
				}
				// Example: 30 points at level 2 leaves 5 points and level 3; stats are recomputed
				// before the dialog reports the new level.
				selectedHero.accum -= n2[selectedHero.statModifiers[cursor]];
				selectedHero.statModifiers[cursor]++;
				Fighter.refreshStats(selectedHero);
				GameCanvas.showDialog(String.valueOf(Fighter.getMonsterName(selectedHero.kind, host)) + "内功等级提升为" + selectedHero.statModifiers[cursor], null);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Builds the page-9 menu for c: unequip, drop only if its category is discardable, and return.
	 * pendingEquip keeps c for confirmEquipAction.
	 */
	void openEquipMenu(Equipment c) {
		this.pendingEquip = c;
		Vector vector = new Vector();
		vector.addElement("卸下装备");
		// The discard entry is offered only when the item's group is marked discardable.
		if (Equipment.groups[host.itemInfo.groupIndex(c.id)].discardable) {
			vector.addElement("丢弃装备");
		}
		vector.addElement("返回");
		this.menuItems = new String[vector.size()];
		// menuItems gets its own array; the vector is emptied once the labels are copied.
		vector.copyInto(this.menuItems);
		vector.removeAllElements();
		// Page 9 routes keys to onKeyTextMenu and paint to drawActionMenu.
		this.pageIndex = 9;
	}

	/**
	 * Opens the page-9 menu for the item in the slot at cursor; an empty slot does nothing.
	 */
	void openSelectedEquip() {
		menuCursor = 0;
		Equipment ap;
		switch (cursor) {
			case 0: { ap = selectedHero.weapon; break; }
			default : ap = selectedHero.equips[cursor - 1]; break;
		}
		if (ap != null) {
			openEquipMenu(ap);
		}
	}

	/**
	 * Equipment page keys. Every key resets idleTicks and clears ExitMenuScreen.textLines, so any
	 * description closes and is rewrapped after another 30 paints.
	 */
	void onKeyEquip(int n) {
		this.idleTicks = 0;
		ExitMenuScreen.textLines = null;
		switch (n) {
			case -7: {
				// Back moves one step up: subState 0 leaves to the detail page, 1 returns to tab
				// focus, and 2 returns to slot choice.
				if (this.subState == 0) {
					ExitMenuScreen.textLines = null; ExitMenuScreen.scrollIndex = 0;
					focusArea = 0;
					pageIndex = 0;
					cursor = 0;
					menuItems = null;
					break;
				}
				if (this.subState == 1) {
					subState = 0;
					cursor = 0;
					break;
				}
				if (this.subState == 2) {
					subState = 1;
					itemCursor = 0;
					break;
				}
				// Back from the option menu returns to slot choice for the slot menu or to the bag
				// list for the bag-item menu, and drops the labels.
				if (this.subState == 3) {
					if (menuItems[0].equals("更换装备")) {
						subState = 1;
						optionCursor = 0;
					}
					else if (menuItems[0].equals("替换装备")) {
						subState = 2;
						optionCursor = 0;
					}
					menuItems = null;
				}
				break;
			}
			case -6: case -5: case Canvas.KEY_NUM5: {
				ExitMenuScreen.textLines = null; ExitMenuScreen.scrollIndex = 0;
				// Confirm at tab focus starts slot choice at the weapon slot.
				if (this.subState == 0) {
					subState = 1;
					cursor = 0;
					break;
				}
				if (this.subState == 1) {
					Equipment ap;
					if (cursor == 0) { ap = selectedHero.weapon; }
					else { ap = selectedHero.equips[cursor - 1]; }
					// An empty slot goes straight to its bag list, but only when that list has
					// items; otherwise the key does nothing.
					if (ap == null) {
						int slotType;
						if (cursor == 0) {
							slotType = Fighter.monsters[selectedHero.kind].slotType;
						}
						else {
							slotType = selectedHero.slotIds[cursor - 1];
						}
						if (GameCanvas.cellQueues[slotType].size() > 0) {
							subState = 2;
							itemCursor = 0;
						}
						break;
					}
					// A filled slot opens the mode-0 option menu.
					openEquipOptions(ap, 0);
					break;
				}
				if (this.subState == 2) {
					int slotType;
					if (cursor == 0) {
						slotType = Fighter.monsters[selectedHero.kind].slotType;
					}
					else {
						slotType = selectedHero.slotIds[cursor - 1];
					}
					// In the bag list, confirm opens the mode-1 option menu for the highlighted
					// item.
					openEquipOptions((Equipment) GameCanvas.cellQueues[slotType].elementAt(this.itemCursor), 1);
					break;
				}
				if (this.subState == 3) {
					if (menuItems[this.optionCursor].equals("更换装备")) {
						int slotType;
						if (cursor == 0) {
							slotType = Fighter.monsters[selectedHero.kind].slotType;
						}
						else {
							slotType = selectedHero.slotIds[cursor - 1];
						}
						// Change goes to the bag list if it has items, or shows a dialog
						// otherwise.
						if (GameCanvas.cellQueues[slotType].size() > 0) {
							this.subState = 2;
							this.optionCursor = 0;
							break;
						}
						GameCanvas.showDialog("没有装备可以更换", null);
						break;
					}
					if (menuItems[this.optionCursor].equals("卸下装备")) {
						Equipment ap;
						if (cursor == 0) { ap = selectedHero.weapon; }
						else { ap = selectedHero.equips[cursor - 1]; }
						// first press asks for confirmation, the confirmed flag brings us back here
						if (!GameCanvas.autoBattle) {
							GameCanvas.enterMessage("是否确定卸下 " + host.itemInfo.getLabel(ap, ap.id) + " ?");
							break;
						}
						GameCanvas.autoBattle = false;
						int n6 = host.itemInfo.groupIndex(ap.id);
						if (cursor == 0) {
							selectedHero.weapon = null;
						}
						else {
							selectedHero.equips[cursor - 1] = null;
						}
						subState = 2;
						Fighter.refreshStats(selectedHero);
						// The removed item returns to the bag list of its own group, and the page
						// moves to subState 2.
						GameCanvas.getSlotList(n6).addElement(ap);
						GameCanvas.showDialog("已经卸下放回行囊", null);
						break;
					}
					if (menuItems[optionCursor].equals("替换装备")) {
						int slotType;
						if (cursor == 0) {
							slotType = Fighter.monsters[selectedHero.kind].slotType;
						}
						else {
							slotType = selectedHero.slotIds[cursor - 1];
						}

						Equipment c = (Equipment) GameCanvas.cellQueues[slotType].elementAt(this.itemCursor);
						// Items with zero or less durability are refused with a dialog.
						if (c.durability <= 0) {
							GameCanvas.showDialog("装备已经损坏", null);
							return;
						}
						int n6 = host.itemInfo.groupIndex(c.id);
						Equipment ap;
						if (cursor == 0) { ap = selectedHero.weapon; }
						else { ap = selectedHero.equips[cursor - 1]; }
						String f3 = "是否确定 为 " + host.describeCard(selectedHero, true) + " 装备 " + host.itemInfo.getLabel(c, c.id) + " ?";
						if (ap != null) {
							// Adds a note to the confirmation when the slot already holds an item.
							f3 = String.valueOf(f3).concat(" 将替换原先已有装备");
						}
						if (!GameCanvas.autoBattle) { GameCanvas.enterMessage(f3); break; }
						GameCanvas.autoBattle = false;
						// After equipping, the page stays in the bag list if the list indexed by
						// the item's group index still has items, otherwise it returns to slot
						// choice; itemCursor goes to 0 either way.
						host.equipItem(selectedHero, c);
						if (GameCanvas.cellQueues[n6].size() > 0) {
							this.itemCursor = 0;
							this.subState = 2;
						}
						else {
							this.itemCursor = 0;
							this.subState = 1;
						}
						GameCanvas.showDialog("已经装备完毕", null);
						break;
					}
					if (menuItems[this.optionCursor].equals("丢弃装备")) {
						int slotType;
						if (cursor == 0) {
							slotType = Fighter.monsters[selectedHero.kind].slotType;
						}
						else {
							slotType = selectedHero.slotIds[cursor - 1];
						}
						Equipment c = (Equipment) GameCanvas.cellQueues[slotType].elementAt(this.itemCursor);
						if (!GameCanvas.autoBattle) {
							GameCanvas.enterMessage("是否确定丢弃 " + host.itemInfo.getLabel(c, c.id) + " ?");
							break;
						}
						GameCanvas.autoBattle = false;
						// Discard removes the highlighted entry from the bag list, then stays in
						// the list or returns to slot choice by the remaining size.
						GameCanvas.cellQueues[slotType].removeElementAt(this.itemCursor);
						if (GameCanvas.cellQueues[slotType].size() > 0) { this.itemCursor = 0; this.subState = 2; }
						else { this.itemCursor = 0; this.subState = 1; }
						Fighter.refreshStats(selectedHero);
						GameCanvas.showDialog("已经丢弃", null);
					}
				}
				break;
			}
			case -4 : case -2 :
			case Canvas.KEY_NUM6 : case Canvas.KEY_NUM8 : {
				// Right and down share this case. At tab focus the page advances and wraps to 0
				// once it reaches 5.
				if (this.subState == 0) {
					ExitMenuScreen.textLines = null; ExitMenuScreen.scrollIndex = 0;
					pageIndex++;
					if (pageIndex >= 5) { pageIndex = 0; }
					cursor = 0;
					break;
				}
				if (this.subState == 1) {
					// Slot choice cycles through the five slots 0 to 4.
					cursor++;
					if (cursor >= 5) { cursor = 0; }
					break;
				}
				if (this.subState == 2) {
					int slotType;
					if (cursor == 0) {
						slotType = Fighter.monsters[selectedHero.kind].slotType;
					}
					else {
						slotType = selectedHero.slotIds[cursor - 1];
					}
					if (GameCanvas.cellQueues[slotType].size() > 0) {
						// Bag-list cursor wraps over the list size; an empty list leaves it alone.
						this.itemCursor++;
						if (this.itemCursor >= GameCanvas.cellQueues[slotType].size()) { this.itemCursor = 0; }
					}
					break;
				}
				if (this.subState == 3) {
					// Option cursor wraps over the menu labels.
					this.optionCursor++;
					if (this.optionCursor >= this.menuItems.length) { this.optionCursor = 0; }
				}
				break;
			}
			case -3 : case -1 :
			case Canvas.KEY_NUM2 : case Canvas.KEY_NUM4 : {
				// Left and up share this case. At tab focus the page steps back and wraps from 0
				// to 4.
				if (this.subState == 0) {
					ExitMenuScreen.textLines = null; ExitMenuScreen.scrollIndex = 0;
					pageIndex--;
					if (pageIndex < 0) { pageIndex = 4; }
					cursor = 0;
					break;
				}
				if (this.subState == 1) {
					cursor--;
					if (cursor < 0) { cursor = 4; }
					break;
				}
				if (this.subState == 2) {
					int slotType;
					if (cursor == 0) {
						slotType = Fighter.monsters[selectedHero.kind].slotType;
					}
					else {
						slotType = selectedHero.slotIds[cursor - 1];
					}
					if (GameCanvas.cellQueues[slotType].size() > 0) {
						this.itemCursor--;
						if (this.itemCursor < 0) { this.itemCursor = GameCanvas.cellQueues[slotType].size() - 1; }
					}
					break;
				}
				if (this.subState == 3) {
					this.optionCursor--;
					if (this.optionCursor < 0) { this.optionCursor = this.menuItems.length - 1; }
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Enters subState 3 with option 0 and builds the labels: mode 0 for an equipped slot, mode 1
	 * for a bag item. onKeyEquip acts on the chosen label, and paintEquipPage places the menu by
	 * the first one.
	 */
	private void openEquipOptions(Equipment c, int n) {
		this.optionCursor = 0;
		this.subState = 3;

		Vector vector = new Vector();
		if (n == 0) {
			vector.addElement("更换装备");
			vector.addElement("卸下装备");
		}
		if (n == 1) {
			vector.addElement("替换装备");
			vector.addElement("丢弃装备");
		}
		this.menuItems = new String[vector.size()];
		vector.copyInto(this.menuItems);
		vector.removeAllElements();
	}

	/**
	 * Uses the same page numbers as paintPage; pages 8 and 10 share the popup handler and other
	 * values ignore keys.
	 */
	void onKeyDispatch(int n) {
		switch (pageIndex) {
			case 0: onKeyMain(n); break;
			case 1: onKeySkill(n); break;
			case 2: onKeyEquip(n); break;
			case 3: onKeyExp(n); break;
			case 8:
			case 10: onKeyPopupList(n); break;
			case 9: onKeyTextMenu(n); break;
			default: break;
		}
	}

	/**
	 * Returns to the equipment page and drops the menu, its item and the wrapped text so the next
	 * popup rebuilds.
	 */
	void closeSubMenu() {
		menuItems = null;
		pendingEquip = null;
		textLines = null;
		pageIndex = 2;
	}

	/**
	 * Back or confirm closes the popup to the page it covers (8 to 1, 10 to 3). Left and right
	 * scroll one line with wrap, e.g. 4 lines at 3 goes to 0; textLines must already have been
	 * built by a paint.
	 */
	void onKeyPopupList(int n) {
		switch (n) {
			case -7 : case -6 : case -5 : case Canvas.KEY_NUM5 : {
				if (pageIndex == 8) {
					pageIndex = 1;
				}
				else if (pageIndex == 10) {
					pageIndex = 3;
				}
				textLines = null;
				break;
			}
			case -4 : case Canvas.KEY_NUM6 : {
				textScroll++;
				if (textScroll >= textLines.length) { textScroll = 0; }
				break;
			}
			case -3 : case Canvas.KEY_NUM4 : {
				textScroll--;
				if (textScroll < 0) { textScroll = textLines.length - 1; }
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Back closes the menu and confirm runs the label under menuCursor. Left and right scroll the
	 * description, and up and down move through the labels with wrap.
	 */
	void onKeyTextMenu(int n) {
		switch (n) {
			case -7:
				closeSubMenu();
				break;
			case -6 : case -5 : case Canvas.KEY_NUM5 :
				confirmEquipAction();
				break;
			case -4 : case Canvas.KEY_NUM6 : {
				textScroll++;
				if (textScroll >= textLines.length) { textScroll = 0; }
				break;
			}
			case -3 : case Canvas.KEY_NUM4 : {
				textScroll--;
				if (textScroll < 0) { textScroll = textLines.length - 1; }
				break;
			}
			case -2 : case Canvas.KEY_NUM8 : {
				menuCursor++;
				if (menuCursor >= menuItems.length) { menuCursor = 0; }
				break;
			}
			case -1 : case Canvas.KEY_NUM2 : {
				menuCursor--;
				if (menuCursor < 0) { menuCursor = menuItems.length - 1; }
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Acts on the label at menuCursor for pendingEquip; unequip and discard use the two-pass
	 * autoBattle confirmation, doing nothing but showing the message while the flag is false.
	 */
	void confirmEquipAction() {
		String s = menuItems[this.menuCursor];
		if (s.equals("返回")) {
			closeSubMenu();
		}
		else if (s.equals("卸下装备")) {
			if (!GameCanvas.autoBattle) {
				GameCanvas.enterMessage("是否确定卸下 " + host.itemInfo.getLabel(pendingEquip, pendingEquip.id) + " ?");
			}
			else {
				GameCanvas.autoBattle = false;
				int n6 = host.itemInfo.groupIndex(pendingEquip.id);
				// Weapons clear the weapon slot; other items clear the equips entry that
				// indexOfSlot finds for the item's group.
				if (Equipment.isWeapon(pendingEquip.id, host)) {
					selectedHero.weapon = null;
				}
				else {
					int slot = Fighter.indexOfSlot(selectedHero, n6);
					selectedHero.equips[slot] = null;
				}
				Fighter.refreshStats(selectedHero);
				// Unequip puts the item back into its group's bag list before closing the menu.
				GameCanvas.getSlotList(host.itemInfo.groupIndex(pendingEquip.id)).addElement(pendingEquip);
				closeSubMenu();
				GameCanvas.showDialog("已经卸下放回行囊", null);
			}
		}
		else if (s.equals("丢弃装备")) {
			if (!GameCanvas.autoBattle) {
				GameCanvas.enterMessage("是否确定丢弃 " + host.itemInfo.getLabel(pendingEquip, pendingEquip.id) + " ?");
			}
			else {
				GameCanvas.autoBattle = false;
				int n6 = host.itemInfo.groupIndex(pendingEquip.id);
				if (Equipment.isWeapon(pendingEquip.id, host)) {
					selectedHero.weapon = null;
				}
				else {
					int slot = Fighter.indexOfSlot(selectedHero, n6);
					selectedHero.equips[slot] = null;
				}
				// Discard clears the slot and recomputes stats, but does not add the item to any
				// bag list.
				Fighter.refreshStats(selectedHero);
				closeSubMenu();
				GameCanvas.showDialog("已经丢弃", null);
			}
		}
	}
}
