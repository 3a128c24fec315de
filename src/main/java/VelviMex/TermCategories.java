package VelviMex;

/**
 * The categories of terms.
 */
class TermCategories
{
	enum Kind
	{
		LIST;

		int getCode()
		{
			// The code is the ordinal (LIST is 0), so reordering the constants changes the codes.
			return ordinal();
		}
	}
}
