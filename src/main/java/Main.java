/*
 * Builds the Swing window on the event thread and routes key events to the engine. A 16 ms timer
 * then drives it, each tick updating and then rendering. The panel paints the canvas image the
 * engine drew into.
 */
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Opens the 360 x 480 window and runs the frame loop: keys in, update, render, show. Arrows are
 * keys 1, 2, 4 and 8, Enter or space is 16 (fire), Escape is back.
 */
public final class Main
{
	/**
	 * Set at class load, so the first tick also counts the window setup.
	 */
	private static long last = System.nanoTime();

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(Main::start);
	}

	private static void start()
	{
		JFrame frame = new JFrame("Minigames");
		JPanel view = new JPanel()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				g.drawImage(engineCanvas.image, 0, 0, null);
			}
		};
		view.setPreferredSize(new java.awt.Dimension(Canvas.WIDTH, Canvas.HEIGHT));
		// Set before the frame shows, so paintComponent never reads it unset; each flush triggers
		// a repaint.
		engineCanvas = new Canvas(view::repaint);
		GameEngine engine = new GameEngine(engineCanvas);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE)
				engine.back();
			else if (e.getID() == KeyEvent.KEY_PRESSED)
				engine.press(key(e));
			else if (e.getID() == KeyEvent.KEY_RELEASED)
				engine.release(key(e));
			// Returning false lets normal dispatch still handle the event.
			return false;
		});
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.add(view);
		frame.pack();
		frame.setVisible(true);
		new Timer(16, e -> {
			long now = System.nanoTime();
			// Elapsed nanoseconds become milliseconds capped at 100, so a 350 ms stall advances
			// only 100.
			int dt = (int) Math.min(100, (now - last) / 1000000);
			last = now;
			engine.update(dt);
			engine.render();
		}).start();
	}

	private static Canvas engineCanvas;

	private static int key(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_UP:
				return 1;
			case KeyEvent.VK_DOWN:
				return 2;
			case KeyEvent.VK_LEFT:
				return 4;
			case KeyEvent.VK_RIGHT:
				return 8;
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_SPACE:
				return 16;
			default:
				// Other keys map to 0, so press and release change no bits.
				return 0;
		}
	}
}
