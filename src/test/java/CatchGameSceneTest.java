import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CatchGameSceneTest
{
	private static final int[] ANSWERS = { 8, 16, 4 };

	@Test
	void rightAnswersAndCaughtTargetsWin()
	{
		Play p = new Play(5).choose(10);
		Object scene = p.engine.scene;
		Sprite picker = (Sprite) Play.field(scene, "centerSprite");
		// Picks 2, 3 and 4 are choices 2, 1 and 0, answered once each by right, fire and left.
		p.until(() -> {
			int pick = picker.animation;
			if (!p.display.messagesDone())
				p.tap(16);
			else if ((int) Play.field(scene, "phase") == 11 && picker.animating && pick >= 2 && pick <= 4 && (int) Play.field(scene, "lastSide") != 4 - pick)
				p.tap(ANSWERS[pick - 2]);
			else
				p.meetPrompt();
			return p.result() != null;
		}, 40000);
		assertEquals(p.engine.getText(122), p.result()[1]);
	}

	@Test
	void unansweredPicksLoseTheLives()
	{
		Play p = new Play(6).choose(10);
		p.until(() -> {
			if (!p.display.messagesDone() && p.display.getMessageId() != 69)
				p.tap(16);
			else
				p.frame();
			return p.display.getMessageId() == 69;
		}, 40000);
		assertNull(p.result());
		p.tap(16);
		p.frame();
		assertEquals(p.engine.formatText(119, new int[] { 71 }), p.result()[1]);
	}
}
