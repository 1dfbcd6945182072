/*
 * Checks the engine and sprite basics: each menu entry loading, pausing and leaving, the ten-step
 * load and unload counted on engine.step, text formatting, animation timing, and how sprite
 * points, boxes and events follow frames and flipping. Engine tests drive a Play; sprite tests use
 * a SpriteSheet directly and advance time with update.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EngineTest
{
	@Test
	void everyMenuEntryLoadsPlaysPausesAndLeavesToTheMenu()
	{
		Play p = new Play(20);
		for (int entry = 0; entry < GameEngine.ENTRIES.length; entry++)
		{
			p.choose(entry);
			assertNotNull(p.engine.scene);
			p.frames(300);
			// After a pause through back, two Down taps and fire leave, and the scene must be gone
			// within 12 frames.
			p.engine.back();
			assertTrue(p.display.isPaused());
			p.frames(5);
			p.tap(2);
			p.tap(2);
			p.tap(16);
			p.until(() -> p.engine.scene == null, 12);
		}
	}

	@Test
	void loadsAndUnloadsRunTenStepsAFrameEach()
	{
		Play p = new Play(21);
		p.tap(2);
		p.tap(16);
		// step is 0 right after confirming, 9 after nine frames, and -1 once the tenth frame ends
		// the load.
		assertEquals(0, p.engine.step);
		p.frames(9);
		assertEquals(9, p.engine.step);
		p.frame();
		assertEquals(-1, p.engine.step);
		((Stateful) p.engine.scene).enterOutro();
		p.frames(9);
		assertNotNull(p.engine.scene);
		p.frame();
		assertNull(p.engine.scene);
	}

	@Test
	void formattedTextsFillTheirPlaceholdersInOrder()
	{
		GameEngine engine = new Play(22).engine;
		// The placeholders of text 70 take texts 74, 71 and 75 in array order.
		assertEquals("Left, Enter or Right!", engine.formatText(70, new int[] { 74, 71, 75 }));
		assertEquals("Beat Board: challenge", engine.formatText(4, new int[] { 22 }));
	}

	@Test
	void animationsLoopThenGoOnOrStop()
	{
		SpriteSheet sheet = new SpriteSheet();
		Sprite s = sheet.create(19);
		assertFalse(s.animating);
		s.setAnimation(5, 1, 0);
		// With one loop and next animation 0, animation 5 lasts 400 ms here: at 399 ms it still
		// shows 5, at 400 ms it switches to 0, which is still animating 10 s later.
		s.update(399);
		assertEquals(5, s.animation);
		s.update(1);
		assertEquals(0, s.animation);
		s.update(10000);
		assertTrue(s.animating);

		// Two loops with next -1 stop at 800 ms on animation 7, so each loop takes 400 ms here.
		s.setAnimation(7, 2, -1);
		s.update(799);
		assertTrue(s.animating);
		s.update(1);
		assertFalse(s.animating);
		assertEquals(7, s.animation);

		Sprite note = sheet.create(4);
		// setAnimationThen plays 17 once and then 18 once, ending on 18 with animating false after
		// 800 ms in all.
		note.setAnimationThen(17, 1, 18, 1);
		note.update(400);
		assertEquals(18, note.animation);
		assertTrue(note.animating);
		note.update(400);
		assertFalse(note.animating);
		assertEquals(18, note.animation);
	}

	@Test
	void pointsAndBoxesFollowTheFrameAndMirrorWhenFlipped()
	{
		Sprite unit = new SpriteSheet().create(38);
		unit.x = 100;
		unit.y = 200;
		unit.setAnimation(2, -1, -1);
		// Point 6002 without the flag gives a box of x 60, y 152, width 56, height 40 at x 100, y
		// 200; flipped, it mirrors about x 100 to 2 * 100 - (60 + 56) = 84.
		assertArrayEquals(new int[] { 60, 152, 56, 40 }, unit.getPoint(6002, false));
		// With the flag, 5077 gives the offset -10, -20, which flips to 10, -20; absent point 5016
		// gives null.
		assertArrayEquals(new int[] { -10, -20 }, unit.getPoint(5077, true));
		unit.flipped = true;
		assertArrayEquals(new int[] { 84, 152, 56, 40 }, unit.getPoint(6002, false));
		assertArrayEquals(new int[] { 10, -20 }, unit.getPoint(5077, true));
		assertNull(unit.getPoint(5016, true));

		Sprite peg = new SpriteSheet().create(7);
		// attachTo places the peg at the unit plus the flipped offset: x 100 + 10 = 110, y 200 -
		// 20 = 180.
		peg.attachTo(unit, 5077);
		assertEquals(110, peg.x);
		assertEquals(180, peg.y);
		assertTrue(peg.collidesWith(unit));
		peg.y = 140;
		// The unit's box spans y 152 to 192, so y 180 collides and y 140 does not.
		assertFalse(peg.collidesWith(unit));

		Sprite arm = new SpriteSheet().create(8);
		arm.setAnimation(2, -1, -1);
		assertTrue(arm.hasPoint(5027));
		arm.update(300);
		// After 300 ms the arm's frame no longer carries point 5027.
		assertFalse(arm.hasPoint(5027));
	}

	@Test
	void anEventFiresOnceWhenItsFrameIsReached()
	{
		Sprite hero = new SpriteSheet().create(19);
		hero.setAnimation(5, 1, -1);
		// Event 5047 fires when the frame at 160 ms is reached and stays true across repeated
		// queries, is gone after the next 16 ms update, while the frame still has the point.
		hero.update(159);
		assertFalse(hero.hasEvent(5047));
		hero.update(1);
		assertTrue(hero.hasEvent(5047));
		assertTrue(hero.hasEvent(5047));
		hero.update(16);
		assertFalse(hero.hasEvent(5047));
		assertTrue(hero.hasPoint(5047));
	}
}
