package VelviMex;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The log of a connection, set up from its Logfile, Verbosity, LogModules, MaxLogFileSize and
 * MaxLogFileCount properties. Entries up to the Verbosity level go to the sink; when LogModules
 * names modules (separated by ';'), only entries whose category is one of them are written.
 */
public class ConnectionLogger implements DiagnosticLogger, Logger2, Logger
{
  private static final String JAVA_LOG = "JAVASYNCLOG://";

  private final LogSink sink;
  private final int level;
  private final String source;
  /**
   * One filter for each non-empty LogModules entry, trimmed and lower-cased; when the list is
   * empty every category passes.
   */
  private final Vector<LogFilter> modules = new Vector<LogFilter>();

  public ConnectionLogger(LogSink sink, int level, String source, String logModules)
  {
    this.sink = sink;
    this.level = level;
    this.source = source;
    if (logModules != null)
    {
      for (String module : logModules.split(";"))
      {
        if (module.trim().length() > 0)
          modules.add(new LogFilter(module.trim().toLowerCase()));
      }
    }
  }

  /**
   * The logger that the settings ask for, or null when Logfile is not set.
   */
  public static ConnectionLogger open(ConnectionSettings settings)
  {
    String logfile = settings.getProperty("Logfile");
    if (StringUtils.isNullOrEmpty(logfile))
      return null;
    // Verbosity defaults to 1 and MaxLogFileCount to -1 when the settings leave them unset.
    int verbosity = settings.getInt("Verbosity", 1);
    LogSink sink;
    if (StringUtils.startsWith(logfile, JAVA_LOG, true))
      sink = new JavaLogSink(logfile, verbosity, null);
    else
      sink = new FileLogSink(logfile, verbosity, FileLogSink.parseSize(settings.getProperty("MaxLogFileSize")), settings.getInt("MaxLogFileCount", -1));
    return new ConnectionLogger(sink, verbosity, settings.getName(), settings.getProperty("LogModules"));
  }

  private void write(int level, String category, String message)
  {
    if (level > this.level)
      return;
    if (modules.size() > 0)
    {
      // Each filter gets the message as UTF-8 bytes and the lower-cased category and may set
      // matched[0]; the entry is written only if matched[0] is true after all filters ran.
      boolean[] matched = new boolean[1];
      byte[] data = message.getBytes(StandardCharsets.UTF_8);
      for (LogFilter module : modules)
        module.accept(data, category.toLowerCase(), source, null, matched);
      if (!matched[0])
        return;
    }
    sink.write(level, category, message);
  }

  @Override
  public void logEntry(int level, ErrorContext errorContext, LogEntry entry)
  {
    write(level, errorContext.getName(), entry.getText());
  }

  @Override
  public void logFormatted(int level, ErrorContext errorContext, String message, Object... args)
  {
    write(level, errorContext.getName(), ErrorInfo2.format(message, args));
  }

  @Override
  public void logThrowable(int level, ErrorContext context, Throwable e)
  {
    write(level, context.getName(), StringUtils.formatException(e));
  }

  @Override
  public boolean isLoggable(int level, ErrorContext context)
  {
    // Unlike write, isLoggable and isLevelEnabled look only at the level, not at the module
    // filters.
    return level <= this.level;
  }

  @Override
  public int getLevel()
  {
    return level;
  }

  @Override
  public void log(int level, String category, String message, Object... args)
  {
    write(level, category, ErrorInfo2.format(message, args));
  }

  @Override
  public void log(LogEntry message, ErrorContext category)
  {
    // Entries logged this way are always written at level 2.
    write(2, category.getName(), message.getText());
  }

  @Override
  public boolean isLevelEnabled(int level)
  {
    return level <= this.level;
  }
}
