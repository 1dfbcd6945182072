/**
 * A list to choose from with up, down and fire. getSelectedIndex is -1 until fire chooses.
 */
public final class Panel
{
	private final GameEngine game;
	private String[] items;
	private int cursor;
	private int selected = -1;
	private boolean open = true;

	public Panel(GameEngine engine, String[] labels)
	{
		game = engine;
		items = labels;
	}

	public void update()
	{
		// A closed panel ignores keys, so its choice stays fixed.
		if (!open)
			return;
		if (game.isKeyPressed(1))
			cursor = (cursor + items.length - 1) % items.length;
		else if (game.isKeyPressed(2))
			cursor = (cursor + 1) % items.length;
		else if (game.isKeyPressed(16))
			selected = cursor;
		else
			return;
		// Keys are cleared only when one acted, so a single press moves the cursor or chooses only
		// once.
		game.clearKeys();
	}

	public int getSelectedIndex()
	{
		return selected;
	}

	public void close()
	{
		open = false;
	}

	public void release()
	{
		items = null;
	}

	/** Draws the list at (x, y) by the anchor bits, as Font.drawString places a text. */
	public void draw(Canvas c, int x, int y, int anchor)
	{
		int h = game.font.getHeight(0, 8);
		int width = 240;
		// 8 px of padding above and below the items.
		int height = items.length * h + 16;
		int[] at = Font.place(x, y, width, height, anchor);
		x = at[0];
		y = at[1];
		c.setColor(0x202838);
		c.fillRect(x, y, width, height);
		c.setColor(0xffffff);
		c.drawRect(x, y, width - 1, height - 1);
		for (int i = 0; i < items.length; i++)
		{
			if (i == cursor)
			{
				c.setColor(0x4060c0);
				c.fillRect(x + 4, y + 8 + i * h, width - 8, h);
			}
			game.font.drawString(c, items[i], x + width / 2, y + 8 + i * h + h / 2, 3);
		}
	}
}
