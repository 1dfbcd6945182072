/*
 * Wraps a fixed-size RGB image and one Graphics2D that draws into it. All drawing through this
 * class, its Brush and the package's direct uses of g paints that image, and flush runs the
 * supplied callback.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The 360 x 480 frame the scenes draw on. flush hands the finished frame to the window.
 */
public final class Canvas
{
	public static final int WIDTH = 360;
	public static final int HEIGHT = 480;

	public final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
	public final Brush graphics;
	final Graphics2D g;
	private final Runnable present;

	public Canvas(Runnable present)
	{
		// The Brush shares this Graphics2D, so a colour set through either stays for the other.
		g = image.createGraphics();
		graphics = new Brush(g);
		this.present = present;
	}

	public void setColor(int rgb)
	{
		g.setColor(new Color(rgb));
	}

	public void drawRect(int x, int y, int w, int h)
	{
		g.drawRect(x, y, w, h);
	}

	public void fillRect(int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	public void flush()
	{
		// With a null callback, flush does nothing.
		if (present != null)
			present.run();
	}
}
