package VelviMex;

/**
 * HTTP client: fetches URLs with a {@link RequestBase} and passes its events on to a
 * {@link FileAccessListener}. Component errors come out as {@link WrappedRuntimeException}.
 */
public class HttpClient
{
  private final Core core;

  public HttpClient(FileAccessListener listener)
  {
    core = new Core(listener);
  }

  /** Reads ("Name") or sets ("Name=Value") a property, e.g. UserAgent. */
  public String config(String text)
  {
    try
    {
      return core.config(text);
    }
    catch (EngineException e)
    {
      // Wrapping lets callers of config avoid declaring EngineException.
      throw new WrappedRuntimeException(e);
    }
  }

  public void setFollowRedirects(int mode)
  {
    core.setFollowRedirects(mode);
  }

  public void setSslProvider(int provider)
  {
    core.setSslProvider(provider);
  }

  /** GETs the URL; the body comes through onTransfer. A status of 300 or more is an error. */
  public void get(String url)
  {
    try
    {
      core.setUrl(url);
      core.setPayload(EmptyBytes.EMPTY);
      core.changeState(2);
    }
    catch (EngineException e)
    {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Core maps RequestBase's events onto the listener's: onStatus goes to onConnected, onElement to
   * onStatus, onText to onError, and onValue to onDisconnected.
   */
  private static class Core extends RequestBase
  {
    private final FileAccessListener listener;

    Core(FileAccessListener listener)
    {
      // The listener also goes to RequestBase; every event handler below skips a null listener.
      super(listener, null);
      this.listener = listener;
    }

    public void onStatus(int statusCode, String description)
    {
      if (listener != null) listener.onConnected(statusCode, description);
    }

    public void onElement(String httpVersion, int statusCode, String description, String extra)
    {
      if (listener != null) listener.onStatus(httpVersion, statusCode, description);
    }

    public void onText(int errorCode, String description)
    {
      if (listener != null) listener.onError(errorCode, description);
    }

    public void onNameValue(String name, String value)
    {
      if (listener != null) listener.onHeader(name, value);
    }

    public void onInt(int direction)
    {
      if (listener != null) listener.onStartTransfer(direction);
    }

    public void onLong(int direction, long bytesTransferred, byte[] data)
    {
      // The percent argument is always 0 here.
      if (listener != null) listener.onTransfer(direction, bytesTransferred, 0, data);
    }

    public void onEnd(int direction)
    {
      if (listener != null) listener.onEndTransfer(direction);
    }

    public void onValue(int statusCode, String description)
    {
      if (listener != null) listener.onDisconnected(statusCode, description);
    }
  }
}
