package VelviMex;

/**
 * Wraps an engine instance that is configured once and then used to convert SQL text.
 */
public class EngineWrapper implements Converter {
  private Engine engine = null;

  private Options options = null;

  public EngineWrapper() {
    this(null);
  }

  public EngineWrapper(Options options) {
    this(options, null);
  }

  public EngineWrapper(Options options, Object loginstrategy) {
    this.options = options;
    try {
      // With no login strategy given, this wrapper serves as both converter and login strategy.
      engine = new Engine(this, loginstrategy == null ? this : loginstrategy);

      // The settings below are applied while the flag is set, and the flag is cleared afterwards.
      engine.configuring = true;

      engine.setMultipleResultSets(false);
      engine.setMaxRows(0);
      engine.setTimeout(10000);
      engine.setPageSize(1024);

      engine.setInputBuffer(new byte[0]);
      engine.setOutputBuffer(new byte[0]);
      engine.setAutoCommit(false);
      engine.setDataStore(1);
    } catch (EngineException ex) {
      throw new WrappedRuntimeException(ex);
    }
    // This line is reached only when the Engine constructor and every setter above succeeded.
    engine.configuring = false; // reset after construction
  }

  public String convert(String sql) {
    try {
      // Checked engine errors are rethrown unchecked, since convert declares no exceptions.
      return engine.convertSql(sql);
    } catch (EngineException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }
}
