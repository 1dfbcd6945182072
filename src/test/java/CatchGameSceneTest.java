/*
 * Plays the catch scene through Play with fixed seeds, reading the picker and player sprites and
 * the scene's phase by reflection to choose each input. Tests cover winning with right answers,
 * play again needing the catches again, a wrong answer not counting for later picks, and
 * unanswered picks losing the lives.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CatchGameSceneTest
{
	/**
	 * Indexed by pick minus 2: pick 2 is answered by key 8, pick 3 by 16 and pick 4 by 4.
	 */
	private static final int[] ANSWERS = { 8, 16, 4 };

	@Test
	void rightAnswersAndCaughtTargetsWin()
	{
		Play p = new Play(5).choose(10);
		p.until(() -> playRight(p) && p.result() != null, 40000);
		assertEquals(p.engine.getText(122), p.result()[1]);
	}

	/** One step of right play. Picks 2, 3 and 4 are choices 2, 1 and 0, answered by right, fire and left. */
	private static boolean playRight(Play p)
	{
		Object scene = p.engine.scene;
		Sprite picker = (Sprite) Play.field(scene, "centerSprite");
		int pick = picker.animation;
		if (!p.display.messagesDone())
			p.tap(16);
		else if ((int) Play.field(scene, "phase") == 11 && picker.animating && pick >= 2 && pick <= 4 && (int) Play.field(scene, "lastSide") != 4 - pick)
			p.tap(ANSWERS[pick - 2]);
		else
			p.meetPrompt();
		// Always true, so it can be chained with && ahead of the real end check inside until.
		return true;
	}

	@Test
	void playAgainNeedsTheCatchesAgain()
	{
		Play p = new Play(5).choose(10);
		p.until(() -> playRight(p) && p.display.getDifficulty() == 4, 40000);
		// back pauses; one Down and fire then choose play again.
		p.engine.back();
		p.tap(2);
		p.tap(16);
		// Message 66 is tested first each frame, so the loop stops on it before any result can end
		// it.
		p.until(() -> p.display.getMessageId() == 66 || playRight(p) && p.result() != null, 40000);
		assertEquals(66, p.display.getMessageId());
	}

	@Test
	void aWrongAnswerIsNotKeptForLaterPicks()
	{
		Play p = new Play(6).choose(10);
		Object scene = p.engine.scene;
		Sprite picker = (Sprite) Play.field(scene, "centerSprite");
		Sprite player = (Sprite) Play.field(scene, "rightSprite");
		boolean[] answered = { false };
		p.until(() -> {
			if (!p.display.messagesDone() && p.display.getMessageId() != 69)
				p.tap(16);
			else if (!answered[0] && (int) Play.field(scene, "phase") == 11 && picker.animating && picker.animation >= 2 && picker.animation <= 4)
			{
				// Gives one mismatched answer: pick 2 gets 4 where ANSWERS has 8, and picks 3 and
				// 4 get 8 where ANSWERS has 16 and 4.
				p.tap(picker.animation == 2 ? 4 : 8);
				answered[0] = true;
			}
			else
				p.frame();
			// A player animation of 15 or more counts as a right pick; this is checked on every
			// frame until message 69.
			assertFalse(player.animation >= 15, "a pick scored right with an old answer");
			return p.display.getMessageId() == 69;
		}, 40000);
	}

	@Test
	void unansweredPicksLoseTheLives()
	{
		Play p = new Play(6).choose(10);
		Sprite player = (Sprite) Play.field(p.engine.scene, "rightSprite");
		p.until(() -> {
			if (!p.display.messagesDone() && p.display.getMessageId() != 69)
				p.tap(16);
			else
				p.frame();
			assertFalse(player.animation >= 15, "an unanswered pick scored right");
			return p.display.getMessageId() == 69;
		}, 40000);
		// At message 69 no result shows yet; one fire tap and one frame bring the failure text.
		assertNull(p.result());
		p.tap(16);
		p.frame();
		assertEquals(p.engine.formatText(119, new int[] { 71 }), p.result()[1]);
	}
}
