/**
 * One quest of the running game: its id and whether it was accepted and finished. The game keeps
 * them in its event and blocked lists, and SaveManager stores the three fields.
 */
public class Quest
{
	int questId;
	boolean accepted = false;
	boolean finished = false;

	public Quest(GameCanvas game, int questId)
	{
		this.questId = questId;
	}

	/** Quest names by quest id, from /option/quest.txt. */
	static String[] names;

	/**
	 * Loads the quest table at start-up (SplashScreen.finish): after "@count=n", one line
	 * "@quest=id|@name=text" a quest.
	 */
	static void load(GameCanvas2 canvas)
	{
		String[] lines = GameCanvas.readTable("/option/quest.txt");
		names = new String[lines.length];
		for (int i = 0; i < lines.length; i++)
		{
			int id = Integer.parseInt(GameCanvas.tagValue(lines[i] + "\r\n", "quest", 0));
			if (id < names.length)
				names[id] = GameCanvas.tagValue(lines[i] + "\r\n", "name", 0);
		}
	}
}
