/*
 * Runs the shop and bag screens as a state machine: keyPressed sends each key code to a handler
 * chosen by state, and paint draws the matching view. The list-opening methods rebuild categories
 * and reset the cursors before setting the new state. The key handlers and draw methods then read
 * categories, categoryIndex, level and itemIndex, so a list must be opened before its keys or
 * paint run. Buying, selling, healing, repairing, discarding and enhancing each take two presses:
 * the first shows a prompt while GameCanvas.confirmed is false, and a press made with it true
 * clears the flag and acts. Enhancing takes a gem from the bag, saves the bag cursors in the saved
 * fields, switches to a target list, and restores those cursors when the player backs out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* 商店系统 */
public class ShopMenu {
    GameCanvas game;
    /**
     * Gives the width and height the draw methods lay out against; the font comes from the static
     * GameCanvas2.font instead.
     */
    GameCanvas2 canvas;
    /**
     * Shared by the five-entry main menu and by the option popups, so each method that opens a
     * popup or list sets it back to 0.
     */
    int menuIndex = 0;  // 菜单光标
    /**
     * Passed with the category ID to game.itemInfo.stockFor, which yields the item IDs this shop
     * offers in that category; the call is repeated on each key press and repaint rather than
     * cached here.
     */
    int shopId = 0;
    /**
     * These are category IDs, not positions in Equipment.groups. Every open* method rebuilds the
     * array, and categoryIndex always indexes into it.
     */
    int[] categories = null;  // 分类ID
    /**
     * Wraps at both ends in the key handlers, so moving left from the first category lands on the
     * last.
     */
    int categoryIndex;  // 当前分类
    /**
     * Escape handlers move from 1 back to 0; bagKey and sellKey also step a value of 2 back to 1.
     */
    int level;  // 0=分类栏, 1=物品列表
    /**
     * At level 1 this indexes either the stock array from stockFor (buy states) or the bag slot
     * list from GameCanvas.getSlotList (bag, sell and enhance states); up and down wrap it at both
     * ends.
     */
    int itemIndex;  // 物品光标
    int scroll;
    // 卖出时询问的价格
    int offeredPrice;
    // 0=主菜单, 1=购买装备, 2=购买道具, 4=卖出, 5=行囊, 6=物品操作, 8=强化选择, 9=强化操作, 11=购买（价格加两成）
    int state;

    final int zero = 0;
    final int one = 1;
    final int two = 2;
    final int four = 4;
    final int five = 5;
    final int six = 6;
    final int seven = 7;
    final int eight = 8;
    final int nine = 9;

    String[] options = null;
    /**
     * The item a popup acts on; while an enhancement target is being chosen it holds the target,
     * and enhanceMaterial holds the material.
     */
    Item focusedItem = null;

    /**
     * Wrapped description of the item under the cursor, built by drawBag or drawShopList when
     * null; the handlers set it to null whenever the cursor or category moves, so the next paint
     * rebuilds it for the new item.
     */
    String[] descriptionLines = null;
    /**
     * Index of the first description line shown; reset to 0 whenever descriptionLines is rebuilt,
     * and wrapped when paged past either end.
     */
    int descriptionScroll = 0;

    // 进入强化选择前保存的状态
    int savedState;
    /**
     * Written with savedState, savedCategoryIndex, savedLevel and savedOptions by openEnhanceList,
     * and read back when the target list is left, so the bag cursor and popup return as they were.
     */
    int savedItemIndex;
    int savedCategoryIndex;
    /**
     * The gem chosen in the bag as enhancement material; runSelectedOption adds it to the target's
     * members and then clears this field.
     */
    Item enhanceMaterial;
    int savedLevel;
    String[] savedOptions;

    /** 初始化商店系统 */
    public ShopMenu(GameCanvas game, GameCanvas2 canvas, int shopId) {
        // Starts on the main menu (state 0) with the cursor on its first entry; no category list
        // exists until a list-opening method runs.
        this.game = game;
        this.canvas = canvas;
        this.shopId = shopId;
        this.state = 0;
        this.menuIndex = 0;
    }

    /**
     * From the enhancement popup (state 9) this returns to the target list (state 8); from any
     * other state it returns to the bag (state 5). The list cursors are left alone, so the
     * highlight comes back on the same entry.
     */
    void closeOptions() {
        options = null;
        focusedItem = null;
        if (state == 9) {
            state = 8;
        } else {
            state = 5;
        }
    }

    /**
     * "开始强化" is added only when the target is equipment and "取消" is always last, so a
     * non-equipment target gets a popup with cancel alone.
     */
    void openEnhanceOptions(Item itemInfo) {
        // 选定要强化的目标装备后弹出操作菜单，点"开始强化"执行
        options = null;
        focusedItem = itemInfo;
        
        Vector<String> optionList = new Vector<String>();
        
        if (game.itemInfo.isEquipment(itemInfo.id)) {
            optionList.addElement("开始强化");
        }
        
        optionList.addElement("取消");
        
        // The Vector is copied into an array sized to the entries added; optionsKey wraps over its
        // length and drawOptions sizes the box from it.
        options = new String[optionList.size()];
        optionList.copyInto(options);
        optionList.removeAllElements();
        menuIndex = 0;
        optionList = null;
        // State 9 routes keys to optionsKey and paints through drawOptions; closeOptions later
        // maps 9 back to 8.
        state = 9;
        descriptionLines = null;
    }

    /**
     * Lists every buyable category and enters state 11, the buy screen whose prices buyKey and
     * drawCostList raise by a fifth, e.g. a cap of 250 becomes 250 + 50 = 300.
     */
    void openBuyAllList() {
        menuIndex = 0;
        categoryIndex = 0;
        level = 0;
        itemIndex = 0;
        scroll = 0;
        Vector<String> idList = new Vector<String>();
        for (int j = 0; j < Equipment.groups.length; j++) {
            if (Equipment.groups[j].buyable) {
                // The IDs pass through strings and are parsed back. The resulting order follows
                // Equipment.groups.
                idList.addElement(String.valueOf(Equipment.groups[j].index));
            }
        }
        int cnt = idList.size();
        categories = new int[cnt];
        for (int j = 0; j < cnt; j++) {
            categories[j] = Integer.parseInt(idList.elementAt(j));
        }
        descriptionLines = null;
        state = 11;
    }

    /**
     * The popup depends on the item's kind. Equipment with durability above 0 gets "给予装备", and any
     * equipment gets "修理装备". A gem with durability above 0 gets "强化装备"; otherwise a usable item
     * with durability above 0 and an ID below 100 or above 200 gets "给予使用", so a usable item with
     * ID 150 gets no use entry. "丢弃" follows when the item's group is discardable, and "取消" is
     * always last.
     */
    void openItemOptions(Item itemInfo) {
        options = null;
        focusedItem = itemInfo;
        Vector<String> optionList = new Vector<String>();
        if (itemInfo.durability > 0 && game.itemInfo.isEquipment(itemInfo.id)) {
            optionList.addElement("给予装备");
        }
        if (game.itemInfo.isEquipment(itemInfo.id)) {
            optionList.addElement("修理装备");
        }
        if (itemInfo.durability > 0 && game.itemInfo.isGem(itemInfo.id)) {
            optionList.addElement("强化装备");
        } else if (itemInfo.durability > 0 && Item.isUsable(itemInfo.id, game) && (itemInfo.id < 100 || itemInfo.id > 200)) {
            optionList.addElement("给予使用");
        }
        // The group is found by game.itemInfo.groupIndex and that value is used directly as a
        // position in Equipment.groups.
        if (Equipment.groups[game.itemInfo.groupIndex(itemInfo.id)].discardable) {
            optionList.addElement("丢弃");
        }
        optionList.addElement("取消");
        options = new String[optionList.size()];
        optionList.copyInto(options);
        optionList.removeAllElements();
        optionList = null;
        menuIndex = 0;
        // State 6 routes keys to optionsKey; drawOptions paints the bag behind the popup.
        state = 6;
        descriptionLines = null;
    }

    /**
     * Shows every category in Equipment.groups in array order and enters state 5.
     */
    void openBag()  {
        menuIndex = 0;
        categoryIndex = 0;
        level = 0;
        itemIndex = 0;
        scroll = 0;
        categories = new int[Equipment.groups.length];
        for (int j = 0; j < categories.length; j++) {
            categories[j] = Equipment.groups[j].index;
        }
        // With game.openItemsFirst set, the cursor starts on the first category whose group name
        // is "道具"; if none matches, it stays on 0.
        if (game.openItemsFirst) {
            for (int j = 0; j < categories.length; j++) {
                if (Equipment.groups[categories[j]].name.equals("道具")) {
                    categoryIndex = j;
                    break;
                }
            }
        }
        descriptionLines = null;
        state = 5;
    }

    /**
     * 进入卖出列表页面（玩家装备）
     */
    void openSellList() {
        menuIndex = 0;
        categoryIndex = 0;
        level = 0;
        itemIndex = 0;
        scroll = 0;
        Vector<String> idList = new Vector<String>();
        for (int j = 0; j < Equipment.groups.length; j++) {
            // Only sellable groups are kept, in Equipment.groups order; state 4 sends keys to
            // sellKey and paints through drawBag with a "卖" prefix.
            if (Equipment.groups[j].sellable) {
                idList.addElement(String.valueOf(Equipment.groups[j].index));
            }
        }
        int cnt = idList.size();
        categories = new int[cnt];
        for (int j = 0; j < cnt; j++) {
            categories[j] = Integer.parseInt(idList.elementAt(j));
        }
        idList = null;
        descriptionLines = null;
        state = 4;
    }

    /**
     * 进入强化列表页面（玩家装备）
     */
    void openEnhanceList() {
        // 保存原始状态用于返回
        savedState = state;
        // focusedItem is the gem the "强化装备" option was run on, so it becomes the material; when
        // this runs from the item popup, savedState is 6, and that is the state escape from the
        // target list returns to.
        enhanceMaterial = focusedItem;
        savedItemIndex = itemIndex;
        savedLevel = level;
        savedCategoryIndex = categoryIndex;
        savedOptions = options;
        
        // The cursors are reset after saving because the target list shows a different category
        // set from the bag.
        menuIndex = 0;
        categoryIndex = 0;
        level = 0;
        itemIndex = 0;
        scroll = 0;
        Vector<String> idList = new Vector<String>();
        for (int j = 0; j < Equipment.groups.length; j++) {
            // Targets come from categories that are both sellable and buyable, the same filter
            // openBuyEquipment uses.
            if (Equipment.groups[j].sellable && Equipment.groups[j].buyable) {
                idList.addElement(String.valueOf(Equipment.groups[j].index));
            }
        }
        int cnt = idList.size();
        categories = new int[cnt];
        for (int j = 0; j < cnt; j++) {
            categories[j] = Integer.parseInt(idList.elementAt(j));
        }
        idList = null;
        descriptionLines = null;
        // State 8 routes keys to enhanceKey and is painted by drawShopList, which reads bag slots
        // instead of shop stock in this state.
        state = 8;
    }

    /**
     * 进入购买装备列表页面（商店商品）
     */
    void openBuyEquipment() {
        // Equipment buying shows categories that are both sellable and buyable and enters state 1.
        menuIndex = 0;
        categoryIndex = 0;
        level = 0;
        itemIndex = 0;
        scroll = 0;
        Vector<String> idList = new Vector<String>();
        for (int j = 0; j < Equipment.groups.length; j++) {
            if (Equipment.groups[j].sellable && Equipment.groups[j].buyable) {
                idList.addElement(String.valueOf(Equipment.groups[j].index));
            }
        }
        int cnt = idList.size();
        categories = new int[cnt];
        for (int j = 0; j < cnt; j++) {
            categories[j] = Integer.parseInt(idList.elementAt(j));
        }
        idList = null;
        descriptionLines = null;
        state = 1;
    }

    /**
     * 进入购买道具列表页面
     */
    void openBuyItems() {
        // State 2 shares buyKey and drawShopList with state 1 and differs only in the category
        // list built below.
        menuIndex = 0;
        categoryIndex = 0;
        level = 0;
        itemIndex = 0;
        scroll = 0;
        Vector<String> idList = new Vector<String>();
        for (int j = 0; j < Equipment.groups.length; j++) {
            // j is a position in Equipment.groups, not a category ID. The result holds the categories
            // at positions 1 and 4, in that order.
            if (j == 4 || j == 1) {
                idList.addElement(String.valueOf(Equipment.groups[j].index));
            }
        }
        int cnt = idList.size();
        categories = new int[cnt];
        for (int j = 0; j < cnt; j++) {
            categories[j] = Integer.parseInt(idList.elementAt(j));
        }
        idList = null;
        descriptionLines = null;
        state = 2;
    }

    /**
     * Money box in the top-left corner: an 85 by 17 frame, the coin icon at (3,3) and the gold
     * amount drawn from x 10.
     */
    static void drawMoney(Graphics g) {
        GameCanvas.drawFrame(g, 0, 0, 85, 17);
        g.drawImage(GameCanvas.coinIcon, 3, 3, 0);
        GameCanvas.drawSmallNumber(g, GameCanvas.gold, 10, 3);
    }

    void drawMainMenu(Graphics g) {
        GameCanvas.drawScene(g);
        drawMoney(g);
        // The box is twice as wide as a four-character label and one font line tall per entry plus
        // 10 pixels; shifting the free space right by one halves it, which centres the box.
        int menuWidth = GameCanvas2.font.stringWidth("修理装备") * 2;
        int msgIndex = GameCanvas2.font.getHeight();
        String[] itemList = {"购买装备", "购买道具", "卖出物品", "退出商店", "生命恢复"};
        int width2 = menuWidth;
        int height2 = itemList.length * msgIndex + 10;
        drawMenuBox(g, itemList, (GameCanvas.screen.getWidth() - width2) >> 1, (GameCanvas.screen.getHeight() - height2) >> 1, width2, height2, this.menuIndex);
        itemList = null;
        GameCanvas.drawHud(g, true, true);
    }

    /**
     * Labels sit 30 pixels in from the box edge, one font height apart. The cursor beside the
     * selected row moves 2 pixels right on alternate six-frame periods, because frameTick / 6 % 2
     * gives 0 or 1 and that is doubled.
     */
    void drawMenuBox(Graphics g, String[] entries, int i, int j, int width, int height, int select) {
        GameCanvas.drawOutlineBox(g, i, j, width, height, true, false);
        int color = g.getColor();
        // 16777215 is 0xFFFFFF, white; the caller's colour is put back at the end.
        g.setColor(16777215);
        int charSpace = GameCanvas2.font.getHeight();
        for (int l = 0; l < entries.length; l++) {
            g.drawString(entries[l], i + 30, j + 5 + l * charSpace, 0);
        }
        g.drawImage(GameCanvas.cursorImage2, i + 5 + 2 * ((GameCanvas.frameTick / 6) % 2), j + 5 + select * charSpace, 0);
        g.setColor(color);
    }

    /**
     * -5, -6 and 53 confirm, -1 and 50 move up, -2 and 56 move down, and -7 leaves the shop.
     * Entries 0 to 4 follow the label order drawMainMenu draws, so entry 3 exits and entry 4
     * heals.
     */
    void mainMenuKey(int b) {
        switch (b) {
            case -5:
            case -6:
            case 53: {
                // 4个选择 + 生命恢复
                switch (menuIndex) {
                    case 0: {
                        openBuyEquipment();
                        break;
                    }
                    case 1: {
                        openBuyItems();
                        break;
                    }
                    case 2: {
                        openSellList();
                        break;
                    }
                    case 4: {
                        // The first press shows the prompt; a press made while
                        // GameCanvas.confirmed is true clears the flag and charges 300 gold.
                        if (!GameCanvas.confirmed) {
                            GameCanvas.showConfirm("队伍生命全部恢复，收费300金币，是否确定");
                        } else {
                            GameCanvas.confirmed = false;
                            // The balance is checked on a long before it is stored, so gold does
                            // not go below 0 here; with 250 gold the result is -50 and only the
                            // no-money notice appears.
                            long newMoney = GameCanvas.gold - 300;
                            if (newMoney < 0) {
                                AdRenderer.showNoMoney();
                                GameCanvas.refreshNeeded = true;
                            } else {
                                GameCanvas.gold = newMoney;
                                game.healParty();
                                String msg = "队伍已经恢复到最佳状态";
                                GameCanvas.showDialog(msg, null);
                                GameCanvas.refreshNeeded = true;
                            }
                        }
                        break;
                    }
                    case 3: {
                        exitShop();
                        break;
                    }
                }
                break;
            }
            case -1:
            case 50: {
                // Up from entry 0 wraps to 4 and down from 4 wraps to 0, matching the five labels.
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
                break;
            }
            case -2:
            case 56: {
                menuIndex++;
                if (menuIndex >= 5) {
                    menuIndex = 0;
                }
                break;
            }
            case -7: {
                exitShop();
                break;
            }
        }
    }

    /**
     * Handles states 1, 2 and 11. At level 0, confirm opens the item list only when the shop
     * stocks something in the category; at level 1 it buys the highlighted item after
     * confirmation. Left and right change category at level 0 and page the description at level 1.
     */
    void buyKey(int b) {
        switch (b) {
            case -5:
            case -6:
            case 53: {
                if (level == 0) {
                    // stockFor is asked again on each key press rather than kept, so the list
                    // follows the stock reported for this category and shopId.
                    int[] costs = game.itemInfo.stockFor(categories[categoryIndex], shopId);
                    if (costs == null || costs.length <= 0) {
                        return;
                    }
                    level = 1;
                    itemIndex = 0;
                } else if (level == 1) {
                    int[] costs = game.itemInfo.stockFor(categories[categoryIndex], shopId);
                    if (costs == null) {
                        return;
                    }
                    int itemId = costs[itemIndex];
                    int coins = game.itemInfo.getCap(itemId);
                    // State 11 adds a fifth, rounded down: a cap of 123 costs 123 + 24 = 147.
                    if (state == 11) {
                        coins += coins / 5;
                    }
                    // The price is recomputed on both presses from the same item, so the amount
                    // charged equals the amount in the prompt.
                    if (!GameCanvas.confirmed) {
                        String msg = "是否确定购买 " + game.itemInfo.getLabel(null, itemId) + " ? 价格 " + coins + " 金币!";
                        GameCanvas.showConfirm(msg);
                    } else {
                        // 确认购买
                        GameCanvas.confirmed = false;
                        // As with healing, the subtraction is checked on a long; a shortfall shows
                        // the no-money notice and leaves gold and the bag unchanged.
                        long gold = GameCanvas.gold - coins;
                        if (gold < 0) {
                            AdRenderer.showNoMoney();
                        } else {
                            GameCanvas.gold = gold;
                            // A fresh item is created for each purchase, and the screen stays on
                            // the list so the player can buy again.
                            Item bagItem = game.createItem(itemId);
                            game.addToBag(bagItem);
                            costs = null;
                            String msg = "购买成功！已经放入行囊";
                            GameCanvas.showDialog(msg, null);
                        }
                    }
                }
                break;
            }
            case -2:
            case 56: {
                if (level == 1) {
                    descriptionLines = null;
                    // Up and down wrap around the stock array; the description is cleared first so
                    // the next paint describes the new item.
                    int[] costs = game.itemInfo.stockFor(categories[categoryIndex], shopId);
                    if (costs == null) return;
                    itemIndex++;
                    if (itemIndex >= costs.length) itemIndex = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (level == 1) {
                    descriptionLines = null;
                    int[] costs = game.itemInfo.stockFor(categories[categoryIndex], shopId);
                    if (costs == null) return;
                    itemIndex--;
                    if (itemIndex < 0) itemIndex = costs.length - 1;
                }
                break;
            }
            case -4:
            case 54: {
                if (level == 0) {
                    categoryIndex++;
                    if (categoryIndex >= categories.length) categoryIndex = 0;
                } else if (level == 1) {
                    // At level 1, left and right page through the description lines, wrapping from
                    // the last line to the first.
                    descriptionScroll++;
                    if (descriptionScroll >= descriptionLines.length) descriptionScroll = 0;
                }
                break;
            }
            case -3:
            case 52: {
                if (level == 0) {
                    categoryIndex--;
                    if (categoryIndex < 0) categoryIndex = categories.length - 1;
                } else if (level == 1) {
                    descriptionScroll--;
                    if (descriptionScroll < 0) descriptionScroll = descriptionLines.length - 1;
                }
                break;
            }
            // Escape at level 1 returns to the category strip; at level 0 outside state 8 it pops
            // the script state instead of calling exitShop.
            case -7: {
                if (level == 0) {
                    if (state == 8) {
                        openBag();
                        state = savedState;
                        itemIndex = savedItemIndex;
                        categoryIndex = savedCategoryIndex;
                        level = savedLevel;
                        focusedItem = enhanceMaterial;
                    } else {
                        GameCanvas.popScriptState();
                        menuIndex = 0;
                    }
                } else if (level == 1) {
                    level = 0;
                    itemIndex = 0;
                    descriptionLines = null;
                }
                break;
            }
        }
    }

    /**
     * Sale value is half the cap, spread over maximum durability and scaled by current durability,
     * in integer steps: cap 1000, maximum 100 and durability 50 give 1000 / 2 = 500, 500 / 100 = 5
     * and 5 * 50 = 250. Because the division comes before the multiplication, cap 100 with maximum
     * 100 gives 50 / 100 = 0 at any durability, and the floor below raises that to 10.
     */
    int sellPrice(Item itemInfo) {
        int itemId = itemInfo.id;
        int durability = itemInfo.durability;
        int price = game.itemInfo.getCap(itemId);
        int maxDur = Item.maxDurability(itemId, game);
        int sell = price / 2 / maxDur * durability;
        if (sell > 300) {
            // Any result above 300 is replaced by 200 plus a random amount from
            // GraphicsUtil.nextRandomInt.
            sell = GraphicsUtil.nextRandomInt(GameCanvas.random, 100) + 200;
        }
        // A sale is worth at least 10 gold, even at durability 0.
        if (sell < 10) sell = 10;
        return sell;
    }

    /**
     * Handles state 5. At level 0, confirm opens the slot list only when the category holds items;
     * at level 1 it opens the item popup. Escape at level 0 leaves the shop entirely, not just the
     * bag.
     */
    void bagKey(int b) {
        switch (b) {
            case -5:
            case -6:
            case 53: {
                if (level == 0) {
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null || items.size() <= 0) {
                        return;
                    }
                    level = 1;
                    itemIndex = 0;
                } else if (level == 1) {
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    // The selected slot is read straight from the live list, so itemIndex has to
                    // stay below its size; the wrapping below and the cursor fixes after removals
                    // keep it there.
                    Item itemInfo = (Item)items.elementAt(itemIndex);
                    // Item 406 is refused while a battle is running, before any popup opens.
                    if (game.currentBattle != null && itemInfo.id == 406) {
                        String msg = "战斗中无法使用复活药";
                        GameCanvas.showDialog(msg, null);
                    } else {
                        openItemOptions(itemInfo);
                    }
                    itemInfo = null;
                    items = null;
                }
                break;
            }
            case -2:
            case 56: {
                if (level == 1) {
                    descriptionLines = null;
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null) return;
                    int cnt = items.size();
                    if (cnt <= 0) return;
                    itemIndex++;
                    if (itemIndex >= cnt) itemIndex = 0;
                    items = null;
                }
                break;
            }
            case -1:
            case 50: {
                if (level == 1) {
                    descriptionLines = null;
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null) return;
                    int cnt = items.size();
                    if (cnt <= 0) return;
                    itemIndex--;
                    if (itemIndex < 0) itemIndex = cnt - 1;
                    items = null;
                }
                break;
            }
            case -4:
            case 54: {
                if (level == 0) {
                    // Category switching is locked during battle. A switch outside battle calls
                    // Equipment.releaseCache.
                    if (game.currentBattle != null) return;
                    categoryIndex++;
                    if (categoryIndex >= categories.length) categoryIndex = 0;
                    Equipment.releaseCache();
                } else if (level == 1) {
                    descriptionScroll++;
                    if (descriptionScroll >= descriptionLines.length) descriptionScroll = 0;
                }
                break;
            }
            case -3:
            case 52: {
                if (level == 0) {
                    if (game.currentBattle != null) return;
                    categoryIndex--;
                    if (categoryIndex < 0) categoryIndex = categories.length - 1;
                    Equipment.releaseCache();
                } else if (level == 1) {
                    descriptionScroll--;
                    if (descriptionScroll < 0) descriptionScroll = descriptionLines.length - 1;
                }
                break;
            }
            case -7: {
                if (level == 0) {
                    // exitShop detaches this menu from game.shopMenu; the reset that follows
                    // touches only this instance.
                    exitShop();
                    menuIndex = 0;
                } else if (level == 1) {
                    level = 0;
                    itemIndex = 0;
                    descriptionLines = null;
                } else if (level == 2) {
                    level = 1;
                }
                break;
            }
        }
    }

    /**
     * 强化装备目标选择列表的输入处理
     * 在列表中点确定，进入强化操作菜单
     */
    void enhanceKey(int b) {
        // Navigation works as in bagKey over bag slots, but confirm at level 1 opens the
        // enhancement popup for the highlighted item, while enhanceMaterial keeps the gem.
        switch (b) {
            case -5:
            case -6:
            case 53: {
                if (level == 0) {
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null || items.size() <= 0) {
                        return;
                    }
                    level = 1;
                    itemIndex = 0;
                } else if (level == 1) {
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    Item itemInfo = (Item)items.elementAt(itemIndex);
                    // openEnhanceOptions makes this target the focusedItem; the material stays in
                    // enhanceMaterial, set by openEnhanceList.
                    openEnhanceOptions(itemInfo);
                    itemInfo = null;
                    items = null;
                }
                break;
            }
            case -2:
            case 56: {
                if (level == 1) {
                    descriptionLines = null;
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null) return;
                    int cnt = items.size();
                    if (cnt <= 0) return;
                    itemIndex++;
                    if (itemIndex >= cnt) itemIndex = 0;
                    items = null;
                }
                break;
            }
            case -1:
            case 50: {
                if (level == 1) {
                    descriptionLines = null;
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null) return;
                    int cnt = items.size();
                    if (cnt <= 0) return;
                    itemIndex--;
                    if (itemIndex < 0) itemIndex = cnt - 1;
                    items = null;
                }
                break;
            }
            case -4:
            case 54: {
                if (level == 0) {
                    categoryIndex++;
                    if (categoryIndex >= categories.length) categoryIndex = 0;
                } else if (level == 1) {
                    descriptionScroll++;
                    if (descriptionScroll >= descriptionLines.length) descriptionScroll = 0;
                }
                break;
            }
            case -3:
            case 52: {
                if (level == 0) {
                    categoryIndex--;
                    if (categoryIndex < 0) categoryIndex = categories.length - 1;
                } else if (level == 1) {
                    descriptionScroll--;
                    if (descriptionScroll < 0) descriptionScroll = descriptionLines.length - 1;
                }
                break;
            }
            case -7: {
                if (level == 0) {
                    // 返回行囊列表
                    if (state == 8) {
                        // openBag rebuilds the full category list and resets the cursors, and only
                        // then do the saved values overwrite them; restoring first would be undone
                        // by openBag. When the list came from the item popup, savedState is 6, so
                        // this reopens that popup with its saved options and the gem focused
                        // again.
                        openBag();
                        state = savedState;
                        itemIndex = savedItemIndex;
                        categoryIndex = savedCategoryIndex;
                        level = savedLevel;
                        focusedItem = enhanceMaterial;
                        options = savedOptions;
                    }
                } else if (level == 1) {
                    level = 0;
                    itemIndex = 0;
                    descriptionLines = null;
                }
                break;
            }
        }
    }

    /**
     * 操作菜单的输入处理
     */
    void optionsKey(int b) {
        // Every confirm key runs runSelectedOption for all option menus. It dispatches on the
        // selected label text, not on the state.
        switch (b) {
            case -5:
            case -6:
            case 53: {
                runSelectedOption();
                break;
            }
            case -1:
            case 50: {
                // Up and down wrap over options.length, so in a one-entry popup the cursor stays
                // on 0; escape closes through closeOptions.
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = options.length - 1;
                }
                break;
            }
            case -2:
            case 56: {
                menuIndex++;
                if (menuIndex >= options.length) {
                    menuIndex = 0;
                }
                break;
            }
            case -7: {
                closeOptions();
                break;
            }
        }
    }

    /**
     * 从行囊中移除一件物品（可叠加的物品只减少数量），返回该分类剩余物品数
     */
    int removeOneItem(Item item) {
        // Usable items, and items whose group name contains "任务道具" or "材料", use durability as a
        // count: one unit is taken off and the entry stays while any remain, so a stack of 3
        // becomes 2 and the list size is unchanged. Any other item, or a stack that reaches 0, is
        // removed from its slot list, and the returned size tells the caller whether the category
        // is now empty.
        int category = game.itemInfo.groupIndex(item.id);
        Vector<?> items = GameCanvas.getSlotList(category);
        if (Item.isUsable(item.id, game) || Equipment.groups[category].name.indexOf("任务道具") != -1
                || Equipment.groups[category].name.indexOf("材料") != -1) {
            item.durability--;
            if (item.durability > 0) {
                return items.size();
            }
        }
        items.removeElement(item);
        return items.size();
    }

    /**
     * 执行操作菜单中选中的命令
     */
    void runSelectedOption() {
        // Dispatch is by label text, so each label here must match the strings added by
        // openItemOptions and openEnhanceOptions exactly; an unmatched label does nothing.
        String command = options[menuIndex];
        if (command.equals("开始强化")) {
            // The prompt names both the material and the target before the first press can be
            // confirmed.
            if (!GameCanvas.confirmed) {
                String msg = "是否确定用 " + game.itemInfo.getLabel((Equipment) enhanceMaterial, enhanceMaterial.id) + " 对 " + game.itemInfo.getLabel((Equipment) focusedItem, focusedItem.id) + " 进行强化?";
                GameCanvas.showConfirm(msg);
            } else {
                GameCanvas.confirmed = false;
                Item target = focusedItem;
                Item source = enhanceMaterial;
                
                // 检查强化上限
                if (target.members.size() >= game.itemInfo.getMaxEnhance(target.id)) {
                    String msg = "此装备已经达到强化次数上限，无法继续强化！";
                    GameCanvas.showDialog(msg, null);
                    return;
                }
                // 执行强化：将源装备加入目标的强化列表，从背包移除源装备
                target.members.addElement(source);
                removeOneItem(source);
                // 回到行囊列表
                openBag();
                categoryIndex = savedCategoryIndex;
                level = 0;
                enhanceMaterial = null;
                String msg = "已经强化完成！";
                GameCanvas.showDialog(msg, null);
            }
        } else if (command.equals("丢弃")) {
            if (!GameCanvas.confirmed) {
                String msg = "是否确定丢弃 " + game.itemInfo.getLabel((Equipment) focusedItem, focusedItem.id) + " ?";
                GameCanvas.showConfirm(msg);
            } else {
                GameCanvas.confirmed = false;
                // removeOneItem returns how many slots are left in the item's category.
                int amt = removeOneItem(focusedItem);
                // When the category is now empty, return to category level. Otherwise, if the
                // entry itself is gone, step the cursor back one, never below 0, so it stays on an
                // existing entry; a stack that keeps some units keeps the cursor.
                if (amt <= 0) {
                    closeOptions();
                    level = 0;
                    itemIndex = 0;
                    descriptionLines = null;
                } else {
                    if (!GameCanvas.getSlotList(game.itemInfo.groupIndex(focusedItem.id)).contains(focusedItem)) {
                        itemIndex--;
                    }
                    if (itemIndex < 0) {
                        itemIndex = 0;
                    }
                    closeOptions();
                    descriptionLines = null;
                }
                String msg = "已经丢弃";
                GameCanvas.showDialog(msg, null);
            }
        } else if (command.equals("修理装备")) {
            // Repair is refused at durability 90 or more, a fixed threshold that is not scaled to
            // the item's maximum.
            Item target = focusedItem;
            if (target.durability >= 90) {
                String msg = game.itemInfo.getName(target.id) + " 无需修理！";
                GameCanvas.showDialog(msg, null);
            } else {
                // The cost is half the cap per point of maximum durability, times the points
                // missing, and at least 100. Cap 2000, maximum 100 and durability 40 give 2000 /
                // 100 / 2 = 10 per point and 60 * 10 = 600; cap 500 at durability 80 gives 2 per
                // point and 40, raised to 100.
                int price = game.itemInfo.getCap(target.id);
                int maxDur = Item.maxDurability(target.id, game);
                int unitCost = price / maxDur / 2;
                int cost = (maxDur - target.durability) * unitCost;
                if (cost < 100) cost = 100;
                if (!GameCanvas.confirmed) {
                    String msg = "完全修理此装备需要" + cost + "金币，是否确定？";
                    GameCanvas.showConfirm(msg);
                } else {
                    GameCanvas.confirmed = false;
                    long gold = GameCanvas.gold - cost;
                    if (gold < 0) {
                        AdRenderer.showNoMoney();
                    } else {
                        GameCanvas.gold = gold;
                        // Durability is set back to the item's maximum, and the popup closes only
                        // after a paid repair; a refused or unpaid repair leaves the popup open.
                        target.durability = Item.maxDurability(target.id, game);
                        String msg = "已经完全修复！";
                        GameCanvas.showDialog(msg, null);
                        closeOptions();
                    }
                }
            }
        } else if (command.equals("取消")) {
            closeOptions();
        } else if (command.equals("给予装备")) {
            // The popup state is not changed here; game.giveEquipment does the work.
            game.giveEquipment();
        } else if (command.equals("强化装备")) {
            // 当前物品作为强化材料，进入目标装备选择
            openEnhanceList();
            String msg = "选择您要强化的装备!";
            GameCanvas.showDialog(msg, null);
        } else if (command.equals("给予使用")) {
            game.itemInfo.groupIndex(focusedItem.id);
            // Item 407 is refused here with a message; every other item goes to game.useItem.
            if (focusedItem.id == 407) {
                String msg = "钥匙只能在开启宝箱时使用";
                GameCanvas.showDialog(msg, null);
            } else {
                game.useItem();
            }
        }
    }

    /**
     * 按键处理分发
     */
    void keyPressed(int b) {
        // States 1, 2 and 11 share buyKey, states 6 and 9 share optionsKey, and state 8 goes to
        // enhanceKey; any other state ignores keys.
        switch (state) {
            case 0: {
                mainMenuKey(b);
                break;
            }
            case 1:
            case 11: {
                buyKey(b);
                break;
            }
            case 2: {
                buyKey(b);
                break;
            }
            case 4: {
                sellKey(b);
                break;
            }
            case 5: {
                bagKey(b);
                break;
            }
            case 6:
            case 9: {
                optionsKey(b);
                break;
            }
            case 8: {
                enhanceKey(b);
                break;
            }
        }
    }

    void exitShop()  {
        // Returns to previousMap when one is recorded and otherwise pops the script state. In both
        // cases the Equipment cache is released and game.shopMenu is cleared, so later frames no
        // longer reach this instance through it.
        if (GameCanvas.previousMap == null) {
            GameCanvas.popScriptState();
        } else {
            game.enterMap(GameCanvas.previousMap);
            game.resumeGame();
        }
        game.shopMenu.dispose();
        game.shopMenu = null;
    }

    void dispose() {
        // Equipment.releaseCache is also called on each category switch in bagKey.
        Equipment.releaseCache();
    }

    void drawBuyItems(Graphics g) {
        drawShopList(g);
    }

    void drawBuyEquipment(Graphics g) {
        drawShopList(g);
    }

    /**
     * 显示行囊或卖出列表
     */
    void drawBag(Graphics g) {
        // Paints states 4 and 5, and the background of popups in states 6 and 9: a panel from
        // (5,18) sized to the screen less 10 by 20, the category strip at its top, the slot list,
        // and a description area sel pixels high at the bottom.
        int leftMargin = 5;
        int oldColor = g.getColor();
        GameCanvas.drawScene(g);
        int panelHeight = canvas.getHeight() - 20;
        int panelWidth = canvas.getWidth() - 10;
        drawMoney(g);
        int top = 18;
        GameCanvas.drawOutlineBox(g, leftMargin, top, panelWidth, panelHeight, true, false);
        drawEntryRow(g, leftMargin + 16, panelWidth - 32, top + 9, panelHeight);
        top += 17;
        // The bottom area is 45 pixels tall, or 60 on screens at least 320 pixels high.
        int sel = 45;
        if (canvas.getHeight() >= 320) {
            sel = 60;
        }
        g.setColor(16777215);
        if (level == 0) {
            String msg = Equipment.groups[categories[categoryIndex]].name;
            if (state == 4) {
                msg = "卖 " + msg;
            }
            // The label is centred across the screen and within the bottom area: with sel 45 and a
            // font height of 15 it starts 15 + 15 = 30 pixels above the bottom edge.
            g.drawString(msg, (canvas.getWidth() - GameCanvas2.font.stringWidth(msg)) >> 1, canvas.getHeight() - GameCanvas2.font.getHeight() - ((sel - GameCanvas2.font.getHeight()) >> 1), 0);
        } else {
            if (descriptionLines == null) {
                // The description is built once per selected item and cached; the wrap width is
                // the panel width less 40.
                Item itemInfo = (Item)GameCanvas.getSlotList(categories[categoryIndex]).elementAt(itemIndex);
                descriptionLines = GraphicsUtil.wrapText(game.itemInfo.describe((Equipment) itemInfo, itemInfo.id), panelWidth - 40, canvas);
                descriptionScroll = 0;
            }
            int charSpace = GameCanvas2.font.getHeight() + 2;
            // Only whole lines that fit are shown, and the spare pixels centre them: a font height
            // of 14 gives 16 per line, so 42 / 16 = 2 lines with 10 pixels spare, 5 of them above.
            int drawLines = (sel - 3) / charSpace;
            int drawBottom = sel - 3 - drawLines * charSpace;
            int drawLeft = leftMargin + 15;
            int drawTop = canvas.getHeight() - 5 - sel;
            // The arrows move 2 pixels on alternate four-frame periods and appear only when there
            // are lines before or after the first shown line.
            if (descriptionScroll > 0) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, leftMargin + 2 * ((GameCanvas.frameTick / 4) % 2), canvas.getHeight() - sel + (sel - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            if (descriptionScroll < descriptionLines.length - 1) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, leftMargin + panelWidth - 8 - 2 * ((GameCanvas.frameTick / 4) % 2), drawTop + (sel - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            for (int l = 0; l < drawLines; ++l) {
                if (descriptionScroll + l < descriptionLines.length) {
                    GraphicsUtil.drawColoredString(canvas, g, descriptionLines[descriptionScroll + l], drawLeft + 5, drawTop + 3 + l * charSpace + drawBottom / 2, 0);
                }
            }
        }
        // The list fills the height left above the description area less 50 pixels; the
        // three-colour rule below it matches the one under the category strip.
        int listHeight = canvas.getHeight() - sel - 50;
        drawList(g, GameCanvas.getSlotList(categories[categoryIndex]), leftMargin + 15, top + 20, canvas.getWidth() - 20, listHeight - 10, itemIndex, level == 1, 16, 16);
        g.setColor(9461808);
        g.drawLine(leftMargin + 16, top + listHeight + 15, leftMargin + panelWidth - 16, top + listHeight + 15);
        g.setColor(16314528);
        g.drawLine(leftMargin + 16, top + listHeight + 16, leftMargin + panelWidth - 16, top + listHeight + 16);
        g.setColor(5779488);
        g.drawLine(leftMargin + 16, top + listHeight + 17, leftMargin + panelWidth - 16, top + listHeight + 17);
        GameCanvas.drawHud(g, true, true);
        g.setColor(oldColor);
    }

    /*
     *  同时用于购买列表和强化选择列表
     */
    void drawShopList(Graphics g) {
        int leftMargin = 5;
        int oldColor = g.getColor();
        GameCanvas.drawScene(g);
        int panelHeight = canvas.getHeight() - 20;
        int panelWidth = canvas.getWidth() - 10;
        drawMoney(g);
        int top = 18;
        // 面板展开动画
        GameCanvas.drawOutlineBox(g, (canvas.getWidth() - 10 - panelWidth * GameCanvas.fadeIn / 5) / 2 + leftMargin, top + (canvas.getHeight() - top - panelHeight * GameCanvas.fadeIn / 5) / 2, panelWidth * GameCanvas.fadeIn / 5, panelHeight * GameCanvas.fadeIn / 5, true, false);
        // fadeIn is a GameCanvas static, advanced once per frame up to 5. The panel is
        // drawn at step/5 of full size and centred; at step 1 it is one fifth as wide. Contents
        // appear only once it reaches 5.
        if (GameCanvas.fadeIn < 5) GameCanvas.fadeIn++;
        if (GameCanvas.fadeIn >= 5) {
            drawEntryRow(g, leftMargin + 20, panelWidth - 20, top + 9, panelHeight);
            top += 17;
            int sel = 45;
            if (canvas.getHeight() >= 320) {
                sel = 60;
            }
            g.setColor(16777215);
            if (level == 0) {
                // At level 0 the label is "强化" plus the group name in state 8, and "买" plus the
                // group name in the buy states.
                String msg = state == 8 ? "强化 " : "买 ";
                msg = msg + Equipment.groups[this.categories[this.categoryIndex]].name;
                g.drawString(msg, (canvas.getWidth() - GameCanvas2.font.stringWidth(msg)) >> 1, canvas.getHeight() - GameCanvas2.font.getHeight() - ((sel - GameCanvas2.font.getHeight()) >> 1), 0);
            } else {
                if (this.descriptionLines == null) {
                    int[] costs = game.itemInfo.stockFor(this.categories[this.categoryIndex], shopId);
                    String spec;
                    // In state 8 the description comes from the highlighted bag item and its own
                    // stats; in the buy states it comes from the stocked item ID alone, so
                    // describe receives null for the instance.
                    if (state == 8) {
                        Item itemInfo = (Item)GameCanvas.getSlotList(categories[categoryIndex]).elementAt(itemIndex);
                        spec = game.itemInfo.describe((Equipment) itemInfo, itemInfo.id);
                    } else {
                        spec = game.itemInfo.describe(null, costs[this.itemIndex]);
                    }
                    this.descriptionLines = GraphicsUtil.wrapText(spec, panelWidth - 40, canvas);
                    descriptionScroll = 0;
                }

                // 每行的高度
                int charSpace = GameCanvas2.font.getHeight() + 2;
                
                // 画左右的按钮
                if (descriptionScroll > 0) {
                    GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, leftMargin + 2 * ((GameCanvas.frameTick / 4) % 2), canvas.getHeight() - sel + (sel - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
                }
                if (descriptionScroll < descriptionLines.length - 1) {
                    GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, leftMargin + panelWidth - 8 - 2 * ((GameCanvas.frameTick / 4) % 2), canvas.getHeight() - sel + (sel - GameCanvas.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
                }
                
                // 细节文字
                int drawLines = (sel - 3) / charSpace;
                int drawBottom = sel - 3 - drawLines * charSpace;
                int drawLeft = leftMargin + 15;
                int drawTop = canvas.getHeight() - 5 - sel;
                
                for (int l = 0; l < drawLines; ++l) {
                    if (descriptionScroll + l < this.descriptionLines.length) {
                        GraphicsUtil.drawColoredString(canvas, g, descriptionLines[descriptionScroll + l], drawLeft, drawTop + 3 + l * charSpace + drawBottom / 2, 0);
                    }
                }
            }
            int listHeight = canvas.getHeight() - sel - 50;
            // State 8 lists bag slots with their durability; the buy states list stock IDs with
            // prices.
            if (state == 8) {
                drawList(g, GameCanvas.getSlotList(this.categories[this.categoryIndex]), leftMargin + 15, top + 20, canvas.getWidth() - 20, listHeight - 10, this.itemIndex, this.level == 1, 0, 16);
            } else {
                drawCostList(g, game.itemInfo.stockFor(categories[categoryIndex], shopId), leftMargin + 15, top + 20, canvas.getWidth() - 20, listHeight - 10, itemIndex, level == 1, 0, 16);
            }
        }
        GameCanvas.drawHud(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * The popup is centred over the bag view, as wide as a four-character label plus 40 pixels,
     * and one font line per option plus 10 pixels tall.
     */
    void drawOptions(Graphics g) {
        drawBag(g);
        String menu = "一二三四";
        int height = GameCanvas2.font.getHeight();
        int width = GameCanvas2.font.stringWidth(menu) + 40;
        int boxHeight = options.length * height + 5 + 5;
        game.drawMenuList(g, options, (canvas.getWidth() - width) >> 1, (canvas.getHeight() - boxHeight) >> 1, width, boxHeight, menuIndex);
    }

    void paint(Graphics g) {
        // States 1, 8 and 11 use the buy-equipment view, state 2 the buy-items view, 4 and 5 the
        // bag, and 6 and 9 the bag with a popup; other states draw nothing here.
        switch (state) {
            case 0: {
                drawMainMenu(g);
                break;
            }
            case 1:
            case 8:
            case 11: {
                drawBuyEquipment(g);
                break;
            }
            case 2: {
                drawBuyItems(g);
                break;
            }
            case 4:
            case 5: {
                drawBag(g);
                break;
            }
            case 6:
            case 9: {
                drawOptions(g);
                break;
            }
        }
    }

    /**
     * Draws the visible window of bag slots, each with its coloured label and durability, or "无物品"
     * when the list is empty; each row is as tall as the larger of the font height and charH.
     */
    void drawList(Graphics g, Vector<?> items, int x, int y, int w, int h, int cursor, boolean isActive, int indent, int charH) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);  // default white text
        if (items.size() > 0) {
            int lineH = GameCanvas2.font.getHeight();
            int maxLines = h / (lineH > charH ? lineH : charH);
            int total = items.size();
            int pointerStart;
            int pointerEnd;
            // The window stays at the top until the cursor passes the last visible row, then keeps
            // the cursor on the bottom row: with 5 rows and the cursor at 7 it shows rows 3 to 7.
            if (cursor < maxLines) {
                pointerStart = 0;
                pointerEnd = pointerStart + maxLines < total ? pointerStart + maxLines : total;
            } else {
                pointerStart = cursor - (maxLines - 1);
                pointerEnd = pointerStart + maxLines < total ? pointerStart + maxLines : total;
            }

            int rowY = y + 3;
            for (int row = pointerStart; row < pointerEnd; row++) {
                Item m = (Item)items.elementAt(row);
                if (cursor == row && isActive) {
                    g.drawImage(GameCanvas.cursorImage2, x + (isActive ? 3 * ((GameCanvas.frameTick / 6) % 2) : 0) - 4, rowY + (charH - GameCanvas.cursorImage2.getHeight()) / 2, 0);
                }

                // From here on the row height uses 16, whatever charH was passed in.
                charH = 16;
                String itemName = game.itemInfo.getLabel((Equipment) m, m.id);
                int[] rgb = Item.colorOf(m.id, game);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                int nameColor = g.getColor();
                // The outlined text is drawn first and the plain string is drawn over it in the
                // same colour, which leaves an outline in 6908265 around the label.
                GameCanvas.drawOutlinedText(g, itemName, x + 18, rowY + (charH - lineH) / 2, nameColor, 6908265);
                g.drawString(itemName, x + 18, rowY + (charH - lineH) / 2, 0);
                // Durability above 0 is drawn as a small number near the right edge; 0 or less
                // shows "坏".
                if (m.durability > 0) {
                    GameCanvas.drawSmallNumber(g, m.durability, x + w - 33 - 10, rowY + (charH - lineH) / 2 + (lineH - 9 >> 1));
                } else {
                    g.drawString("坏", x + w - 33 - 10, rowY, 0);
                }
                rowY += lineH > charH ? lineH : charH;
            }

            // A scroll arrow appears above the list when rows are hidden above it, and below the
            // list when rows are hidden below it.
            if (pointerStart > 0) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, canvas.getWidth() - 14 >> 1, y - 6 - 2 * ((GameCanvas.frameTick / 6) % 2), 14, 8, 0);
            }
            if (pointerEnd < total) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, canvas.getWidth() - 14 >> 1, y + h - 2 * ((GameCanvas.frameTick / 6) % 2), 14, 8, 1);
            }
        } else {
            String noItems = "无物品";
            GameCanvas.drawOutlinedText(g, noItems, canvas.getWidth() - GameCanvas2.font.stringWidth(noItems) >> 1, y + 20, 16777215, 6908265);
        }
        g.setColor(oldColor);
    }

    /**
     * Draws the strip of category icons, 16 pixels per slot, windowed like the lists so the
     * selected category stays in view. Leftover width is split evenly: with w 200 there are 12
     * slots and 8 spare pixels, so the icons start 4 + 4 pixels in.
     */
    void drawEntryRow(Graphics g, int x, int w, int y, int h) {
        int count = w / 16;
        int mod = w % 16;
        int total = categories.length;
        int st;
        int ed;
        if (categoryIndex < count) {
            st = 0;
            ed = st + count < total ? st + count : total;
        } else {
            st = categoryIndex - (count - 1);
            ed = st + count < total ? st + count : total;
        }

        int index = 0;
        for (int k = st; k < ed; k++) {
            int iconIndex = Item.iconIndex(categories[k], game);
            // The selected category uses the highlighted icon sheet and, at level 0, rises 1 or 3
            // pixels on alternate four-frame periods.
            GraphicsUtil.drawTileFrame(GameCanvas.screen, g, categoryIndex == k ? GameCanvas.weaponIcon : GameCanvas.weaponIcon1, x + index * 16 + mod / 2 + 4, y + 3
                            - (level == 0 ? (categoryIndex == k ? 2 * ((GameCanvas.frameTick / 4) % 2) + 1 : 0) : 0), 14, 14,
                    iconIndex);
            index++;
        }

        g.setColor(9461808);
        g.drawLine(x, y + 15, x + w, y + 15);
        g.setColor(16314528);
        g.drawLine(x, y + 16, x + w, y + 16);
        g.setColor(5779488);
        g.drawLine(x, y + 17, x + w, y + 17);
        // Edge arrows for hidden categories are drawn only at level 0, while the strip has focus.
        if (level == 0) {
            if (st > 0) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, 2 * ((GameCanvas.frameTick / 6) % 2), y + 3, 8, 14, 0);
            }

            if (ed < total) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.leftRightArrowImage, canvas.getWidth() - 8 - 2 * ((GameCanvas.frameTick / 6) % 2), y + 3, 8, 14, 1);
            }
        }
    }

    /**
     * Draws the visible window of stock IDs with label and price, windowed the same way as
     * drawList; indent shifts the labels to the right.
     */
    void drawCostList(Graphics g, int[] item, int x, int y, int w, int h, int cursor, boolean isActive, int indent, int charH) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);  // default white text
        if (item.length > 0) {
            int lineH = GameCanvas2.font.getHeight();
            int maxLines = h / (lineH > charH ? lineH : charH);
            int total = item.length;
            int pointerStart;
            int pointerEnd;
            if (cursor < maxLines) {
                pointerStart = 0;
                pointerEnd = pointerStart + maxLines < total ? pointerStart + maxLines : total;
            } else {
                pointerStart = cursor - (maxLines - 1);
                pointerEnd = pointerStart + maxLines < total ? pointerStart + maxLines : total;
            }

            int rowY = y + 3;
            for (int row = pointerStart; row < pointerEnd; row++) {
                int iid = item[row];
                if (cursor == row && isActive) {
                    g.drawImage(GameCanvas.cursorImage2, x + (isActive ? 3 * ((GameCanvas.frameTick / 6) % 2) : 0) - 4, rowY + (charH - GameCanvas.cursorImage2.getHeight()) / 2, 0);
                }

                String desC = game.itemInfo.getLabel(null, iid);
                int[] rgb = Item.colorOf(iid, game);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                int nameColor = g.getColor();
                GameCanvas.drawOutlinedText(g, desC, x + 18 + indent, rowY + (charH - lineH) / 2, nameColor, 6908265);
                g.drawString(desC, x + 18 + indent, rowY + (charH - lineH) / 2, 0);
                // The price follows buyKey's rule, with a fifth added in state 11, so the list and
                // the confirm prompt show the same amount.
                int amount = game.itemInfo.getCap(iid);
                g.drawImage(GameCanvas.coinIcon, x + w - 58 - 15, rowY + (charH - lineH) / 2 + (lineH - 9 >> 1), 0);
                if (state == 11) {
                    amount += amount / 5;
                }
                GameCanvas.drawSmallNumber(g, amount, x + w - 58 - 5, rowY + (charH - lineH) / 2 + (lineH - 9 >> 1));
                rowY += lineH > charH ? lineH : charH;
            }

            if (pointerStart > 0) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, canvas.getWidth() - 14 >> 1, y - 6 - 2 * ((GameCanvas.frameTick / 6) % 2), 14, 8, 0);
            }
            if (pointerEnd < total) {
                GraphicsUtil.drawTileFrame(GameCanvas.screen, g, GameCanvas.scrollArrows, canvas.getWidth() - 14 >> 1, y + h - 2 * ((GameCanvas.frameTick / 6) % 2), 14, 8, 1);
            }
        } else {
            // Unlike drawList, this empty message is plain white text centred within w.
            g.setColor(16777215);
            String noItems = "无物品";
            g.drawString(noItems, x + (w - GameCanvas2.font.stringWidth(noItems) >> 1), y + 20, 0);
        }

        g.setColor(oldColor);
    }

    /**
     * Handles state 4. Escape at level 0 returns to the shop's main menu rather than leaving the
     * shop. Confirm at level 1 sells the highlighted slot after confirmation.
     */
    void sellKey(int b) {
        switch (b) {
            case -7: {
                if (level == 0) {
                    state = 0;
                    menuIndex = 0;
                } else if (level == 1) {
                    level = 0;
                    itemIndex = 0;
                    descriptionLines = null;
                } else if (level == 2) {
                    level = 1;
                }
                break;
            }
            case -5:
            case -6:
            case 53: {
                if (level == 0) {
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null || items.size() <= 0) {
                        return;
                    }
                    level = 1;
                    itemIndex = 0;
                } else if (level == 1) {
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    Item itemInfo = (Item)items.elementAt(itemIndex);
                    // sellPrice runs on the first press and its result is stored in offeredPrice;
                    // the confirming press reuses it, so when a value above 300 has been replaced
                    // by a partly random amount, the player is paid exactly what the prompt
                    // showed.
                    int price = GameCanvas.confirmed ? offeredPrice : (offeredPrice = sellPrice(itemInfo));
                    if (!GameCanvas.confirmed) {
                        String msg = "是否确定出售 " + game.itemInfo.getLabel((Equipment) itemInfo, itemInfo.id) + " " + price + "?";
                        GameCanvas.showConfirm(msg);
                    } else {
                        GameCanvas.confirmed = false;
                        GameCanvas.gold += price;
                        items.removeElement(itemInfo);
                        // The cursor steps back one after the sale. Only when it falls below 0
                        // does the view return to categories and show the gold gained, so other
                        // sales add gold without a dialog.
                        itemIndex--;
                        if (itemIndex < 0) {
                            level = 0;
                            itemIndex = 0;
                            GameCanvas.showDialog("金币增加 " + price + " !", null);
                        }
                        descriptionLines = null;
                    }
                }
                break;
            }
            case -4:
            case 54: {
                if (level == 0) {
                    categoryIndex++;
                    if (categoryIndex >= categories.length) categoryIndex = 0;
                } else if (level == 1) {
                    descriptionScroll++;
                    if (descriptionScroll >= descriptionLines.length) descriptionScroll = 0;
                }
                break;
            }
            case -3:
            case 52: {
                if (level == 0) {
                    categoryIndex--;
                    if (categoryIndex < 0) categoryIndex = categories.length - 1;
                } else if (level == 1) {
                    descriptionScroll--;
                    if (descriptionScroll < 0) descriptionScroll = descriptionLines.length - 1;
                }
                break;
            }
            case -2:
            case 56: {
                if (level == 1) {
                    descriptionLines = null;
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null) return;
                    int cnt = items.size();
                    if (cnt <= 0) return;
                    itemIndex++;
                    if (itemIndex >= cnt) itemIndex = 0;
                    items = null;
                }
                break;
            }
            case -1:
            case 50: {
                if (level == 1) {
                    descriptionLines = null;
                    Vector<?> items = GameCanvas.getSlotList(categories[categoryIndex]);
                    if (items == null) return;
                    int cnt = items.size();
                    if (cnt <= 0) return;
                    itemIndex--;
                    if (itemIndex < 0) itemIndex = cnt - 1;
                    items = null;
                }
                break;
            }
        }
    }

}
