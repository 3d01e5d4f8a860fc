/**
 * Holds cell count, width, depth and cells; the constructor sets none of them.
 */
public class Level
{

	
	int cellCount;
	int width;
	int depth;
	int cells[];

	public Level()
    {
    }
}
