/**
 * Runs one round of a sequence game on a shared board. State 1 builds the sprites step by step in
 * handleLoadStep and state 2 releases them. After loading, update runs a scene state machine held
 * in `state`. Each of the five unit sprites keeps its own state in data[0], a frame variant 0..2
 * in data[1], a side 0 or 1 in data[2] and a per-frame speed in data[3]. Every unit state change
 * goes through setUnitState, which also sets animations, spawnTimer and starts sequences.
 * hero.data[0] holds the current streak and maxStreak holds the best streak of the round.
 */
public final class BoardScene implements Renderable, Stateful
{
	private GameEngine game;
	private GameDisplay board;

	private Sprite cursor;
	private Sprite hero;
	private Sprite[] units;
	private int spawnTimer;
	private int maxStreak;
	private int turnCount;
	private int state;

	/**
	 * These three tables are indexed by a unit's data[1] variant. Their length of 3 matches the
	 * 0..2 range that setUnitState assigns.
	 */
	private static final int[] restFrames = new int[] { 6, 0, 3 };
	private static final int[] moveFrames = new int[] { 7, 1, 4 };
	private static final int[] strikeFrames = new int[] { 8, 2, 5 };

	public BoardScene(GameEngine engine, GameDisplay display)
	{
		game = engine;
		board = display;
	}

	public final void enterIntro()
	{
		state = 1;
		game.startLoading(10, 41, 22);
		game.setScene(this);
	}

	public final void enterOutro()
	{
		state = 2;
		game.startUnloading(10);
		game.setScene(this);
	}

	public final void render(Canvas c)
	{
		cursor.draw(c);
		for (int i = 0; i < 5; i++)
		{
			// Skips free units (state 6) and units whose point 6002 fails ArrayUtil.intersects
			// against the rectangle {0, 0, 340, 400}.
			if (units[i].data[0] == 6 || !ArrayUtil.intersects(units[i].getPoint(6002, false), new int[] { 0, 0, 340, 400 }))
				continue;
			units[i].draw(c);
		}
		hero.draw(c);

		if (state == 5)
		{
			int[] px = board.getPromptPosition();
			board.drawPrompt(c, px[0], px[1]);
		}

		// The streak counter and its label appear only once the streak reaches 3.
		if (hero.data[0] >= 3)
		{
			int[] heat = board.getScorePosition();
			board.drawNumber(c, heat[0], heat[1], hero.data[0]);

			int[] pu = board.getScoreLabelPosition();
			game.font.drawString(c, game.getText(99), pu[0], pu[1], 20);

			if (board.isChallengeMode() && board.isNewRecord(Math.max(maxStreak, hero.data[0])))
			{
				game.font.drawString(c, game.getText(116), pu[0], pu[1] + game.font.getHeight(0, 3) + 2, 20);
			}
		}
	}

	public final void update(int dt)
	{
		cursor.update(dt);
		// The hero is re-attached after the cursor updates so that it follows this frame's cursor
		// position.
		hero.attachTo(cursor, 5016);
		hero.update(dt);

		for (int i = 0; i < 5; i++)
		{
			Sprite unit = units[i];
			int type = unit.data[0];

			unit.update(dt);

			if (type == 6)
			{
				continue;
			}

			if (type == 0)
			{
			}
			else if (type == 1)
			{
				int id = unit.data[2];
				int spd = unit.data[3];

				// Side 1 walks toward +x and side 0 toward -x. Movement is spd pixels per update
				// call, not scaled by dt, so spd 3 moves 3 pixels every frame.
				int dir = id == 1 ? 1 : -1;
				int bound = cursor.getPoint(5062, false)[0];
				int base = cursor.getPoint(5061, false)[0];

				unit.x += spd * dir;

				// The unit is clamped to its lane end so it cannot overshoot, then rests in state
				// 0.
				if (id == 1 && unit.x >= bound)
				{
					unit.x = bound;
					setUnitState(i, 0);
				}
				else if (id == 0 && unit.x <= base)
				{
					unit.x = base;
					setUnitState(i, 0);
				}
			}
			else if (type == 2)
			{
				int id = unit.data[2];
				int spd = unit.data[3];

				int dir = id == 1 ? 1 : -1;
				int bound = cursor.getPoint(5064, false)[0];
				int base = cursor.getPoint(5063, false)[0];

				unit.x += spd * dir;

				if (id == 1 && unit.x >= bound)
				{
					unit.x = bound;
					setUnitState(i, 3);
				}
				else if (id == 0 && unit.x <= base)
				{
					unit.x = base;
					setUnitState(i, 3);
				}
			}
			else if (type == 3)
			{
				// Waiting units launch on the frame the hero's animation 5 reports event 5047.
				if (hero.animation == 5 && hero.hasEvent(5047))
				{
					launchReadyUnits();
				}
			}
			else if (type == 4)
			{
				// Once the one-shot strike ends, the streak drops to 0 and a life is lost. Moving
				// from state 4 to state 3 starts a new sequence and sets state to 5.
				if (!unit.animating)
				{
					hero.data[0] = 0;
					hero.setAnimation(7, 1, 0);
					board.loseLife();
					setUnitState(i, 3);
				}
			}
			else if (type == 5)
			{
				int id = unit.data[2];
				int spd = unit.data[3];

				int dir = id == 1 ? 1 : -1;
				int bound = cursor.getPoint(5066, false)[0];
				int base = cursor.getPoint(5065, false)[0];

				unit.x += spd * dir;

				if (id == 1 && unit.x >= bound)
				{
					unit.x = bound;
					setUnitState(i, 6);
				}
				else if (id == 0 && unit.x <= base)
				{
					unit.x = base;
					setUnitState(i, 6);
				}
			}
			else if (type == 7)
			{
				if (!unit.animating)
				{
					setUnitState(i, 3);
				}
				if (hero.animation == 5 && hero.hasEvent(5047))
				{
					launchReadyUnits();
				}
			}
			else if (type == 8)
			{
				// The unit rides the cursor until the cursor's one-shot animation ends. The cursor
				// then returns to its looping animation and the unit is freed.
				unit.attachTo(cursor, 5067);
				if (!cursor.animating)
				{
					cursor.setAnimation(0, -1, -1);
					setUnitState(i, 6);
				}
			}
		}

		// State 0 sets up a fresh round. The cursor is shifted so that its point 5026 lands on
		// (180, 400). For example, cp = (30, 50) puts the cursor at (150, 350).
		if (state == 0)
		{
			cursor.setAnimation(0, 1, -1);
			int[] cp = cursor.getPoint(5026, true);
			if (cp != null)
			{
				cursor.x = 180 - cp[0];
				cursor.y = 400 - cp[1];
			}

			hero.data[0] = 0;
			maxStreak = 0;
			hero.setAnimation(0, -1, -1);

			board.resetLives();
			turnCount = 0;

			for (int i = 0; i < 5; i++)
				setUnitState(i, 6);

			board.setDifficulty(3, 1);
			game.getSound().play(508);
			// The first spawn fires 3000 ms after the round starts.
			spawnTimer = 3000;
			board.resetSequence();
			board.clearMessages();

			// Intro messages are skipped in challenge mode, so the round starts once the empty
			// queue is done.
			if (!board.isChallengeMode())
			{
				board.addMessage(43, 0);
				board.addMessage(44, 1);
			}

			board.showMessages();
			state = 3;
		}
		else if (state == 3)
		{
			if (board.messagesDone())
			{
				board.showBanner(game.formatText(39, new int[] { 71 }), 498);

				// One free unit enters from side 1 and another from side 0. Either one is skipped
				// if no slot is free.
				int idx = findFreeUnit();
				if (idx != -1)
				{
					units[idx].data[2] = 1;
					setUnitState(idx, 1);
				}
				idx = findFreeUnit();
				if (idx != -1)
				{
					units[idx].data[2] = 0;
					setUnitState(idx, 1);
				}

				state = 4;
			}
		}
		else if (state == 4)
		{
			// Challenge mode ends only on game over. Otherwise the round ends on game over (a
			// loss) or after 10 cleared sequences (a win). None of these checks return, so the
			// spawn timer still runs this frame.
			if (board.isChallengeMode())
			{
				if (board.isGameOver())
				{
					game.clearKeys();
					state = 7;
					board.showScore(game.getText(22), Math.max(maxStreak, hero.data[0]));
				}
			}
			else if (board.isGameOver())
			{
				showResult(false);
			}
			else if (turnCount >= 10)
			{
				showResult(true);
			}

			if (spawnTimer > 0)
			{
				spawnTimer -= dt;
				if (spawnTimer <= 0)
				{
					// A side is picked at 50% each. The first unit on that side that is resting or
					// walking in moves to state 2. If none matches, spawnTimer stays at or below 0
					// and nothing spawns until setUnitState 5 or 8 sets it again.
					int target = game.nextInt(100) < 50 ? 0 : 1;

					for (int i = 0; i < 5; i++)
					{
						if ((units[i].data[0] == 0 || units[i].data[0] == 1) && units[i].data[2] == target)
						{
							board.setDifficulty(3, 1);
							setUnitState(i, 2);
							break;
						}
					}
				}
			}
		}
		else if (state == 5)
		{
			board.updateSequence(dt);

			if (board.isSequenceOver())
			{
				// A cleared sequence counts as one turn and one streak point. A failed one sends
				// every waiting unit to its strike in state 4.
				if (board.isSequenceCleared())
				{
					hero.setAnimation(5, 1, 0);
					board.onSequenceCleared();
					turnCount++;
					hero.data[0]++;
					maxStreak = Math.max(maxStreak, hero.data[0]);
					state = 4;
				}
				else
				{
					resetWaiting();
					state = 4;
				}
			}
			else if (board.hasInput())
			{
				board.consumeInput();
				if (board.isInputCorrect())
				{
					// Grade 1 plays animation 3 or 2 and grade 2 plays 1 or 4, each at 50%. Grade
					// 3 always plays 5.
					int match = board.getInputGrade();
					int roll = game.nextInt(100);

					if (match == 1)
					{
						if (roll < 50)
							hero.setAnimation(3, 1, 0);
						else
							hero.setAnimation(2, 1, 0);
					}
					else if (match == 2)
					{
						if (roll < 50)
							hero.setAnimation(1, 1, 0);
						else
							hero.setAnimation(4, 1, 0);
					}
					else if (match == 3)
					{
						hero.setAnimation(5, 1, 0);
					}

					hero.data[0]++;
					maxStreak = Math.max(maxStreak, hero.data[0]);

					// Each correct input moves units waiting in state 3 to state 7.
					for (int i = 0; i < 5; i++)
					{
						if (units[i].data[0] == 3)
						{
							setUnitState(i, 7);
						}
					}
				}
				else
				{
					resetWaiting();
					state = 4;
				}
			}
		}
	}

	public final void reset()
	{
		state = 0;
	}

	/**
	 * The load steps must run in order. The cursor is created at step 1 because the hero attaches
	 * to it at step 2, and setUnitState reads cursor points. Step 4 then sets state 0 so that the
	 * next update initialises the round. Unloading frees the hero and units at step 6 before the
	 * cursor at step 7.
	 */
	public final void handleLoadStep(int step)
	{
		if (state == 1)
		{
			if (step == 0)
				return;
			else if (step == 1)
			{
				cursor = game.sprites.create(27);
				cursor.setAnimation(0, -1, -1);
			}
			else if (step == 2)
			{
				hero = game.sprites.create(19);
				hero.data = new int[1];
				hero.attachTo(cursor, 5016);
			}
			else if (step == 3)
			{
				units = new Sprite[5];
				for (int i = 0; i < 5; i++)
				{
					units[i] = game.sprites.create(38);
					units[i].data = new int[4];
				}
			}
			else if (step == 4)
				state = 0;
		}
		else if (state == 2)
		{
			if (step == 0)
				return;
			else if (step == 1)
				board.release();
			else if (step >= 2 && step <= 5)
			{
			}
			else if (step == 6)
			{
				hero.release();
				hero = null;
				for (int i = 0; i < 5; i++)
					units[i].release();
				units = null;
			}
			else if (step == 7)
			{
				cursor.release();
				cursor = null;
			}
		}
	}

	/**
	 * update has no branch for state 6, so the scene stays idle while the result is shown.
	 */
	private final void showResult(boolean win)
	{
		game.clearKeys();
		state = 6;

		if (win)
		{
			board.showSuccess(game.getText(22), game.formatText(107, new int[] { 71 }));
		}
		else
		{
			board.showFailure(game.getText(22), game.formatText(119, new int[] { 71 }));
		}
	}

	public final void onBack()
	{
		if (state == 2)
		{
			board.returnToMenu();
			return;
		}
		board.openMenu();
	}

	/**
	 * Every unit in state 3 or 7 moves to state 8. When several units qualify, the last one in
	 * slot order decides the cursor's side animation.
	 */
	private final void launchReadyUnits()
	{
		for (int i = 0; i < 5; i++)
		{
			Sprite unit = units[i];
			if (unit.data[0] == 3 || unit.data[0] == 7)
			{
				if (unit.data[2] == 1)
				{
					cursor.setAnimation(1, 1, -1);
				}
				else
				{
					cursor.setAnimation(2, 1, -1);
				}
				setUnitState(i, 8);
			}
		}
	}

	private final void resetWaiting()
	{
		for (int i = 0; i < 5; i++)
		{
			if (units[i].data[0] == 3 || units[i].data[0] == 7)
			{
				setUnitState(i, 4);
			}
		}
	}

	/**
	 * This is the only place that writes a unit's data[0]. The old state is read first because the
	 * side effects of state 3 depend on it.
	 */
	private final void setUnitState(int slot, int newState)
	{
		Sprite unit = units[slot];
		int oldState = unit.data[0];
		unit.data[0] = newState;

		if (newState == 6)
		{
			// A freed unit is reset to side 0, speed 3 and variant 1, with x at the cursor's point
			// 5062.
			unit.data[2] = 0;
			unit.data[3] = 3;
			unit.data[1] = 1;
			unit.x = cursor.getPoint(5062, false)[0];
		}
		else if (newState == 1)
		{
			// Side 0 attaches at point 5017 unflipped and side 1 at 5018 flipped. A variant roll
			// below 30 gives 2, 30..69 gives 1 and 70 or more gives 0. For example, roll 45 gives
			// variant 1 and moveFrames[1] = 1.
			boolean isRight = unit.data[2] == 0;
			int laneStart = isRight ? 5017 : 5018;
			unit.attachTo(cursor, laneStart);
			unit.flipped = !isRight;

			int roll = game.nextInt(100);
			unit.data[1] = roll < 30 ? 2 : (roll < 70 ? 1 : 0);
			units[slot].setAnimation(moveFrames[units[slot].data[1]], -1, -1);
		}
		else if (newState == 0)
		{
			units[slot].setAnimation(restFrames[units[slot].data[1]], -1, -1);
		}
		else if (newState == 2)
		{
			// The hero faces the advancing unit's side. A free unit is then sent in from that same
			// side, and the method returns early if no slot is free.
			int lastSide = units[slot].data[2];
			hero.flipped = lastSide == 1;
			units[slot].setAnimation(moveFrames[units[slot].data[1]], -1, -1);

			// a free unit enters from the same side
			int idx = findFreeUnit();
			if (idx == -1)
				return;

			units[idx].data[2] = lastSide;
			setUnitState(idx, 1);
		}
		else if (newState == 3)
		{
			// A sequence starts only when entering state 3 from state 2 or 4. Entering it from
			// state 7 just records the state.
			if (oldState == 2 || oldState == 4)
			{
				board.startSequence();
				state = 5;
			}
			else
			{
				return;
			}
		}
		else if (newState == 4)
		{
			units[slot].setAnimation(strikeFrames[units[slot].data[1]], 1, -1);
		}
		else if (newState == 5)
		{
			units[slot].data[3] = 10;
			units[slot].setAnimation(moveFrames[units[slot].data[1]], -1, -1);
			// Each launch gives the next spawn a fresh delay from randomBetween(500, 1500).
			spawnTimer = game.randomBetween(500, 1500);
		}
		else if (newState == 7)
		{
			units[slot].setAnimation(18, 1, -1);
		}
		else if (newState == 8)
		{
			units[slot].setAnimation(moveFrames[units[slot].data[1]], 1, -1);
			spawnTimer = game.randomBetween(500, 1500);
		}
	}

	/**
	 * Returns the lowest free slot (state 6), or -1 if all five units are busy.
	 */
	private final int findFreeUnit()
	{
		for (int i = 0; i < 5; i++)
		{
			if (units[i].data[0] == 6)
				return i;
		}
		return -1;
	}
}
