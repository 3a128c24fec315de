/*
 * Publishes log messages synchronously to a java.util.logging Logger named by the text after a
 * fixed scheme prefix, reusing a logger the LogManager already holds or else creating one. Levels
 * 0 to 5 map from WARNING down to FINEST, and any other level maps to OFF.
 */
package VelviMex;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Synchronous implementation of logging
 * to the Java logging facility 
 */
public class JavaLogSink extends LogSink {

    private Logger logger;
    private String prefix;
    private String sourceName;

    public JavaLogSink(String jsClassName, int logLevel, String prefix) {
        super(prefix);

        // jsClassName must be at least as long as the scheme prefix, whose characters are dropped
        // unchecked; an empty remainder selects a fixed default name.
        String jname = jsClassName.substring("JAVASYNCLOG://".length());
        if (jname.length() == 0)
            jname = "Acme";

        level = logLevel;
        logger = LogManager.getLogManager().getLogger(jname);

        if (logger == null)
            logger = Logger.getLogger(jname);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    protected void publish(int level, String msg) {
        logger.logp(toLevel(level), "Acme", sourceName, msg);
    }

    @Override
    protected boolean isEnabled() {
        return logger != null;
    }

    @Override
    protected void appendPrefix(StringBuilder buf) {
        // Uses the prefix from setPrefix, not the one passed to the constructor.
        if (StringHelper.isEmpty(prefix)) {
            return;
        }
        buf.append(prefix);
    }

    private Level toLevel(int level) {
        switch (level) {
            case 0:
                return Level.WARNING;
            case 1:
                return Level.INFO;
            case 2:
                return Level.CONFIG;
            case 3:
                return Level.FINE;
            case 4:
                return Level.FINER;
            case 5:
                return Level.FINEST;
        }
        return Level.OFF;
    }

}
