package VelviMex;

/**
 * Messages are passed with a level and formatting arguments.
 */
public interface Logger2
{
    void log(final int p0, final String p1, final String p2, final Object... p3);
    
    boolean isLevelEnabled(final int p0);
}
