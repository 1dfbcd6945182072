/*
 * Checks the bonus scene with seeded play: one test taps left or right as each peg nears the
 * basket and expects victory text 110, the other gives no input and expects failure text 119.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BonusSceneTest
{
	@Test
	void meetingEachPegInItsModeLastsToVictory()
	{
		Play p = new Play(10).choose(9);
		Object scene = p.engine.scene;
		Sprite basket = (Sprite) Play.field(scene, "basket");
		p.until(() -> {
			int key = 0;
			// A peg of kind 0 coming close wants mode 1 (left), one of kind 1 mode 2 (right).
			for (Sprite peg : (Sprite[]) Play.field(scene, "pegs"))
				if (peg.data[7] == 0 && (basket.x - peg.x) * peg.data[1] > 0 && Math.abs(basket.x - peg.x) < 60)
					key = peg.data[8] == 0 ? 4 : 8;
			// A key is tapped only while mode is 0; otherwise one frame passes with no input.
			if (key != 0 && (int) Play.field(scene, "mode") == 0)
				p.tap(key);
			else
				p.frame();
			return p.result() != null;
		}, 8000);
		assertEquals(p.engine.formatText(110, new int[] { 71 }), p.result()[1]);
	}

	@Test
	void pegsMetInTheRestModeDefeat()
	{
		Play p = new Play(11).choose(9);
		p.until(() -> p.result() != null, 8000);
		assertEquals(p.engine.formatText(119, new int[] { 71 }), p.result()[1]);
	}
}
