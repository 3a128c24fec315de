package VelviMex;

/**
 * How far a key lookup reaches: its kind, and the most values it takes (-1 for all).
 */
class Scope
{
	enum Kind
	{
		/** The whole table. */
		Ultimate
	}

	private final Kind kind;
	private final int limit;

	public Scope(Kind kind, int limit)
	{
		this.kind = kind;
		this.limit = limit;
	}

	public Kind getKind()
	{
		return kind;
	}

	/** The values the lookup takes out of count given. */
	public int take(int count)
	{
		// A negative limit means no limit. With limit 5, take(8) is 5 and take(3) is 3; with -1,
		// take(8) is 8.
		return limit < 0 ? count : Math.min(limit, count);
	}
}
