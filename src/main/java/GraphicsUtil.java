import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing and text helpers. Text markup: '&' breaks a line, "#...\/" marks a
 * highlighted span and "$...\/" a value span ('/' outside a span is plain text).
 */
public class GraphicsUtil
{
	/** 高亮文字颜色 */
	static final int HIGHLIGHT_COLOR = 0xFF0000;
	/** "$...\/" 数值文字颜色 */
	static final int VALUE_COLOR = 0x00C000;

	/** True when c opens a span ('#' or '$', outside a span) or closes the open one ('/'). */
	static boolean isMark(char c, char mark)
	{
		return mark == 0 ? c == '#' || c == '$' : c == '/';
	}

	/**
	 * Returns cur when it is already loaded, otherwise the image at path, or null when it cannot be
	 * loaded.
	 */
	static Image ensureImage(Image cur, String path)
	{
		if (cur != null)
			return cur;
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Graphics.drawRegion with the same arguments; anchor 0 means top left. */
	static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor)
	{
		if (img == null || w <= 0 || h <= 0)
			return;
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** drawImageRegion with the transform and the target first. */
	static void drawImageRegionAt(Graphics g, int transform, Image img, int dx, int dy, int sx, int sy, int w, int h, int anchor)
	{
		drawImageRegion(g, img, sx, sy, w, h, transform, dx, dy, anchor);
	}

	/**
	 * Draws tile number frame (tw x th) of img at (x, y). Tiles are counted left to right, then
	 * row by row, so a one-column sheet is a vertical strip.
	 */
	static void drawTileFrame(GameCanvas2 scr, Graphics g, Image img, int x, int y, int tw, int th, int frame)
	{
		if (img == null)
			return;
		int cols = img.getWidth() / tw;
		if (cols < 1)
			cols = 1;
		drawImageRegion(g, img, frame % cols * tw, frame / cols * th, tw, th, 0, x, y, 0);
	}

	/** Clips to the whole screen. */
	static void resetClip(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screen.getWidth(), GameCanvas.screen.getHeight());
	}

	/** A value in 0 .. n-1. */
	static int nextRandomInt(Random r, int n)
	{
		if (n <= 0)
			return 0;
		return (r.nextInt() >>> 1) % n;
	}

	/** The mirror flag for Animation.draw: true for the facing -1. */
	static boolean isNoValue(int v)
	{
		return v == -1;
	}

	/** Width of a line as drawn, without the highlight marks. */
	static int textWidth(String s)
	{
		int w = 0;
		char mark = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (isMark(c, mark))
				mark = c == '/' ? 0 : c;
			else
				w += GameCanvas2.font.charWidth(c);
		}
		return w;
	}

	/**
	 * Breaks text into lines no wider than width: at every '&' (or line feed) and wherever the next
	 * character would not fit. A highlight span cut by a break goes on in the next line.
	 */
	static String[] wrapText(String text, int width, GameCanvas2 scr)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int w = 0;
		char mark = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\r')
				continue;
			if (c == '&' || c == '\n')
			{
				lines.addElement(line.toString() + (mark != 0 ? "/" : ""));
				line = new StringBuffer(mark != 0 ? String.valueOf(mark) : "");
				w = 0;
				continue;
			}
			if (isMark(c, mark))
			{
				mark = c == '/' ? 0 : c;
				line.append(c);
				continue;
			}
			int cw = GameCanvas2.font.charWidth(c);
			if (w + cw > width && w > 0)
			{
				lines.addElement(line.toString() + (mark != 0 ? "/" : ""));
				line = new StringBuffer(mark != 0 ? String.valueOf(mark) : "");
				w = 0;
			}
			line.append(c);
			w += cw;
		}
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws one line in the current colour, with "#...\/" spans in the highlight colour. The anchor
	 * applies to the whole line.
	 */
	static void drawColoredString(GameCanvas2 scr, Graphics g, String s, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			x -= textWidth(s) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= textWidth(s);
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= GameCanvas2.font.getHeight();
		int color = g.getColor();
		char mark = 0;
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			char c = i < s.length() ? s.charAt(i) : '/';
			if (isMark(c, mark) || i == s.length())
			{
				String part = s.substring(start, i);
				g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
				x += GameCanvas2.font.stringWidth(part);
				start = i + 1;
				mark = c == '/' ? 0 : c;
				g.setColor(mark == '#' ? HIGHLIGHT_COLOR : mark == '$' ? VALUE_COLOR : color);
			}
		}
		g.setColor(color);
	}
}
