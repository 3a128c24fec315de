package VelviMex;

/**
 * The sink of a rewrite whose warnings nobody reads: it drops them.
 */
final class NoOpWarningSink implements WarningSink
{
	/**
	 * Both overloads drop the warning whatever its code, text or level, null included.
	 */
	@Override
	public void addWarning(WarningCode code, WarningLevel level)
	{
	}

	@Override
	public void addWarning(String text, WarningLevel level)
	{
	}
}
