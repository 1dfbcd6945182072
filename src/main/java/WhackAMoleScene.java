/**
 * Lane minigame: the player moves between three lanes while objects scroll in from the right.
 * Touching one makes the display flash and can end the round. In timed mode the score counts the
 * objects that scrolled past and spawns speed up with it; otherwise the player has to last 90 seconds.
 */
public final class WhackAMoleScene implements Renderable, Stateful {

    // game states
    private static final int STATE_RUNNING = 3;
    private static final int STATE_INTRO = 6;

    // spawn phases
    private static final int PHASE_EASY = 10;    // single moles, slow
    private static final int PHASE_MEDIUM = 11;  // mole pairs
    private static final int PHASE_HARD = 12;    // single moles, fast

    private GameDisplay screen;
    private GameEngine game;

    private Sprite cursorSprite;
    private Sprite bonusSprite;
    private Sprite scoreSprite;
    private Sprite[] holeSprites;

    /**
     * 0 asks update to start a round, 1 means loading, 2 unloading, 4 ended in normal mode and 5
     * ended in challenge mode, besides the two named states.
     */
    private int state;
    private int column;          // player column, -1 before first placed
    /**
     * Milliseconds left of the 90 s round; in normal mode its running out is a win, and the spawn
     * phase is read from it.
     */
    private int roundTimer;
    /**
     * Milliseconds to the next spawn, refilled by scheduleNextSpawn after each spawn.
     */
    private int spawnTimer;
    /**
     * -1 when unused and 2000 after a touch; while it is positive, no touch is checked and
     * scoreSprite blinks.
     */
    private int bonusTimer;
    private int phase;

    /**
     * Objects that scrolled off the left edge; in challenge mode it is the shown score and
     * shortens the spawn gaps.
     */
    private int missCount;

    // margin past the left edge at which a mole counts as gone
    private int holeOffset;

    public WhackAMoleScene(GameEngine game, GameDisplay screen) {
        this.game = game;
        this.screen = screen;
    }

    /**
     * Moves only to a lane from 0 to 2 that differs from the current one; for lane 1 the bonus
     * animation depends on coming from lane 0. scoreSprite then plays animation 1, during which
     * update ignores keys and touches.
     */
    private final void placeCursor(int slot) {
        if (slot >= 0 && slot <= 2) {
            if (column != slot) {
                switch (slot) {
                    case 0: bonusSprite.setAnimation(1, 1, -1);break;
                    case 1: if (column == 0)
                        bonusSprite.setAnimation(2, 1, -1);
                    else
                        bonusSprite.setAnimation(0, 1, -1);
                        break;
                    case 2: bonusSprite.setAnimation(3, 1, -1);break;
                }
                scoreSprite.setAnimation(1, 1, -1);
                column = slot;
            }
        }
    }

    /**
     * Challenge mode always ends with the score screen, whatever won is; normal mode shows success
     * or failure.
     */
    private final void finish(boolean won) {
        game.clearKeys();
        if (screen.isChallengeMode()) {
            state = 5;
            screen.showScore(game.getText(30), missCount);
        } else {
            state = 4;
            if (won)
                screen.showSuccess(game.getText(30), game.getText(122));
            else
                screen.showFailure(game.getText(30), game.formatText(119, new int[] {71}));
        }
    }

    /**
     * Reuses the first of the nine slots that is off screen, and drops the spawn when all nine are
     * active. The lane's y comes from a cursorSprite point, and x starts at 340 + holeOffset, 360
     * with holeOffset 20.
     */
    private final void spawnMole(int kind) {
        int slot;
        for (slot = 0; slot < 9 && holeSprites[slot].x > -holeOffset; slot++) {}
        if (slot == 9)
            return;
        int[] nut = { -100, -100 };
        switch (kind) {
            case 0: nut = cursorSprite.getPoint(5072, false); break;
            case 1: nut = cursorSprite.getPoint(5071, false); break;
            case 2: nut = cursorSprite.getPoint(5074, false); break;
        }
        holeSprites[slot].x = 340 + holeOffset;
        holeSprites[slot].y = nut[1];
        // data[0] keeps the lane so that render can layer the object against the player's lane.
        holeSprites[slot].data[0] = kind;
        holeSprites[slot].setAnimation(0, -1, -1);
    }

    /**
     * True when the draw is above 49; spawns use it to choose the player's lane over a random one.
     */
    private final boolean coinFlip() {
        return (game.nextInt(100) > 49);
    }

    private final void resetRound() {
        cursorSprite.setAnimation(0, -1, -1);
        scoreSprite.setAnimation(0, -1, -1);
        screen.resetLives();
        screen.initHud(6, 0);
        screen.clearMessages();

        if (!screen.isChallengeMode()) {
            screen.addMessage(61, 1);
            screen.addMessage(62, 0);
        }
        state = 0;
        // The first round starts in lane 2; later rounds keep the last lane.
        if (column == -1)
            column = 2;
        phase = PHASE_EASY;
        scheduleNextSpawn();

        // x = -40 with holeOffset 20 puts every slot below -holeOffset, which marks it free and
        // keeps it from being drawn.
        for (int slot = 8; slot >= 0; slot--) {
            holeSprites[slot].x = -2 * holeOffset;
        }
        missCount = 0;
        bonusTimer = -1;
        roundTimer = 90000;
    }

    private final void scheduleNextSpawn() {
        if (screen.isChallengeMode())
            phase = (game.nextInt(100) < 15)?PHASE_MEDIUM:PHASE_HARD;

        switch (phase) {
            case PHASE_EASY: spawnTimer = game.randomBetween(800, 1400);break;
            case PHASE_MEDIUM: spawnTimer = game.randomBetween(1400, 1750);break;
            case PHASE_HARD: spawnTimer = game.randomBetween(300, 800);break;
        }
        // Each object passed takes 1 ms off the gap, down to 250: a HARD draw of 600 with
        // missCount 400 gives 200, which is raised to 250.
        if (screen.isChallengeMode()) {
            spawnTimer -= missCount;
            if (spawnTimer < 250)
                spawnTimer = 250;
        }
    }

    // Stateful

    @Override
    public final void onBack() {
        if (state == 2) {
            screen.returnToMenu();
            return;
        }
        screen.openMenu();
    }

    @Override
    public final void enterIntro() {
        state = 1;
        game.startLoading(10, 44, 30);
        game.setScene(this);
    }

    @Override
    public final void enterOutro() {
        state = 2;
        game.startUnloading(10);
        game.setScene(this);
    }

    @Override
    public final void reset() {
        state = 0;
    }

    @Override
    public final void handleLoadStep(int msg) {
        // Loading builds the sprites, HUD and timers over steps 1 to 5; in step 6 resetRound sets
        // state 0, so the next update starts the round.
        if (state == 1) {
            if (msg != 0) {
                if (msg == 1) {
                    cursorSprite = game.sprites.create(32);
                    int[] nut;
                    if ((nut = cursorSprite.getPoint(5026, true)) != null) {
                        cursorSprite.x = 180 - nut[0];
                        cursorSprite.y = 400 - nut[1];
                    }
                    bonusSprite = game.sprites.create(6);
                } else if (msg == 2) {
                    scoreSprite = game.sprites.create(22);
                    // -1 marks that no lane is set yet; resetRound turns it into 2.
                    column = -1;
                } else if (msg == 3) {
                    holeSprites = new Sprite[9];
                    holeOffset = 20;
                    for (int slot = 8; slot >= 0; slot--) {
                        holeSprites[slot] = game.sprites.create(5);
                        holeSprites[slot].data = new int[1];
                        holeSprites[slot].data[0] = 0;
                    }
                } else if (msg == 4) {
                    screen.initHud(2, 0);
                } else if (msg == 5) {
                    moleTimers = new int[9];
                    ArrayUtil.clear(moleTimers);
                } else if (msg == 6)
                    resetRound();
            }
        } else if (state == 2 && msg != 0 && msg != 1 && msg != 2 && msg != 3 && msg != 4) {
            // Unloading frees resources in steps 5 to 9; steps 1 to 4 do nothing here.
            if (msg == 5)
                moleTimers = null;
            else if (msg == 6) {
                for (int i = holeSprites.length - 1; i >= 0; i--) {
                    holeSprites[i].release();
                    holeSprites[i] = null;
                }
                holeSprites = null;
            } else if (msg == 7) {
                scoreSprite.release();
                scoreSprite = null;
            } else if (msg == 8) {
                cursorSprite.release();
                cursorSprite = null;
            } else if (msg == 9) {
                bonusSprite.release();
                bonusSprite = null;
            }
        }
    }

    // sub-pixel movement remainder, one slot per mole
    private int[] moleTimers;

    // Renderable

    @Override
    public final void render(Canvas canvas) {
        cursorSprite.draw(canvas);

        // moles in other lanes first, then the score sprite (blinking after a hit),
        // then the moles in the player's lane on top
        for (int slot = 8; slot >= 0; slot--) {
            if (holeSprites[slot].x > -holeOffset && holeSprites[slot].data[0] != column)
                holeSprites[slot].draw(canvas);
        }
        // A negative timer always shows it; otherwise 1950 / 100 = 19 is odd and hides it, while
        // 1850 / 100 = 18 shows it, so it blinks every 100 ms.
        if (bonusTimer < 0 || (bonusTimer / 100) % 2 == 0)
            scoreSprite.draw(canvas);
        for (int slot = 8; slot >= 0; slot--) {
            if (holeSprites[slot].x > -holeOffset && holeSprites[slot].data[0] == column)
                holeSprites[slot].draw(canvas);
        }

        // Challenge mode shows missCount, and on a new record an extra line one font height plus 2
        // px lower; normal mode shows whole seconds left, so 45999 ms reads as 45.
        if (screen.isChallengeMode()) {
            int[] pos = screen.getScorePosition();
            screen.drawNumber(canvas, pos[0], pos[1], missCount);
            pos = screen.getScoreLabelPosition();
            game.font.drawString(canvas, game.getText(100), pos[0], pos[1], 20);
            if (screen.isNewRecord(missCount)) {
                game.font.drawString(canvas, game.getText(116), pos[0], pos[1] + game.font.getHeight(0, 3) + 2, 20);
            }
        } else {
            int[] pos = screen.getTimerPosition();
            screen.drawNumber(canvas, pos[0], pos[1], roundTimer / 1000);
            pos = screen.getTimerLabelPosition();
            game.font.drawString(canvas, game.getText(97), pos[0], pos[1], 20);
        }
    }

    // Game loop

    @Override
    public final void update(int dt) {
        switch (state) {
            case 0:
                // resetRound sets state to 0 itself, so the state must be set again below.
                resetRound();
                game.getSound().play(508);
                // Challenge mode starts at once; normal mode first shows the two queued messages.
                if (screen.isChallengeMode()) {
                    state = STATE_RUNNING;
                } else {
                    screen.showMessages();
                    state = STATE_INTRO;
                }
                break;
            case STATE_RUNNING:
                // running: advance moles along their tracks, play out sprite animations and read input
                for (int i = 8; i >= 0; i--) {
                    if (holeSprites[i].x > -holeOffset) {
                        // Moves 180 px per second in integer steps: with dt 16 the first frame
                        // moves 2 px and keeps 880, the next has 3760, moves 3 and keeps 760.
                        int accum = dt * 180 + moleTimers[i];
                        holeSprites[i].x -= accum / 1000;
                        moleTimers[i] = accum % 1000;
                        // Crossing the margin frees the slot and counts one object passed.
                        if (holeSprites[i].x <= -holeOffset)
                            missCount++;
                    }
                }

                cursorSprite.update(dt);

                bonusSprite.attachTo(cursorSprite, 5073);
                bonusSprite.update(dt);

                scoreSprite.attachTo(bonusSprite, 5016);
                scoreSprite.update(dt);
                // scoreSprite goes back to idle 0 when a one-shot animation ends; movement and
                // touches wait for that.
                if (!scoreSprite.animating && scoreSprite.animation != 0) {
                    scoreSprite.setAnimation(0, -1, -1);
                }

                for (int i = 8; i >= 0; i--) {
                    if (holeSprites[i].x > -holeOffset) {
                        holeSprites[i].update(dt);
                    }
                }

                // Touches are checked only while the player is idle and no grace time is left. The
                // box comes from the 6002 point with nut[2] cut to three quarters (40 becomes 30),
                // and an object counts when its x and y lie strictly inside.
                if (scoreSprite.animation == 0 && bonusTimer <= 0) {
                    int[] nut = scoreSprite.getPoint(6002, false);
                    HitBox hitbox = new HitBox(nut[0], nut[1], 3 * nut[2] / 4, nut[3]);
                    for (int i = 8; i >= 0; i--) {
                        if (holeSprites[i].x > -holeOffset && hitbox.left < holeSprites[i].x
                        && holeSprites[i].x < hitbox.left + hitbox.width
                        && hitbox.top < holeSprites[i].y
                        && holeSprites[i].y < hitbox.top + hitbox.height) {
                            bonusTimer = 2000;
                            screen.flash();
                        }
                    }
                }

                if (scoreSprite.animation == 0) {
                    // Left and right move one lane; keys are cleared only when a move happens.
                    if (game.isKeyPressed(4)) {
                        if (column != 0) {
                            game.clearKeys();
                            placeCursor(column - 1);
                        }
                    } else if (game.isKeyPressed(8)) {
                        if (column != 2) {
                            game.clearKeys();
                            placeCursor(column + 1);
                        }
                    }
                }

                if (bonusTimer > 0) {
                    bonusTimer -= dt;
                }

                // Game over ends the frame before the round timer or the spawns advance.
                if (screen.isGameOver()) {
                    finish(false);
                    break;
                }

                // The timer runs in both modes but only ends a round in normal mode.
                if (roundTimer > 0) {
                    roundTimer -= dt;
                    if (roundTimer <= 0 && !screen.isChallengeMode())
                        finish(true);
                }

                if (spawnTimer > 0) {
                    spawnTimer -= dt;
                    if (spawnTimer <= 0) {
                        // Singles go to the player's lane or a random one; for pairs the second
                        // lane is redrawn until it differs from the first, so the two never share
                        // a lane.
                        switch (phase) {
                            case PHASE_EASY:
                            case PHASE_HARD:
                                spawnMole(!coinFlip()?game.nextInt(3):column);
                                break;
                            case PHASE_MEDIUM:
                                int firstLane = !coinFlip()?game.nextInt(3):column;
                                while (true) {
                                    int secondLane = game.nextInt(3);
                                    if (secondLane != firstLane) {
                                        spawnMole(firstLane);
                                        spawnMole(secondLane);
                                        break;
                                    }
                                }
                                break;
                        }
                        // This gap uses the phase held before the time-based switch below, so a
                        // new phase's timings start from the following spawn.
                        scheduleNextSpawn();
                    }
                }

                // In normal mode the phase follows the time left: above 60 s easy, above 30 s
                // pairs, then fast singles; 45000 ms gives PHASE_MEDIUM.
                if (!screen.isChallengeMode()) {
                    if (roundTimer > 60000)
                        phase = PHASE_EASY;
                    else {
                        if (roundTimer > 30000)
                            phase = PHASE_MEDIUM;
                        else
                            phase = PHASE_HARD;
                    }
                }
                break;
            case STATE_INTRO:
                // Once the intro messages are done, a banner opens play.
                if (screen.messagesDone()) {
                    screen.showBanner(game.formatText(51, new int[] {74, 75}), 497);
                    state = STATE_RUNNING;
                }
                break;
        }
    }
}
