/**
 * Stat bonus for a level over low to high, with rank and bonus.
 */
public class StatBonus extends Item
{
	int low;
	int high;
	int rank=0;
	int bonus=0;
	
	
	StatBonus(int level, int low, int high, int rank, int bonus)
	{
		super(level);
		this.low = low;this.high = high;
		this.rank = rank;this.bonus = bonus;
	}
}
