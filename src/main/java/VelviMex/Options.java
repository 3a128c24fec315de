package VelviMex;

/**
 * Options an {@link EngineWrapper} is made with; it keeps them and reads none.
 */
public interface Options
{
}
