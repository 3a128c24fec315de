/*
 * Forwards message and value callbacks to an optional listener, dropping them when no listener is
 * set. It owns a ProtocolEngine constructed with this wrapper as its listener and, when no host is
 * given, as its host. The engine is reset to empty, inactive and disabled values while its
 * initializing flag is set. convert delegates to that engine.
 */
package VelviMex;

public class ErrorReportingWrapper implements ErrorListener
{
  private ProtocolEngine engine = null;
  private ErrorReportListener listener = null;

  public ErrorReportingWrapper()
  {
    this(null);
  }

  public ErrorReportingWrapper(ErrorReportListener listener)
  {
    this(listener, null);
  }

  public ErrorReportingWrapper(ErrorReportListener listener, Object host)
  {
    this.listener = listener;
    try
    {
      engine = new ProtocolEngine(this, host == null ? this : host);
      engine.initializing = true;
      engine.setActive(false);
      engine.setName("");
      engine.setBinaryData(new byte[0]);
      engine.setInputData(new byte[0]);
      engine.setOutputData(new byte[0]);
      engine.setTarget("");
      engine.setSource("");
      engine.setEnabled(false);
      engine.setVerbose(false);
    }
    catch (InvalidArgumentException e)
    {
      // ignored
    }
    // Cleared outside the try, so the flag drops even when a setter throws
    // InvalidArgumentException.
    engine.initializing = false;
  }

  public String convert(String value)
  {
    try
    {
      return engine.convertValue(value);
    }
    catch (InvalidArgumentException e)
    {
      // The checked exception is rethrown unchecked, so callers of convert need no throws clause.
      throw new WrappedRuntimeException(e);
    }
  }

  @Override
  public void onMessage(int errorNumber, String func)
  {
    if (listener != null)
      listener.onMessage(errorNumber, func);
  }

  @Override
  public void onValue(long threadId, int sqlState)
  {
    if (listener != null)
      listener.onValue(threadId, sqlState);
  }
}
