package VelviMex;

/**
 * Connection capabilities the engine asks for through {@link Connection2#getProperty(ConnectionProperty)}.
 */
enum ConnectionProperty
{
	SupportsNegativePrecisionScale
}
