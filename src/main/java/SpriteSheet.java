import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sprite table, read from sprites.txt. A line "sprite ID points" starts a sprite, "ANIM FRAMES
 * MS points" adds an animation of that many frames shown MS each, and "ANIM.FRAME points" adds
 * points to one frame. A point is ID=x,y (ID=x,y,w,h for a box), relative to the sprite's origin;
 * "a>b" in place of a number runs from a on the first frame to b on the last. Sprite points hold
 * on every frame, animation points on each of its frames.
 */
public final class SpriteSheet
{
	static final class Animation
	{
		final int time;
		final List<Map<Integer, int[]>> frames = new ArrayList<>();

		Animation(int time)
		{
			this.time = time;
		}
	}

	private final Map<Integer, TreeMap<Integer, Animation>> sprites = new HashMap<>();

	public SpriteSheet()
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(SpriteSheet.class.getResourceAsStream("/sprites.txt"), StandardCharsets.UTF_8)))
		{
			TreeMap<Integer, Animation> sprite = null;
			String[] common = {};
			for (String line; (line = in.readLine()) != null;)
			{
				String[] f = line.trim().split("\\s+");
				// A blank line splits into one empty field, so it is skipped here too.
				if (f[0].isEmpty() || f[0].startsWith("#"))
					continue;
				if (f[0].equals("sprite"))
				{
					sprite = new TreeMap<>();
					sprites.put(Integer.parseInt(f[1]), sprite);
					// The sprite line's own points, from field 2 on, are kept so they can be added
					// to every frame of the animations that follow.
					common = f;
				}
				else if (f[0].contains("."))
				{
					String[] at = f[0].split("\\.");
					// A frame line must come after its animation's line, under the same sprite.
					addPoints(sprite.get(Integer.parseInt(at[0])).frames.get(Integer.parseInt(at[1])), f, 1, 0, 1);
				}
				else
				{
					Animation a = new Animation(Integer.parseInt(f[2]));
					int n = Integer.parseInt(f[1]);
					for (int i = 0; i < n; i++)
					{
						Map<Integer, int[]> frame = new HashMap<>();
						// Sprite points are added first, so an animation point with the same id
						// replaces them.
						addPoints(frame, common, 2, i, n);
						addPoints(frame, f, 3, i, n);
						a.frames.add(frame);
					}
					// The TreeMap keeps ids sorted. A repeated id replaces the earlier animation.
					sprite.put(Integer.parseInt(f[0]), a);
				}
			}
		}
		catch (java.io.IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static void addPoints(Map<Integer, int[]> frame, String[] f, int from, int index, int count)
	{
		for (int i = from; i < f.length; i++)
		{
			String[] kv = f[i].split("=");
			String[] parts = kv[1].split(",");
			int[] p = new int[parts.length];
			for (int j = 0; j < p.length; j++)
			{
				String[] ends = parts[j].split(">");
				int a = Integer.parseInt(ends[0]);
				// Without a >, both ends are the same number.
				int b = Integer.parseInt(ends[ends.length - 1]);
				// Linear over the frames, with integer division: 0>10 over 3 frames gives 0, 5 and
				// 10. With one frame only a is used.
				p[j] = count > 1 ? a + (b - a) * index / (count - 1) : a;
			}
			frame.put(Integer.parseInt(kv[0]), p);
		}
	}

	public Sprite create(int id)
	{
		TreeMap<Integer, Animation> animations = sprites.get(id);
		if (animations == null)
			throw new IllegalArgumentException("no sprite " + id);
		// Every sprite of this id shares the sheet's animation maps; a Sprite only reads them.
		return new Sprite(id, animations);
	}
}
