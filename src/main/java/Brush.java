import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The canvas's pen, set by colour parts.
 */
public final class Brush
{
	private final Graphics2D g;

	Brush(Graphics2D g)
	{
		this.g = g;
	}

	public void setColor(int r, int gr, int b)
	{
		// java.awt.Color needs each component in 0 to 255 and throws for any other value.
		g.setColor(new Color(r, gr, b));
	}
}
