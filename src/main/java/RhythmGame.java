/**
 * Runs a rhythm game in which notes start at position 0, advance by the elapsed time plus a drift,
 * and must be hit with their kind's key as they pass position 4000, the box at (168, 358).
 * handleLoadStep must receive its commands in order, building everything in phase 1 and releasing
 * it in phase 2; startRound resets the per-round state. update runs the phases: 0 starts the
 * messages, 3 waits for them, 4 shows the key legend until key 16, 5 is play, 6 waits for the arm
 * animation, 7 and 8 choose the next level or the result, 10 waits for the level messages, and 9
 * and 11 freeze on the result. Normal mode gives 30 seconds per level to meet a gauge goal.
 * Challenge mode counts combo until the lives run out.
 */
public final class RhythmGame implements Renderable, Stateful
{
	/**
	 * Set at each round's start: 100, doubled in challenge rounds.
	 */
	private int spawnSpeed;
	/**
	 * Gauge goal for each level, indexed by level.
	 */
	private final static int[] thresholds = { 50, 80, 95 };
	/**
	 * Number of note kinds each level may spawn: level 0 spawns only kind 0, and level 2 spawns
	 * all five.
	 */
	private final static int[] spawnCounts = { 1, 3, 5 };
	/**
	 * Key for each note kind; kind 0 uses key 16, the same key that leaves the legend in phase 4.
	 */
	private final static int[] keys = { 16, 1, 2, 4, 8 };
	/**
	 * Per-kind animation indices: spawn, hit, after-hit and passed, matching the order of the four
	 * arrays from here on.
	 */
	private final static int[] spriteFrames = { 16, 0, 4, 8, 12 };
	private final static int[] frameWarn = { 17, 1, 5, 9, 13 };
	private final static int[] frameDanger = { 18, 2, 6, 10, 14 };
	private final static int[] frameAttack = { 19, 3, 7, 11, 15 };
	/**
	 * Per-level arm and base animations: idle, goal met, goal missed.
	 */
	private final static int[] idleFrames = { 0, 2, 4 };
	private final static int[] waitFrames = { 3, 5, 7 };
	private final static int[] failFrames = { 4, 6, 8 };
	/**
	 * Per-level sound id played when the goal is met or challenge play ends.
	 */
	private final static int[] noCues = { -1, -1, -1 };
	private GameEngine engine;
	private GameDisplay view;
	private Sprite marker;
	private Sprite arm;
	private Sprite base;
	private Sprite[] notes;
	/**
	 * Image drawn at the marker's point 5054 behind the notes.
	 */
	private int[] sequence;
	private int phase;
	private int sessionStep;
	/**
	 * Distance from the closest note still short of the box; 4000 means no note is within
	 * hitWindow.
	 */
	private int nearestDistance;
	private int hitWindow;
	private int timeLeft;
	private int level;
	/**
	 * Set in phase 10 so that the next update moves up one level and restarts the round.
	 */
	private boolean ready;
	/**
	 * Milliseconds of play per one-point gauge drain.
	 */
	private int scoreStep;
	private int pendingSteps;
	private int spawnCooldown;
	/**
	 * Distance travelled by each slot's note, where -1 marks a free slot; a note is freed once it
	 * passes 7000.
	 */
	private int[] positions;
	private int[] laneKinds;
	/**
	 * Extra distance added each frame on top of dt; it is set from the gauge level, so a fuller
	 * gauge makes the notes move faster.
	 */
	private int drift;
	/**
	 * Successful hits in challenge mode; it is also shown as the score there.
	 */
	private int combo;

	/**
	 * Phase 11 or 9 stops update, which leaves the result screen in place.
	 */
	private final void showResult(final boolean forced)
	{
		engine.clearKeys();

		if (view.isChallengeMode()) {
			phase = 11;
			view.showScore(engine.getText(23), combo);
		} else {
			phase = 9;

			if (forced) {
				view.showSuccess(engine.getText(23),
						engine.formatText(108, new int[] { 71 }), 0);
			} else {
				view.showFailure(engine.getText(23),
						engine.formatText(119, new int[] { 71 }));
			}
		}
	}

	/**
	 * Challenge mode always plays level 2 at double speed, which makes the late-note and hit
	 * window 200. A resume keeps the current phase; otherwise phase 0 replays the intro messages.
	 */
	private final void startRound(final boolean resume)
	{
		spawnSpeed = 100;

		if (view.isChallengeMode()) {
			engine.getSound().play(503);
			phase = 5;

			view.resetLives();
			level = 2;
			arm.setAnimation(0, -1, -1);
			combo = 0;
			engine.clearKeys();
			spawnSpeed *= 2;
		} else {
			view.resetGauge();
			view.setGaugeGoal(thresholds[level]);
			arm.setAnimation(2, -1, -1);
			drift = 0;
		}

		ready = false;
		timeLeft = 30000;
		ArrayUtil.fill(positions, -1);
		ArrayUtil.fill(laneKinds, -1);
		spawnCooldown = 0;
		base.setAnimation(idleFrames[level], 1, -1);

		if (!resume) {
			phase = 0;
		}
	}

	/**
	 * Used only in challenge mode, where any miss costs a life. On the last life it plays the
	 * level's success animation and shows the result.
	 */
	private final void endRound()
	{
		view.loseLife();

		if (view.isGameOver()) {
			phase = 6;
			arm.setAnimation(waitFrames[level], 1, -1);
			this.engine.getSound().play(noCues[level]);
			showResult(false);
		} else {
			this.engine.getSound().play(515);
		}

		engine.clearKeys();
	}

	public RhythmGame(final GameEngine engine, final GameDisplay view)
	{
		this.engine = engine;
		this.view = view;
	}

	public final void enterIntro()
	{
		phase = 1;

		engine.startLoading(10, 42, 23);
		engine.setScene(this);
	}

	public final void enterOutro()
	{
		phase = 2;

		this.engine.startUnloading(10);
		this.engine.setScene(this);
	}

	public final void handleLoadStep(final int command)
	{
		if (phase == 1) {
			if (command == 0) {
				;
			} else if (command == 1) {
				marker = this.engine.sprites.create(26);
				marker.setAnimation(1, -1, -1);

				final int[] pos = marker.getPoint(5026, true);

				if (pos != null) {
					// Places the marker so that its point 5026 lands at (180, 400).
					marker.x = 180 - pos[0];
					marker.y = 400 - pos[1];
				}
			} else if (command == 2) {
				arm = this.engine.sprites.create(8);
				arm.setAnimation(2, -1, -1);
				// The arm attaches to the marker and the base to the arm, so these commands must
				// run in order.
				arm.attachTo(marker, 5016);
			} else if (command == 3) {
				base = this.engine.sprites.create(9);
				base.setAnimation(0, 1, -1);
				base.attachTo(arm, 5027);
			} else if (command == 4) {
				notes = new Sprite[15];

				for (int idx = 0; idx < 15; ++idx) {
					notes[idx] = this.engine.sprites.create(4);
					notes[idx].setAnimation(0, 1, -1);
				}
			} else if (command == 5) {
				sequence = this.engine.resources.loadImage(2);
			} else if (command == 6) {
				hitWindow = 1000;
				level = 0;
				scoreStep = 500;
				pendingSteps = 0;
			} else if (command == 7) {
				positions = new int[15];
				laneKinds = new int[15];
			} else if (command == 8) {
				this.view.createGauge();
				this.view.resetGauge();
				this.view.setGaugeGoal(thresholds[level]);
			} else if (command == 9) {
				this.view.clearMessages();

				if (!this.view.isChallengeMode()) {
					this.view.addMessage(45, 1);
					this.view.addMessage(46, 1);
				}

				phase = 0;
				level = 0;
				this.view.initHud(2, 0);
				// Loading ends by starting the first round at level 0.
				startRound(false);
			}
		} else if (phase == 2) {
			if (command == 0) {
				;
			} else if (command == 1) {
				;
			} else if (command == 2) {
				positions = null;
				laneKinds = null;
			} else if (command == 3) {
				this.engine.resources.releaseImage(sequence, 0);
				sequence = null;
			} else if (command == 4) {
				for (int idx = 0; idx < notes.length; ++idx) {
					notes[idx].release();
					notes[idx] = null;
				}

				notes = null;
			} else if (command == 5) {
				base.release();
				base = null;
			} else if (command == 6) {
				arm.release();
				arm = null;
			} else if (command == 7) {
				marker.release();
				marker = null;
			} else if (command == 8) {
				this.view.releaseGauge();
			}
		}
	}

	public final void refresh()
	{
		if (phase == 1) {
			;
		} else if (phase == 2) {
			this.view.drawUnloading();
			return;
		}

		this.view.drawLoading();
	}

	public final void render(final Canvas canvas)
	{
		marker.draw(canvas);

		if (phase != 4) {
			arm.draw(canvas);

			if (arm.hasPoint(5027)) {
				base.draw(canvas);
			}
		} else if (phase == 4) {
			// The legend is drawn only before key 16 is first pressed.
			if (sessionStep == 0) {
				marker.getPoint(5055, false);

				final int[] pos1 = marker.getPoint(5056, false);

				engine.font.drawString(canvas, engine.getText(71),
						pos1[0], pos1[1], 6);

				final int[] pos2 = marker.getPoint(5057, false);
				engine.font.drawString(canvas, engine.getText(72),
						pos2[0], pos2[1], 6);

				final int[] pos3 = marker.getPoint(5058, false);
				engine.font.drawString(canvas, engine.getText(73),
						pos3[0], pos3[1], 6);

				final int[] pos4 = marker.getPoint(5059, false);
				engine.font.drawString(canvas, engine.getText(74),
						pos4[0], pos4[1], 6);

				final int[] pos5 = marker.getPoint(5060, false);
				engine.font.drawString(canvas, engine.getText(75),
						pos5[0], pos5[1], 6);
			}
		}

		final int[] pos = marker.getPoint(5054, false);

		this.engine.resources.drawImage(canvas, sequence, pos[0], pos[1]);
		canvas.setColor(16777215);
		canvas.drawRect(168, 358, 24, 24);

		if (positions != null) {
			for (int idx = 0; idx < 15; ++idx) {
				if (positions[idx] != -1) {
					// notes travel from 200 units right of the box towards it
					final int offset = 200
							* (4000 - positions[idx]) / 4000;

					notes[idx].x = offset + 168 + 12;
					notes[idx].y = 358 + 12;
					notes[idx].draw(canvas);
				}
			}
		}

		if (nearestDistance != 4000) {
			// The closer the note, the smaller and redder the frame. At distance 500, pct is 50,
			// the colour is (155, 10, 150) and the size is 10, giving a 34-unit frame at (163,
			// 353).
			final int pct = 100 * nearestDistance / hitWindow;

			canvas.graphics.setColor(255 - pct * 2, 10, 50 + pct * 2);

			final int size = pct * 20 / 100;
			final int half = size / 2;

			canvas.drawRect(168 - half, 358 - half, size + 24,
					size + 24);
		}

		if (phase == 4) {
			return;
		}

		if (!this.view.isChallengeMode()) {
			final int[] pos1 = view.getTimerPosition();

			view.drawNumber(canvas, pos1[0], pos1[1], timeLeft / 1000);

			final int[] pos2 = view.getTimerLabelPosition();

			engine.font.drawString(canvas, engine.getText(97), pos2[0],
					pos2[1], 20);

			final int[] pos3 = view.getGaugePosition();

			this.view.drawGauge(canvas, pos3[0], pos3[1]);
		} else {
			final int[] pos1 = view.getScorePosition();

			view.drawNumber(canvas, pos1[0], pos1[1], combo);

			final int[] pos2 = view.getScoreLabelPosition();

			engine.font.drawString(canvas, engine.getText(99), pos2[0],
					pos2[1], 20);

			if (view.isNewRecord(combo)) {
				engine.font.drawString(canvas, engine.getText(116),
						pos2[0], pos2[1]
								+ engine.font.getHeight(0, 3) + 2, 20);
			}
		}

		return;
	}

	public final void update(final int dt)
	{
		marker.update(dt);
		arm.update(dt);
		// Reattaching each frame keeps the arm and base on their parents' animated points.
		arm.attachTo(marker, 5016);
		base.update(dt);
		base.attachTo(arm, 5027);

		if (this.phase == 0) {
			this.engine.getSound().play(503);
			view.showMessages();
			this.phase = 3;
			return;
		}

		// Checked before the phase dispatch, so the level goes up on the update right after phase
		// 10 sets ready.
		if (ready) {
			++level;
			startRound(true);
		}

		if (this.phase == 3) {
			if (this.view.messagesDone()) {
				marker.setAnimation(0, 1, -1);
				sessionStep = 0;
				this.phase = 4;
			}

			return;
		} else if (this.phase == 4) {
			if (this.engine.isKeyPressed(16)) {
				this.engine.clearKeys();
				++sessionStep;
				this.marker.setAnimation(1, 1, -1);
				this.phase = 5;
			}

			return;
		} else if (this.phase == 10) {
			if (this.view.messagesDone()) {
				ready = true;
				this.phase = 5;
			}

			return;
		} else if (this.phase == 5) {
			// Normal play holds until the level messages are done.
			if (!this.view.isChallengeMode() && !this.view.messagesDone()) {
				return;
			}
		} else if (this.phase == 9) {
			return;
		} else if (this.phase == 11) {
			return;
		}

		for (int idx = 0; idx < 15; ++idx) {
			this.notes[idx].update(dt);
		}

		nearestDistance = 4000;

		for (int idx = 0; idx < 15; ++idx) {
			if (positions[idx] != -1) {
				positions[idx] += dt + drift;

				// Only notes in the final hitWindow units before the box count towards
				// nearestDistance.
				if (positions[idx] < 4000 && positions[idx] + hitWindow > 4000) {
					final int gap = 4000 - positions[idx];

					nearestDistance = nearestDistance > gap ? gap
							: nearestDistance;
				}
			}
		}

		if (this.phase == 5) {
			if (!view.isChallengeMode()) {
				timeLeft -= dt;
				pendingSteps += dt;
			}

			spawnCooldown -= dt;

			if (spawnCooldown < 0) {
				int idx = -1;

				for (int slot = 0; slot < 15; ++slot) {
					if (positions[slot] == -1) {
						idx = slot;
						break;
					}
				}

				if (idx >= 0) {
					positions[idx] = 0;
					laneKinds[idx] = this.engine.nextInt(spawnCounts[level]);
					notes[idx].setAnimation(spriteFrames[laneKinds[idx]],
							1, -1);
				}

				// The next spawn comes 750 to 1999 ms later. In challenge mode, 300 - 10 * combo
				// is added, so at combo 80 the gap can drop to 250. It is then raised to the floor
				// of 2 * spawnSpeed, which is 400.
				spawnCooldown = this.engine.nextInt(1250);
				spawnCooldown += 750;

				if (view.isChallengeMode()) {
					spawnCooldown += 300 - 10 * combo;
				}

				if (spawnCooldown < spawnSpeed * 2) {
					spawnCooldown = spawnSpeed * 2;
				}
			}

			// the gauge drains by one for every elapsed step
			if (!view.isChallengeMode()) {
				// The test is strict, so exactly 500 pending milliseconds do not drain the gauge
				// yet.
				while (pendingSteps > scoreStep) {
					pendingSteps -= scoreStep;
					view.decreaseGauge(1);
				}
			}

			for (int idx = 0; idx < 15; ++idx) {
				if (positions[idx] != -1) {
					// A note more than spawnSpeed past the box that was never hit switches to its
					// passed animation. In challenge mode this costs one life, and only once,
					// because the passed animation makes warn false afterwards.
					if (positions[idx] > 7000) {
						positions[idx] = -1;
					} else if (positions[idx] > (4000 + spawnSpeed)
							&& notes[idx].animation != frameDanger[laneKinds[idx]]
							&& notes[idx].animation != frameWarn[laneKinds[idx]]) {
						final boolean warn = notes[idx].animation != frameAttack[laneKinds[idx]]
								&& notes[idx].animation != frameWarn[laneKinds[idx]];

						if (view.isChallengeMode() && warn) {
							endRound();
						}

						notes[idx].setAnimation(frameAttack[laneKinds[idx]], 1, -1);
					}
				}
			}

			int pressed = 0;

			for (int idx = 0; idx < keys.length; ++idx) {
				if (this.engine.isKeyPressed(keys[idx])) {
					pressed = 1;
				}
			}

			if (pressed == 1) {
				final int window;
				int hit;
				int target;

				hit = 0;
				// A note can be hit within spawnSpeed of the box, or within dt if dt is larger, on
				// either side of it.
				window = spawnSpeed > dt ? spawnSpeed : dt;

				target = -1;

				for (int slot = 0; slot < 15; ++slot) {
					if (positions[slot] != -1) {
						final int abs = Math
								.abs(4000 - positions[slot]);
						final boolean active = notes[slot].animation != frameAttack[laneKinds[slot]]
								&& notes[slot].animation != frameWarn[laneKinds[slot]];

						if (active && abs <= window) {
							// target follows the furthest candidate scanned so far. The scan stops
							// at the first candidate whose own key is held, and that note alone is
							// hit.
							if (target == -1) {
								target = slot;
							} else if (positions[target] < positions[slot]) {
								target = slot;
							}

							if (this.engine.isKeyPressed(keys[laneKinds[slot]])) {
								hit = 1;
								this.notes[slot].setAnimationThen(frameWarn[laneKinds[slot]], 1,
										frameDanger[laneKinds[slot]], 1);
								break;
							}
						}
					}
				}

				// Normal mode adds 15 to the gauge for a hit and takes 5 for a wrong press.
				if (!view.isChallengeMode()) {
					if (hit != 0) {
						view.increaseGauge(15);
					} else {
						view.decreaseGauge(5);
					}
				} else {
					if (hit == 0) {
						endRound();

						if (target != -1) {
							// Marking the nearest candidate as passed stops it from costing
							// another life when it leaves the box.
							notes[target].setAnimation(frameAttack[laneKinds[target]], 1, -1);
						}
					} else {
						++combo;
					}
				}

				this.engine.clearKeys();
			}

			if (!view.isChallengeMode()) {
				if (timeLeft <= 0) {
					final boolean passed = view.isGoalReached();

					if (passed) {
						arm.setAnimation(waitFrames[level], 1, -1);
						this.engine.getSound().play(noCues[level]);
					} else {
						arm.setAnimation(failFrames[level], 1, -1);
					}

					this.phase = 6;
					return;
				}

				final int pct = view.getGaugePercent();

				// Gauge below 30 sets drift 0, below 70 sets 20, otherwise 50; these values are
				// changed only on a change of arm animation.
				if (pct < 30) {
					if (arm.animation != 2) {
						arm.setAnimation(2, -1, -1);
						drift = 0;
					}
				} else if (pct < 70) {
					if (arm.animation != 1) {
						arm.setAnimation(1, -1, -1);
						drift = 20;
					}
				} else if (arm.animation != 0) {
					arm.setAnimation(0, -1, -1);
					drift = 50;
				}
			}

			return;
		} else if (this.phase == 6) {
			// Waits for the arm animation to finish before choosing between the next level and the
			// result.
			if (!arm.animating) {
				if (!view.isChallengeMode()) {
					if (view.isGoalReached()) {
						this.phase = 7;
					} else {
						this.phase = 8;
					}
				} else {
					this.phase = 7;
				}
			}

			return;
		} else if (this.phase == 7) {
			// Levels 0 and 1 queue the message for the next level and wait in phase 10; after
			// level 2 the result is shown.
			if (level < 2) {
				this.view.clearMessages();

				if (level + 1 == 1) {
					this.view.addMessage(47, 1);
				} else if (level + 1 == 2) {
					this.view.addMessage(48, 1);
				}

				this.view.showMessages();
				this.phase = 10;
				return;
			}

			showResult(this.view.isGoalReached());
		} else if (this.phase == 8) {
			showResult(false);
		}
	}

	public final void reset()
	{
		startRound(false);
	}
}
