/*
 * Contract for logging a message with level, category and arguments, and for checking whether a
 * level is enabled.
 */
package VelviMex;

public interface Logger2
{
    void log(final int level, final String category, final String message, final Object... args);
    
    boolean isLevelEnabled(final int level);
}
