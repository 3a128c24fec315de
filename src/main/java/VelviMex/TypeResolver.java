package VelviMex;

/**
 * The default precision, scale and display size of a SQL type; given values replace the
 * defaults.
 */
class TypeResolver
{
	/**
	 * {precision, scale, displaySize} of the type. precision, scale and size are used when not
	 * null; signed tells whether a sign takes a place in the display size of numbers.
	 */
	public static int[] getTypeAttributes(Object connection, int sqlType, Integer precision, Integer scale, Integer size, boolean signed)
	{
		int[] a;
		switch (sqlType)
		{
			case -7: case 16: a = new int[] { 1, 0, 5 }; break;
			case -6: a = new int[] { 3, 0, 4 }; break;
			case 5: a = new int[] { 5, 0, 6 }; break;
			case 4: a = new int[] { 10, 0, 11 }; break;
			case -5: a = new int[] { 19, 0, 20 }; break;
			case 5000: a = new int[] { 3, 0, 3 }; break;
			case 5001: a = new int[] { 5, 0, 5 }; break;
			case 5002: a = new int[] { 10, 0, 10 }; break;
			case 5003: a = new int[] { 20, 0, 20 }; break;
			case 7: a = new int[] { 7, 0, 15 }; break;
			case 6: case 8: a = new int[] { 15, 0, 24 }; break;
			case 2: case 3: a = new int[] { 38, 10, 40 }; break;
			case 91: a = new int[] { 10, 0, 10 }; break;
			case 92: a = new int[] { 8, 0, 8 }; break;
			case 93: a = new int[] { 23, 3, 23 }; break;
			case -2: case -3: case -4: a = new int[] { 2000, 0, 4000 }; break;
			default: a = new int[] { 2000, 0, 2000 }; break;
		}
		if (precision != null)
			a[0] = precision.intValue();
		if (scale != null)
			a[1] = scale.intValue();
		if (size != null)
			a[2] = size.intValue();
		else if (precision != null)
			a[2] = a[0] + (signed ? 1 : 0) + (a[1] > 0 ? 1 : 0);
		return a;
	}
}
