import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LaneGameTest
{
	@Test
	void jumpingLowAndDuckingHighObstaclesScoresTwenty()
	{
		Play p = new Play(15).choose(3);
		assertEquals(49, p.display.getMessageId());
		Object scene = p.engine.scene;
		Sprite target = (Sprite) Play.field(scene, "target");
		p.until(() -> {
			boolean low = false;
			boolean high = false;
			for (Sprite s : (Sprite[]) Play.field(scene, "leftSprites"))
				low |= s.x > target.x && s.x - target.x < 100;
			for (Sprite s : (Sprite[]) Play.field(scene, "rightSprites"))
				high |= s.x > target.x - 20 && s.x - target.x < 100;
			if (!p.display.messagesDone())
				p.tap(16);
			else if (low && (int) Play.field(scene, "mode") != 1)
				p.tap(4);
			else
			{
				if (high)
					p.engine.press(8);
				else
					p.engine.release(8);
				p.frame();
			}
			return p.result() != null;
		}, 8000);
		assertEquals(p.engine.formatText(109, new int[] { 71 }), p.result()[1]);
	}

	@Test
	void challengeHitsCostLivesAndEndWithTheScore()
	{
		Play p = new Play(16).choose(4);
		assertTrue(p.display.messagesDone());
		p.until(() -> p.result() != null, 8000);
		assertEquals(p.engine.getText(24), p.result()[0]);
		int score = (int) Play.field(p.engine.scene, "score");
		assertTrue(p.result()[1].startsWith(Integer.toString(score)), p.result()[1]);
	}
}
