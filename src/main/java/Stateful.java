/**
 * A scene's lifecycle. enterIntro and enterOutro start loading and unloading, the engine then
 * calls handleLoadStep with 0..9, one a frame, and reset plays the round again.
 */
public interface Stateful
{
	void enterIntro();

	void enterOutro();

	/**
	 * Called with steps 0 through 9 in order, one a frame, for loading and unloading alike.
	 */
	void handleLoadStep(int step);

	void reset();

	default void onBack()
	{
	}

	/** Draws over the engine's loading screen while a load or unload runs. */
	default void refresh()
	{
	}
}
