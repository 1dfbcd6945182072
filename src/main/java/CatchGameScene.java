/**
 * Three-sprite minigame. In the choosing phase the centre sprite picks one of three directions and
 * the player answers with the left, centre or right key; a wrong answer flashes the display and may
 * end the game. Enough right answers move the round on to its next phase.
 */
public final class CatchGameScene implements Renderable, Stateful {

    private GameDisplay screen;
    private GameEngine game;

    private Sprite centerSprite;
    private Sprite rightSprite;
    private Sprite leftSprite;

    /**
     * Scene lifecycle: 1 while loading, 2 while unloading, 0 asks the next update to set up a
     * round, 3 while playing, 4 after a loss and 5 after a win.
     */
    private int state;
    /**
     * setPhase does nothing when asked for the phase already held, so code that needs a phase's
     * entry steps to run again must first move phase to another value.
     */
    private int phase;
    /**
     * Values 0 and 1 are swapped by phase 19 and drive rightSprite.flipped; 2 is set on entering
     * phase 16 and is the only value under which sequence input is judged; 3 is set when phase 17
     * starts from 2.
     */
    private int direction;
    private int lastSide;     // key answer in the choosing phase: 0 left, 1 centre, 2 right, -1 none
    private int lastChoice;   // direction picked by the centre sprite, 0..2
    private int cooldown;     // blink window after a wrong answer; answers are not checked while it runs
    /**
     * Milliseconds left in the current phase; when it runs out, update moves phases -11, 9, 16, 17
     * and 18 on, and while it is still positive the choosing phase draws no pick.
     */
    private int phaseTimer;
    /**
     * Counts phase 9 entries with doubleChance set; each adds 40 to the chance of going to phase
     * 16 instead of 19, and phases -11 and 16 set it back to zero.
     */
    private int streak;

    private boolean facingLeft;    // blink toggle while the cooldown runs
    /**
     * Set from direction != 1 when phases -11 and 9 start; it picks the leftSprite move (3 or 5,
     * then 4 or 6 in phase 19) and gates the phase 16 branch.
     */
    private boolean doubleChance;

    /**
     * Limits the phase -13 messages to one showing per round; the round setup clears it.
     */
    private boolean bonusUsed;
    /**
     * Set by flagMove; update clears it once leftSprite stops animating, and for animations 4 and
     * 6 then moves on to phase 9.
     */
    private boolean moveQueued;
    private boolean showTarget; // draw the timer at the catch anchor
    private int catchCount;     // right answers still needed before the phase moves on

    public CatchGameScene(GameEngine game, GameDisplay screen) {
        this.game = game;
        this.screen = screen;
    }

    /**
     * A loss goes to state 4, where update waits for the queued messages before advancing; a win
     * goes to state 5, where update does nothing more.
     */
    private final void leave(boolean won) {
        game.clearKeys();
        if (won) {
            state = 5;
            screen.showWin();
        } else
            state = 4;
    }

    /**
     * Starts a one-shot leftSprite animation and marks it, so that update reacts when it ends.
     */
    private final void flagMove(int flag) {
        leftSprite.setAnimation(flag, 1, -1);
        moveQueued = true;
    }

    /**
     * The loop only repeats for phase 12, which records itself and then enters phase 11. Every
     * pass first hides the timer prompt, so only phases 15 to 18 show it.
     */
    private final void setPhase(int next) {
        while (true) {
            if (phase == next)
                return;

            // Different from current phase, switch to it
            showTarget = false;
            switch (next) {
                case -13:
                    phase = -13;
                    screen.clearMessages();
                    screen.addMessage(66, 1);
                    screen.addMessage(67, 0);
                    screen.showMessages();
                    return;
                case -12:
                    phase = -12;
                    screen.clearMessages();
                    screen.addMessage(64, 1);
                    screen.addMessage(65, 0);
                    screen.showMessages();
                    return;
                case -11:
                    phase = -11;
                    screen.initHud(6, 4);
                    streak = 0;
                    doubleChance = direction != 1;
                    phaseTimer = 2000;
                    // 2000 / 3 in int arithmetic leaves 666 ms for this phase.
                    phaseTimer /= 3;
                    catchCount = 6;
                    centerSprite.setAnimation(7, 1, -1);
                    // On a fresh round direction is 0, so doubleChance is true, the centre sprite
                    // is unflipped and leftSprite plays move 3.
                    centerSprite.flipped = !doubleChance;
                    if (doubleChance)
                        flagMove(3);
                    else
                        flagMove(5);
                    return;
                case 9:
                    phase = 9;
                    doubleChance = direction != 1;
                    phaseTimer = 2000;
                    phaseTimer /= 3;
                    if (doubleChance)
                        streak++;
                    catchCount = 6;
                    centerSprite.setAnimation(7, 1, -1);
                    centerSprite.flipped = !doubleChance;
                    if (doubleChance)
                        flagMove(3);
                    else
                        flagMove(5);
                    return;
                case 11:
                    phase = 11;
                    phaseTimer = 1000;
                    // -1 lets the first pick be any of the three directions, since the draw loop
                    // in update only rejects a repeat of lastChoice.
                    lastChoice = -1;
                    // count scales with difficulty
                    catchCount = 6 + -1 * (4 - screen.getDifficulty()) + (game.nextInt(3) - 1);
                    // Example: difficulty 2 and a draw of 2 give 6 - 2 + 1 = 5; a result of zero
                    // or less is raised to 1.
                    if (catchCount <= 0)
                        catchCount = 1;
                    // Idle animation 1 is what update waits for before drawing the next pick.
                    centerSprite.setAnimation(1, -1, -1);
                    return;
                case 12:
                    // goes straight on to phase 11
                    phase = 12;
                    next = 11;
                    continue;
                case 13:
                    phase = 13;
                    screen.clearMessages();
                    screen.addMessage(68, 0);
                    screen.showMessages();
                    // Three loops of animation 5 play while the final message shows; update ends
                    // the round as won once the messages are done.
                    centerSprite.setAnimation(5, 3, 0);
                    game.getSound().play(505);
                    rightSprite.flipped = direction == 1;
                    // Only direction 1 is changed here, back to 0; any other direction is left as
                    // it is.
                    if (direction == 1) {
                        setDirection(0);
                        return;
                    }
                    break;
                case 15:
                    phase = 15;
                    phaseTimer = 2000;
                    centerSprite.setAnimation(5, 1, -1);
                    showTarget = true;
                    return;
                case 16:
                    phase = 16;
                    phaseTimer = 2000;
                    streak = 0;
                    centerSprite.setAnimation(0, -1, -1);
                    // setDirection(2) also starts leftSprite move 1 and the rightSprite turn
                    // animation.
                    setDirection(2);
                    screen.startSequence();
                    showTarget = true;
                    return;
                case 17:
                    phase = 17;
                    phaseTimer = 2000;
                    showTarget = true;
                    // From direction 2 this moves to 3, which plays leftSprite move 2 and stops
                    // sequence input from being judged.
                    rightSprite.flipped = direction != 0;
                    if (direction == 2) {
                        setDirection(3);
                        return;
                    }
                    break;
                case 18:
                    phase = 18;
                    phaseTimer = 2000;
                    showTarget = true;
                    break;
                case 19:
                    phase = 19;
                    centerSprite.setAnimation(6, 1, -1);
                    // Either way leftSprite plays a queued move whose end sends update to phase 9:
                    // move 4 swaps the side at that point, move 6 swaps it here at once.
                    if (doubleChance) {
                        flagMove(4);
                        return;
                    }
                    flagMove(6);
                    setDirection(direction != 1?1:0);
                    return;
            }
            return;
        }
    }

    /**
     * Only a real change acts. Directions 2 and 3 also start leftSprite moves 1 and 2, and every
     * change plays rightSprite turn animation 6, whose end update uses to reset the idle pose and
     * the flip.
     */
    private final void setDirection(int dir) {
        if (direction != dir) {
            direction = dir;
            switch (direction) {
                case 2:
                    flagMove(1);
                    break;
                case 3:
                    flagMove(2);
                    break;
            }
            rightSprite.setAnimation(6, 1, -1);
        }
    }

    /**
     * Plays a one-shot rightSprite reaction; when frame 5 ends, update moves to phase 17.
     */
    private final void sendMove(int frame) {
        rightSprite.setAnimation(frame, 1, 0);
    }

    // Stateful

    @Override
    public final void onBack() {
        // While unloading, back returns to the menu; in any other state it opens the menu.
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
        // Loading creates the sprites in steps 1 to 3 and the HUD in step 5; step 9 sets state 0,
        // so the next update builds the round.
        if (state == 1) {
            if (msg != 0) {
                if (msg == 1) {
                    leftSprite = game.sprites.create(33);
                    int[] nut;
                    if ((nut = leftSprite.getPoint(5026, true)) != null) {
                        // Places leftSprite so its 5026 point lands at (180, 400): a point at (30,
                        // 50) gives x 150 and y 350.
                        leftSprite.x = 180 - nut[0];
                        leftSprite.y = 400 - nut[1];
                    }
                } else if (msg == 2) {
                    rightSprite = game.sprites.create(21);
                } else if (msg == 3) {
                    centerSprite = game.sprites.create(34);
                } else if (msg == 5) {
                    screen.initHud();
                } else if (msg == 9) {
                    state = 0;
                }
            }
        } else if (state == 2 && msg != 0) {
            if (msg == 1) {
                centerSprite.release();
                centerSprite = null;
            } else if (msg == 2) {
                rightSprite.release();
                rightSprite = null;
            } else if (msg == 3) {
                leftSprite.release();
                leftSprite = null;
            } else if (msg != 4) {
                if (msg == 5) {
                    screen.release();
                }
            }
        }
    }

    // Renderable

    @Override
    public final void render(Canvas canvas) {
        // When direction is 2 or 3 the centre sprite is drawn beneath rightSprite, otherwise above
        // it.
        leftSprite.draw(canvas);
        if (direction != 0 && direction != 1) {
            centerSprite.draw(canvas);
        }
        // While the cooldown runs, facingLeft flips on each render, so rightSprite is hidden every
        // other draw; with cooldown at -1 it is always drawn.
        if (cooldown < 0 || !facingLeft) {
            rightSprite.draw(canvas);
        }
        if (cooldown > 0) {
            facingLeft = !facingLeft;
        }
        if (direction == 0 || direction == 1) {
            centerSprite.draw(canvas);
        }
        if (showTarget) {
            int[] pos = screen.getPromptPosition();
            screen.drawPrompt(canvas, pos[0], pos[1]);
        }
    }

    // Game loop

    @Override
    public final void update(int dt) {
        // Round setup. phase is forced to 16 first, so that setPhase(-11) cannot be skipped
        // because the last round left phase at -11.
        if (state == 0) {
            rightSprite.setAnimation(0, -1, -1);
            lastSide = -1;
            direction = 0;
            rightSprite.flipped = direction == 1;
            cooldown = -1;
            screen.resetLives();
            phase = 16;
            setPhase(-11);
            game.getSound().play(504);
            bonusUsed = false;
            screen.showBanner(game.formatText(70, new int[] {74, 71, 75}), 500);
            state = 3;
            return;
        }

        // After a loss, wait for the game-over message before handing over; after a win nothing
        // more runs here.
        if (state == 4) {
            if (screen.messagesDone())
                screen.advance();
            return;
        } else if (state == 5) {
            return;
        }

        int i;

        int[] nut;

        // Re-anchored each frame so the 5026 point stays at (180, 400) while the animation moves
        // that point.
        if ((nut = leftSprite.getPoint(5026, true)) != null) {
            leftSprite.x = 180 - nut[0];
            leftSprite.y = 400 - nut[1];
        }

        leftSprite.update(dt);

        if (!leftSprite.animating && moveQueued) {
            moveQueued = false;

            // Move 4 swaps sides 0 and 1 before phase 9 starts, so phase 9 computes doubleChance
            // from the new side.
            if (leftSprite.animation == 4) {
                setDirection(direction != 1?1:0);
                setPhase(9);
            }
            if (leftSprite.animation == 6) {
                setPhase(9);
            }
        }
        rightSprite.update(dt);
        // Each sprite is attached after its own update: rightSprite to leftSprite's 5016 point,
        // and the centre sprite to its 5075 point.
        rightSprite.attachTo(leftSprite, 5016);
        if (!rightSprite.animating) {

            // At the end of the turn animation rightSprite goes back to idle and the pending
            // answer is cleared; the flip follows the side, or doubleChance in phase 16.
            if (rightSprite.animation == 6) {
                rightSprite.setAnimation(0, -1, -1);
                lastSide = -1;
                if (phase != 16)
                    rightSprite.flipped = direction == 1;
                else
                    rightSprite.flipped = !doubleChance;
            }

            if (rightSprite.animation == 5)
                setPhase(17);
        }

        centerSprite.update(dt);
        centerSprite.attachTo(leftSprite, 5075);

        // Each finished centre animation drops back to idle 1, which lets phase 11 draw the next
        // pick; frame keeps the one that just ended.
        if (!centerSprite.animating) {
            int frame = centerSprite.animation;
            centerSprite.setAnimation(1, -1, -1);
            switch (frame) {
                case 2:
                case 3:
                case 4:
                    if (cooldown <= 0) {
                        // only a wrong key answer in the choosing phase counts as a hit
                        boolean hit = false;
                        if (phase == 11) {
                            // A lastSide of -1 (no key) also differs from any pick from 0 to 2, so
                            // an unanswered pick counts as a hit; outside phase 11 every finished
                            // pick counts as right.
                            hit = lastSide != lastChoice;
                        }
                        if (!hit) {
                            int move;

                            // Picks 0, 1 and 2 map to the catch animations 15, 16 and 17.
                            if (lastChoice == 0)
                                move = 15;
                            else {
                                if (lastChoice == 1)
                                    move = 16;
                                else
                                    move = 17;
                            }
                            rightSprite.setAnimation(move, 1, 0);
                            catchCount--;
                            // The phase ends only when the count drops below zero, so from 5 it
                            // takes six right answers. The jump to 16 needs nextInt(100) below
                            // streak * 40, which a streak of 0 never meets.
                            if (catchCount < 0) {
                                if (doubleChance && game.nextInt(100) < streak * 40) {
                                    setPhase(16);
                                    catchCount /= 2;
                                } else
                                    setPhase(19);
                            }
                        } else {
                            // A miss costs two extra right answers and starts a 2000 ms cooldown,
                            // during which finished picks are not judged and rightSprite blinks.
                            catchCount += 2;
                            cooldown = 2000;
                            int move;
                            if (lastChoice == 0)
                                move = 11;
                            else if (lastChoice == 1)
                                move = 12;
                            else
                                move = 13;

                            rightSprite.setAnimation(move, 1, 0);
                            screen.flash();
                            // When the flash leaves the game over, message 69 is queued and the
                            // round ends as lost.
                            if (screen.isGameOver()) {
                                screen.clearMessages();
                                screen.addMessage(69, 1);
                                screen.showMessages();
                                this.leave(false);
                            }

                        }
                    }

                    // Each pick is answered on its own, so its answer ends with it.
                    lastSide = -1;
                    break;
                case 5:
                    // Animation 5 was started by phase 15; after it ends, a single loop of
                    // animation 0 plays.
                    centerSprite.setAnimation(0, 1, -1);
                    // This sets phase directly, so setPhase's entry steps for 16 are skipped: the
                    // timer, streak reset, direction, startSequence and showTarget.
                    phase = 16;
                    break;
            }
        }
        if (phase == 13) {
            if (screen.messagesDone()) {
                this.leave(true);
            }
            return;
        }
        if (phase == 9 || phase == -12 || phase == -13) {
            ;
        } else if (phase == 16) {
            // Key 16 restarts the sequence only once it is cleared and doubleChance matches
            // direction being 2; the restart resets the timer and plays reaction 3 or 2 at random.
            if (doubleChance == (direction == 2) && game.isKeyPressed(16) && screen.isSequenceCleared()) {
                game.clearKeys();
                phaseTimer = 2000;
                screen.startSequence();
                if (game.nextInt(2) == 0)
                    sendMove(3);
                else
                    sendMove(2);
            }
        } else if (phase == 11) {
            // The keys are checked in this order, so left wins when several are down; lastSide
            // keeps the answer until the pick ends or rightSprite's turn ends.
            if (game.isKeyPressed(4)) {
                rightSprite.setAnimation(8, 1, -1);
                lastSide = 0;
            } else if (game.isKeyPressed(16)) {
                rightSprite.setAnimation(9, 1, -1);
                lastSide = 1;
            } else if (game.isKeyPressed(8)) {
                rightSprite.setAnimation(10, 1, -1);
                lastSide = 2;
            }
            game.clearKeys();
        }

        // Input is consumed every frame, but it is only judged while direction is 2.
        screen.updateSequence(dt);

        if (screen.hasInput()) {
            screen.consumeInput();
            if (direction == 2) {
                if (screen.isInputCorrect()) {
                    // Grade 1 plays reaction 3 or 2, grade 2 plays 1 or 4 at even odds, and grade
                    // 3 plays 5, whose end moves to phase 17.
                    if (screen.getInputGrade() == 1) {
                        if (game.nextInt(100) < 50) {
                            sendMove(3);
                        } else
                            sendMove(2);
                    } else if (screen.getInputGrade() == 2) {
                        if (game.nextInt(100) < 50)
                            sendMove(1);
                        else
                            sendMove(4);
                    } else if (screen.getInputGrade() == 3) {
                        sendMove(5);
                    }
                    // A cleared sequence goes to phase 13, which ends in a win, once the tutorial
                    // is done, and to 18 otherwise; an uncleared one waits in 15; a wrong input
                    // goes to 17.
                    if (screen.isSequenceCleared()) {

                        screen.onSequenceCleared();
                        if (screen.isTutorialDone()) {
                            setPhase(13);
                        } else
                            setPhase(18);
                    } else
                        setPhase(15);
                } else {
                    setPhase(17);
                    game.getSound().play(515);
                }
            }
        }
        // When the cooldown runs out, facingLeft is reset so rightSprite is drawn again.
        if (cooldown > 0) {
            cooldown -= dt;
            if (cooldown <= 0) {
                facingLeft = false;
            }
        }

        // The message phases enter the choosing phase once their messages are done; their timer
        // has already run out.
        if (phase == -12) {
            if (screen.messagesDone())
                setPhase(11);
        } else if (phase == -13) {
            if (screen.messagesDone())
                setPhase(11);
        }
        // When the timer runs out, -11 goes to the message phase -12. Phase 9 goes to 11, except
        // the first time in a round on difficulty 1 with doubleChance, which shows the -13
        // messages first. Phases 16, 17 and 18 end in 19.
        if (phaseTimer > 0) {
            phaseTimer -= dt;
            if (phaseTimer <= 0) {
                switch (phase) {
                    case -11:
                        setPhase(-12);
                        break;
                    case 9:
                        if (doubleChance) {
                            if (screen.getDifficulty() == 1 && !bonusUsed) {
                                setPhase(-13);
                                bonusUsed = true;
                            } else
                                setPhase(11);
                        } else
                            setPhase(11);
                        break;
                    case 16:
                    case 17:
                    case 18:
                        setPhase(19);
                        break;
                }
            }
        } else if (phase == 11) {
            // Once the phase 11 timer has run out, a new pick is drawn whenever the centre sprite
            // is idle; the draw repeats until it differs from the last pick, so no direction comes
            // twice in a row.
            if (centerSprite.animation == 1) {
                do {
                    i = game.nextInt(3);
                } while (lastChoice == i);

                lastChoice = i;

                switch (lastChoice) {
                    // Picks 0, 1 and 2 play centre animations 4, 3 and 2, which update judges as
                    // cases 2 to 4 when they end.
                    case 0: centerSprite.setAnimation(4, 1, -1);break;
                    case 1: centerSprite.setAnimation(3, 1, -1);break;
                    case 2: centerSprite.setAnimation(2, 1, -1);break;
                }
            }
        }
    }
}
