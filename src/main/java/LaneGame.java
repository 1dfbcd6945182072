/**
 * Runs a timed dodging game: sprites launched from the indicator slide left each frame, and the
 * player switches the target between three key-driven modes to keep clear of them. handleLoadStep
 * must receive its commands in order, building everything in stage 1 and releasing it in reverse
 * in stage 2. update then drives the stages: 0 starts the intro messages, 4 waits for them, 6 is
 * play, and 7 or 8 freeze the game once showMessage has run. A sprite that slides past x = -100
 * scores a point. A hit clears the score in normal mode, or costs a life in challenge mode, and
 * starts a blinking recovery. Normal mode ends at 20 points.
 */
public final class LaneGame implements Renderable, Stateful
{
	private GameEngine engine;
	private GameDisplay view;
	/**
	 * Holds 0, 1 or 2 and is changed only through setMode, apart from the reset during loading;
	 * mode 1 ignores keys until the target's animation ends.
	 */
	private int mode;
	/**
	 * Stays false until load command 9, so update does nothing past its stage 0 branch before
	 * loading is done.
	 */
	private boolean active;
	private int stage;
	/**
	 * Counts repeated rolls of the same choice; a third repeat in a row forces a reroll in
	 * updateChoice.
	 */
	private int repeatCount;
	private Sprite player;
	private Sprite target;
	private Sprite indicator;
	private Sprite[] leftSprites;
	private Sprite[] rightSprites;
	/**
	 * Records the side each left-array slot index was filled from when a sprite spawns.
	 */
	private int[] laneTypes;
	/**
	 * A value of 1 spawns into rightSprites; any other value spawns into leftSprites.
	 */
	private int side;
	private int spawnTimer;
	/**
	 * Holds -1 until the first choice is made, then 0 or 1.
	 */
	private int lastChoice;
	private int score;
	/**
	 * Per-slot leftover of the movement sum, in thousandths of a unit, carried between frames.
	 */
	private int[] leftCooldowns;
	private int[] rightCooldowns;
	/**
	 * Holds -1 until the first hit, so the target is always drawn; it is 2000 right after a hit
	 * and counts down to zero or below.
	 */
	private int recoverTimer;
	private boolean flip;
 
	/**
	 * Out-of-range values and the current mode are both ignored, so an animation that is already
	 * running is never restarted.
	 */
	private final void setMode(int newMode)
	{
		if (newMode < 0 || newMode > 2) {
			return;
		}

		if (mode != newMode) {
			mode = newMode;

			if (newMode == 2) {
				target.setAnimation(2, 1, -1);
			} else if (newMode == 1) {
				target.setAnimation(1, 1, -1);
			} else if (newMode == 0) {
				target.setAnimation(0, -1, -1);
			}
		}
	}

	/**
	 * Counts a hit only for a sprite to the right of the target that also collides with it. The
	 * sprite is moved straight to -100, the inactive marker, so it never reaches the scoring check
	 * in update.
	 */
	private final boolean tryHit(Sprite sprite)
	{
		for (int idx = 2; idx >= 0; --idx) {
			if (sprite.x > target.x && target.collidesWith(sprite)) {
				sprite.x = -100;
				return true;
			}
		}

		return false;
	}

	/**
	 * Treats positions at or right of the target as reachable; render uses this to draw those
	 * sprites above the target.
	 */
	private final boolean isReachable(int x)
	{
		if (target == null) {
			return true;
		}

		if (x < target.x) {
			return false;
		}

		return true;
	}

	/**
	 * Returns 1 when engine.nextInt(100) is below 40, otherwise 0.
	 */
	private final int rollDirection()
	{
		if (this.engine.nextInt(100) < 40) {
			return 1;
		}

		return 0;
	}

	/**
	 * Zeroing recoverTimer stops the blinking. Stages 7 and 8 both make update return early, which
	 * freezes play behind the message.
	 */
	private final void showMessage()
	{
		engine.clearKeys();
		recoverTimer = 0;

		if (view.isChallengeMode()) {
			stage = 8;
			view.showScore(this.engine.getText(24), score);
		} else {
			stage = 7;
			view.showSuccess(this.engine.getText(24), this.engine.formatText(109,
					new int[] { 71 }));
		}
	}

	private final void playFailAnimation()
	{
		indicator.setAnimation(6, 1, -1);
	}

	/**
	 * Rearms only an expired countdown, so a running countdown is never cut short.
	 */
	private final void resetSpawnTimer()
	{
		if (spawnTimer > 0) {
			return;
		}

		spawnTimer = engine.randomBetween(10, 20);
	}

	/**
	 * An unforced call rolls a choice. If it repeats the last choice, it is rerolled with a chance
	 * set by nextInt(100) below 30, and always on the third repeat: with lastChoice 0 and three
	 * rolls of 0, repeatCount goes 1, 2, 3, then resets and val is 0. The first call ever always
	 * yields 0. The result reports whether the choice differs from the previous one.
	 */
	private final boolean updateChoice(boolean forced)
	{
		int choice;

		if (!forced) {
			choice = rollDirection();

			if (choice == lastChoice) {
				int val = engine.nextInt(100);

				++repeatCount;

				if (repeatCount >= 3) {
					repeatCount = 0;
					val = 0;
				}

				if (val < 30) {
					choice = rollDirection();
				}
			} else {
				repeatCount = 0;
			}
		} else {
			choice = 1;
		}

		// lastChoice is -1 only before the first call, so play always opens with choice 0.
		if (lastChoice == -1) {
			choice = 0;
		}

		final boolean changed = lastChoice != choice;

		lastChoice = choice;

		if (choice == 1) {
			side = 1;

			if (player.animation != 2) {
				indicator.setAnimation(1, 1, -1);
			}
		} else {
			// Choice 0 picks either side at random, while choice 1 always uses the right array.
			side = engine.nextInt(2);

			if (player.animation != 1) {
				indicator.setAnimation(3, 1, -1);
			}
		}

		return changed;
	}

	public LaneGame(final GameEngine engine, final GameDisplay view)
	{
		this.engine = engine;
		this.view = view;
	}

	public final void enterIntro()
	{
		stage = 1;
		this.engine.startLoading(10, 42, 24);
		this.engine.setScene(this);
	}

	public final void enterOutro()
	{
		stage = 2;
		this.engine.startUnloading(10);
		this.engine.setScene(this);
	}

	/**
	 * The target and indicator attach to the player, so command 1 must come before commands 2 and
	 * 3.
	 */
	public final void handleLoadStep(final int command)
	{
		if (stage == 1) {
			if (command == 0) {
				;
			} else if (command == 1) {
				player = this.engine.sprites.create(25);
				player.setAnimation(0, 1, -1);

				final int[] pos = player.getPoint(5026, true);

				if (pos != null) {
					// Places the player so that its point 5026 lands at (180, 400).
					player.x = 180 - pos[0];
					player.y = 400 - pos[1];
				}
			} else if (command == 2) {
				target = this.engine.sprites.create(18);
				target.setAnimation(0, -1, -1);
				target.attachTo(player, 5016);
			} else if (command == 3) {
				indicator = this.engine.sprites.create(35);
				indicator.setAnimation(0, -1, -1);
				indicator.attachTo(player, 5053);
			} else if (command == 4) {
				leftSprites = new Sprite[3];

				for (int idx = 2; idx >= 0; --idx) {
					leftSprites[idx] = this.engine.sprites.create(36);
					leftSprites[idx].setAnimation(0, -1, -1);
					// An x below -100 marks a slot as empty for update and render.
					leftSprites[idx].x = -200;
				}
			} else if (command == 5) {
				rightSprites = new Sprite[3];

				for (int idx = 2; idx >= 0; --idx) {
					rightSprites[idx] = this.engine.sprites.create(12);
					rightSprites[idx].setAnimation(0, -1, -1);
					rightSprites[idx].x = -200;
				}
			} else if (command == 6) {
				laneTypes = new int[3];
			} else if (command == 7) {
				leftCooldowns = new int[3];
				ArrayUtil.clear(leftCooldowns);
				rightCooldowns = new int[3];
				ArrayUtil.clear(rightCooldowns);
			} else if (command == 8) {
				view.initHud(2, 0);
				score = 0;
				mode = 0;
				active = false;
			} else if (command == 9) {
				active = true;
				resetSpawnTimer();
				// spawnTimer starts at 0, so resetSpawnTimer fills it from randomBetween(10, 20),
				// and the added 1000 delays the first spawn by about a second.
				spawnTimer += 1000;
				player.setAnimation(2, 1, -1);
				indicator.setAnimation(2, 1, -1);
				this.view.clearMessages();

				if (!this.view.isChallengeMode()) {
					this.view.addMessage(49, 1);
					this.view.addMessage(50, 1);
				}

				recoverTimer = -1;
				lastChoice = -1;
				// Stage 0 makes the next update start the intro messages.
				stage = 0;
			}
		} else if (stage == 2) {
			if (command == 0) {
				;
			} else if (command == 1) {
				;
			} else if (command == 2) {
				leftCooldowns = null;
				rightCooldowns = null;
			} else if (command == 3) {
				laneTypes = null;
			} else if (command == 4) {
				// Teardown runs in the reverse order of creation, so the player, which the others
				// attach to, is released last.
				for (int idx = 2; idx >= 0; --idx) {
					rightSprites[idx].release();
					rightSprites[idx] = null;
				}

				rightSprites = null;
			} else if (command == 5) {
				for (int idx = 2; idx >= 0; --idx) {
					leftSprites[idx].release();
					leftSprites[idx] = null;
				}

				leftSprites = null;
			} else if (command == 6) {
				indicator.release();
				indicator = null;
			} else if (command == 7) {
				target.release();
				target = null;
			} else if (command == 8) {
				player.release();
				player = null;
			}
		}
	}

	/**
	 * Stage 2 draws the unloading screen; every other stage draws the loading screen.
	 */
	public final void refresh()
	{
		if (stage == 1) {
			;
		} else if (stage == 2) {
			this.view.drawUnloading();
			return;
		}

		this.view.drawLoading();
	}

	public final void render(final Canvas canvas)
	{
		player.draw(canvas);
		indicator.draw(canvas);

		// Left sprites still behind the target are drawn first, so the target covers them.
		for (int idx = 2; idx >= 0; --idx) {
			if (leftSprites[idx].x > -100 && !isReachable(leftSprites[idx].x)) {
				leftSprites[idx].draw(canvas);
			}
		}

		// the target blinks while recovering from a hit
		if (recoverTimer < 0 || !flip) {
			target.draw(canvas);
		}

		if (recoverTimer > 0) {
			// Toggles once per rendered frame during recovery, so the target shows on every other
			// frame.
			flip = !flip;
		}

		for (int idx = 2; idx >= 0; --idx) {
			if (leftSprites[idx].x > -100 && isReachable(leftSprites[idx].x)) {
				leftSprites[idx].draw(canvas);
			}

			if (rightSprites[idx].x > -100) {
				rightSprites[idx].draw(canvas);
			}
		}

		final int[] pos = view.getScorePosition();

		if (view.isChallengeMode()) {
			view.drawNumber(canvas, pos[0], pos[1], score);

			final int[] pos1 = view.getScoreLabelPosition();

			this.engine.font.drawString(canvas, this.engine.getText(100), pos1[0],
					pos1[1], 20);

			if (view.isNewRecord(score)) {
				this.engine.font.drawString(canvas, this.engine.getText(116), pos1[0],
						pos1[1]  + this.engine.font.getHeight(0, 3) + 2, 20);
			}
		} else {
			// Normal mode shows the points still needed to reach 20.
			view.drawNumber(canvas, pos[0], pos[1], 20 - score);

			final int[] pos1 = view.getScoreLabelPosition();

			this.engine.font.drawString(canvas, this.engine.getText(98), pos1[0],
					pos1[1], 20);
		}
	}

	public final void update(final int dt)
	{
		// Runs once after loading and moves on to stage 4 to wait for the messages.
		if (stage == 0) {
			this.engine.getSound().play(503);
			repeatCount = 0;
			view.showMessages();
			stage = 4;
			return;
		}

		if (!active) {
			return;
		}

		if (this.engine == null) {
			return;
		}

		if (stage == 7) {
			return;
		}

		if (stage == 8) {
			return;
		}

		// sprites move 240 units per second; the sub-unit remainder is kept per slot
		for (int idx = 2; idx >= 0; --idx) {
			if (leftSprites[idx].x > -100) {
				// With dt 33 and no leftover, acc is 7920, so the sprite moves 7 units and keeps
				// 920. On the next frame acc is 8840, so it moves 8 units and keeps 840.
				final int acc = dt * 240 + leftCooldowns[idx];
				final int pixels = acc / 1000;
				int next = leftSprites[idx].x - pixels;
				leftSprites[idx].x = next;

				if (leftSprites[idx].x <= -100) {
					// Reaching -100 through movement scores a point and clears the leftover for
					// the slot's next sprite.
					++score;
					leftCooldowns[idx] = 0;
				} else {
					leftCooldowns[idx] = acc % 1000;
				}
			}

			if (rightSprites[idx].x > -100) {
				final int acc = dt * 240 + rightCooldowns[idx];
				final int pixels = acc / 1000;
				int next = rightSprites[idx].x - pixels;
				rightSprites[idx].x = next;

				if (rightSprites[idx].x <= -100) {
					++score;
					rightCooldowns[idx] = 0;
				} else {
					rightCooldowns[idx] = acc % 1000;
				}
			}
		}

		int slot = 0;
		final LaneGame self = this;

		player.update(dt);
		// Reattaching after every player update keeps the indicator and target on the player's
		// animation points.
		self.indicator.attachTo(self.player, 5053);
		self.indicator.update(dt);
		self.target.attachTo(self.player, 5016);
		self.target.update(dt);

		switch (self.mode) {
		default:
			break;
		case 1:
			if (!self.target.animating) {
				self.setMode(0);
			}

			break;
		}

		// Chains the indicator animations. Animation 3 leads to player 1 and indicator 4, and
		// animation 1 leads to player 2 and indicator 2. After 4 or 2, play fires the spawn
		// animation 6, and other stages go idle. Animation 6 launches a sprite and plays 7, and
		// anything else returns to idle 0.
		if (!self.indicator.animating) {
			if (self.indicator.animation == 3) {
				self.player.setAnimation(1, 1, -1);
				self.indicator.setAnimation(4, 1, -1);
			} else if (self.indicator.animation == 1) {
				self.player.setAnimation(2, 1, -1);
				self.indicator.setAnimation(2, 1, -1);
			} else if (self.indicator.animation == 4 || self.indicator.animation == 2) {
				if (self.stage == 6) {
					self.playFailAnimation();
				} else {
					self.indicator.setAnimation(0, -1, -1);
				}
			} else if (self.indicator.animation == 6) {
				final Sprite[] sprites;

				slot = 0;

				final LaneGame owner = self;

				sprites = owner.side == 1 ? owner.rightSprites
						: owner.leftSprites;

				// Finds the first free slot. If all three are busy, nothing spawns, but animation
				// 7 still plays.
				while (slot < sprites.length && sprites[slot].x > -100) {
					++slot;
				}

				if (slot < 3) {
					// The new sprite starts at the indicator's point 5076.
					final int[] pos = owner.indicator.getPoint(5076, false);
					sprites[slot].x = pos[0];
					sprites[slot].y = pos[1];
					sprites[slot].setAnimation(0, -1, -1);
					owner.laneTypes[slot] = owner.side;
					owner.resetSpawnTimer();
				}

				self.indicator.setAnimation(7, 1, -1);
			} else {
				self.indicator.setAnimation(0, -1, -1);
			}
		}

		for (int idx = 2; idx >= 0; --idx) {
			if (self.leftSprites[idx].x > -100) {
				self.leftSprites[idx].update(dt);
			}

			if (self.rightSprites[idx].x > -100) {
				self.rightSprites[idx].update(dt);
			}
		}

		if (this.stage == 4) {
			if (this.view.messagesDone()) {
				this.view.showBanner(this.engine.formatText(51,
						new int[] { 74, 75 }), 497);
				stage = 6;
			}

			// Returns before input and collisions, so no hit can happen while the messages are
			// showing.
			return;
		}

		final LaneGame host = this;

		switch (mode) {
		default:
			break;
		case 0:
			// Key 4 fires mode 1. Holding key 8 gives mode 2, and releasing it returns to mode 0.
			if (host.engine.isKeyPressed(4)) {
				host.engine.clearKeys();
				host.setMode(1);
			} else if (host.engine.isKeyPressed(8)) {
				host.setMode(2);
			}

			break;
		case 2:
			if (host.engine.isKeyPressed(4)) {
				host.engine.clearKeys();
				host.setMode(1);
			} else if (!host.engine.isKeyPressed(8)) {
				host.engine.clearKeys();
				host.setMode(0);
			}

			break;
		}

		final LaneGame host2 = this;
		int hit = 0;

		// Collisions are checked only outside recovery, and the first hit ends the scan, so at
		// most one hit counts per frame.
		if (host2.recoverTimer <= 0) {
			for (int idx = 2; idx >= 0; --idx) {
				if (host2.tryHit(host2.leftSprites[idx])) {
					hit = 1;
					break;
				} else if (host2.tryHit(host2.rightSprites[idx])) {
					hit = 1;
					break;
				}
			}
		}

		if (hit == 1) {
			if (view.isChallengeMode()) {
				view.loseLife();
				// Forcing choice 1 with a one-second countdown gives a pause and a right-side
				// spawn after every hit.
				updateChoice(true);
				spawnTimer = 1000;
				recoverTimer = 2000;
			} else {
				score = 0;
				updateChoice(true);
				spawnTimer = 1000;
				recoverTimer = 2000;
			}
		}

		if (view.isChallengeMode()) {
			if (view.isGameOver()) {
				showMessage();
			}
		} else if (score >= 20) {
			showMessage();
		}

		// The countdown runs only while the indicator is idle, so a spawn in progress holds it.
		if (indicator.animation == 0 && spawnTimer > 0) {
			spawnTimer -= dt;

			if (spawnTimer <= 0) {
				final boolean changed = updateChoice(false);

				// A changed choice that starts no indicator animation spawns too: only a spawn
				// rearms the countdown.
				if (!changed || indicator.animation == 0) {
					playFailAnimation();
				}
			}
		}

		if (recoverTimer > 0) {
			recoverTimer -= dt;

			// Clears flip so the target is visible again once recovery ends.
			if (recoverTimer <= 0) {
				flip = false;
			}
		}
	}

	public final void reset()
	{
		// Only challenge mode goes back to stage 0; in normal mode this call has no effect.
		if (view.isChallengeMode()) {
			stage = 0;
		}
	}
}
