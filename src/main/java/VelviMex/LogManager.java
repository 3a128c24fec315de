package VelviMex;

/**
 * Hands out the logger of the engine's notes about a rewrite pass (the query notes of the
 * "VelviMex" java.util.logging log).
 */
class LogManager
{
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("VelviMex");

	public static Logger getLogger(RewriteContext context)
	{
		// The context is unused; every entry goes to the shared logger at FINE level.
		return (message, category) -> LOG.fine(category + ": " + message.getText());
	}
}
