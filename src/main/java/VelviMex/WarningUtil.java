package VelviMex;

/**
 * Finds where the warnings of a rewrite go.
 */
final class WarningUtil
{
	private WarningUtil()
	{
	}

	/** The context itself when it takes warnings, else a sink that drops them. */
	static WarningSink getWarningSink(RewriteContext context)
	{
		// A new no-op sink on each call, so callers never get null.
		return context instanceof WarningSink ? (WarningSink) context : new NoOpWarningSink();
	}
}
