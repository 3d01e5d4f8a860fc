/*
 * Exercises the shop and the bag through the running game, each test starting from h.newGame with
 * the hero taken as the party's first fighter. give creates an item by id and puts it in the bag.
 * getSlotList(n) returns the bag list for slot n, and shop.categories maps a menu category index
 * to its slot. talkToShopkeeper opens the shop by talking, openBag opens the bag from the in-game
 * menu, and choose walks to an option of a category's first entry by its label. Gold, hit points
 * and dialog texts are read back to check each action.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The shop and the bag, through the running game. */
public class ShopTest
{
	static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, LEFT = EmulatorHarness.LEFT,
			RIGHT = EmulatorHarness.RIGHT, FIRE = EmulatorHarness.FIRE, BACK = EmulatorHarness.SOFT_RIGHT;

	EmulatorHarness h = EmulatorHarness.boot();
	GameCanvas game = h.newGame();
	Fighter hero = (Fighter) game.teamMembers.elementAt(0);

	/** The hero stands below the shopkeeper, facing him, and talks. */
	ShopMenu talkToShopkeeper()
	{
		h.talkTo(1);
		h.step();
		assertEquals(GameCanvas.SHOP_STATE, GameCanvas.menuState);
		return game.shopMenu;
	}

	/** The bag from the in-game menu (key 0, then 物品), on the category at index cat. */
	ShopMenu openBag(int cat)
	{
		// 48 is the key code of '0', the menu key.
		h.pressAll(48, FIRE);
		assertEquals(GameCanvas.SHOP_STATE, GameCanvas.menuState);
		ShopMenu bag = game.shopMenu;
		// LEFT cycles the categories; cat must be an index it reaches, or the loop does not end.
		while (bag.categoryIndex != cat)
			h.pressAll(LEFT);
		return bag;
	}

	Item give(int id)
	{
		Item item = game.createItem(id);
		game.addToBag(item);
		return item;
	}

	/** The option menu of the first entry of the bag category at index cat, on option label. */
	ShopMenu choose(int cat, String label)
	{
		ShopMenu bag = openBag(cat);
		// The first fire opens the first entry and the second opens its option list, state 6.
		h.pressAll(FIRE, FIRE);
		assertEquals(6, bag.state);
		// label must be one of the entry's options, matched with equals.
		while (!bag.options[bag.menuIndex].equals(label))
			h.pressAll(DOWN);
		h.pressAll(FIRE);
		return bag;
	}

	@Test
	public void leavingTheShopGivesTheFieldBack()
	{
		ShopMenu shop = talkToShopkeeper();
		h.pressAll(DOWN, DOWN, DOWN);
		// Fire on index 3 closes the shop and clears game.shopMenu.
		assertEquals(3, shop.menuIndex);
		h.pressAll(FIRE);
		assertEquals(2, GameCanvas.menuState);
		assertNull(game.shopMenu);
	}

	@Test
	public void healFillsThePartyForThreeHundredGoldOrNothingWithout()
	{
		talkToShopkeeper();
		hero.hp = 1;
		hero.mp = 0;
		GameCanvas.gold = 350;
		h.pressAll(UP, FIRE);
		assertNotNull(GameCanvas.confirmText);
		h.pressAll(FIRE);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(hero.maxMp, hero.mp);
		// 350 − 300 = 50: the heal costs 300 and fills hp and mp to their maxima.
		assertEquals(50, GameCanvas.gold);
		h.pressAll(FIRE);
		hero.hp = 1;
		// A second heal with 50 gold is refused, because 50 is below 300, so hp and gold stay as
		// they are.
		h.pressAll(FIRE, FIRE);
		assertEquals("金币不足", GameCanvas.messageText);
		assertEquals(1, hero.hp);
		assertEquals(50, GameCanvas.gold);
	}

	@Test
	public void boughtItemAndEquipmentLandInTheBagForTheirPrice()
	{
		ShopMenu shop = talkToShopkeeper();
		GameCanvas.gold = 1000;
		h.pressAll(DOWN, FIRE);
		assertEquals(2, shop.state);
		// RIGHT moves to the next category and its first entry is bought; the price is read as
		// getCap of the bought item's id.
		h.pressAll(RIGHT, FIRE, FIRE, FIRE);
		Item potion = (Item) GameCanvas.getSlotList(4).elementAt(0);
		int potionPrice = game.itemInfo.getCap(potion.id);
		assertEquals(1000 - potionPrice, GameCanvas.gold);
		h.pressAll(FIRE, BACK, BACK);
		shop = talkToShopkeeper();
		// After BACK twice and a new talk, four fires buy the first entry of the first category, a
		// sword with durability 100.
		h.pressAll(FIRE, FIRE, FIRE, FIRE);
		assertEquals(1, shop.state);
		Item sword = (Item) GameCanvas.getSlotList(0).elementAt(0);
		assertEquals(1000 - potionPrice - game.itemInfo.getCap(sword.id), GameCanvas.gold);
		assertEquals(100, sword.durability);
	}

	@Test
	public void sellingTakesTheItemAndPaysThePriceAsked()
	{
		Item amulet = give(800);
		ShopMenu shop = talkToShopkeeper();
		GameCanvas.gold = 0;
		h.pressAll(DOWN, DOWN, FIRE);
		assertEquals(4, shop.state);
		// RIGHT moves on until the category maps to slot 8, where the amulet lies.
		while (shop.categories[shop.categoryIndex] != 8)
			h.pressAll(RIGHT);
		h.pressAll(FIRE, FIRE);
		String asked = GameCanvas.confirmText;
		h.pressAll(FIRE);
		assertFalse(GameCanvas.getSlotList(8).contains(amulet));
		assertTrue(GameCanvas.gold > 0);
		// Gold started at 0, so gold now equals the price, which must end the confirmation text
		// after a space and before "?".
		assertTrue(asked, asked.endsWith(" " + GameCanvas.gold + "?"));
	}

	@Test
	public void enhancingUsesTheGemAndTheEquipmentShowsIt()
	{
		Item sword = give(0);
		Item gem = give(100);
		// The option comes from the gem in category 1; the fires that follow pick the sword and
		// confirm, through states 8 and 9.
		ShopMenu bag = choose(1, "强化装备");
		h.pressAll(FIRE);
		assertEquals(8, bag.state);
		h.pressAll(FIRE, FIRE, FIRE);
		assertEquals(9, bag.state);
		h.pressAll(FIRE);
		assertEquals(gem, sword.members.elementAt(0));
		assertEquals(0, GameCanvas.getSlotList(1).size());
		// The sword's label gains +1, and its description shows attack 13: its own 8 plus the
		// gem's 5.
		assertEquals("铁剑+1", game.itemInfo.getLabel((Equipment) sword, sword.id));
		assertTrue(game.itemInfo.describe((Equipment) sword, sword.id).indexOf("$+13/") > 0);
	}

	@Test
	public void aPotionFromTheBagHealsAHurtUnit()
	{
		give(400);
		give(400);
		hero.hp = 1;
		choose(4, "给予使用");
		h.pressAll(FIRE);
		// Heals three tenths of maxHp, dividing first: maxHp 125 gives 125 / 10 × 3 = 36, so hp
		// goes from 1 to 37.
		assertEquals(1 + hero.maxHp / 10 * 3, hero.hp);
		assertEquals(1, ((Item) GameCanvas.getSlotList(4).elementAt(0)).durability);
	}

	@Test
	public void equippingAWeaponRaisesTheUnitsAttack()
	{
		Item sword = give(0);
		int atk = hero.atk;
		choose(0, "给予装备");
		h.pressAll(FIRE);
		assertSame(sword, hero.weapon);
		// Equipping adds the sword's attack of 8 to the hero's atk and takes the sword out of bag
		// slot 0.
		assertEquals(atk + 8, hero.atk);
		assertEquals(0, GameCanvas.getSlotList(0).size());
	}

	@Test
	public void repairRestoresDurabilityForItsCost()
	{
		Item sword = give(0);
		sword.durability = 50;
		GameCanvas.gold = 1000;
		choose(0, "修理装备");
		// 50 is the durability set above; with integer division a cap of 800 gives 800 / 100 / 2 =
		// 4 and a cost of 200, while any cap under 600 gives at most 100, so the cost is 100.
		int cost = Math.max(100, 50 * (game.itemInfo.getCap(0) / 100 / 2));
		assertEquals("完全修理此装备需要" + cost + "金币，是否确定？", GameCanvas.confirmText);
		h.pressAll(FIRE);
		assertEquals(100, sword.durability);
		assertEquals(1000 - cost, GameCanvas.gold);
	}

	@Test
	public void discardAsksThenRemoves()
	{
		give(700);
		choose(7, "丢弃");
		assertNotNull(GameCanvas.confirmText);
		h.pressAll(FIRE);
		assertEquals(0, GameCanvas.getSlotList(7).size());
	}

	@Test
	public void descriptionsShowStatsAndEffect()
	{
		ShopMenu shop = talkToShopkeeper();
		h.pressAll(FIRE);
		while (shop.categories[shop.categoryIndex] != 8)
			h.pressAll(RIGHT);
		h.pressAll(FIRE);
		String text = "";
		for (int i = 0; i < shop.descriptionLines.length; i++)
			text += shop.descriptionLines[i];
		// '#' opens a highlighted span and '/' closes it, the same markers wrapText carries across
		// lines.
		assertTrue(text, text.indexOf("#体力/$+30/") >= 0);
		assertTrue(text, text.indexOf("抵抗中毒20%") >= 0);
		assertTrue(text, text.indexOf("护身符") >= 0);
	}

	@Test
	public void gemsDoNotStack()
	{
		give(100);
		give(100);
		// Each gem stays its own entry, so two gives make two entries.
		assertEquals(2, GameCanvas.getSlotList(1).size());
	}

	@Test
	public void aKeyIsNotUsedAndTheDeadGetNoPotion()
	{
		give(407);
		choose(4, "给予使用");
		// A key chosen from the bag is refused at once with this message.
		assertEquals("钥匙只能在开启宝箱时使用", GameCanvas.messageText);
		h.pressAll(FIRE, BACK);
		give(400);
		hero.alive = false;
		hero.hp = 0;
		// With the hero dead, using the new potion on him leaves hp at 0 and asks for him to be
		// revived by name.
		h.pressAll(DOWN, FIRE, FIRE, FIRE);
		assertEquals(0, hero.hp);
		assertEquals("请先复活" + Fighter.getMonsterName(hero.kind, game), GameCanvas.messageText);
	}
}
