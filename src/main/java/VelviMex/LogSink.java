package VelviMex;

/**
 * Destination of the log lines of a connection (a file, or java.util.logging for
 * JAVASYNCLOG://name). A line is written when its level is within the sink's level.
 */
public abstract class LogSink {

    /** The highest level written: the Verbosity of the connection. */
    protected int level;
    private final String prefix;

    public LogSink(String prefix) {
        this.prefix = prefix;
    }

    /** Hands one finished line of the given level to the destination. */
    protected abstract void publish(int level, String msg);

    protected abstract boolean isEnabled();

    protected void appendPrefix(StringBuilder buf) {
        // An empty prefix adds nothing to the line.
        if (!StringHelper.isEmpty(prefix)) {
            buf.append(prefix);
        }
    }

    /**
     * Writes the message as one line, "[Category] message" after the prefix, when its level is
     * written.
     */
    public void write(int level, String category, String message) {
        // A level above the sink's level is dropped before any text is built.
        if (level > this.level || !isEnabled()) {
            return;
        }
        StringBuilder buf = new StringBuilder();
        appendPrefix(buf);
        // Example: prefix "p ", category Query and message x give "p [Query] x".
        buf.append('[').append(category).append("] ").append(message);
        publish(level, buf.toString());
    }

}
