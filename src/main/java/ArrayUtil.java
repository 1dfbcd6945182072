public final class ArrayUtil
{
	private ArrayUtil()
	{
	}

	/**
	 * Boxes are {x, y, width, height}; a null box meets nothing. Boxes that only touch don't meet.
	 */
	public static boolean intersects(int[] a, int[] b)
	{
		if (a == null || b == null)
			return false;
		// Strict < so boxes that only share an edge, such as {0, 0, 10, 10} and {10, 0, 5, 5},
		// don't meet.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	public static void clear(int[] values)
	{
		fill(values, 0);
	}

	public static void fill(int[] values, int value)
	{
		java.util.Arrays.fill(values, value);
	}
}
