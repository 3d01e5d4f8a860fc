import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from a .ani file: its actions, each a row of frames, each frame one cell of
 * one image.
 *
 * .ani format (UTF-8 text, one key=value a line, CRLF or LF):
 * <pre>
 * image=/mainmenu/menubg.png   the sheet: row a holds action a, frame f is the cell at (f*w, a*h)
 * cell=127,20                  cell width and height (every frame's size)
 * anchor=0,0                   the point of the cell placed at the drawing position
 * actions=7,7                  number of frames of each action
 * </pre>
 * Drawn mirrored, the anchor's x counts from the cell's right edge.
 */
public class Animation
{
	/** frames[a][f]: frame f of action a (its cell number in row a). */
	int[][] frames;
	String imagePath;
	Image image;
	int cellW;
	int cellH;
	int anchorX;
	int anchorY;

	public Animation(String path)
	{
		String text = GameCanvas.screen.readResourceText(path);
		int pos = 0;
		while (pos < text.length())
		{
			int end = text.indexOf('\n', pos);
			if (end < 0)
				end = text.length();
			String line = text.substring(pos, end).trim();
			pos = end + 1;
			int eq = line.indexOf('=');
			if (eq < 0)
				continue;
			String key = line.substring(0, eq);
			String value = line.substring(eq + 1);
			if (key.equals("image"))
			{
				imagePath = value;
			}
			else if (key.equals("cell"))
			{
				int[] v = parseInts(value);
				cellW = v[0];
				cellH = v[1];
			}
			else if (key.equals("anchor"))
			{
				int[] v = parseInts(value);
				anchorX = v[0];
				anchorY = v[1];
			}
			else if (key.equals("actions"))
			{
				int[] v = parseInts(value);
				frames = new int[v.length][];
				for (int a = 0; a < v.length; a++)
				{
					frames[a] = new int[v[a]];
					for (int f = 0; f < v[a]; f++)
						frames[a][f] = f;
				}
			}
		}
		image = GraphicsUtil.ensureImage(null, imagePath);
	}

	static int[] parseInts(String s)
	{
		Vector parts = new Vector();
		int start = 0;
		while (start <= s.length())
		{
			int comma = s.indexOf(',', start);
			if (comma < 0)
				comma = s.length();
			parts.addElement(s.substring(start, comma).trim());
			start = comma + 1;
		}
		int[] v = new int[parts.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = Integer.parseInt((String) parts.elementAt(i));
		return v;
	}

	/**
	 * Draws frame `frame` of action `action` with its anchor at (x, y), mirrored left-right when
	 * mirror is true. Indices past the end show the last action or frame. A released animation
	 * loads its image again.
	 */
	static void draw(Animation a, Graphics g, int x, int y, int action, int frame, boolean mirror)
	{
		if (a == null || a.frames.length == 0)
			return;
		action = Math.max(0, Math.min(action, a.frames.length - 1));
		int[] row = a.frames[action];
		if (row.length == 0)
			return;
		int cell = row[Math.max(0, Math.min(frame, row.length - 1))];
		a.image = GraphicsUtil.ensureImage(a.image, a.imagePath);
		int dx = x - (mirror ? a.cellW - a.anchorX : a.anchorX);
		GraphicsUtil.drawImageRegion(g, a.image, cell * a.cellW, action * a.cellH, a.cellW, a.cellH,
				mirror ? 2 : 0, dx, y - a.anchorY, 0);
	}

	/** Number of frames of one action. */
	static int getFrameCount(Animation a, int action)
	{
		if (action < 0 || action >= a.frames.length)
			return 0;
		return a.frames[action].length;
	}

	/** Number of actions. */
	static int getActionCount(Animation a)
	{
		return a.frames.length;
	}

	/** Index of the last action (the number of actions - 1). */
	static int getLastIndex(Animation a)
	{
		return a.frames.length - 1;
	}

	/** {width, height} of a frame. */
	static int[] getFrameSize(Animation a, int action, int frame)
	{
		return new int[] { a.cellW, a.cellH };
	}

	/** Drops the image; safe to call on null or twice. */
	static void release(Animation a)
	{
		if (a != null)
			a.image = null;
	}
}
