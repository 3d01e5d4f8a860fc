import java.util.Vector;

/**
 * known starts false. The parts constructor leaves the level range at 0.
 */
public class Item
{
	int id;
	boolean known = false;
	int minLevel;
	int maxLevel;
	Requirement[] parts;
	/** Wear of a piece of equipment (0 or less is broken), or the count of a stack. */
	int durability;
	/** The gems forged into this item. */
	Vector members;

	/** Name colours by tier, {r, g, b}. */
	static final int[][] tierColors = { {255, 255, 255}, {96, 255, 96}, {96, 160, 255}, {224, 96, 255}, {255, 160, 0} };

	public Item(int id)
	{
	this.id = id;known = false;
	}
	public Item(int id, int minLevel, int maxLevel)
	{
	this.id = id;known = false;this.minLevel = minLevel;this.maxLevel = maxLevel;
	}
	public Item(int id, Requirement[] parts)
	{
	this.id = id;this.parts = parts;
	}

	static int[] colorOf(int id, GameCanvas game)
	{
	return tierColors[game.itemInfo.getTier(id)];
	}
	/** The frame of a category in the item icon sheets is the category id. */
	static int iconIndex(int category, GameCanvas game)
	{
	return category;
	}
	/** Potions (kind 2) are used from the bag and stack, the durability counting them. */
	static boolean isUsable(int id, GameCanvas game)
	{
	return game.itemInfo.getKind(id) == 2;
	}
	static int maxDurability(int id, GameCanvas game)
	{
	return Equipment.groups[game.itemInfo.groupIndex(id)].findFrame(id).maxDurability;
	}
	/** The forge's cap on gems, in the sixtieths the forge divides it by. */
	static int getLimitValue(int id, GameCanvas game)
	{
	return game.itemInfo.getMaxEnhance(id) * 60;
	}

}
