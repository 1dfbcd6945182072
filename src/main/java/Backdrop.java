/**
 * What is drawn under the menu and the scenes: a plain screen, or the picture a scene sets.
 */
public final class Backdrop
{
	private final Pictures pictures;
	/**
	 * -1 means no picture. GameDisplay sets it through setBackground and resets it on release.
	 */
	int picture = -1;

	Backdrop(Pictures pictures)
	{
		this.pictures = pictures;
	}

	public void draw(Canvas c)
	{
		// The whole frame is painted over first, so nothing of the last frame shows through.
		c.setColor(0x101820);
		c.fillRect(0, 0, Canvas.WIDTH, Canvas.HEIGHT);
		if (picture != -1)
			pictures.drawImage(c, pictures.loadImage(picture), 0, 0);
	}
}
