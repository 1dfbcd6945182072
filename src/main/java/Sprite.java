import java.util.Map;

/**
 * A sprite of the sprite table. It starts on the first frame of its first animation, still.
 * setAnimation plays an animation for a number of loops (-1 for ever); after them it goes on with
 * `then` looping, or with -1 stops on its last frame and `animating` turns false. Points are read
 * off the current frame; a flipped sprite mirrors them.
 */
public final class Sprite
{
	public int x;
	public int y;
	public int[] data;
	public boolean flipped;
	public boolean animating;
	public int animation;

	private final int id;
	private Map<Integer, SpriteSheet.Animation> animations;
	private SpriteSheet.Animation current;
	private int frame;
	private int time;
	private int loopsLeft;
	private int nextAnimation;
	private int nextLoops;
	// A frame was entered in the last update or setAnimation, so its events fire.
	private boolean entered;

	Sprite(int id, Map<Integer, SpriteSheet.Animation> animations)
	{
		this.id = id;
		this.animations = animations;
		// The lowest animation id, since the sheet keeps animations in a TreeMap. An empty map
		// throws here.
		animation = animations.keySet().iterator().next();
		current = animations.get(animation);
	}

	public void setAnimation(int id, int loops, int then)
	{
		setAnimationThen(id, loops, then, -1);
	}

	/** Plays a for loopsA loops, then b (if b >= 0) for loopsB loops, then stops. */
	public void setAnimationThen(int a, int loopsA, int b, int loopsB)
	{
		current = animations.get(a);
		if (current == null)
			throw new IllegalArgumentException("sprite " + id + " has no animation " + a);
		animation = a;
		frame = 0;
		time = 0;
		loopsLeft = loopsA;
		nextAnimation = b;
		nextLoops = loopsB;
		animating = true;
		// Set so that the first frame's events count on the next hasEvent, even before any update.
		entered = true;
	}

	public void update(int dt)
	{
		// Cleared first so that an event holds for one update only.
		entered = false;
		if (!animating)
			return;
		time += dt;
		// A loop, so a long dt can cross several frames, and leftover time carries over. With 100
		// ms frames and a dt of 250, the sprite moves two frames on with 50 ms left.
		while (animating && time >= current.time)
		{
			time -= current.time;
			if (frame + 1 < current.frames.size())
			{
				frame++;
				entered = true;
			}
			else if (loopsLeft == -1 || --loopsLeft > 0)
			{
				frame = 0;
				entered = true;
			}
			else if (nextAnimation >= 0)
				setAnimationThen(nextAnimation, nextLoops, -1, -1);
			else
				animating = false;
		}
	}

	/**
	 * The point's offset from the origin when relative, else its place on the screen; a box is
	 * {x, y, w, h}. Null when the current frame lacks the point.
	 */
	public int[] getPoint(int pointId, boolean relative)
	{
		int[] p = current == null ? null : current.frames.get(frame).get(pointId);
		if (p == null)
			return null;
		// Cloned so that the sheet's shared point arrays are never changed.
		int[] r = p.clone();
		// Mirrors about the origin, so a box's right edge becomes its left. For example, {4, 0,
		// 10, 6} flips to x -14.
		if (flipped)
			r[0] = p.length > 2 ? -(p[0] + p[2]) : -p[0];
		if (!relative)
		{
			r[0] += x;
			r[1] += y;
		}
		return r;
	}

	public boolean hasPoint(int pointId)
	{
		return getPoint(pointId, true) != null;
	}

	/** True only in the update that reached a frame carrying the point. */
	public boolean hasEvent(int pointId)
	{
		return entered && hasPoint(pointId);
	}

	public boolean collidesWith(Sprite other)
	{
		// Both current frames need point 6002; if either lacks it, the sprites never collide.
		return ArrayUtil.intersects(getPoint(6002, false), other.getPoint(6002, false));
	}

	public void attachTo(Sprite parent, int pointId)
	{
		int[] p = parent.getPoint(pointId, false);
		// Without the point, the sprite stays where it is.
		if (p != null)
		{
			x = p[0];
			y = p[1];
		}
	}

	/** The art is missing: the frame's box is drawn as a blank placeholder, tinted by sprite id. */
	public void draw(Canvas c)
	{
		int[] box = getPoint(6002, false);
		if (box == null)
			return;
		// The hue moves on by 0.13 for each sprite id.
		c.g.setColor(java.awt.Color.getHSBColor(id * 0.13f, 0.5f, 0.8f));
		c.fillRect(box[0], box[1], box[2], box[3]);
		c.setColor(0xffffff);
		c.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
	}

	public void release()
	{
		animations = null;
		current = null;
		animating = false;
	}
}
