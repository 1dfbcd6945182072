/*
 * Plays the whack-a-mole scene in three lanes, reading each object's lane from data[0] and its x,
 * and checks that dodging wins, a lane change into an object costs a life, standing still fails,
 * and the timed mode's result starts with the count of objects passed.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WhackAMoleSceneTest
{
	/** The nearest x still to come in each lane, past the player at x 60. */
	private static int[] nearest(Object scene)
	{
		// 999 stands for a lane with nothing ahead; objects at x 30 or less are ignored.
		int[] near = { 999, 999, 999 };
		for (Sprite mole : (Sprite[]) Play.field(scene, "holeSprites"))
			if (mole.x > 30)
				near[mole.data[0]] = Math.min(near[mole.data[0]], mole.x);
		return near;
	}

	@Test
	void dodgingForNinetySecondsSucceeds()
	{
		Play p = new Play(7).choose(11);
		Object scene = p.engine.scene;
		p.until(() -> {
			int column = (int) Play.field(scene, "column");
			int[] near = nearest(scene);
			int best = column;
			// Looks only at the current lane and its neighbours, keeping the current one on ties;
			// the player moves when the nearest object here is under 200 and a neighbour's is
			// farther.
			for (int lane = Math.max(0, column - 1); lane <= Math.min(2, column + 1); lane++)
				if (near[lane] > near[best])
					best = lane;
			if (!p.display.messagesDone())
				p.tap(16);
			else if (near[column] < 200 && best != column)
				p.tap(best < column ? 4 : 8);
			else
				p.frame();
			return p.result() != null;
		}, 8000);
		assertEquals(p.engine.getText(122), p.result()[1]);
	}

	@Test
	void anObjectInTheNewLaneCostsALife()
	{
		Play p = new Play(7).choose(11);
		Object scene = p.engine.scene;
		p.closeMessages();
		p.until(() -> (int) Play.field(scene, "state") == 3, 10);
		p.tap(4);
		// A second Left waits until the first lane change has ended.
		p.tap(4);
		// column is 1 after both Left taps, and still 1 once a life is lost.
		assertEquals(1, Play.field(scene, "column"));
		p.until(() -> (int) Play.field(p.display, "lives") < 6, 2000);
		assertEquals(1, Play.field(scene, "column"));
	}

	@Test
	void standingStillFails()
	{
		Play p = new Play(8).choose(11);
		assertEquals(61, p.display.getMessageId());
		p.closeMessages();
		p.until(() -> p.result() != null, 8000);
		assertEquals(p.engine.formatText(119, new int[] { 71 }), p.result()[1]);
	}

	@Test
	void timedModeScoresTheObjectsPassed()
	{
		Play p = new Play(9).choose(12);
		assertTrue(p.display.messagesDone());
		p.until(() -> p.result() != null, 8000);
		int passed = (int) Play.field(p.engine.scene, "missCount");
		// passed is read from missCount and must be above 0.
		assertTrue(passed > 0);
		assertTrue(p.result()[1].startsWith(passed + "  " + p.engine.getText(116)), p.result()[1]);
	}
}
