/**
 * Holds a fixed rectangle by its left and top edges and size.
 */
public final class HitBox
{
	public final int left;
	public final int top;
	public final int width;
	public final int height;

	public HitBox(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
