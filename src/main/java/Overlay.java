/**
 * A layer the engine ticks and draws instead of a scene, such as the menu.
 */
public interface Overlay
{
	/**
	 * Takes the milliseconds passed since the last tick.
	 */
	void onTick(int interval);

	void release();

	void onSizeChanged(int targetCanvas);

	void render(Canvas c);
}
