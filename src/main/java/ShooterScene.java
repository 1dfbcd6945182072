/**
 * Timing scene in which legs pop out on either side and each must be met by a matching direction
 * as its animation ends. States 1 and 2 load and unload, 0 sets up a round, 3 waits for the intro, 4
 * plays, and 5 and 6 end the round.
 */
public final class ShooterScene
implements Renderable,
Stateful{
    /**
     * Phase: 1 loading, 2 unloading, 0 one frame of setup, 3 waiting for the intro messages, 4
     * playing; 5 (timed) and 6 (challenge) end the round and skip input, the clock and spawning.
     */
    private int state;
    /**
     * Player direction: 0 idle, 1 set by key 4, 2 set by key 8; legs popping with animation 0 or 2
     * need 1, and with 4 or 6 need 2.
     */
    private int direction;
    /**
     * True once the intro messages are done; before that, legs are not scored and input is
     * ignored.
     */
    private boolean started;
    private GameEngine engine;
    private GameDisplay hud;
    private Sprite anchor;
    private Sprite tail;
    private Sprite head;
    private Sprite[] legs;
    /**
     * For each leg, whether its last rest pose was the down one; it picks which pop animation that
     * leg plays next.
     */
    private boolean[] legDown;
    /**
     * Milliseconds until the next spawn attempt; it can go below 0 while spawning waits for every
     * leg to be idle.
     */
    private int spawnTimer;
    /**
     * Legs met with the right direction; shown as the challenge score.
     */
    private int shots;
    /**
     * Milliseconds left after a miss; while positive, legs are not scored and the tail blinks. It
     * starts at -1 from load.
     */
    private int penalty;
    /**
     * Blink phase for the tail, toggled on each render during a penalty.
     */
    private boolean flipped;
    /**
     * Milliseconds played in a timed round; the round ends once this passes 71000.
     */
    private int elapsed;
    /**
     * Meter progress in thousandths of a unit, kept between accumulateTime calls.
     */
    private int accumulated;

    // Carries the remainder below a whole unit over to the next call.
    private final void accumulateTime(int time) {
        // Challenge mode skips the meter. Passing 1000 moves the meter by whole units: 990 + 32 =
        // 1022 raises it by 1 and keeps 22, and a miss from 22 gives -9978, lowers it by 9 and
        // keeps -978, since % keeps the sign. Exactly 1000 or -1000 waits for the next call.
        if (this.hud.isChallengeMode()) return;
        this.accumulated += time;
        if (this.accumulated > 1000) {
            this.hud.raiseMeter(this.accumulated / 1000);
            this.accumulated %= 1000;
            return;
        }
        if (this.accumulated < -1000) {
            this.hud.lowerMeter(-this.accumulated / 1000);
            this.accumulated %= 1000;
        }
    }

    /**
     * Out-of-range or unchanged values are ignored. Directions 1 and 2 start one-shot head and
     * tail animations; direction 0 returns the head to animation 0 only from animation 2 and
     * reattaches the tail in its idle loop.
     */
    private final void setDirection(int value) {
        if (value < 0 || value > 2) return;
        if (this.direction != value) {
            this.direction = value;
            switch (this.direction) {
                case 1: {
                    this.head.setAnimation(1, 1, 0);
                    this.tail.setAnimation(3, 1, -1);
                    break;
                }
                case 2: {
                    this.head.setAnimation(2, 1, -1);
                    this.tail.setAnimation(4, 1, -1);
                    break;
                }
                case 0: {
                    if (this.head.animation == 2) {
                        this.head.setAnimation(0, 1, -1);
                    }
                    this.tail.attachTo(this.head, 5016);
                    this.tail.setAnimation(0, -1, -1);
                }
            }
        }
    }

    /**
     * Refills only when the timer has run out, so a positive timer is kept; the new delay comes
     * from randomBetween(1200, 1750).
     */
    private final void resetCooldown() {
        if (this.spawnTimer > 0) return;
        this.spawnTimer = this.engine.randomBetween(1200, 1750);
    }

    /**
     * Challenge rounds end in state 6 with shots as the score, timed rounds in state 5 with
     * success or failure; pending keys are cleared first.
     */
    private final void showOutcome(boolean win) {
        this.engine.clearKeys();
        if (this.hud.isChallengeMode()) {
            this.state = 6;
            this.hud.showScore(this.engine.getText(103), this.shots);
            return;
        }
        this.state = 5;
        if (win) {
            this.hud.showSuccess(this.engine.getText(25), this.engine.formatText(111, new int[]{71}), 1);
            return;
        }
        this.hud.showFailure(this.engine.getText(25), this.engine.formatText(119, new int[]{71}));
    }

    public ShooterScene(GameEngine theEngine, GameDisplay theDisplay) {
        this.engine = theEngine;
        this.hud = theDisplay;
    }

    @Override
    public final void enterIntro() {
        // State 1 selects the building branch of the load steps. enterOutro() uses state 2 for
        // the releasing branch, which also makes onBack() leave.
        this.state = 1;
        this.engine.startLoading(10, 42, 25);
        this.engine.setScene(this);
    }

    @Override
    public final void enterOutro() {
        this.state = 2;
        this.engine.startUnloading(10);
        this.engine.setScene(this);
    }

    @Override
    public final void handleLoadStep(int step) {
        if (this.state == 1) {
            if (step == 0) {
            } else if (step == 1) {
                this.anchor = this.engine.sprites.create(23);
                this.anchor.setAnimation(0, 1, -1);
                int[] position = this.anchor.getPoint(5026, true);
                if (position != null) {
                    this.anchor.x = 180 - position[0];
                    this.anchor.y = 400 - position[1];
                }
            } else if (step == 2) {
                this.head = this.engine.sprites.create(2);
                this.head.attachTo(this.anchor, 5051);
                this.head.setAnimation(0, -1, -1);
            } else if (step == 3) {
                // Legs 0 and 1 start down and legs 2 and 3 start up; even legs use animations 4 to
                // 7 and rest in 5 or 7, odd legs use 0 to 3 and rest in 1 or 3. They start at
                // -1000 until update attaches them to the anchor.
                this.legs = new Sprite[4];
                this.legDown = new boolean[4];
                for (int i = 0; i < 4; ++i) {
                    int anim;
                    this.legs[i] = this.engine.sprites.create(1);
                    this.legDown[i] = i < 2;
                    if (i % 2 == 0) {
                        anim = this.legDown[i] ? 5 : 7;
                    } else {
                        anim = this.legDown[i] ? 1 : 3;
                    }
                    this.legs[i].setAnimation(anim, 1, -1);
                    this.legs[i].x = -1000;
                    this.legs[i].y = -1000;
                }
            } else if (step == 4) {
                this.tail = this.engine.sprites.create(18);
                this.tail.attachTo(this.head, 5016);
                this.tail.setAnimation(0, -1, -1);
            } else if (step == 5) {
                this.hud.initHud();
                this.hud.setBackground(95);
                this.hud.clearMessages();
                if (!this.hud.isChallengeMode()) {
                    this.hud.addMessage(53, 1);
                }
                this.hud.showMessages();
                this.state = 0;
                // -1 keeps the tail drawn steadily and lets misses count from the first leg.
                this.penalty = -1;
            }
        } else if (this.state == 2) {
            if (step == 0) {
            } else if (step == 1) {
            } else if (step == 2) {
                this.hud.release();
            } else if (step != 3) {
                if (step == 4) {
                    this.head.release();
                    this.head = null;
                } else if (step == 5) {
                    for (int i = 0; i < this.legs.length; ++i) {
                        this.legs[i].release();
                        this.legs[i] = null;
                    }
                    this.legs = null;
                    this.legDown = null;
                } else if (step == 6) {
                    this.tail.release();
                    this.tail = null;
                } else if (step == 7) {
                    this.anchor.release();
                    this.anchor = null;
                }
            }
        }
    }

    @Override
    public final void onBack() {
        if (this.state == 2) {
            this.hud.returnToMenu();
            return;
        }
        this.hud.openMenu();
    }

    @Override
    public final void render(Canvas canvas) {
        if (canvas == null) return;
        this.anchor.draw(canvas);
        this.head.draw(canvas);
        // Blink the tail while a penalty is running.
        if (this.penalty < 0 || !this.flipped) {
            this.tail.draw(canvas);
        }
        // flipped changes once per rendered frame; update clears it when the penalty ends, so the
        // tail is left drawn.
        if (this.penalty > 0) {
            this.flipped = !this.flipped;
        }
        for (int i = 0; i < 4; ++i) {
            this.legs[i].draw(canvas);
        }
        if (this.hud.isChallengeMode()) {
            int[] position = this.hud.getScorePosition();
            this.hud.drawNumber(canvas, position[0], position[1], this.shots);
            position = this.hud.getScoreLabelPosition();
            this.engine.font.drawString(canvas, this.engine.getText(100), position[0], position[1], 20);
            if (this.hud.isNewRecord(this.shots)) {
                this.engine.font.drawString(canvas, this.engine.getText(116), position[0], position[1] + this.engine.font.getHeight(0, 3) + 2, 20);
            }
        } else {
            int[] position = this.hud.getTimerPosition();
            // Counts down from 71 seconds: elapsed 500 shows 70.
            this.hud.drawNumber(canvas, position[0], position[1], (71000 - this.elapsed) / 1000);
            position = this.hud.getTimerLabelPosition();
            this.engine.font.drawString(canvas, this.engine.getText(97), position[0], position[1], 20);
        }
        if (!this.hud.isChallengeMode()) {
            int[] position = this.hud.meterPosition();
            this.hud.drawMeter(canvas, position[0], position[1]);
        }
    }

    @Override
    public final void update(int dt) {
        if (this.engine == null) {
            return;
        }
        // Anchor, head and tail update in chain order, each attaching to the previous sprite's
        // point, so all three follow the anchor within this frame.
        this.anchor.update(dt);
        this.head.attachTo(this.anchor, 5051);
        this.head.update(dt);
        this.tail.attachTo(this.head, 5016);
        this.tail.update(dt);
        // A finished tail animation returns to idle direction 0, except in direction 2, which
        // lasts while key 8 stays pressed; direction is set here without setDirection's head
        // change.
        if (!this.tail.animating && this.direction != 2) {
            this.tail.setAnimation(0, -1, -1);
            this.direction = 0;
        }
        for (int i = 0; i < 4; ++i) {
            this.legs[i].attachTo(this.anchor, 5050);
            this.legs[i].update(dt);
            // Only a leg whose pop animation (0, 2, 4 or 6) has just ended is handled; every other
            // leg is skipped.
            if (this.legs[i].animating || this.legs[i].animation != 0 && this.legs[i].animation != 2 && this.legs[i].animation != 4 && this.legs[i].animation != 6) continue;
            // A leg is scored only after the intro, outside state 5 and outside a penalty. A miss
            // costs 10 meter units, starts a 2000 ms penalty and, in challenge mode, a life; a hit
            // adds one to shots.
            if (this.started && this.state != 5 && this.penalty <= 0) {
                boolean error = false;
                switch (this.legs[i].animation) {
                    case 0: 
                    case 2: {
                        error = this.direction != 1;
                        break;
                    }
                    case 4: 
                    case 6: {
                        error = this.direction != 2;
                    }
                }
                if (error) {
                    this.accumulateTime(-10000);
                    this.penalty = 2000;
                    if (this.hud.isChallengeMode()) {
                        this.hud.loseLife();
                    }
                } else {
                    ++this.shots;
                }
            }
            // The popped leg moves to its rest pose: 0 to 1 and 4 to 5 leave it down, 2 to 3 and 6
            // to 7 leave it up, and legDown records this for the next pop.
            Sprite leg = this.legs[i];
            switch (leg.animation) {
                case 0: {
                    leg.setAnimation(1, 1, -1);
                    this.legDown[i] = true;
                    break;
                }
                case 2: {
                    leg.setAnimation(3, 1, -1);
                    this.legDown[i] = false;
                    break;
                }
                case 4: {
                    leg.setAnimation(5, 1, -1);
                    this.legDown[i] = true;
                    break;
                }
                case 6: {
                    leg.setAnimation(7, 1, -1);
                    this.legDown[i] = false;
                }
            }
        }
        if (this.state == 0) {
            this.state = 3;
            this.started = false;
            this.engine.getSound().play(503);
            this.direction = 0;
            this.hud.resetHud();
            this.hud.setBackground(95);
            // resetCooldown refills only a timer at or below 0 and then 1000 is added, plus 1000
            // more in challenge mode, so a draw of 1500 gives a first delay of 2500 or 3500.
            this.resetCooldown();
            this.spawnTimer += 1000;
            this.elapsed = 0;
            if (this.hud.isChallengeMode()) {
                this.shots = 0;
                this.hud.resetLives();
                this.spawnTimer += 1000;
            }
            this.accumulated = 0;
        } else if (this.state == 3) {
            // Play starts only once the display has finished the intro messages.
            if (this.hud.messagesDone()) {
                this.hud.showBanner(this.engine.formatText(51, new int[]{74, 75}), 497);
                this.started = true;
                this.state = 4;
            }
        } else if (this.state == 6) {
            return;
        }
        // Input, the clock and spawning run only after the intro and not once a timed round has
        // ended.
        if (!this.started) {
            return;
        }
        if (this.state == 5) {
            return;
        }
        // Key 4 sets direction 1 and is used up. Key 8 sets direction 2 without clearing, so later
        // frames keep direction 2 while isKeyPressed(8) is true and go back to 0 once it isn't. In
        // direction 1, keys are cleared each frame until the tail animation ends.
        switch (this.direction) {
            case 0: {
                if (this.engine.isKeyPressed(4)) {
                    this.engine.clearKeys();
                    this.setDirection(1);
                    break;
                }
                if (!this.engine.isKeyPressed(8)) break;
                this.setDirection(2);
                break;
            }
            case 1: {
                this.engine.clearKeys();
                break;
            }
            case 2: {
                if (this.engine.isKeyPressed(4)) {
                    this.engine.clearKeys();
                    this.setDirection(1);
                    break;
                }
                if (this.engine.isKeyPressed(8)) break;
                this.engine.clearKeys();
                this.setDirection(0);
            }
        }
        // A timed round ends once elapsed passes 71000 and is won only if the meter is full; each
        // frame also adds dt * 2 to the meter, so dt 16 adds 32 thousandths. A challenge round
        // ends at game over.
        if (!this.hud.isChallengeMode()) {
            this.elapsed += dt;
            if (this.elapsed > 71000) {
                if (this.hud.isMeterFull()) {
                    this.showOutcome(true);
                } else {
                    this.showOutcome(false);
                }
            }
            this.accumulateTime(dt * 2);
        } else if (this.hud.isGameOver()) {
            this.showOutcome(false);
            return;
        }
        this.spawnTimer -= dt;
        if (this.spawnTimer < 0) {
            // Spawn only when no leg is animating or waiting to be hit.
            boolean idle = true;
            for (int i = 3; i >= 0; --i) {
                if (this.legs[i].animating || this.legs[i].animation == 0 || this.legs[i].animation == 2 || this.legs[i].animation == 4 || this.legs[i].animation == 6) {
                    idle = false;
                    break;
                }
            }
            // Side 1 uses even legs 0 or 2 with pop 6 (down) or 4 (up), which need direction 2;
            // side 0 uses odd legs 1 or 3 with pop 2 or 0, which need direction 1. The delay is
            // refilled before the leg is chosen.
            if (idle) {
                this.resetCooldown();
                int index = -1;
                int side = this.engine.nextInt(2) == 0 ? 1 : 0;
                if (side == 1) {
                    if (!this.legs[0].animating) {
                        index = 0;
                    } else if (!this.legs[2].animating) {
                        index = 2;
                    }
                } else if (!this.legs[1].animating) {
                    index = 1;
                } else if (!this.legs[3].animating) {
                    index = 3;
                }
                if (index != -1) {
                    int anim = side == 1 ? (this.legDown[index] ? 6 : 4) : (this.legDown[index] ? 2 : 0);
                    this.legs[index].setAnimation(anim, 1, -1);
                }
            }
        }
        if (this.penalty > 0) {
            this.penalty -= dt;
            // When the penalty runs out, flipped is cleared so the tail stays drawn.
            if (this.penalty <= 0) {
                this.flipped = false;
            }
        }
    }

    @Override
    public final void reset() {
        // Moving to state 0 makes the next update set up a fresh round with the sprites already
        // loaded.
        this.state = 0;
    }
}
