import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Plays the program headless as the window does: keys in, update, render, 16 ms a frame.
 */
final class Play
{
	final GameEngine engine = new GameEngine(new Canvas(null));
	final GameDisplay display = engine.display;

	Play(long seed)
	{
		((java.util.Random) field(engine, "random")).setSeed(seed);
	}

	/** Chooses the menu entry and plays until its scene has loaded and played a frame. */
	Play choose(int entry)
	{
		for (int i = 0; i < entry; i++)
			tap(2);
		tap(16);
		// Step -1 means the load has finished.
		until(() -> engine.step < 0, 20);
		frame();
		return this;
	}

	void frame()
	{
		engine.update(16);
		engine.render();
	}

	void frames(int n)
	{
		for (int i = 0; i < n; i++)
			frame();
	}

	void tap(int key)
	{
		engine.press(key);
		frame();
		// Released after the frame, so exactly one update sees the press.
		engine.release(key);
	}

	/** Plays until the condition holds, failing after max frames. */
	void until(BooleanSupplier condition, int max)
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			// The condition is checked before each frame, so up to max frames run and the check
			// after the last still counts.
			if (i == max)
				throw new AssertionError("not reached in " + max + " frames");
			frame();
		}
	}

	/** The result on show, {title, text}, or null. */
	String[] result()
	{
		return (String[]) field(display, "result");
	}

	/** Closes every message on show. */
	void closeMessages()
	{
		while (!display.messagesDone())
			tap(16);
	}

	/** Fire at the due time of the display's prompt while a sequence runs, else a frame. */
	void meetPrompt()
	{
		// The display's next prompt is due at (next + 1) beats; within 8 ms, half a 16 ms frame,
		// the tap lands on it.
		int left = ((int) field(display, "next") + 1) * GameDisplay.BEAT - (int) field(display, "clock");
		if ((boolean) field(display, "running") && left <= 8)
			tap(16);
		else
			frame();
	}

	static Object field(Object o, String name)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			// The fields read are private, so access is opened through reflection.
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
