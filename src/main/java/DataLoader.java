import java.util.Hashtable;

/**
 * The game's general settings, read once at start-up (SplashScreen.finish) from /option/data.txt:
 * one "@key=value" a line.
 */
public class DataLoader
{
	static Hashtable values = new Hashtable();

	static void load(GameCanvas2 canvas)
	{
		String text = canvas.readResourceText("/option/data.txt");
		int pos = text.indexOf('@');
		while (pos >= 0)
		{
			int eq = text.indexOf('=', pos);
			int end = text.indexOf("\r\n", eq);
			values.put(text.substring(pos + 1, eq), text.substring(eq + 1, end));
			pos = text.indexOf('@', end);
		}
	}
}
