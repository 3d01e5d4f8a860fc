/*
 * Drives a multi-step forging menu on a MIDP canvas: the player picks a category, then an item
 * from the matching inventory list, then one of the material items that fit that item's group,
 * confirms, and after a timed animation the item may gain that material. The static state field
 * chooses which handle*Key method receives input and which render* method draws, and the key
 * handlers move it forward or back. Lists flow from GameCanvas.getSlotList into recipes,
 * recipeNames and materials, and the three index fields point into them. The host calls handleKey,
 * update and render; only update leaves the forging state, after 51 ticks, by calling
 * finishForging, which rebuilds the recipe list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ForgeMenu {
    /**
     * Lazily created singleton; clearInstance drops it so the next getInstance builds a fresh
     * object.
     */
    private static ForgeMenu instance;
    /**
     * Shared by every instance and not reset by the constructor or clearInstance, so the value it
     * holds carries over to the next instance.
     */
    public static int state;
    public static final int STATE_MENU = 1;
    public static final int STATE_RECIPE_LIST = 2;
    public static final int STATE_GEM_SELECT = 3;
    public static final int STATE_DETAIL = 4;
    public static final int STATE_FORGING = 5;
    public static final int STATE_UNUSED = 6;
    public static final int STATE_DESCRIPTION = 7;
    
    /**
     * Index into recipes and recipeNames, which are filled in the same order by selectCategory, so
     * one index serves both.
     */
    public int selectedIndex;
    String[] categories;
    Vector recipes;
    String[] recipeNames;
    String upperInfo, lowerInfo;
    String[] upperLines, lowerLines;
    Item selectedRecipe;
    int materialId;
    static GameCanvas game;
    int materialIndex;
    /**
     * Index into categories; it is kept when backing out of the recipe list, so the menu reopens
     * on the same entry.
     */
    int categoryIndex;
    int[] slotIdsA;
    int[] slotIdsB;
    int[] slotIdsC;
    /**
     * Filled by loadMaterials with the player's items whose id matches the selected item's pair;
     * forge removes the entry it consumes.
     */
    Vector materials;
    /**
     * Written by forge and read by finishForging once the animation ends.
     */
    boolean success;
    Animation animation;
    /**
     * Counts update calls while forging; update resets it to 0 after it passes 50.
     */
    int animTimer;
    boolean animating;
    
    private ForgeMenu() {
        this.categories = new String[]{
            "\u5927\u5200", "\u957f\u5251", "\u97ad\u5b50",
            "\u9774\u5b50", "\u8863\u670d", "\u9879\u94fe",
            "\u5934\u76d4", "\u953b\u9020\u8be6\u89e3"
        };
        
        this.init();
    }
    
    /**
     * Only the first non-null GameCanvas passed in is stored, and clearInstance leaves it in
     * place, so later calls reuse that canvas.
     */
    public static ForgeMenu getInstance(final GameCanvas game) {
        if (ForgeMenu.instance == null) {
            ForgeMenu.instance = new ForgeMenu();
        }
        if (ForgeMenu.game == null) {
            ForgeMenu.game = game;
        }
        return ForgeMenu.instance;
    }
    
    /**
     * Input is routed by the static state; state 3 goes to handleGemSelectKey, 4 to
     * handleDetailKey and 7 to handleDescriptionKey. State 5 has no case, so keys are ignored while
     * the forging animation runs and update() alone moves it on.
     */
    public void handleKey(final int keyCode) {
        switch (ForgeMenu.state) {
            case STATE_MENU: {
                this.handleCategoryKey(keyCode);
                break;
            }
            case STATE_RECIPE_LIST: {
                this.handleRecipeKey(keyCode);
                break;
            }
            case STATE_GEM_SELECT: {
                this.handleGemSelectKey(keyCode);
                break;
            }
            case STATE_DETAIL: {
                this.handleDetailKey(keyCode);
                break;
            }
            case STATE_DESCRIPTION: {
                this.handleDescriptionKey(keyCode);
                break;
            }
        }
    }
    
    /**
     * Confirm and -7 both return to the category menu. Scrolling stops at the first and last
     * wrapped line instead of wrapping, so scrollIndex stays in 0..textLines.length-1.
     */
    public void handleDescriptionKey(final int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53: {
                ForgeMenu.state = STATE_MENU;
                break;
            }
            case -2:
            case 56: {
                if (ExitMenuScreen.scrollIndex < ExitMenuScreen.textLines.length - 1) {
                    ++ExitMenuScreen.scrollIndex;
                }
                break;
            }
            case -1:
            case 50: {
                if (ExitMenuScreen.scrollIndex > 0) {
                    --ExitMenuScreen.scrollIndex;
                }
                break;
            }
        }
    }
    
    /**
     * Up and down wrap around the materials list; loadMaterials only enters this state with at
     * least one entry, so size()-1 is never negative here.
     */
    public void handleGemSelectKey(final int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53: {
                this.prepareDetail();
                break;
            }
            case -1:
            case 50: {
                --this.materialIndex;
                if (this.materialIndex < 0) {
                    this.materialIndex = this.materials.size() - 1;
                }
                break;
            }
            case -2:
            case 56: {
                ++this.materialIndex;
                if (this.materialIndex > this.materials.size() - 1) {
                    this.materialIndex = 0;
                }
                break;
            }
            // Back drops the chosen item and the material list; the recipe list and selectedIndex
            // stay, so the list reopens on the same row.
            case -7: {
                ForgeMenu.state = STATE_RECIPE_LIST;
                this.selectedRecipe = null;
                this.materials.removeAllElements();
                break;
            }
        }
    }
    
    /**
     * -1 and 50 (Canvas KEY_NUM2) move up and -2 and 56 (KEY_NUM8) move down, wrapping at both
     * ends; confirm passes the highlighted label to selectCategory.
     */
    public void handleCategoryKey(final int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53: {
                this.selectCategory(this.categories[this.categoryIndex]);
                break;
            }
            case -1:
            case 50: {
                --this.categoryIndex;
                if (this.categoryIndex < 0) {
                    this.categoryIndex = this.categories.length - 1;
                }
                break;
            }
            case -2:
            case 56: {
                ++this.categoryIndex;
                if (this.categoryIndex > this.categories.length - 1) {
                    this.categoryIndex = 0;
                }
                break;
            }
            // Leaving the menu pops the script state, drops the singleton and resumes the game;
            // state itself is not changed here.
            case -7: {
                GameCanvas.popScriptState();
                clearInstance();
                ForgeMenu.game.resumeGame();
                break;
            }
        }
    }
    
    public void handleRecipeKey(final int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53: {
                // materialIndex is reset after loadMaterials, which does not read it, so the
                // material list opens on its first row whether or not the state changed.
                GameCanvas.fadeIn = 1;
                this.loadMaterials();
                this.materialIndex = 0;
                break;
            }
            case -1:
            case 50: {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.recipeNames.length - 1;
                }
                break;
            }
            case -2:
            case 56: {
                ++this.selectedIndex;
                if (this.selectedIndex > this.recipeNames.length - 1) {
                    this.selectedIndex = 0;
                }
                break;
            }
            case -7: {
                // Dropping both lists before System.gc lets them be collected; selectCategory
                // rebuilds them on the next pick.
                this.selectedIndex = 0;
                ForgeMenu.state = STATE_MENU;
                this.recipes = null;
                this.recipeNames = null;
                System.gc();
                break;
            }
        }
    }
    
    public void handleDetailKey(final int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53: {
                this.forge();
                break;
            }
            // Clearing upperLines and lowerLines along with the text makes renderDetail wrap fresh
            // text after the next prepareDetail.
            case -7: {
                ForgeMenu.state = STATE_GEM_SELECT;
                this.upperInfo = null;
                this.lowerInfo = null;
                this.upperLines = null;
                this.lowerLines = null;
                this.slotIdsA = null;
                this.slotIdsB = null;
                this.slotIdsC = null;
                break;
            }
        }
    }
    
    /**
     * Maps each category label to a slot list: first to 2, second to 0, third to 3, fourth to 6,
     * fifth to 7, sixth to 8 and seventh to 5; the eighth opens the description instead. On an
     * empty list a dialog is shown and state is left as it was.
     */
    public void selectCategory(final String text) {
        String categoryName = null;
        this.recipes = null;
        if (text.equals("\u5927\u5200")) {
            this.recipes = GameCanvas.getSlotList(2);
            for (int i = 0; i < this.recipes.size(); ++i) {
                final Item item = (Item)this.recipes.elementAt(i);
                ForgeMenu.game.itemInfo.getLabel((Equipment)item, item.id);
            }
            this.recipeNames = new String[this.recipes.size()];
            categoryName = "\u5927\u5200";
        }
        else if (text.equals("\u957f\u5251")) {
            this.recipes = GameCanvas.getSlotList(0);
            this.recipeNames = new String[this.recipes.size()];
            categoryName = "\u957f\u5251";
        }
        else if (text.equals("\u97ad\u5b50")) {
            this.recipes = GameCanvas.getSlotList(3);
            this.recipeNames = new String[this.recipes.size()];
            categoryName = "\u97ad\u5b50";
        }
        else if (text.equals("\u9774\u5b50")) {
            this.recipes = GameCanvas.getSlotList(6);
            this.recipeNames = new String[this.recipes.size()];
            categoryName = "\u9774\u5b50";
        }
        else if (text.equals("\u8863\u670d")) {
            this.recipes = GameCanvas.getSlotList(7);
            this.recipeNames = new String[this.recipes.size()];
            categoryName = "\u8863\u670d";
        }
        else if (text.equals("\u9879\u94fe")) {
            this.recipes = GameCanvas.getSlotList(8);
            this.recipeNames = new String[this.recipes.size()];
            categoryName = "\u9879\u94fe";
        }
        else if (text.equals("\u5934\u76d4")) {
            this.recipes = GameCanvas.getSlotList(5);
            this.recipeNames = new String[this.recipes.size()];
            categoryName = "\u5934\u76d4";
        }
        else if (text.equals("\u953b\u9020\u8be6\u89e3")) {
            this.showDescription();
            return;
        }
        if (this.recipes.size() <= 0) {
            // The message is built as a fixed prefix, the category label and a fixed suffix.
            GameCanvas.showDialog(String.valueOf(String.valueOf(new StringBuffer("\u6ca1\u6709").append(categoryName).append("\u53ef\u4ee5\u953b\u9020!"))), null);
            return;
        }
        String name = null;
        // Each name comes from getLabel on the item itself rather than its bare id, so the list
        // text is rebuilt from the item's current contents on every call, including the one made
        // by finishForging.
        for (int j = 0; j < this.recipeNames.length; ++j) {
            final Item recipe = (Item)this.recipes.elementAt(j);
            name = ForgeMenu.game.itemInfo.getLabel((Equipment)recipe, recipe.id);
            this.recipeNames[j] = name;
            name = null;
        }
        // Selection always restarts at the top row because the list may have changed length.
        this.selectedIndex = 0;
        ForgeMenu.state = STATE_RECIPE_LIST;
    }
    
    public void showDescription() {
        // Wrapped to the screen width minus 60; the lines are kept in ExitMenuScreen.textLines,
        // which handleDescriptionKey scrolls and renderDescription draws.
        ExitMenuScreen.textLines = GraphicsUtil.wrapText("#\u7384\u94c1\u77f3/\u53ef\u4ee5\u7528\u6765\u953b\u9020\u6b66\u5668\uff0c\u589e\u52a0\u52a0\u653b\u51fb&#\u795e\u884c\u77f3/\u53ef\u4ee5\u7528\u6765\u953b\u9020\u9774\u5b50\uff0c\u589e\u52a0\u52a0\u901f\u5ea6&#\u78d0\u9f99\u77f3/\u53ef\u4ee5\u7528\u6765\u953b\u9020\u8863\u670d\uff0c\u589e\u52a0\u52a0\u9632\u5fa1&#\u5149\u8292\u77f3/\u53ef\u4ee5\u7528\u6765\u953b\u9020\u9879\u94fe\uff0c\u589e\u52a0\u6c14\u8840\u4e0a\u9650&#\u6c47\u7075\u77f3/\u53ef\u4ee5\u7528\u6765\u953b\u9020\u5934\u76d4\uff0c\u589e\u52a0\u5185\u529b\u4e0a\u9650", GameCanvas.screen.getWidth() - 60, GameCanvas.screen);
        ExitMenuScreen.scrollIndex = 0;
        ForgeMenu.state = STATE_DESCRIPTION;
    }
    
    /**
     * Picks the recipe at selectedIndex, finds its group with groupIndex and collects the matching
     * items from slot list 1. For example, an item in group 6 keeps only entries with id 101 or
     * 106, and groups 0, 2 and 3 share 100 and 105. A group not listed leaves both ids at 0.
     */
    public void loadMaterials() {
        this.selectedRecipe = (Item)this.recipes.elementAt(this.selectedIndex);
        final int itemType = ForgeMenu.game.itemInfo.groupIndex(this.selectedRecipe.id);
        final Vector slotList = GameCanvas.getSlotList(1);
        final int size = slotList.size();
        // the two gem ids that fit this item type
        final int[] gemIds = { 0, 0 };
        if (itemType == 0 || itemType == 2 || itemType == 3) {
            gemIds[0] = 100;
            gemIds[1] = 105;
        }
        else if (itemType == 6) {
            gemIds[0] = 101;
            gemIds[1] = 106;
        }
        else if (itemType == 7) {
            gemIds[0] = 102;
            gemIds[1] = 107;
        }
        else if (itemType == 8) {
            gemIds[0] = 103;
            gemIds[1] = 108;
        }
        else if (itemType == 5) {
            gemIds[0] = 104;
            gemIds[1] = 109;
        }
        // The same Vector is reused across selections, so it is emptied before it is refilled.
        if (this.materials == null) {
            this.materials = new Vector();
        }
        else {
            this.materials.removeAllElements();
        }
        for (int i = 0; i < size; ++i) {
            final Item item = (Item)slotList.elementAt(i);
            if (item.id == gemIds[0] || item.id == gemIds[1]) {
                this.materials.addElement(item);
            }
        }
        // Each successful forge appends one entry to members, so once its size equals
        // getMaxEnhance for this id the item cannot take more; the dialog is shown and the state
        // stays on the recipe list.
        if (this.selectedRecipe.members.size() == ForgeMenu.game.itemInfo.getMaxEnhance(this.selectedRecipe.id)) {
            GameCanvas.showDialog("\u5df2\u7ecf\u5230\u6700\u9ad8\u953b\u9020\u4e0a\u9650\uff0c\u65e0\u6cd5\u7ee7\u7eed\u953b\u9020", null);
            return;
        }
        if (this.materials.size() == 0) {
            GameCanvas.showDialog("\u6ca1\u6709\u5b9d\u77f3", null);
            return;
        }
        // Only reached when the item is below its cap and at least one material matched.
        ForgeMenu.state = STATE_GEM_SELECT;
    }
    
    public void prepareDetail() {
        this.upperInfo = "";
        this.lowerInfo = "";
        // A previous forge removes an entry from materials, which can leave materialIndex one past
        // the end; it falls back to the first entry.
        if (this.materialIndex >= this.materials.size()) {
            this.materialIndex = 0;
        }
        this.materialId = ((Item)this.materials.elementAt(this.materialIndex)).id;
        // Reads as the material name followed by "(1/n)", where n is how many of that id the
        // player holds; with 3 owned it ends in "(1/3)".
        this.lowerInfo = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(ForgeMenu.game.itemInfo.getName(this.materialId)))).append("(").append(1).append("/").append(this.countOwned(this.materialId)).append(")")));
        // Reads as the item name followed by "(owned/limit)", with the limit taken as
        // getLimitValue divided by 60 in integer division, so 150 gives 2.
        this.upperInfo = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(ForgeMenu.game.itemInfo.getName(this.selectedRecipe.id)))).append("(").append(this.countOwned(this.selectedRecipe.id)).append("/").append(Item.getLimitValue(this.selectedRecipe.id, ForgeMenu.game) / 60).append(")")));
        ForgeMenu.state = STATE_DETAIL;
    }
    
    public void forge() {
        // succeeds in 80% of tries, and always while delayTicks is positive
        if (GraphicsUtil.nextRandomInt(GameCanvas.random, 100) < 80 || ForgeMenu.game.delayTicks > 0) {
            // The chosen material is appended to the item's members, which is the count
            // loadMaterials compares against getMaxEnhance.
            this.selectedRecipe.members.addElement(this.materials.elementAt(this.materialIndex));
            this.startForging();
            this.success = true;
        }
        else {
            this.startForging();
            this.success = false;
        }
        // Both outcomes pass the chosen material to updateEffect and then remove it from
        // materials, so a failed try also uses it up from this list.
        ForgeMenu.game.updateEffect((Item)this.materials.elementAt(this.materialIndex));
        this.materials.removeElementAt(this.materialIndex);
    }
    
    /**
     * Loads a fresh animation on each call; finishForging releases it, so starting and finishing
     * come in pairs.
     */
    public void startForging() {
        this.animTimer = 0;
        this.animating = false;
        this.animation = new Animation("/dz/tiejiang.ani");
        ForgeMenu.state = STATE_FORGING;
    }
    
    /**
     * Searches only the slot list for the id's own group and counts entries with an equal id;
     * returns 0 when none match.
     */
    public int countOwned(final int itemId) {
        final Vector slotList = GameCanvas.getSlotList(ForgeMenu.game.itemInfo.groupIndex(itemId));
        int count = 0;
        for (int i = 0; i < slotList.size(); ++i) {
            if (((Item)slotList.elementAt(i)).id == itemId) {
                ++count;
            }
        }
        return count;
    }
    
    public void update() {
        switch (ForgeMenu.state) {
            case STATE_FORGING: {
                ++this.animTimer;
                // The check runs after the increment, so finishForging fires on the 51st update
                // call after startForging.
                if (this.animTimer > 50) {
                    this.animTimer = 0;
                    this.finishForging();
                }
                break;
            }
        }
    }
    
    public void finishForging() {
        // Rebuilding the list first refreshes the names, which now show the result of the forge,
        // and moves the state to the recipe list when that list is not empty; selectedRecipe is
        // still set here because reset runs last.
        this.selectCategory(this.categories[this.categoryIndex]);
        if (this.animation != null) {
            Animation.release(this.animation);
            this.animation = null;
        }
        if (this.success) {
            GameCanvas.showDialog("\u953b\u9020\u6210\u529f\uff01", null);
            // Success shows two dialogs in order: the fixed success text, then a prefix joined
            // with the item's updated label.
            GameCanvas.showDialog("\u83b7\u5f97 ".concat(String.valueOf(String.valueOf(ForgeMenu.game.itemInfo.getLabel((Equipment)this.selectedRecipe, this.selectedRecipe.id)))), null);
        }
        else {
            GameCanvas.showDialog("\u953b\u9020\u5931\u8d25\uff01", null);
        }
        this.reset();
    }
    
    /**
     * Clears the selection and the cached detail text so the next pass through prepareDetail and
     * renderDetail starts from nothing; materials is kept.
     */
    public void reset() {
        this.selectedRecipe = null;
        this.upperInfo = null;
        this.lowerInfo = null;
        this.upperLines = null;
        this.lowerLines = null;
        this.slotIdsA = null;
        this.slotIdsB = null;
        this.slotIdsC = null;
    }
    
    /**
     * Dispatch mirrors handleKey, with one addition: state 5 draws the forging animation. State 6
     * has no case and draws nothing.
     */
    public void render(final Graphics g) {
        switch (ForgeMenu.state) {
            case STATE_MENU: {
                this.renderMenu(g);
                break;
            }
            case STATE_RECIPE_LIST: {
                this.renderRecipeList(g);
                break;
            }
            case STATE_GEM_SELECT: {
                this.renderGemSelect(g);
                break;
            }
            case STATE_DETAIL: {
                this.renderDetail(g);
                break;
            }
            case STATE_FORGING: {
                this.renderForging(g);
                break;
            }
            case STATE_DESCRIPTION: {
                this.renderDescription(g);
                break;
            }
        }
    }
    
    public void renderDescription(final Graphics graphics) {
        final int color = graphics.getColor();
        final int height = GameCanvas2.font.getHeight();
        final int headerHeight = 10 + GameCanvas2.font.getHeight();
        GameCanvas.drawOutlineBox(graphics, 0, 0, GameCanvas.screen.getWidth(), headerHeight, true, false);
        graphics.setColor(255, 255, 255);
        final String s;
        GameCanvas.drawOutlinedText(graphics, s = "\u953b\u9020\u8be6\u89e3", (GameCanvas.screen.getWidth() - GameCanvas2.font.stringWidth(s)) / 2, (headerHeight - height) / 2, 16777215, 6908265);
        // The text box takes two thirds of the screen height and sits two thirds of the way down
        // the free space; on a 208-pixel-high screen that is 138 pixels high starting at y 46.
        final int boxHeight = GameCanvas.screen.getHeight() / 3 * 2;
        final int boxWidth = GameCanvas.screen.getWidth() - 20;
        final int boxX = (GameCanvas.screen.getWidth() - boxWidth) / 2;
        final int boxY = (GameCanvas.screen.getHeight() - boxHeight) / 3 * 2;
        GameCanvas.drawOutlineBox(graphics, boxX, boxY - 5, boxWidth, boxHeight + 5, true, false);
        final int length = ExitMenuScreen.textLines.length;
        // Rows that fit after 20 pixels of padding; with 138 pixels and a 12-pixel font that is 9
        // rows.
        final int visibleRows = (boxHeight - 20) / height;
        int shownRows = length;
        if (shownRows > visibleRows) {
            shownRows = visibleRows;
        }
        int firstLine = 0;
        int cursorRow = 0;
        int endLine = 0;
        // scroll so the selected line stays inside the visible rows
        if (ExitMenuScreen.scrollIndex < visibleRows) {
            firstLine = 0;
            cursorRow = ExitMenuScreen.scrollIndex;
            endLine = ((firstLine + visibleRows < length) ? (firstLine + visibleRows) : length);
        }
        else {
            firstLine = ExitMenuScreen.scrollIndex - (visibleRows - 1);
            cursorRow = ExitMenuScreen.scrollIndex - firstLine;
            endLine = ((firstLine + visibleRows < length) ? (firstLine + visibleRows) : length);
        }
        int lineY = boxY + 10;
        for (int i = firstLine; i < endLine; ++i) {
            graphics.setColor(16777215);
            GraphicsUtil.drawColoredString(GameCanvas.screen, graphics, ExitMenuScreen.textLines[i], boxX + 5, lineY, 0);
            lineY += height;
        }
        // Up and down arrows appear only when lines are hidden above or below, and bob by 2
        // pixels, switching every 6 frames.
        if (firstLine > 0) {
            GraphicsUtil.drawTileFrame(GameCanvas.screen, graphics, GameCanvas.scrollArrows, GameCanvas.screen.getWidth() - 14 >> 1, boxY - 6 - GameCanvas.frameTick / 6 % 2 * 2, 14, 8, 0);
        }
        if (endLine < length) {
            GraphicsUtil.drawTileFrame(GameCanvas.screen, graphics, GameCanvas.scrollArrows, GameCanvas.screen.getWidth() - 14 >> 1, boxY + boxHeight - GameCanvas.frameTick / 6 % 2 * 2, 14, 8, 1);
        }
        // The caller's colour is restored before the HUD draws.
        graphics.setColor(color);
        GameCanvas.drawHud(graphics, true, true);
    }
    
    public void renderBlack(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screen.getWidth(), GameCanvas.screen.getHeight());
    }
    
    public void renderForging(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screen.getWidth(), GameCanvas.screen.getHeight());
        final String s;
        GameCanvas.drawOutlinedText(graphics, s = "\u953b\u9020\u4e2d...", GameCanvas.screen.getWidth() - GameCanvas2.font.stringWidth(s) >> 1, (GameCanvas.screen.getHeight() >> 1) + 20, 16777215, 6908265);
        // The animation is centred on the screen and steps one frame every 4 ticks, wrapping with
        // the frame count of sequence 0; the text sits 20 pixels below the centre.
        Animation.draw(this.animation, graphics, GameCanvas.screen.getWidth() >> 1, GameCanvas.screen.getHeight() >> 1, 0, GameCanvas.frameTick / 4 % Animation.getFrameCount(this.animation, 0), false);
    }
    
    public void renderGemSelect(final Graphics graphics) {
        final int width = GameCanvas.screen.getWidth();
        final int height = GameCanvas.screen.getHeight();
        final int fontHeight = GameCanvas2.font.getHeight();
        final int boxWidth = width - 60;
        final int boxHeight = height - 60;
        final int titleHeight = 16 + fontHeight;
        final int boxX = (GameCanvas.screen.getWidth() - boxWidth) / 2;
        final int boxY = (GameCanvas.screen.getHeight() - boxHeight) / 2;
        GameCanvas.drawOutlineBox(graphics, boxX, boxY, boxWidth, boxHeight, true, false);
        // Rows are spaced fontHeight + 10 apart below the title, and each background bar is filled
        // with whatever colour the Graphics holds; the text inset of (fontHeight + 5 - fontHeight)
        // / 2 always works out to 2 pixels.
        for (int i = 0; i < this.materials.size(); ++i) {
            graphics.fillRect(boxX + 12, boxY + titleHeight + 5 + i * (fontHeight + 10), boxWidth - 24, fontHeight + 5);
            GameCanvas.drawOutlinedText(graphics, ForgeMenu.game.itemInfo.getName(((Item)this.materials.elementAt(i)).id), boxX + 13, boxY + titleHeight + 5 + i * (fontHeight + 10) + (fontHeight + 5 - fontHeight) / 2, 16777215, 6908265);
            if (i == this.materialIndex) {
                // The cursor marks the selected row at its right edge and shifts 3 pixels every 6
                // frames.
                GraphicsUtil.drawImageRegionAt(graphics, 2, GameCanvas.cursorImage2, boxX + boxWidth - 12 - GameCanvas.cursorImage2.getWidth() + GameCanvas.frameTick / 6 % 2 * 3, boxY + titleHeight + 5 + i * (fontHeight + 10) + (fontHeight + 5 - GameCanvas.cursorImage2.getHeight()) / 2, 0, 0, GameCanvas.cursorImage2.getWidth(), GameCanvas.cursorImage2.getHeight(), 0);
            }
        }
        // The title box is drawn after the rows, so it covers anything under the top of the frame.
        GameCanvas.drawOutlineBox(graphics, boxX, boxY, boxWidth, titleHeight, true, false);
        GameCanvas.drawOutlinedText(graphics, "\u9009\u62e9\u5b9d\u77f3", boxX + (boxWidth - GameCanvas2.font.stringWidth("\u9009\u62e9\u5b9d\u77f3")) / 2, boxY + (titleHeight - fontHeight) / 2, 12637924, 6908265);
    }
    
    public void renderMenu(final Graphics g) {
        // Width comes from the eighth label alone plus 40; height is one font row per category
        // plus 15, and the list is centred with a shift by one.
        final int menuWidth = GameCanvas2.font.stringWidth(this.categories[7]) + 40;
        final int menuHeight = GameCanvas2.font.getHeight() * this.categories.length + 15;
        final int menuX = GameCanvas.screen.getWidth() - menuWidth >> 1;
        final int menuY = GameCanvas.screen.getHeight() - menuHeight >> 1;
        ForgeMenu.game.drawMenuList(g, this.categories, menuX, menuY, menuWidth, menuHeight, this.categoryIndex);
        GameCanvas.drawHud(g, true, true);
    }
    
    public void renderRecipeList(final Graphics g) {
        final int width = GameCanvas.screen.getWidth();
        final int height = GameCanvas.screen.getHeight();
        final int listWidth = width - 40;
        int listHeight = height - 40;
        final int fontHeight = GameCanvas2.font.getHeight();
        // With more than five names the box is cut to five rows plus 15 pixels; otherwise it spans
        // the screen height minus 40.
        if (this.recipeNames.length > 5) {
            listHeight = fontHeight * 5 + 15;
        }
        final int listX = GameCanvas.screen.getWidth() - listWidth >> 1;
        final int listY = GameCanvas.screen.getHeight() - listHeight >> 1;
        ForgeMenu.game.drawMenuList(g, this.recipeNames, listX, listY, listWidth, listHeight, this.selectedIndex);
        GameCanvas.drawHud(g, true, true);
    }
    
    public void renderDetail(final Graphics graphics) {
        // Fixed 176 by 208 panel, widened to 200 when the screen is wider than 200; it is centred,
        // so on smaller screens the offset can go negative.
        int panelWidth = 176;
        final int panelHeight = 208;
        if (GameCanvas.screen.getWidth() > 200) {
            panelWidth = 200;
        }
        final int panelX = GameCanvas.screen.getWidth() - panelWidth >> 1;
        final int panelY = GameCanvas.screen.getHeight() - panelHeight >> 1;
        GameCanvas.drawOutlineBox(graphics, panelX, panelY, panelWidth, panelHeight, true, false);
        final int headerWidth = panelWidth;
        final int headerHeight = 32;
        final int infoWidth = panelWidth;
        final int infoHeight = 80;
        GameCanvas.drawOutlineBox(graphics, panelX, panelY, headerWidth, headerHeight, true, false);
        // Two 29 by 15 tiles, frames 0 and 1, sit side by side and centred in the 32-pixel header,
        // as (panelWidth - 58) / 2 is half the space left by their combined width.
        GraphicsUtil.drawTileFrame(GameCanvas.screen, graphics, ForgeMenu.game.craftImage, panelX + (panelWidth - 58) / 2, panelY + (headerHeight - 15) / 2, 29, 15, 0);
        GraphicsUtil.drawTileFrame(GameCanvas.screen, graphics, ForgeMenu.game.craftImage, panelX + (panelWidth - 58) / 2 + 29, panelY + (headerHeight - 15) / 2, 29, 15, 1);
        // The wrapped lines are cached and only rebuilt when null. Any change to upperInfo or
        // lowerInfo must also null upperLines or lowerLines, as the back key in handleDetailKey does.
        if (this.upperLines == null) {
            this.upperLines = GraphicsUtil.wrapText(this.upperInfo, panelWidth - 30, GameCanvas.screen);
        }
        graphics.setColor(16777215);
        for (int i = 0; i < this.upperLines.length; ++i) {
            graphics.drawString(this.upperLines[i], panelX + 14, panelY + headerHeight + 3 + i * GameCanvas2.font.getHeight(), 0);
        }
        // The second header follows the upper text with 3 pixels above and below; with 2 lines and
        // a 12-pixel font it starts 62 pixels below panelY. It shows frames 0 and 2 instead of 0
        // and 1.
        GameCanvas.drawOutlineBox(graphics, panelX, panelY + headerHeight + 3 + this.upperLines.length * GameCanvas2.font.getHeight() + 3, headerWidth, headerHeight, true, false);
        GraphicsUtil.drawTileFrame(GameCanvas.screen, graphics, ForgeMenu.game.craftImage, panelX + (panelWidth - 58) / 2, panelY + headerHeight + 3 + this.upperLines.length * GameCanvas2.font.getHeight() + 3 + (headerHeight - 15) / 2, 29, 15, 0);
        GraphicsUtil.drawTileFrame(GameCanvas.screen, graphics, ForgeMenu.game.craftImage, panelX + (panelWidth - 58) / 2 + 29, panelY + headerHeight + 3 + this.upperLines.length * GameCanvas2.font.getHeight() + 3 + (headerHeight - 15) / 2, 29, 15, 2);
        if (this.lowerLines == null) {
            this.lowerLines = GraphicsUtil.wrapText(this.lowerInfo, panelWidth - 30, GameCanvas.screen);
        }
        graphics.setColor(16777215);
        for (int j = 0; j < this.lowerLines.length; ++j) {
            // The lower text starts exactly at the second header's bottom edge, headerHeight * 2 +
            // lines * fontHeight + 6 below panelY, so 94 pixels in the example above.
            graphics.drawString(this.lowerLines[j], panelX + 14, panelY + headerHeight * 2 + this.upperLines.length * GameCanvas2.font.getHeight() + 6 + j * GameCanvas2.font.getHeight(), 0);
        }
    }
    
    public static void init() {
    }
    
    public static void clearInstance() {
        ForgeMenu.instance = null;
    }
}
