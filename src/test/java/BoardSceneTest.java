/*
 * Drives the board scene through Play with a fixed seed per test, so each run repeats, and checks
 * its outcomes: a well-played round wins, a second tap after an off-beat hit costs a life, unmet
 * sequences lose, endless mode reports its best streak, and the tutorial repeats its hint and ends
 * with its own result. Each test picks a seed and a menu entry, then loops frames with Play.until,
 * reading private display and scene fields by reflection to decide when to press fire.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BoardSceneTest
{
	/** Plays on: messages closed, each prompt met on its beat, until the round shows a result. */
	private static String[] playWell(Play p, int max)
	{
		// Messages are closed with fire before any prompt is met; the loop returns as soon as a
		// result shows, or Play.until throws after max frames.
		p.until(() -> {
			if (!p.display.messagesDone())
				p.tap(16);
			else
				p.meetPrompt();
			return p.result() != null;
		}, max);
		return p.result();
	}

	@Test
	void tenClearedTurnsWin()
	{
		Play p = new Play(1).choose(1);
		assertEquals(43, p.display.getMessageId());
		String[] result = playWell(p, 20000);
		assertEquals(p.engine.formatText(107, new int[] { 71 }), result[1]);
	}

	@Test
	void aDoubleTapAfterAnOffBeatHitCostsALife()
	{
		Play p = new Play(1).choose(1);
		p.closeMessages();
		// Waits until a sequence runs and its clock is within 100 ms of the first beat, so the tap
		// lands early and is graded 2 rather than on the beat.
		p.until(() -> (boolean) Play.field(p.display, "running") && (int) Play.field(p.display, "clock") >= GameDisplay.BEAT - 100, 500);
		p.tap(16);
		assertEquals(2, p.display.getInputGrade());
		p.frames(3);
		// This second tap, three frames after the first, is the one expected to cost a life; lives
		// must then reach 2 within 100 frames.
		p.tap(16);
		p.until(() -> (int) Play.field(p.display, "lives") == 2, 100);
		assertNotNull(playWell(p, 20000));
	}

	@Test
	void missedSequencesLoseTheLives()
	{
		Play p = new Play(2).choose(1);
		p.closeMessages();
		// With seed 2 and no input once the messages close, sequences pass unmet until a result
		// shows.
		p.until(() -> p.result() != null, 20000);
		assertEquals(p.engine.getText(22), p.result()[0]);
		assertEquals(p.engine.formatText(119, new int[] { 71 }), p.result()[1]);
	}

	@Test
	void endlessModeScoresTheBestStreak()
	{
		Play p = new Play(3).choose(2);
		assertTrue(p.display.messagesDone());
		// Two sequences of three prompts met make a streak of six, then the lives run out.
		p.until(() -> {
			p.meetPrompt();
			return (int) Play.field(p.display, "clearedCount") == 2;
		}, 20000);
		p.until(() -> p.result() != null, 20000);
		// The endless result text starts with the streak, then two spaces and text 116.
		assertTrue(p.result()[1].startsWith("6  " + p.engine.getText(116)), p.result()[1]);
		p.tap(16);
		// A fire tap on the result leaves the scene, which must unload to null within 20 frames.
		p.until(() -> p.engine.scene == null, 20);
	}

	@Test
	void everyTutorialMissShowsTheHintAgain()
	{
		Play p = new Play(4).choose(0);
		// Each pass presses fire only while a message shows or no sequence runs, and otherwise
		// lets frames pass without input, so the sequence is missed; message 41 must return after
		// each miss.
		for (int miss = 0; miss < 2; miss++)
			p.until(() -> {
				if (!p.display.messagesDone() || !(boolean) Play.field(p.display, "running"))
					p.tap(16);
				else
					p.frame();
				return p.display.getMessageId() == 41;
			}, 1000);
		assertEquals(41, p.display.getMessageId());
	}

	@Test
	void tutorialEndsAfterThreeClearedSequences()
	{
		Play p = new Play(4).choose(0);
		// The result is captured when message 34 shows and must still be null then, so the
		// tutorial has not ended before its sequences are played.
		p.until(() -> p.display.getMessageId() == 34, 100);
		String[] result = p.result();
		p.until(() -> {
			if (!p.display.messagesDone())
				p.tap(16);
			else if (!(boolean) Play.field(p.display, "running"))
				p.tap(16);
			else
				p.meetPrompt();
			return p.result() != null;
		}, 20000);
		assertNull(result);
		assertEquals(p.engine.formatText(106, new int[] { 71 }), p.result()[1]);
		// Ten more frames leave the result text unchanged.
		p.frames(10);
		assertEquals(p.engine.formatText(106, new int[] { 71 }), p.result()[1]);
	}
}
