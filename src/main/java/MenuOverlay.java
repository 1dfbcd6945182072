/**
 * Shows a menu panel over the game. On each tick it updates the panel and, once an item is chosen,
 * closes the panel, clears keys and passes the index to the engine.
 */
public final class MenuOverlay implements Overlay
{
	GameEngine game;
	Panel panel;

	int frameCount;
	boolean needsRedraw;

	public MenuOverlay(GameEngine engine)
	{
		game = engine;
	}

	public final void onTick(int interval)
	{
		panel.update();
		int chosen = panel.getSelectedIndex();
		if (chosen != -1)
		{
			panel.close();
			game.clearKeys();
			game.selectMenuItem(chosen);
		}
	}

	public final void release()
	{
		panel.release();
		panel = null;
	}

	public final void onSizeChanged(int targetCanvas)
	{
	}

	public final void render(Canvas c)
	{
		// The background is drawn and flushed only once per needsRedraw request, not on every
		// frame.
		if (needsRedraw)
		{
			needsRedraw = false;
			game.background.draw(c);
			c.flush();
		}

		panel.draw(c, 180, 240, 3);
		game.drawOverlays(c);
	}
}
