/*
 * Unit-checks GameDisplay's sequence timing and grading, the catch hit counter, the gauge and the
 * meter, and the pause menu's play again, calling its methods directly and advancing time with
 * updateSequence or Play frames. JUnit makes a new test instance per method, so each test gets its
 * own Play with seed 23.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GameDisplayTest
{
	private final Play p = new Play(23);
	private final GameDisplay d = p.display;

	/** Runs the sequence for ms, then presses fire in one more 10 ms step. */
	private void fireAfter(int ms)
	{
		// Fire is pressed before the 10 ms update, so the press is read with the clock at ms + 10.
		d.updateSequence(ms);
		p.engine.press(16);
		d.updateSequence(10);
	}

	@Test
	void aSequenceIsClearedByEachPromptMetOnItsBeat()
	{
		d.setDifficulty(2, 1);
		d.startSequence();
		// The first press lands at BEAT, graded 3; counting both calls the clock then stands at 2
		// * BEAT - WINDOW + 20, 20 ms inside the early edge of the second beat's window, graded 1.
		fireAfter(GameDisplay.BEAT - 10);
		assertTrue(d.hasInput() && d.isInputCorrect());
		assertEquals(3, d.getInputGrade());
		assertFalse(d.isSequenceCleared());
		d.consumeInput();
		fireAfter(GameDisplay.BEAT - GameDisplay.WINDOW + 10);
		assertTrue(d.isInputCorrect());
		assertEquals(1, d.getInputGrade());
		assertTrue(d.isSequenceOver() && d.isSequenceCleared());
		assertFalse(d.isTutorialDone());
		// The tutorial counts as done only once onSequenceCleared has run.
		d.onSequenceCleared();
		assertTrue(d.isTutorialDone());
	}

	@Test
	void aLateOrWrongInputFailsTheSequence()
	{
		d.setDifficulty(1, 1);
		d.startSequence();
		// At BEAT + WINDOW the sequence is still open; one more millisecond ends it unmet with no
		// input recorded.
		d.updateSequence(GameDisplay.BEAT + GameDisplay.WINDOW);
		assertFalse(d.isSequenceOver());
		d.updateSequence(1);
		assertTrue(d.isSequenceOver());
		assertFalse(d.isSequenceCleared() || d.hasInput());

		d.startSequence();
		// A press 110 ms in is recorded but not correct, and the sequence ends only when
		// onWrongInput is called.
		fireAfter(100);
		assertTrue(d.hasInput());
		assertFalse(d.isInputCorrect());
		assertFalse(d.isSequenceOver());
		d.onWrongInput();
		assertTrue(d.isSequenceOver());
		assertFalse(d.isSequenceCleared());
	}

	@Test
	void theCatchCountsItsHitsToComplete()
	{
		d.begin(10, false);
		// In this setup difficulty starts at 1 and rises by one per cleared sequence, the tutorial
		// is done after two, and six flash calls end the game.
		d.initHud(6, 2);
		assertEquals(1, d.getDifficulty());
		d.startSequence();
		fireAfter(GameDisplay.BEAT);
		assertTrue(d.isInputCorrect() && d.isSequenceCleared());
		d.onSequenceCleared();
		assertEquals(2, d.getDifficulty());
		assertFalse(d.isTutorialDone());
		d.onSequenceCleared();
		assertTrue(d.isTutorialDone());
		for (int i = 0; i < 6; i++)
			d.flash();
		assertTrue(d.isGameOver());
	}

	@Test
	void theGaugeDrainsOneEachHalfSecondAndMeetsItsGoal()
	{
		p.choose(5);
		p.until(() -> {
			p.tap(16);
			return (int) Play.field(p.engine.scene, "phase") == 5;
		}, 100);
		// Phase 5 is reached by tapping fire; 49 is short of the goal and 50 reaches it.
		d.increaseGauge(49);
		assertFalse(d.isGoalReached());
		d.increaseGauge(1);
		assertTrue(d.isGoalReached());
		// 63 frames of 16 ms are 1008 ms, two half-seconds, draining 50 to 48; an increase past
		// 100 stops at 100.
		p.frames(63);
		assertEquals(48, d.getGaugePercent());
		d.increaseGauge(100);
		assertEquals(100, d.getGaugePercent());
	}

	@Test
	void theMeterGainsOneEachHalfSecondLosesTenAMistakeAndFills()
	{
		p.choose(7);
		p.closeMessages();
		p.frames(63);
		// 63 frames after the messages close, the meter has gained 2.
		assertEquals(2, Play.field(d, "meter"));
		Object scene = p.engine.scene;
		Sprite leg = ((Sprite[]) Play.field(scene, "legs"))[0];
		p.until(() -> leg.animation == 6 || leg.animation == 4, 8000);
		d.raiseMeter(50);
		int[] meter = new int[2];
		p.until(() -> {
			meter[0] = meter[1];
			meter[1] = (int) Play.field(d, "meter");
			return (int) Play.field(scene, "penalty") > 0;
		}, 100);
		// The frame that sets a penalty lowers the meter by 10, within 1 to allow for a
		// half-second gain.
		assertEquals(meter[0] - 10, meter[1], 1);
		d.raiseMeter(200);
		assertTrue(d.isMeterFull());
	}

	@Test
	void thePauseMenuPlaysTheRoundAgain()
	{
		p.choose(11);
		p.closeMessages();
		p.frames(300);
		p.engine.back();
		// back pauses; Down and fire choose play again, which unpauses and shows message 61, the
		// one this entry opens with.
		p.tap(2);
		p.tap(16);
		assertFalse(d.isPaused());
		assertEquals(61, d.getMessageId());
	}
}
