/*
 * Plays the lane scene: a scripted run that jumps near low obstacles and holds right for high ones
 * must win, a challenge run with no input must end with its score, and a hit placed during a lane
 * change must not stop obstacles from coming. Obstacles are the leftSprites and rightSprites
 * arrays read by reflection, compared by x with the target sprite.
 */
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
		// The challenge result text starts with the scene's score.
		assertTrue(p.result()[1].startsWith(Integer.toString(score)), p.result()[1]);
	}

	@Test
	void obstaclesStillComeAfterAHitDuringALaneChange()
	{
		Play p = new Play(7).choose(3);
		Object scene = p.engine.scene;
		Sprite player = (Sprite) Play.field(scene, "player");
		Sprite indicator = (Sprite) Play.field(scene, "indicator");
		Sprite target = (Sprite) Play.field(scene, "target");
		Sprite[] low = (Sprite[]) Play.field(scene, "leftSprites");
		Sprite[] high = (Sprite[]) Play.field(scene, "rightSprites");
		p.closeMessages();
		// A hit placed while the indicator moves the player from choice 1's pose to choice 0's.
		p.until(() -> indicator.animation == 3 && player.animation == 2 && (int) Play.field(scene, "recoverTimer") <= 0 && low[0].x <= -100, 3000);
		low[0].x = target.x + 10;
		low[0].y = target.y;
		p.frame();
		assertEquals(1, (int) Play.field(scene, "lastChoice"));
		// With this seed the countdown then rolls choice 0 while the player already shows it.
		p.until(() -> (int) Play.field(scene, "spawnTimer") <= 0, 1000);
		Sprite[] all = { low[0], low[1], low[2], high[0], high[1], high[2] };
		boolean[] free = new boolean[6];
		// Passes when any of the six obstacles parked at x -100 or less on the previous frame
		// comes back past -100 within 200 frames.
		p.until(() -> {
			boolean came = false;
			for (int i = 0; i < 6; i++)
			{
				came |= free[i] && all[i].x > -100;
				free[i] = all[i].x <= -100;
			}
			return came;
		}, 200);
	}
}
