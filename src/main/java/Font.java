import java.awt.FontMetrics;

/**
 * Draws texts. The game's bitmap font is missing, so a plain system font stands in for it.
 * Anchors are bit sets: 1 horizontal centre, 4 left, 8 right, 2 vertical centre, 16 top, 32 bottom.
 */
public final class Font
{
	private final java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 14);

	public void drawString(Canvas c, String text, int x, int y, int anchor)
	{
		c.g.setFont(face);
		c.g.setColor(java.awt.Color.WHITE);
		FontMetrics m = c.g.getFontMetrics();
		int[] at = place(x, y, m.stringWidth(text), m.getHeight(), anchor);
		// The block's top is turned into the baseline that drawString expects.
		c.g.drawString(text, at[0], at[1] + m.getAscent());
	}

	/** The top left corner of a w x h block anchored at (x, y). */
	static int[] place(int x, int y, int w, int h, int anchor)
	{
		// Bit 1 wins over 8, and 2 wins over 32. With neither bit set, x is the left edge and y
		// the top, so bits 4 and 16 change nothing. For example, anchor 17 centres a 100 px wide
		// block at x 180, which puts its left edge at 130.
		if ((anchor & 1) != 0)
			x -= w / 2;
		else if ((anchor & 8) != 0)
			x -= w;
		if ((anchor & 2) != 0)
			y -= h / 2;
		else if ((anchor & 32) != 0)
			y -= h;
		return new int[] { x, y };
	}

	/** The line height of the face in the given java.awt.Font style, plus the leading. */
	public int getHeight(int style, int leading)
	{
		return (int) Math.ceil(face.deriveFont(style).getLineMetrics("0", new java.awt.font.FontRenderContext(null, true, true)).getHeight()) + leading;
	}

	public int getWidth(Canvas c, String text)
	{
		return c.g.getFontMetrics(face).stringWidth(text);
	}
}
