import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Pictures by id. Their art is missing: an image is {id, width, height}, with the sizes from
 * pictures.txt, and it draws as a blank placeholder of that size.
 */
public final class Pictures
{
	private final Map<Integer, int[]> sizes = new HashMap<>();

	public Pictures()
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Pictures.class.getResourceAsStream("/pictures.txt"), StandardCharsets.UTF_8)))
		{
			for (String line; (line = in.readLine()) != null;)
			{
				String[] f = line.trim().split("\\s+");
				// A line needs exactly an id, a width and a height. Lines starting with #, and all
				// other lines, are skipped. A later line for the same id replaces the earlier one.
				if (f.length == 3 && !f[0].startsWith("#"))
					sizes.put(Integer.parseInt(f[0]), new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
			}
		}
		catch (java.io.IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	public int[] loadImage(int id)
	{
		int[] size = sizes.get(id);
		if (size == null)
			throw new IllegalArgumentException("no picture " + id);
		// A new array on each call, so releasing one image leaves the size table and other images
		// as they were.
		return new int[] { id, size[0], size[1] };
	}

	public void drawImage(Canvas c, int[] image, int x, int y)
	{
		c.setColor(0x303848);
		c.fillRect(x, y, image[1], image[2]);
		c.setColor(0x5060a0);
		// The outline is one smaller because drawRect covers w + 1 by h + 1 pixels.
		c.drawRect(x, y, image[1] - 1, image[2] - 1);
	}

	/** Fills the image with the value, so a released image no longer names a picture. */
	public void releaseImage(int[] image, int value)
	{
		ArrayUtil.fill(image, value);
	}
}
