/*
 * Forwards message and value callbacks to an optional listener, dropping them when no listener is
 * set. It owns an ExtendedProtocolEngine whose listener is this wrapper and whose host defaults to
 * it. While the initializing flag is set, the engine's timeout, port and retry count are zeroed
 * and its data and names are emptied. convert delegates to that engine.
 */
package VelviMex;

public class ProgressReportingWrapper implements ProgressListener
{
  private ExtendedProtocolEngine engine = null;
  private ReportListener listener = null;

  public ProgressReportingWrapper()
  {
    this(null);
  }

  public ProgressReportingWrapper(ReportListener listener)
  {
    this(listener, null);
  }

  public ProgressReportingWrapper(ReportListener listener, Object host)
  {
    this.listener = listener;
    try
    {
      engine = new ExtendedProtocolEngine(this, host == null ? this : host);
      engine.initializing = true;
      engine.setActive(false);
      engine.setTimeout(0);
      engine.setPort(0);
      engine.setName("");
      engine.setBinaryData(new byte[0]);
      engine.setInputData(new byte[0]);
      engine.setOutputData(new byte[0]);
      engine.setTarget("");
      engine.setSource("");
      engine.setEnabled(false);
      engine.setRetryCount(0);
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
  public void onMessage(int value, String label)
  {
    if (listener != null)
      listener.onMessage(value, label);
  }

  @Override
  public void onValue(long value, int arrayIndex)
  {
    if (listener != null)
      listener.onValue(value, arrayIndex);
  }
}
