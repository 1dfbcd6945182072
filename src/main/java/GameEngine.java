import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Random;

/**
 * The engine under the scenes: the menu, loading and unloading in steps, the frame, keys as bits
 * (1 up, 2 down, 4 left, 8 right, 16 fire), texts, random numbers, sprites, pictures and sound.
 */
public final class GameEngine
{
	/** Menu entries: the scene and whether it is played in challenge mode. */
	static final int[][] ENTRIES = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 2, 0 }, { 2, 1 }, { 3, 0 }, { 3, 1 }, { 4, 0 }, { 4, 1 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 7, 1 } };
	/** Menu label texts of the scenes, in the order of createScene. */
	private static final int[] LABELS = { 21, 22, 24, 23, 25, 26, 31, 32 };

	public final SpriteSheet sprites = new SpriteSheet();
	public final Pictures resources = new Pictures();
	public final Font font = new Font();
	public final Backdrop background = new Backdrop(resources);
	public final GameDisplay display;
	final Canvas canvas;
	final MenuOverlay menu;
	Stateful scene;

	private final Properties texts = new Properties();
	private final Random random = new Random();
	private final Sound sound = new Sound();

	int steps;
	/**
	 * -1 means no load or unload is under way. Any other value is the next step to run, from 0 to
	 * steps - 1.
	 */
	int step = -1;
	private boolean unloading;
	private int loadPicture;
	private int loadTitle;
	private int keys;
	private int released;

	public GameEngine(Canvas canvas)
	{
		this.canvas = canvas;
		// Reading through a UTF-8 reader, not the stream form of Properties.load with its ISO
		// 8859-1 default, lets texts hold any character.
		try (InputStreamReader in = new InputStreamReader(GameEngine.class.getResourceAsStream("/texts.properties"), StandardCharsets.UTF_8))
		{
			texts.load(in);
		}
		catch (java.io.IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
		// The display must exist before showMenu, which calls display.release.
		display = new GameDisplay(this);
		menu = new MenuOverlay(this);
		showMenu();
	}

	private void showMenu()
	{
		// A null scene is what makes update and render run the menu.
		scene = null;
		display.release();
		String[] labels = new String[ENTRIES.length];
		for (int i = 0; i < labels.length; i++)
		{
			int label = LABELS[ENTRIES[i][0]];
			// Challenge entries use text 4 with the scene's label filled in.
			labels[i] = ENTRIES[i][1] == 1 ? formatText(4, new int[] { label }) : getText(label);
		}
		menu.panel = new Panel(this, labels);
		menu.needsRedraw = true;
	}

	public void selectMenuItem(int index)
	{
		menu.release();
		// begin runs before the scene is made, so the scene's intro finds a cleared display with
		// its mode already set.
		display.begin(index, ENTRIES[index][1] == 1);
		createScene(ENTRIES[index][0]).enterIntro();
	}

	private Stateful createScene(int which)
	{
		switch (which)
		{
			case 0:
				return new TutorialBoardScene(this, display);
			case 1:
				return new BoardScene(this, display);
			case 2:
				return new LaneGame(this, display);
			case 3:
				return new RhythmGame(this, display);
			case 4:
				return new ShooterScene(this, display);
			case 5:
				return new BonusScene(this, display);
			case 6:
				return new CatchGameScene(this, display);
			// Scene 7, and any other value, gives this scene.
			default:
				return new WhackAMoleScene(this, display);
		}
	}

	/** Begins a load of the given steps, showing the picture and title text meanwhile. */
	public void startLoading(int stepCount, int picture, int title)
	{
		steps = stepCount;
		step = 0;
		unloading = false;
		loadPicture = picture;
		loadTitle = title;
		// Kept for the result titles of showWin and advance.
		display.title = title;
	}

	/** Begins an unload; the menu returns after its last step. */
	public void startUnloading(int stepCount)
	{
		steps = stepCount;
		step = 0;
		unloading = true;
	}

	public void setScene(Stateful s)
	{
		scene = s;
	}

	/** Back during an unload: its remaining steps run at once. */
	void finishUnloading()
	{
		// runStep sets step to -1 after the last step, which ends the loop. After an unload the
		// menu is shown.
		while (step >= 0)
			runStep();
	}

	private void runStep()
	{
		// The scene gets steps 0 to steps - 1 in order, one per frame.
		scene.handleLoadStep(step++);
		if (step == steps)
		{
			step = -1;
			if (unloading)
				showMenu();
		}
	}

	public void update(int dt)
	{
		if (scene == null)
			menu.onTick(dt);
		else if (step >= 0)
			runStep();
		else
		{
			display.update(dt);
			// display.update can reach scene.reset or enterOutro, so step and the pause state are
			// read again after it.
			if (step < 0 && !display.isPaused())
				((Renderable) scene).update(dt);
		}
		// Released keys are cleared only now, so a press and release inside one frame is still
		// seen for that frame.
		keys &= ~released;
		released = 0;
	}

	public void render()
	{
		if (scene == null)
			menu.render(canvas);
		else if (step >= 0)
		{
			resources.drawImage(canvas, resources.loadImage(loadPicture), 0, 0);
			font.drawString(canvas, getText(loadTitle), 180, 200, 3);
			scene.refresh();
		}
		else
		{
			background.draw(canvas);
			((Renderable) scene).render(canvas);
			drawOverlays(canvas);
		}
		canvas.flush();
	}

	/** The display's layers above the scene: flash, banner, messages, result and pause menu. */
	public void drawOverlays(Canvas c)
	{
		display.render(c);
	}

	public void press(int key)
	{
		keys |= key;
		// A key pressed again before the frame ends isn't lost to an earlier release.
		released &= ~key;
	}

	public void release(int key)
	{
		released |= key;
	}

	/**
	 * The back key: closes the pause menu, or hands on to the scene. A playing scene without a back
	 * key of its own gets the pause menu.
	 */
	public void back()
	{
		if (display.isPaused())
			display.closeMenu();
		else if (scene != null)
		{
			scene.onBack();
			// onBack can end at the menu (through returnToMenu) or start a load, so scene and step
			// are checked again before the pause menu opens.
			if (scene != null && step < 0 && !display.isPaused())
				display.openMenu();
		}
	}

	public boolean isKeyPressed(int key)
	{
		return (keys & key) != 0;
	}

	public void clearKeys()
	{
		// Clears every key, not only fire. Pending releases stay and are applied at the end of the
		// frame.
		keys = 0;
	}

	public String getText(int id)
	{
		String text = texts.getProperty(Integer.toString(id));
		if (text == null)
			throw new IllegalArgumentException("no text " + id);
		return text;
	}

	/** Text id with each %s filled, in order, by the texts of the given ids. */
	public String formatText(int id, int[] ids)
	{
		String text = getText(id);
		for (int part : ids)
			text = text.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(getText(part)));
		return text;
	}

	public int nextInt(int n)
	{
		return random.nextInt(n);
	}

	/** A number from low to high, both included. */
	public int randomBetween(int low, int high)
	{
		// For example, 3 to 5 gives 3 + nextInt(3). If high is below low, nextInt gets a bound of
		// 0 or less and throws.
		return low + random.nextInt(high - low + 1);
	}

	public Sound getSound()
	{
		return sound;
	}
}
