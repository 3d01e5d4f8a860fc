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

}
