/*
 * Plays the shooter scene by meeting each leg as it finishes popping, tapping left or holding
 * right by which legs it is, and checks that a full meter succeeds, missed legs fail, endless mode
 * scores its shots, and play again starts with no elapsed time.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class ShooterSceneTest
{
	/**
	 * Meets each leg as it finishes popping out: left for the left ones (0, 2), right held for
	 * the right ones (4, 6). Plays until done.
	 */
	private static void meetLegs(Play p, BooleanSupplier done)
	{
		Object scene = p.engine.scene;
		Sprite[] legs = (Sprite[]) Play.field(scene, "legs");
		int[] shown = new int[4];
		p.until(() -> {
			int key = 0;
			for (int i = 0; i < 4; i++)
			{
				boolean popping = legs[i].animating && legs[i].animation % 2 == 0;
				// shown adds 16 per frame while a leg plays an even, popping animation and resets
				// to 0 otherwise; past 380 ms, that is 780 - 400, the leg is met.
				shown[i] = popping ? shown[i] + 16 : 0;
				if (popping && shown[i] > 780 - 400)
					key = legs[i].animation < 4 ? 4 : 8;
			}
			if (!p.display.messagesDone())
				p.tap(16);
			else if (key == 4 && (int) Play.field(scene, "direction") == 0)
				p.tap(4);
			else
			{
				if (key == 8)
					p.engine.press(8);
				else if ((int) Play.field(scene, "direction") == 2 && legs[0].animation % 2 == 1 && legs[1].animation % 2 == 1 && legs[2].animation % 2 == 1 && legs[3].animation % 2 == 1)
					p.engine.release(8);
				p.frame();
			}
			return done.getAsBoolean();
		}, 8000);
	}

	@Test
	void aFullMeterAtTheEndSucceeds()
	{
		Play p = new Play(12).choose(7);
		assertEquals(53, p.display.getMessageId());
		meetLegs(p, () -> p.result() != null);
		assertEquals(p.engine.formatText(111, new int[] { 71 }), p.result()[1]);
	}

	@Test
	void playAgainRunsNoTimeBeforeTheIntroIsChecked()
	{
		Play p = new Play(13).choose(7);
		p.closeMessages();
		p.frames(100);
		p.engine.back();
		p.tap(2);
		p.tap(16);
		// Right after play again, elapsed is still 0.
		assertEquals(0, Play.field(p.engine.scene, "elapsed"));
	}

	@Test
	void missedLegsLeaveTheMeterShortAndFail()
	{
		Play p = new Play(13).choose(7);
		p.closeMessages();
		p.until(() -> p.result() != null, 8000);
		assertEquals(p.engine.formatText(119, new int[] { 71 }), p.result()[1]);
	}

	@Test
	void endlessModeScoresTheShots()
	{
		Play p = new Play(14).choose(8);
		assertTrue(p.display.messagesDone());
		meetLegs(p, () -> (int) Play.field(p.engine.scene, "shots") == 3);
		// Releases right, which meetLegs may have left held, before waiting for the result.
		p.engine.release(8);
		p.until(() -> p.result() != null, 8000);
		assertEquals(p.engine.getText(103), p.result()[0]);
		assertTrue(p.result()[1].startsWith("3  " + p.engine.getText(116)), p.result()[1]);
	}
}
