package VelviMex;

/**
 * The configuration an {@link EngineSession} is opened with; no member of it is read.
 */
class EngineConfig
{
}
