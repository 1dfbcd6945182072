import java.util.ArrayList;
import java.util.List;

/**
 * What the scenes share over their play: the message queue, the banner, the challenge mode, lives,
 * best scores, the HUD, result screens, the pause menu and the rules of the sequence, the gauge
 * and the meter.
 */
public final class GameDisplay
{
	/** A prompt of a sequence falls due every BEAT ms; an input within WINDOW ms of it hits. */
	static final int BEAT = 800;
	static final int WINDOW = 240;

	private final GameEngine game;
	/**
	 * One best score per menu entry, so a scene's normal and challenge entries keep separate
	 * records.
	 */
	private final int[] best = new int[GameEngine.ENTRIES.length];
	private int entry;
	private boolean challenge;
	int title;

	private final List<int[]> messages = new ArrayList<>();
	private boolean showing;
	private int shown;
	private String banner;
	private int bannerTime;

	private int maxLives;
	private int lives;
	private int goal;
	private int flashTime;

	private String[] result;
	private int resultColor;
	private Panel pause;

	private int prompts;
	private int[] sides = {};
	private int next;
	private int clock;
	private boolean running;
	private boolean input;
	private boolean correct;
	private int grade;
	private boolean over;
	private boolean cleared;
	private int clearedCount;

	private int[] gauge;
	private int meter;

	GameDisplay(GameEngine engine)
	{
		game = engine;
	}

	/** A menu entry starts: its mode, and a display with nothing left of the last scene. */
	void begin(int menuEntry, boolean challengeMode)
	{
		entry = menuEntry;
		challenge = challengeMode;
		// Clears whatever the last scene left on show, then sets lives and the sequence back to
		// their defaults.
		release();
		initHud();
		// A sequence has one prompt unless the scene sets more (CatchGameScene doesn't).
		prompts = 1;
	}

	void update(int dt)
	{
		// An open pause menu takes all input. Timers, messages and results wait until it closes.
		// Choice 1 restarts the scene, choice 2 leaves it, and any other choice only closes the
		// menu.
		if (pause != null)
		{
			pause.update();
			int chosen = pause.getSelectedIndex();
			if (chosen != -1)
			{
				closeMenu();
				if (chosen == 1)
				{
					result = null;
					game.scene.reset();
				}
				else if (chosen == 2)
					game.scene.enterOutro();
			}
			return;
		}
		if (flashTime > 0)
			flashTime -= dt;
		if (bannerTime > 0)
			bannerTime -= dt;
		if (result != null)
		{
			// Keys are cleared so that the same fire press can't also reach the scene, which
			// updates after the display in this frame.
			if (game.isKeyPressed(16))
			{
				game.clearKeys();
				result = null;
				game.scene.enterOutro();
			}
		}
		else if (showing && game.isKeyPressed(16))
		{
			game.clearKeys();
			// After the last message, showing turns false and messagesDone reports true.
			showing = ++shown < messages.size();
		}
	}

	void render(Canvas c)
	{
		if (flashTime > 0)
		{
			c.setColor(0xffffff);
			c.fillRect(0, 0, Canvas.WIDTH, Canvas.HEIGHT);
		}
		if (bannerTime > 0)
			drawBox(c, 150, 0x204080, banner, null);
		if (showing)
			drawBox(c, 404, messages.get(shown)[1] == 1 ? 0x403010 : 0x203040, game.getText(messages.get(shown)[0]), game.formatText(5, new int[] { 71 }));
		if (result != null)
			drawBox(c, 160, resultColor, result[0], result[1]);
		if (pause != null)
			pause.draw(c, 180, 240, 3);
	}

	/** A box across the screen from top with a line of text, wrapped, and a smaller line below. */
	private void drawBox(Canvas c, int top, int color, String text, String below)
	{
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		// Greedy wrap at 320 px: a word joins the line unless it would make the line wider than
		// that. A single word wider than 320 px stays unsplit on a line of its own.
		for (String word : text.split(" "))
		{
			if (line.length() > 0 && game.font.getWidth(c, line + " " + word) > 320)
			{
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		lines.add(line.toString());
		if (below != null)
			lines.add(below);
		// Plain style plus 2 px between lines. The box adds 6 px of padding above and below.
		int h = game.font.getHeight(0, 2);
		// A box that would run off the bottom is raised until all of it shows.
		top = Math.min(top, Canvas.HEIGHT - 4 - (lines.size() * h + 12));
		// For example, with three 19 px lines the box is 69 px high and its top is at most 480 - 4
		// - 69 = 407.
		c.setColor(color);
		c.fillRect(10, top, 340, lines.size() * h + 12);
		c.setColor(0xffffff);
		// drawRect covers w + 1 by h + 1 pixels, so the outline is one smaller to sit on the edges
		// of the fill.
		c.drawRect(10, top, 339, lines.size() * h + 11);
		for (int i = 0; i < lines.size(); i++)
			game.font.drawString(c, lines.get(i), 180, top + 6 + i * h, 17);
	}

	// The message queue: cleared, filled, then shown one by one from its start, each closed with
	// fire. Only clearMessages empties it.

	public void clearMessages()
	{
		messages.clear();
		showing = false;
	}

	/** Style 1 shows the message in the box of a speaker, 0 in the plain one. */
	public void addMessage(int textId, int style)
	{
		messages.add(new int[] { textId, style });
	}

	public void showMessages()
	{
		shown = 0;
		// With an empty queue nothing shows, and messagesDone is true at once.
		showing = !messages.isEmpty();
	}

	public boolean messagesDone()
	{
		return !showing;
	}

	public int getMessageId()
	{
		return showing ? messages.get(shown)[0] : -1;
	}

	public void showBanner(String text, int soundId)
	{
		banner = text;
		// The banner stays on show for 2000 ms, counted down by frame time in update.
		bannerTime = 2000;
		game.getSound().play(soundId);
	}

	public boolean isChallengeMode()
	{
		return challenge;
	}

	// Lives.

	/** Sets the lives a round starts with and the hits a catch round needs, none made yet. */
	public void initHud(int lifeCount, int hitGoal)
	{
		maxLives = lifeCount;
		lives = lifeCount;
		goal = hitGoal;
		resetSequence();
	}

	public void initHud()
	{
		initHud(3, 0);
	}

	public void resetLives()
	{
		lives = maxLives;
	}

	public void loseLife()
	{
		// Not clamped, so lives can drop below zero. isGameOver holds for any value at or below 0.
		lives--;
	}

	/** Loses a life and flashes the screen. */
	public void flash()
	{
		loseLife();
		flashTime = 120;
	}

	public boolean isGameOver()
	{
		return lives <= 0;
	}

	/** True while the score beats the best one of this scene and mode. */
	public boolean isNewRecord(int score)
	{
		// The comparison is strict and best starts at 0, so a score equal to the best, or a score
		// of 0, is never a record.
		return score > best[entry];
	}

	// HUD.

	public void drawNumber(Canvas c, int x, int y, int n)
	{
		// Anchor 20 is left plus top, so (x, y) is the number's top left corner.
		game.font.drawString(c, Integer.toString(n), x, y, 20);
	}

	public int[] getScorePosition()
	{
		return new int[] { 244, 8 };
	}

	public int[] getScoreLabelPosition()
	{
		return new int[] { 244, 28 };
	}

	public int[] getTimerPosition()
	{
		return new int[] { 16, 8 };
	}

	public int[] getTimerLabelPosition()
	{
		return new int[] { 16, 28 };
	}

	public void setBackground(int picture)
	{
		game.background.picture = picture;
	}

	/** Empties the meter for a new round. */
	public void resetHud()
	{
		meter = 0;
	}

	/** Leaves nothing of the scene on show: messages, banner, result, pause menu, background. */
	public void release()
	{
		clearMessages();
		bannerTime = 0;
		result = null;
		closeMenu();
		game.background.picture = -1;
	}

	// Result screens: they stay until fire, then the scene unloads. A result on show stays one.

	public void showSuccess(String resultTitle, String text)
	{
		showSuccess(resultTitle, text, 0);
	}

	/** Style 1 shows the result in the box of a speaker, as addMessage does. */
	public void showSuccess(String resultTitle, String text, int style)
	{
		showResult(resultTitle, text, style == 1 ? 0x403010 : 0x206020);
	}

	public void showFailure(String resultTitle, String text)
	{
		showResult(resultTitle, text, 0x602020);
	}

	private void showResult(String resultTitle, String text, int color)
	{
		// The first result wins. A later success or failure is dropped until fire clears the
		// result on show.
		if (result != null)
			return;
		result = new String[] { resultTitle, text };
		resultColor = color;
	}

	/** Shows the score, and keeps it as the best of this scene and mode when it beats it. */
	public void showScore(String resultTitle, int score)
	{
		// The record check runs before best is raised, or a new best could never beat itself.
		String text = score + (isNewRecord(score) ? "  " + game.getText(116) : "");
		best[entry] = Math.max(best[entry], score);
		showSuccess(resultTitle, text + "  " + game.formatText(5, new int[] { 71 }));
	}

	public void showWin()
	{
		showSuccess(game.getText(title), game.getText(122));
	}

	public void advance()
	{
		showFailure(game.getText(title), game.formatText(119, new int[] { 71 }));
	}

	// Back key.

	public void openMenu()
	{
		pause = new Panel(game, new String[] { game.getText(1), game.getText(2), game.getText(3) });
	}

	void closeMenu()
	{
		if (pause == null)
			return;
		pause.close();
		// Panel.release nulls its items, so the panel must be dropped at once: drawing it
		// afterwards would fail.
		pause.release();
		pause = null;
	}

	boolean isPaused()
	{
		return pause != null;
	}

	/** Back while the scene unloads: the unload finishes at once. */
	public void returnToMenu()
	{
		game.finishUnloading();
	}

	/** The loading screen's bar, filling. */
	public void drawLoading()
	{
		// Here step only runs from 0 to steps - 1, so the bar never reaches full. With 4 steps it
		// shows 0, 25, 50 and 75%.
		drawBar(game.step * 100 / game.steps);
	}

	/** The unloading screen's bar, emptying. */
	public void drawUnloading()
	{
		drawBar(100 - game.step * 100 / game.steps);
	}

	private void drawBar(int percent)
	{
		Canvas c = game.canvas;
		c.setColor(0xffffff);
		c.drawRect(80, 300, 200, 10);
		// Two pixels per percent fill the 200 px frame at 100.
		c.fillRect(80, 300, percent * 2, 10);
	}

	// The sequence: prompts falling due one every BEAT ms, each met by fire within WINDOW ms. A
	// wrong or late input fails it, the last prompt met clears it.

	/** prompts per sequence, and the sequences that finish the tutorial. */
	public void setDifficulty(int promptCount, int sequences)
	{
		prompts = promptCount;
		goal = sequences;
	}

	public void resetSequence()
	{
		running = false;
		over = false;
		cleared = false;
		input = false;
		clearedCount = 0;
	}

	public void startSequence()
	{
		// Each prompt gets a random side: 0 for left or 1 for right.
		sides = new int[prompts];
		for (int i = 0; i < prompts; i++)
			sides[i] = game.nextInt(2);
		next = 0;
		clock = 0;
		running = true;
		over = false;
		cleared = false;
		input = false;
	}

	public void updateSequence(int dt)
	{
		if (!running)
			return;
		clock += dt;
		// Prompt number next falls due at (next + 1) * BEAT from the sequence start, so three
		// prompts fall due at 800, 1600 and 2400 ms.
		int due = (next + 1) * BEAT;
		// While an input is still unconsumed, fire isn't read again and only the lateness check
		// runs.
		if (!input && game.isKeyPressed(16))
		{
			game.clearKeys();
			// For example, fire at 900 ms for a prompt due at 800 gives an error of 100. That is
			// within 240, so it is correct, and since it is over 60 but at most 120 it grades 2.
			int error = Math.abs(clock - due);
			input = true;
			correct = error <= WINDOW;
			grade = error <= WINDOW / 4 ? 3 : error <= WINDOW / 2 ? 2 : 1;
			// A wrong input doesn't end the sequence here; the scene ends it through onWrongInput.
			// A correct input moves on to the next prompt.
			if (correct && ++next == prompts)
				endSequence(true);
		}
		else if (clock > due + WINDOW)
			endSequence(false);
	}

	private void endSequence(boolean success)
	{
		running = false;
		over = true;
		cleared = success;
	}

	public boolean hasInput()
	{
		return input;
	}

	public void consumeInput()
	{
		input = false;
	}

	public boolean isInputCorrect()
	{
		return correct;
	}

	/** 3 for an input close to the beat, 2 nearer the window's edge, 1 at it. */
	public int getInputGrade()
	{
		return grade;
	}

	public boolean isSequenceOver()
	{
		return over;
	}

	public boolean isSequenceCleared()
	{
		return cleared;
	}

	public void onSequenceCleared()
	{
		clearedCount++;
	}

	/** 0 for left, 1 for right: the side of the prompt to come. */
	public int getNextSide()
	{
		// Clamped so that once all prompts are met it still reads the last side and not past the
		// end of the array.
		return sides[Math.min(next, sides.length - 1)];
	}

	public void onWrongInput()
	{
		endSequence(false);
	}

	public boolean isTutorialDone()
	{
		// With a goal of 0, the default from initHud, the tutorial counts as done before any
		// sequence is cleared.
		return clearedCount >= goal;
	}

	/** 1 at the start, one more for each sequence cleared. */
	public int getDifficulty()
	{
		return clearedCount + 1;
	}

	public int[] getPromptPosition()
	{
		return new int[] { 180, 170 };
	}

	/** The next prompt: a ring closing on the target as it falls due, on its side. */
	public void drawPrompt(Canvas c, int x, int y)
	{
		if (!running)
			return;
		int left = (next + 1) * BEAT - clock;
		// The ring shrinks by 1 px for every 12 ms left and rests at radius 12 once the prompt is
		// due. At 800 ms ahead its radius is 78.
		int r = 12 + Math.max(left, 0) / 12;
		int dx = sides[next] == 0 ? -30 : 30;
		// Turns green for the whole hit window, both before and after the due time.
		c.setColor(Math.abs(left) <= WINDOW ? 0x40ff40 : 0xffffff);
		c.g.drawOval(x + dx - r, y - r, 2 * r, 2 * r);
		c.fillRect(x + dx - 10, y - 10, 20, 20);
		// The number drawn is the count of prompts still to meet, counting the one drawn.
		game.font.drawString(c, (prompts - next) + "", x, y + 20, 17);
	}

	// RhythmGame's gauge: {percent, goal}.

	public void createGauge()
	{
		// Every gauge call needs createGauge first, and fails after releaseGauge.
		gauge = new int[2];
	}

	public void releaseGauge()
	{
		gauge = null;
	}

	public void resetGauge()
	{
		gauge[0] = 0;
	}

	public void setGaugeGoal(int percent)
	{
		gauge[1] = percent;
	}

	public void increaseGauge(int n)
	{
		gauge[0] = Math.min(100, gauge[0] + n);
	}

	public void decreaseGauge(int n)
	{
		gauge[0] = Math.max(0, gauge[0] - n);
	}

	public int getGaugePercent()
	{
		return gauge[0];
	}

	public boolean isGoalReached()
	{
		// Reached at or above the mark, so a goal of 0 counts as reached at once.
		return gauge[0] >= gauge[1];
	}

	public int[] getGaugePosition()
	{
		return new int[] { 16, 52 };
	}

	public void drawGauge(Canvas c, int x, int y)
	{
		drawLevel(c, x, y, gauge[0], gauge[1]);
	}

	private void drawLevel(Canvas c, int x, int y, int percent, int mark)
	{
		c.setColor(0x40c040);
		c.fillRect(x, y, percent, 8);
		c.setColor(0xffffff);
		c.drawRect(x, y, 100, 8);
		// The goal mark is a 1 px tick; the 100 px bar has one pixel per percent.
		c.fillRect(x + mark, y - 2, 1, 12);
	}

	// ShooterScene's meter, full at 100.

	public void raiseMeter(int n)
	{
		meter = Math.min(100, meter + n);
	}

	public void lowerMeter(int n)
	{
		meter = Math.max(0, meter - n);
	}

	public boolean isMeterFull()
	{
		return meter >= 100;
	}

	public int[] meterPosition()
	{
		return getGaugePosition();
	}

	public void drawMeter(Canvas c, int x, int y)
	{
		drawLevel(c, x, y, meter, 100);
	}
}
