/**
 * Scene in which a cursor sequence sets a body or lever target launching pegs at a basket, and the
 * basket's mode must match each peg's kind on contact. States 1 and 2 load and unload, 0 sets up a
 * round, 3 plays and 4 ends it.
 */
public final class BonusScene
implements Renderable,
Stateful{
    /**
     * Scene phase read by update, handleLoadStep and onBack: 1 while loading, 2 while unloading, 0
     * for one frame of round setup, 3 while playing, and 4 once the round has ended, when update
     * does nothing.
     */
    private int state;
    /**
     * Remaining round time in milliseconds, started at 90000 and shown in whole seconds, so 89999
     * still shows 89.
     */
    private int timer;
    /**
     * Spawn phase: 0 while the active target launches pegs and the spawn timer counts down, 1
     * while the cursor sequence runs and no launch is started.
     */
    private int stage;
    /**
     * Set once the cursor's current animation has ended and been acted on, so each finished
     * animation advances the sequence only once; setAnimation clears it for the next step.
     */
    private boolean armed;
    /**
     * Which target the sequence is on, 1 or -1: -1 selects the lever and 1 the body for spawning,
     * and it also picks the cursor branches in setStage and update.
     */
    private int facing;
    /**
     * Basket mode 0, 1 or 2; a peg of kind 1 must meet mode 2 and a peg of kind 0 must meet mode
     * 1.
     */
    private int mode;
    /**
     * Milliseconds until the active target starts a launch animation; it counts down only in stage
     * 0.
     */
    private int spawnTimer;
    /**
     * Milliseconds left after a wrong catch; it starts at -1, which also keeps the basket from
     * blinking before the first mistake.
     */
    private int cooldown;
    /**
     * Blink phase for the basket, toggled on each render while the cooldown runs.
     */
    private boolean flip;
    private GameEngine engine;
    private GameDisplay hud;
    private Sprite cursor;
    private Sprite hook;
    private Sprite bell;
    private Sprite basket;
    private Sprite body;
    private Sprite lever;
    /**
     * Two pooled pegs; each peg's data holds travel time (0), velocity (1, 2), leftover
     * thousandths (3, 4), animation (5), radius (6), free flag (7: 0 in flight, nonzero free) and
     * kind (8).
     */
    private Sprite[] pegs;

    /**
     * Moving to state 4 makes later update calls return at once, so the scene stays frozen under
     * the result; pending keys are cleared before the display is told.
     */
    private final void endRound(boolean win) {
        this.engine.clearKeys();
        this.state = 4;
        if (win) {
            this.hud.showSuccess(this.engine.getText(26), this.engine.formatText(110, new int[]{71}));
            return;
        }
        this.hud.showFailure(this.engine.getText(26), this.engine.formatText(119, new int[]{71}));
    }

    private final void setStage(int value) {
        if (value == this.stage) {
            return;
        }
        this.stage = value;
        switch (this.stage) {
            // Stage 1 restarts the cursor sequence at data[5] when facing is 1 and at data[4]
            // otherwise; update then walks it forward as each animation ends.
            case 1: {
                if (this.facing == 1) {
                    this.setAnimation(this.cursor.data[5]);
                    break;
                }
                this.setAnimation(this.cursor.data[4]);
                break;
            }
            case 0: {
                // The shot count goes into data[8] of the target chosen by facing, but its range
                // and the delay in resetTimer are read from the lever's data[9], data[10], data[6]
                // and data[7]; both sprites get the same values at load (4 and 7, 1500 and 2000),
                // passed to randomBetween.
                Sprite sprite = this.facing == -1 ? this.lever : this.body;
                sprite.data[8] = this.engine.randomBetween(this.lever.data[9], this.lever.data[10]);
                this.resetTimer();
            }
        }
    }

    /**
     * Values outside 0 to 2 are ignored, and an unchanged mode keeps the basket's running
     * animation. Mode 0 loops data[0]; modes 1 and 2 play data[1] or data[2] once, and update
     * falls back to mode 0 when that animation ends, so a chosen mode lasts one basket animation.
     */
    private final void setMode(int value) {
        if (value < 0 || value > 2) return;
        if (this.mode != value) {
            this.mode = value;
            switch (this.mode) {
                case 0: {
                    this.basket.setAnimation(this.basket.data[0], -1, -1);
                    break;
                }
                case 1: {
                    this.basket.setAnimation(this.basket.data[1], 1, -1);
                    break;
                }
                case 2: {
                    this.basket.setAnimation(this.basket.data[2], 1, -1);
                }
            }
        }
    }

    /**
     * Acts only after the target's current animation has ended. A finished launch (data[2] or
     * data[1]) fires a peg, starts its follow-through (data[4] or data[3]) and uses up one shot; a
     * finished follow-through returns to the idle loop data[0] and either ends the stage when no
     * shots remain or draws a fresh delay before the next launch.
     */
    private final void updateTarget(Sprite target) {
        if (target.animating) {
            return;
        }
        if (target.animation == target.data[2]) {
            // A data[2] launch passes l2r true, giving a kind 0 peg that needs basket mode 1; a
            // data[1] launch gives a kind 1 peg that needs mode 2.
            this.spawnPeg(target, true);
            target.setAnimation(target.data[4], 1, -1);
            --target.data[8];
        } else if (target.animation == target.data[1]) {
            this.spawnPeg(target, false);
            target.setAnimation(target.data[3], 1, -1);
            --target.data[8];
        } else if (target.animation == target.data[4] || target.animation == target.data[3]) {
            target.setAnimation(target.data[0], -1, -1);
            // With 5 shots drawn, the fifth follow-through leaves data[8] at 0 and switches to
            // stage 1; a count already at 0 or below takes the same path.
            if (target.data[8] <= 0) {
                this.setStage(1);
            } else {
                this.resetTimer();
            }
        }
    }

    /**
     * Takes the first free peg (data[7] nonzero); when both pegs are in flight the launch produces
     * no peg, though updateTarget still uses up the shot.
     */
    private final void spawnPeg(Sprite target, boolean l2r) {
        int targetDist;
        int size;
        int i = 0;
        while (i < this.pegs.length && this.pegs[i].data[7] == 0) {
            ++i;
        }
        if (i >= this.pegs.length) {
            return;
        }
        Sprite sprite = this.pegs[i];
        // The peg is marked in flight and its leftover thousandths are cleared, so its motion
        // starts exactly at the launch point.
        sprite.data[7] = 0;
        sprite.data[3] = 0;
        sprite.data[4] = 0;
        size = l2r ? 0 : 1;
        sprite.data[8] = size;
        sprite.setAnimation(sprite.data[5], -1, -1);
        int offset = 5077;
        if (l2r) {
            offset = 5078;
        }
        int[] start = target.getPoint(offset, false);
        int[] end = this.basket.getPoint(l2r ? this.basket.data[4] : this.basket.data[3], false);
        // Flight time is 600 for l2r pegs and 400 for the others. For example, a start at x 100
        // and an end at x 250 over 400 gives 1000 * 150 / 400 = 375, so the peg covers the 150
        // pixels in 400 time units and then keeps flying past.
        int n = l2r ? 600 : 400;
        sprite.data[0] = targetDist = n;
        // Velocity in thousandths of a pixel per time unit.
        size = 1000 * (end[0] - start[0]) / targetDist;
        sprite.data[1] = size;
        size = 1000 * (end[1] - start[1]) / targetDist;
        sprite.data[2] = size;
        sprite.x = start[0];
        sprite.y = start[1];
    }

    /**
     * Each cursor step goes through here, so armed is cleared and update reacts when this
     * animation ends.
     */
    private final void setAnimation(int which) {
        this.armed = false;
        this.cursor.setAnimation(which, 1, -1);
    }

    private final void resetTimer() {
        this.spawnTimer = this.engine.randomBetween(this.lever.data[6], this.lever.data[7]);
    }

    public BonusScene(GameEngine theEngine, GameDisplay theDisplay) {
        this.engine = theEngine;
        this.hud = theDisplay;
    }

    @Override
    public final void enterIntro() {
        // handleLoadStep builds sprites only in state 1, and its last build step moves to state 0,
        // so the first update afterwards sets up a round.
        this.state = 1;
        this.engine.startLoading(10, 43, 26);
        this.engine.setScene(this);
    }

    @Override
    public final void enterOutro() {
        this.state = 2;
        this.engine.startUnloading(10);
        this.engine.setScene(this);
    }

    @Override
    public final void render(Canvas canvas) {
        this.cursor.draw(canvas);
        this.hook.draw(canvas);
        this.body.draw(canvas);
        this.lever.draw(canvas);
        this.bell.draw(canvas);
        // Blink the basket while the cooldown is running.
        if (this.cooldown < 0 || !this.flip) {
            this.basket.draw(canvas);
        }
        // flip changes once per rendered frame, so the blink rate follows the frame rate; update
        // clears flip when the cooldown ends, which leaves the basket drawn.
        if (this.cooldown > 0) {
            this.flip = !this.flip;
        }
        for (int i = this.pegs.length - 1; i >= 0; --i) {
            this.pegs[i].draw(canvas);
        }
        int[] position = this.hud.getScorePosition();
        this.hud.drawNumber(canvas, position[0], position[1], this.timer / 1000);
        position = this.hud.getScoreLabelPosition();
        this.engine.font.drawString(canvas, this.engine.getText(97), position[0], position[1], 20);
    }

    @Override
    public final void update(int dt) {
        if (this.state == 0) {
            // Setting -1 first makes setMode(0) see a change, so the basket's idle animation
            // restarts even when the previous round ended in mode 0.
            this.mode = -1;
            this.setMode(0);
            this.basket.flipped = false;
            this.hud.resetLives();
            this.body.setAnimation(14, -1, -1);
            this.lever.setAnimation(14, -1, -1);
            this.hook.attachTo(this.cursor, 5052);
            this.hook.setAnimation(0, -1, -1);
            this.bell.setAnimation(0, 1, -1);
            this.timer = 90000;
            // Facing is -1 only for the setStage(1) call, which leaves stage at 1 so nothing
            // spawns (it returns early if stage was already 1). The cursor animation that call
            // starts is replaced at once by data[0], and facing 1 makes the end of data[0] lead to
            // data[3] and the body.
            this.facing = -1;
            this.setStage(1);
            this.setAnimation(this.cursor.data[0]);
            this.facing = 1;
            // Both pegs are marked free and parked at -100, so no peg from the last round is drawn
            // or collides in the new one.
            for (int i = 0; i < 2; ++i) {
                this.pegs[i].data[7] = 1;
                this.pegs[i].x = -100;
                this.pegs[i].y = -100;
            }
            this.engine.getSound().play(508);
            // -1 rather than 0 keeps the basket drawn steadily while still letting the collision
            // check run.
            this.cooldown = -1;
            this.hud.showBanner(this.engine.formatText(51, new int[]{74, 75}), 497);
            this.state = 3;
        } else if (this.state == 3) {
            // Keeps the cursor placed so its point 5026 sits at (180, 400) every frame; when
            // getPoint returns null the previous position stays.
            int[] position = this.cursor.getPoint(5026, true);
            if (position != null) {
                this.cursor.x = 180 - position[0];
                this.cursor.y = 400 - position[1];
            }
            this.cursor.update(dt);
            // Sequence driven here: data[4] leads to data[6] and data[5] to data[7], setting the
            // bell's side; data[6] or data[7] rings the bell; data[8] or data[9] leads to data[1]
            // or data[0] and flips facing; data[0] or data[1] leads to data[3] or data[2] and
            // starts the body or lever; data[2] or data[3] enters stage 0. The end of the bell's
            // ring, handled below, starts data[8] or data[9].
            if (!this.armed && !this.cursor.animating) {
                this.armed = true;
                if (this.cursor.animation == this.cursor.data[4]) {
                    this.setAnimation(this.cursor.data[6]);
                    this.bell.flipped = true;
                } else if (this.cursor.animation == this.cursor.data[5]) {
                    this.setAnimation(this.cursor.data[7]);
                    this.bell.flipped = false;
                } else if (this.cursor.animation == this.cursor.data[6] || this.cursor.animation == this.cursor.data[7]) {
                    this.bell.setAnimation(this.bell.data[1], 1, -1);
                } else if (this.cursor.animation == this.cursor.data[8] || this.cursor.animation == this.cursor.data[9]) {
                    if (this.facing == 1) {
                        this.setAnimation(this.cursor.data[1]);
                    } else {
                        this.setAnimation(this.cursor.data[0]);
                    }
                    this.facing = this.facing == -1 ? 1 : -1;
                } else if (this.cursor.animation == this.cursor.data[1] || this.cursor.animation == this.cursor.data[0]) {
                    if (this.facing == 1) {
                        this.setAnimation(this.cursor.data[3]);
                        this.body.setAnimation(this.body.data[0], -1, -1);
                    } else {
                        this.setAnimation(this.cursor.data[2]);
                        this.lever.setAnimation(this.body.data[0], -1, -1);
                    }
                } else if (this.cursor.animation == this.cursor.data[2] || this.cursor.animation == this.cursor.data[3]) {
                    this.setStage(0);
                }
            }
            // Each sprite is updated and reattached to its point on the cursor, so all of them
            // follow the cursor's position for this frame.
            this.hook.attachTo(this.cursor, 5052);
            this.hook.update(dt);
            this.basket.update(dt);
            this.basket.attachTo(this.cursor, 5016);
            // When a one-shot mode animation has finished, the basket drops back to mode 0, which
            // also lets the keys below choose a mode again.
            if (!this.basket.animating && this.basket.animation != this.basket.data[0]) {
                this.setMode(0);
            }
            this.body.update(dt);
            this.body.attachTo(this.cursor, 5017);
            this.updateTarget(this.body);
            this.lever.update(dt);
            this.lever.attachTo(this.cursor, 5018);
            this.updateTarget(this.lever);
            this.bell.update(dt);
            this.bell.attachTo(this.cursor, 5025);
            // When the bell's ring ends, the basket is forced into mode 1 and turned to match the
            // current facing, and the cursor goes on to data[9] or data[8].
            if (!this.bell.animating && this.bell.animation == this.bell.data[1]) {
                this.bell.setAnimation(this.bell.data[0], 1, -1);
                this.setMode(1);
                if (this.facing == 1) {
                    this.setAnimation(this.cursor.data[9]);
                    this.basket.flipped = true;
                    this.hook.setAnimation(1, -1, -1);
                } else {
                    this.setAnimation(this.cursor.data[8]);
                    this.basket.flipped = false;
                    this.hook.setAnimation(0, -1, -1);
                }
            }
            for (int i = this.pegs.length - 1; i >= 0; --i) {
                if (this.pegs[i].data[7] == 0) {
                    this.pegs[i].update(dt);
                    // Motion adds velocity times dt to the stored thousandths and moves by whole
                    // pixels: velocity 375, dt 3 and remainder 0 give 1125, so the peg moves 1
                    // pixel and keeps 125. Java / and % truncate toward zero, so negative
                    // velocities carry a negative remainder the same way.
                    int dx = this.pegs[i].data[1] * dt + this.pegs[i].data[3];
                    int mx = dx / 1000;
                    dx %= 1000;
                    int dy = this.pegs[i].data[2] * dt + this.pegs[i].data[4];
                    int my = dy / 1000;
                    dy %= 1000;
                    this.pegs[i].x += mx;
                    this.pegs[i].y += my;
                    this.pegs[i].data[3] = dx;
                    this.pegs[i].data[4] = dy;
                    Sprite peg = this.pegs[i];
                    int radius = peg.data[6];
                    boolean remove = false;
                    // A peg leaves play once it is past the 340 by 400 area by more than its
                    // radius (20 from load), for example at x -21; it is then free for spawnPeg.
                    if (peg.x < -radius || peg.x > 340 + radius) {
                        remove = true;
                    }
                    if (peg.y < -radius || peg.y > 400 + radius) {
                        remove = true;
                    }
                    if (remove) {
                        peg.data[7] = 1;
                    }
                }
            }
            // Keys choose a mode only from mode 0, so a chosen mode can't be changed until its
            // animation ends; clearKeys uses up the press.
            if (this.mode == 0) {
                if (this.engine.isKeyPressed(4)) {
                    this.engine.clearKeys();
                    this.setMode(1);
                } else if (this.engine.isKeyPressed(8)) {
                    this.engine.clearKeys();
                    this.setMode(2);
                }
            }
            // The cooldown is checked once before the loop, so two wrong pegs touching in the same
            // frame each cost a life. A peg that meets the right mode is left flying, and so is a
            // wrong one, but the 2000 ms cooldown stops it from costing further lives meanwhile.
            if (this.cooldown <= 0) {
                for (int i = 0; i < 2; ++i) {
                    if (this.pegs[i].data[7] != 0 || !this.basket.collidesWith(this.pegs[i])) continue;
                    boolean error = false;
                    if (this.pegs[i].data[8] == 1) {
                        error = this.mode != 2;
                    } else {
                        error = this.mode != 1;
                    }
                    if (error) {
                        this.cooldown = 2000;
                        this.hud.loseLife();
                    }
                }
            }
            // Game over is checked before the timer, so losing the last life on the final frame
            // still ends in failure; the win comes only when the timer reaches 0 while lives
            // remain.
            if (this.hud.isGameOver()) {
                this.endRound(false);
            } else if (this.timer > 0) {
                this.timer -= dt;
                if (this.timer <= 0) {
                    this.endRound(true);
                }
            }
            // The timer counts down only in stage 0. When it reaches 0 or below, the active target
            // starts one of its two launch animations at random, and the timer stays at or below
            // 0, so this block is skipped until updateTarget or setStage calls resetTimer.
            if (this.spawnTimer > 0) {
                if (this.stage == 0) {
                    this.spawnTimer -= dt;
                }
                if (this.spawnTimer <= 0) {
                    Sprite sprite = this.facing == -1 ? this.lever : this.body;
                    if (this.engine.nextInt(2) == 0) {
                        sprite.setAnimation(sprite.data[2], 1, -1);
                    } else {
                        sprite.setAnimation(sprite.data[1], 1, -1);
                    }
                }
            }
            if (this.cooldown > 0) {
                this.cooldown -= dt;
                if (this.cooldown <= 0) {
                    this.flip = false;
                }
            }
        } else if (this.state == 4) {
            return;
        }
    }

    @Override
    public final void reset() {
        // Moving to state 0 makes the next update set up a fresh round with the sprites already
        // loaded.
        this.state = 0;
    }

    /**
     * The cursor is built first because the basket (step 2) and hook (step 5) attach to it; step 6
     * ends loading by entering state 0. Unloading releases pegs, bell, lever, body, basket, cursor
     * and hook in steps 2 and 4 to 9.
     */
    @Override
    public final void handleLoadStep(int stage) {
        if (this.state == 1) {
            if (stage == 0) {
            } else if (stage == 1) {
                this.cursor = this.engine.sprites.create(24);
                int[] position = this.cursor.getPoint(5026, true);
                if (position != null) {
                    this.cursor.x = 180 - position[0];
                    this.cursor.y = 400 - position[1];
                }
                // Animation ids for the cursor sequence, indexed as update and setStage read them.
                this.cursor.data = new int[10];
                this.cursor.data[0] = 11;
                this.cursor.data[1] = 12;
                this.cursor.data[2] = 2;
                this.cursor.data[3] = 7;
                this.cursor.data[4] = 3;
                this.cursor.data[5] = 8;
                this.cursor.data[6] = 4;
                this.cursor.data[7] = 9;
                this.cursor.data[8] = 5;
                this.cursor.data[9] = 10;
            } else if (stage == 2) {
                this.basket = this.engine.sprites.create(22);
                // data[0] to data[2] are the animations setMode plays for modes 0, 1 and 2;
                // data[3] and data[4] are the points spawnPeg aims other pegs and l2r pegs at.
                this.basket.data = new int[5];
                this.basket.data[0] = 0;
                this.basket.data[1] = 2;
                this.basket.data[2] = 1;
                this.basket.data[3] = 5048;
                this.basket.data[4] = 5049;
                this.basket.attachTo(this.cursor, 5016);
            } else if (stage == 3) {
                this.body = this.engine.sprites.create(38);
                // Layout read by updateTarget and the spawn code: data[0] idle loop, data[1] and
                // data[2] launches, data[3] and data[4] their follow-throughs, data[6] and data[7]
                // spawn delay range, data[8] shots left, data[9] and data[10] shot count range.
                this.body.data = new int[12];
                this.body.data[0] = 13;
                this.body.data[1] = 16;
                this.body.data[2] = 14;
                this.body.data[3] = 17;
                this.body.data[4] = 15;
                this.body.data[5] = 6;
                this.body.data[6] = 1500;
                this.body.data[7] = 2000;
                this.body.data[8] = 0;
                this.body.data[9] = 4;
                this.body.data[10] = 7;
                this.body.data[11] = 5077;
                this.lever = this.engine.sprites.create(38);
                this.lever.data = new int[12];
                this.lever.data[0] = 13;
                this.lever.data[1] = 16;
                this.lever.data[2] = 14;
                this.lever.data[3] = 17;
                this.lever.data[4] = 15;
                this.lever.data[5] = 6;
                this.lever.data[6] = 1500;
                this.lever.data[7] = 2000;
                this.lever.data[8] = 0;
                this.lever.data[9] = 4;
                this.lever.data[10] = 7;
                this.lever.data[11] = 5077;
                // The lever shares the body's table and differs only by being flipped.
                this.lever.flipped = true;
            } else if (stage == 4) {
                this.bell = this.engine.sprites.create(13);
                this.bell.data = new int[2];
                this.bell.data[0] = 0;
                this.bell.data[1] = 5;
                this.bell.setAnimation(this.bell.data[0], 1, -1);
            } else if (stage == 5) {
                this.pegs = new Sprite[2];
                for (int i = 0; i < 2; ++i) {
                    this.pegs[i] = this.engine.sprites.create(7);
                    // Each peg starts free (data[7] is 1) with radius 20; spawnPeg overwrites its
                    // travel time, velocity, remainders and kind.
                    this.pegs[i].data = new int[9];
                    this.pegs[i].data[0] = 400;
                    this.pegs[i].data[1] = 0;
                    this.pegs[i].data[2] = 0;
                    this.pegs[i].data[3] = 0;
                    this.pegs[i].data[4] = 0;
                    this.pegs[i].data[5] = 0;
                    this.pegs[i].data[6] = 20;
                    this.pegs[i].data[7] = 1;
                    this.pegs[i].data[8] = 1;
                }
                this.hook = this.engine.sprites.create(11);
                this.hook.attachTo(this.cursor, 5052);
                this.hook.setAnimation(0, -1, -1);
            } else if (stage == 6) {
                this.state = 0;
            }
        } else if (this.state == 2) {
            if (stage == 0) {
            } else if (stage == 1) {
            } else if (stage == 2) {
                if (this.pegs != null) {
                    for (int i = 0; i < this.pegs.length; ++i) {
                        this.pegs[i].release();
                        this.pegs[i] = null;
                    }
                }
                this.pegs = null;
            } else if (stage == 3) {
            } else if (stage == 4) {
                this.bell.release();
                this.bell = null;
            } else if (stage == 5) {
                this.lever.release();
                this.lever = null;
            } else if (stage == 6) {
                this.body.release();
                this.body = null;
            } else if (stage == 7) {
                this.basket.release();
                this.basket = null;
            } else if (stage == 8) {
                this.cursor.release();
                this.cursor = null;
            } else if (stage == 9) {
                this.hook.release();
                this.hook = null;
            }
        }
    }

    @Override
    public final void onBack() {
        // While unloading, back returns to the menu; in every other state it opens the menu.
        if (this.state == 2) {
            this.hud.returnToMenu();
            return;
        }
        this.hud.openMenu();
    }
}
