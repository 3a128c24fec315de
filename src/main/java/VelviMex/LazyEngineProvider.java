/*
 * Opens one EngineSession on the first open call and returns that same session on every later
 * call. The target, user, password and path arguments are not used.
 */
package VelviMex;

final class LazyEngineProvider implements ConnectionFactory
{

	private EngineSession engine;
	private final EngineConfig config;
	private final Logger2 sessionSource;

	public LazyEngineProvider(final EngineConfig pConfig, Logger2 psessionSource)
	{
		config = pConfig;
		sessionSource = psessionSource;
	}

	@Override
	public Session open(final String pTarget, final String pUser, final String pPassword, final String pPath) throws Exception
	{
		if (engine != null) return engine;
		engine = new EngineSession(config, new DefaultOptions(), null, sessionSource);
		return engine;
	}

}
