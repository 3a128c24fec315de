package VelviMex;

/**
 * Listener of a {@link ParserHandler}: the same events as {@link ParserEvents}.
 */
public interface ParserListener extends ParserEvents
{
}
