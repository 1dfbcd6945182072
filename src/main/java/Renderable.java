/**
 * A scene that the engine plays: update gets the frame's elapsed milliseconds, render draws it.
 */
public interface Renderable
{
	void render(Canvas c);

	/**
	 * Not called while a load or unload runs or while the pause menu is open.
	 */
	void update(int dt);
}
