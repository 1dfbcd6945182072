/*
 * Plays the rhythm scene through Play, reading note positions, lane kinds and note sprites each
 * frame and pressing the matching key as a note reaches the box at position 4000. Tests check
 * clearing the levels, failing short of the gauge goal, the challenge ending with its combo, a new
 * level starting without drift, and play again judging with the first round's window.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class RhythmGameTest
{
	/**
	 * Indexed by lane kind: kind 0 is fire (16), kinds 1 to 4 are keys 1, 2, 4 and 8.
	 */
	private static final int[] KEYS = { 16, 1, 2, 4, 8 };

	/** Closes messages and the key screen, and presses each note's key as it reaches the box. */
	private static void playNotes(Play p, BooleanSupplier done)
	{
		Object scene = p.engine.scene;
		p.until(() -> {
			int[] positions = (int[]) Play.field(scene, "positions");
			int[] kinds = (int[]) Play.field(scene, "laneKinds");
			Sprite[] notes = (Sprite[]) Play.field(scene, "notes");
			// How far a note moves in the next frame: 16 plus the scene's drift.
			int step = 16 + (int) Play.field(scene, "drift");
			int key = 0;
			for (int i = 0; i < 15; i++)
				if (positions[i] != -1 && notes[i].animation % 4 == 0 && Math.abs(4000 - positions[i] - step) <= 60)
					key = KEYS[kinds[i]];
			// Phase 4 is passed with fire, as messages are.
			if (!p.display.messagesDone() || (int) Play.field(scene, "phase") == 4)
				p.tap(16);
			else if (key != 0)
				p.tap(key);
			else
				p.frame();
			return done.getAsBoolean();
		}, 12000);
	}

	/** Plays past the key screen to a note that the next frame brings distance short of the box, and presses its key then: true if that hits. */
	private static boolean earlyPressHits(Play p, int distance)
	{
		Object scene = p.engine.scene;
		int[] positions = (int[]) Play.field(scene, "positions");
		Sprite[] notes = (Sprite[]) Play.field(scene, "notes");
		p.until(() -> (int) Play.field(scene, "phase") == 4, 10);
		p.tap(16);
		int[] note = { -1 };
		p.until(() -> {
			for (int i = 0; i < 15; i++)
				if (positions[i] != -1 && notes[i].animation % 4 == 0 && 4000 - positions[i] - 16 <= distance)
					note[0] = i;
			return note[0] != -1;
		}, 1000);
		p.tap(KEYS[((int[]) Play.field(scene, "laneKinds"))[note[0]]]);
		// An animation remainder of 1 after the tap marks the note as hit.
		return notes[note[0]].animation % 4 == 1;
	}

	@Test
	void challengePlayAgainJudgesWithTheFirstRoundsWindow()
	{
		Play p = new Play(20).choose(6);
		assertTrue(earlyPressHits(p, 190));
		p.engine.back();
		p.tap(2);
		p.tap(16);
		// After pause, Down and fire play again, so a press up to 300 short must now miss.
		assertFalse(earlyPressHits(p, 300));
	}

	@Test
	void aNewLevelStartsWithoutDrift()
	{
		Play p = new Play(17).choose(5);
		Object scene = p.engine.scene;
		playNotes(p, () -> (int) Play.field(scene, "level") == 1);
		int[] positions = (int[]) Play.field(scene, "positions");
		int note = 0;
		// Finds the first used slot; one frame later it must have moved exactly 16, so drift is 0
		// at the new level.
		while (positions[note] == -1)
			note++;
		int before = positions[note];
		p.frame();
		assertEquals(before + 16, positions[note]);
	}

	@Test
	void reachingEachGoalClearsThreeLevels()
	{
		Play p = new Play(17).choose(5);
		assertEquals(45, p.display.getMessageId());
		playNotes(p, () -> p.result() != null);
		assertEquals(p.engine.formatText(108, new int[] { 71 }), p.result()[1]);
	}

	@Test
	void aGaugeShortOfItsGoalFails()
	{
		Play p = new Play(18).choose(5);
		playNotes(p, () -> (int) Play.field(p.engine.scene, "phase") == 5);
		p.until(() -> p.result() != null, 3000);
		assertEquals(p.engine.formatText(119, new int[] { 71 }), p.result()[1]);
	}

	@Test
	void challengeEndsWithTheCombo()
	{
		Play p = new Play(19).choose(6);
		playNotes(p, () -> (int) Play.field(p.engine.scene, "combo") == 3);
		p.until(() -> p.result() != null, 12000);
		// The result text starts with the combo 3, two spaces and text 116.
		assertTrue(p.result()[1].startsWith("3  " + p.engine.getText(116)), p.result()[1]);
	}
}
