import java.util.Vector;

/**
 * One piece of gear, gem or potion in the bag or on a fighter, and the item table that
 * Equipment.load reads from /option/item.txt: one group (Sprite) a category, the category being
 * id / groupSize. The look-ups by id are ItemInfo's (GameCanvas.itemInfo).
 */
public class Equipment extends Item
{
	static Sprite[] groups;
	static int groupSize = 100;
	/** The value of one stat point in ItemInfo's prices. */
	static int statUnit;
	/** The item icon sheet, one 14x14 frame a category. */
	static String defaultIconPath;
	/** The categories of the four armour slots of a fighter. */
	static int[] armourIds;

	/** Saved and loaded with a bag entry; nothing else reads it. */
	int kind;

	Equipment(GameCanvas game, int id, int durability)
	{
		super(id);
		this.durability = durability;
		members = new Vector();
	}

	static int pos;

	/** The text after "@key=" up to the next "|", searching on from the last one read. */
	static String value(String text, String key)
	{
		pos = text.indexOf("@" + key + "=", pos) + key.length() + 2;
		return text.substring(pos, text.indexOf("|", pos));
	}

	/**
	 * Reads the item table. A group's flags are unlocked (equipment), buyable, sellable and
	 * discardable, 1 or 0. An item's effect is "type,bonus", or 0 for none.
	 */
	static void load(GameCanvas2 canvas)
	{
		String text = canvas.readResourceText("/option/item.txt");
		pos = text.indexOf("@count=") + 7;
		groups = new Sprite[Integer.parseInt(text.substring(pos, text.indexOf("\r\n", pos)))];
		statUnit = Integer.parseInt(value(text, "unit"));
		defaultIconPath = value(text, "icon");
		armourIds = Animation.parseInts(value(text, "armour"));
		for (int i = 0; i < groups.length; i++)
		{
			Sprite g = new Sprite();
			groups[i] = g;
			g.index = i;
			g.name = value(text, "group");
			int[] flags = Animation.parseInts(value(text, "flags"));
			g.unlocked = flags[0] == 1;
			g.buyable = flags[1] == 1;
			g.sellable = flags[2] == 1;
			g.discardable = flags[3] == 1;
			g.frames = new EquipLevel[Integer.parseInt(value(text, "items"))];
			for (int j = 0; j < g.frames.length; j++)
			{
				EquipLevel e = new EquipLevel();
				g.frames[j] = e;
				e.level = Integer.parseInt(value(text, "id"));
				e.name = value(text, "name");
				e.kind = Integer.parseInt(value(text, "kind"));
				e.flagged = e.kind == 1;
				e.tier = Integer.parseInt(value(text, "tier"));
				e.cap = Integer.parseInt(value(text, "price"));
				e.maxDurability = Integer.parseInt(value(text, "dur"));
				e.maxEnhance = Integer.parseInt(value(text, "enhance"));
				e.bonuses = Animation.parseInts(value(text, "stats"));
				int[] effect = Animation.parseInts(value(text, "effect"));
				if (effect.length == 2)
				{
					e.effect = new ActionEffect();
					e.effect.effectType = effect[0];
					e.effect.bonus = effect[1];
				}
				e.text = value(text, "text");
			}
		}
	}

	/** The ids of group type, never null. */
	static int[] itemIds(int type)
	{
		int[] ret = new int[groups[type].frames.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = groups[type].frames[i].level;
		return ret;
	}

	static int[] getAllIds()
	{
		return armourIds;
	}

	/** Equipment that goes in no armour slot. */
	static boolean isWeapon(int id, GameCanvas game)
	{
		int type = game.itemInfo.groupIndex(id);
		for (int i = 0; i < armourIds.length; i++)
			if (armourIds[i] == type)
				return false;
		return groups[type].unlocked;
	}

	/** Drops the group icons that ItemInfo.getIcon caches. */
	static void releaseCache()
	{
		for (int i = 0; i < groups.length; i++)
			groups[i].image = null;
	}
}
