/**
 * One entry of the item table (/option/item.txt): a piece of equipment, a gem or a potion.
 * level holds the full item id, so that Sprite.findFrame(id) finds it in its group.
 */
public class EquipLevel
{
	int level;
	String name;
	String text;
	/** 0 equipment, 1 gem (flagged), 2 potion. */
	int kind;
	boolean flagged;
	/** Picks the name colour. */
	int tier;
	/** The price; 0 means ItemInfo.calcValue works it out. */
	int cap;
	int maxDurability;
	int maxEnhance;
	/** 体力, 内力, 武力, 防御, 敏捷, 爆击. */
	int[] bonuses;
	int atk;
	int def;
	int magic;
	ActionEffect effect;
}
