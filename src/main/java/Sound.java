/**
 * Silent stand-in for the sound player: the game's sound files don't exist, so play() makes no
 * sound. Id -1 is the scenes' way of asking for none.
 */
public final class Sound
{
	/**
	 * Takes any id, -1 included, and does nothing.
	 */
	public void play(int id)
	{
	}
}
