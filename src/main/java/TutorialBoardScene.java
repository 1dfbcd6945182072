/**
 * Runs a scripted tutorial on the shared board. handleLoadStep builds four sprites attached to the
 * cursor while `phase` is 1 and releases them while it is 2. update then steps through `phase`. It
 * plays the intro and messages, waits for key 16 to start a sequence, grades inputs, and either
 * repeats or shows success once board.isTutorialDone. partner.data[0] counts correct inputs in a
 * row and resets to 0 on a wrong one.
 */
public final class TutorialBoardScene implements Renderable, Stateful
{
	private GameEngine game;
	private GameDisplay board;

	private Sprite cursor;
	private Sprite partner;
	private Sprite helper;
	private Sprite bonus;
	private int idleTimer;
	private boolean hintShown;
	private int phase;

	public TutorialBoardScene(GameEngine engine, GameDisplay display)
	{
		game = engine;
		board = display;
	}

	public final void enterIntro()
	{
		phase = 1;
		game.startLoading(10, 42, 21);
		game.setScene(this);
	}

	public final void enterOutro()
	{
		phase = 2;
		game.startUnloading(10);
		game.setScene(this);
	}

	public final void reset() {}

	public final void handleLoadStep(int step)
	{
		if (phase == 1)
		{
			if (step == 0)
				return;

			else if (step == 1)
			{
				// The cursor comes first because later steps attach the other sprites to it. Its
				// point 5026 is aligned to (180, 400).
				cursor = game.sprites.create(28);
				cursor.setAnimation(0, 1, -1);
				int[] cp = cursor.getPoint(5026, true);
				if (cp != null)
				{
					cursor.x = 180 - cp[0];
					cursor.y = 400 - cp[1];
				}
			}
			else if (step == 2)
			{
				partner = game.sprites.create(19);
				partner.data = new int[1];
				partner.data[0] = 0;
				partner.attachTo(cursor, 5016);
				partner.setAnimation(0, -1, -1);
			}
			else if (step == 3)
			{
				helper = game.sprites.create(10);
				helper.attachTo(cursor, 5068);
				helper.setAnimation(0, 1, -1);
			}
			else if (step == 4)
			{
				bonus = game.sprites.create(35);
				bonus.attachTo(cursor, 5053);
				bonus.setAnimation(0, -1, -1);
			}
			else if (step == 5)
				board.resetSequence();
			else if (step == 6)
				board.setDifficulty(1, 3);
			else if (step == 7)
			{
			}
			else if (step == 8)
			{
				board.clearMessages();
				board.addMessage(34, 1);
				board.addMessage(35, 1);
				board.addMessage(36, 1);
				board.addMessage(37, 1);
				board.addMessage(38, 1);

				hintShown = false;
				// Step 8 queues the five intro messages and arms the one-time hint before moving
				// to phase 0.
				phase = 0;
			}
		}
		else if (phase == 2)
		{
			if (step == 0)
				return;

			else if (step == 1)
			{
			}
			else if (step == 2)
				board.release();
			else if (step == 3)
			{
			}
			else if (step == 4)
			{
				bonus.release();
				bonus = null;
			}
			else if (step == 5)
			{
				helper.release();
				helper = null;
			}
			else if (step == 6)
			{
				partner.release();
				partner = null;
			}
			else if (step == 7)
			{
				cursor.release();
				cursor = null;
			}
		}
	}

	public final void onBack()
	{
		if (phase == 2)
		{
			board.returnToMenu();
			return;
		}
		board.openMenu();
	}

	public final void render(Canvas c)
	{
		cursor.draw(c);
		partner.draw(c);
		helper.draw(c);
		bonus.draw(c);

		int[] pos = board.getPromptPosition();
		board.drawPrompt(c, pos[0], pos[1]);

		if (partner.data[0] >= 3)
		{
			int[] heat = board.getScorePosition();
			board.drawNumber(c, heat[0], heat[1], partner.data[0]);

			int[] pu = board.getScoreLabelPosition();
			game.font.drawString(c, game.getText(99), pu[0], pu[1], 20);
		}
	}

	public final void update(int dt)
	{
		cursor.update(dt);
		// The sprites are re-attached after the cursor updates so they follow this frame's cursor
		// position.
		partner.attachTo(cursor, 5016);
		partner.update(dt);
		helper.attachTo(cursor, 5068);
		helper.update(dt);
		bonus.attachTo(cursor, 5053);
		bonus.update(dt);

		if (phase == 0)
		{
			game.getSound().play(503);
			cursor.setAnimation(1, 1, -1);
			phase = 3;
		}
		else if (phase == 3)
		{
			if (!cursor.animating)
			{
				board.showMessages();
				phase = 4;
			}
		}
		else if (phase == 4)
		{
			// The banner appears only after the messages finish and the cursor animation stops.
			// Until then, message 37 switches the cursor and helper to their animation 2 once.
			if (board.messagesDone() && !cursor.animating)
			{
				cursor.setAnimation(5, 1, -1);
				bonus.setAnimation(5, 1, 0);
				helper.setAnimation(2, 1, -1);
				board.showBanner(game.formatText(39, new int[] { 71 }), 498);
				phase = 5;
			}
			else if (board.getMessageId() == 37 && cursor.animation != 2)
			{
				cursor.setAnimation(2, 1, -1);
				helper.setAnimation(1, 1, -1);
			}
		}
		else if (phase == 5)
		{
			// The sequence starts only after the cursor animation has stopped and key 16 is
			// pressed. Keys are cleared first so the press is not also read as an input.
			if (!cursor.animating && game.isKeyPressed(16))
			{
				game.clearKeys();
				board.startSequence();
				partner.setAnimation(3, 1, -1);
				phase = 6;
			}
		}
		else if (phase == 6)
		{
			if (board.messagesDone())
			{
				if (partner.hasEvent(5047))
				{
					// The helper shows side 0 with animation 1 and any other side with 2.
					int target = board.getNextSide() == 0 ? 1 : 2;
					helper.setAnimation(target, 1, -1);
					helper.update(dt);
				}

				board.updateSequence(dt);

				if (board.hasInput())
				{
					board.consumeInput();
					if (board.isInputCorrect())
					{
						if (board.getInputGrade() == 1)
						{
							if (game.nextInt(100) < 50)
								partner.setAnimation(3, 1, 0);
							else
								partner.setAnimation(2, 1, 0);
							game.getSound().play(-1);
						}
						else if (board.getInputGrade() == 2)
						{
							if (game.nextInt(100) < 50)
								partner.setAnimation(1, 1, 0);
							else
								partner.setAnimation(4, 1, 0);
							game.getSound().play(-1);
						}
						else if (board.getInputGrade() == 3)
						{
							partner.setAnimation(5, 1, 0);
						}
						helper.setAnimation(3, 1, -1);
						partner.data[0]++;
					}
					else
					{
						partner.data[0] = 0;
						partner.setAnimation(7, 1, 0);
						board.onWrongInput();
					}
				}

				// A cleared sequence goes to phase 7. A failed one goes to phase 8, which waits
				// 500 ms before returning to phase 5.
				if (board.isSequenceOver())
				{
					if (board.isSequenceCleared())
					{
						game.clearKeys();
						board.onSequenceCleared();
						phase = 7;
					}
					else
					{
						game.clearKeys();
						game.getSound().play(515);
						idleTimer = 0;
						phase = 8;
					}
				}
			}
		}
		else if (phase == 8)
		{
			idleTimer += dt;
			if (idleTimer > 500)
			{
				idleTimer = 0;
				// The hint message 41 is queued only on the first failure. Later failures replay
				// whatever messages are queued.
				if (!hintShown)
				{
					hintShown = true;
					board.clearMessages();
					board.addMessage(41, 1);
				}
				board.showMessages();
				phase = 5;
			}
		}
		else if (phase == 7)
		{
			// While the cursor is still on animation 5, the partner's event 5047 switches it to
			// animation 6. Once the cursor stops, the tutorial either finishes or queues message
			// 40 for another round.
			if (cursor.animation == 5)
			{
				if (partner.hasEvent(5047))
				{
					cursor.setAnimation(6, 1, -1);
					helper.setAnimation(1, 1, -1);
				}
			}
			else if (!cursor.animating)
			{
				if (board.isTutorialDone())
				{
					board.clearMessages();
					board.addMessage(42, 1);
					board.showMessages();
					game.clearKeys();
					phase = 9;
				}
				else
				{
					board.clearMessages();
					board.addMessage(40, 1);
					board.showMessages();
					phase = 10;
				}
			}
		}
		else if (phase == 10)
		{
			if (board.messagesDone())
			{
				game.clearKeys();
				cursor.setAnimation(5, 1, -1);
				bonus.setAnimation(5, 1, 0);
				helper.setAnimation(2, 1, -1);
				phase = 5;
			}
		}
		else if (phase == 9)
		{
			if (board.messagesDone())
			{
				board.showSuccess(game.getText(21), game.formatText(106, new int[] { 71 }));
			}
		}
	}
}
