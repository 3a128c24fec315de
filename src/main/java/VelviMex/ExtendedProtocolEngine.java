/*
 * Each setter passes its value to the base class's setting under a fixed property name, and
 * convertValue turns a value into UTF-8 bytes, stores them as BinaryData and reports progress to
 * the events object; the class keeps no fields of its own.
 */
package VelviMex;

import java.nio.charset.StandardCharsets;

/**
 * The converter behind {@link ProgressReportingWrapper}, which sets Source and Target to ""
 * (plain text, UTF-8): the value's bytes are kept as BinaryData and the events get
 * onValue(bytes converted, percent done).
 */
class ExtendedProtocolEngine extends ComponentBase
{
  public ExtendedProtocolEngine(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setActive(boolean value) throws InvalidArgumentException
  {
    setting("Active", value);
  }

  public void setTimeout(int value) throws InvalidArgumentException
  {
    setting("Timeout", value);
  }

  public void setPort(int value) throws InvalidArgumentException
  {
    setting("Port", value);
  }

  public void setName(String value) throws InvalidArgumentException
  {
    setting("Name", value);
  }

  /**
   * ISO-8859-1 maps each byte to the char with the same code (0 to 255), so the bytes come back
   * unchanged when the string is encoded the same way; InputData and OutputData below work the
   * same, and a null array throws NullPointerException.
   */
  public void setBinaryData(byte[] value) throws InvalidArgumentException
  {
    setting("BinaryData", new String(value, StandardCharsets.ISO_8859_1));
  }

  public void setInputData(byte[] value) throws InvalidArgumentException
  {
    setting("InputData", new String(value, StandardCharsets.ISO_8859_1));
  }

  public void setOutputData(byte[] value) throws InvalidArgumentException
  {
    setting("OutputData", new String(value, StandardCharsets.ISO_8859_1));
  }

  public void setTarget(String value) throws InvalidArgumentException
  {
    setting("Target", value);
  }

  public void setSource(String value) throws InvalidArgumentException
  {
    setting("Source", value);
  }

  public void setEnabled(boolean value) throws InvalidArgumentException
  {
    setting("Enabled", value);
  }

  public void setRetryCount(int value) throws InvalidArgumentException
  {
    setting("RetryCount", value);
  }

  public void setVerbose(boolean value) throws InvalidArgumentException
  {
    setting("Verbose", value);
  }

  public String convertValue(String value) throws InvalidArgumentException
  {
    // A null value throws NullPointerException here; "é" gives two bytes, so onValue gets (2,
    // 100).
    byte[] data = value.getBytes(StandardCharsets.UTF_8);
    setBinaryData(data);
    ((ProgressListener) this.events).onValue(data.length, 100);
    return new String(data, StandardCharsets.UTF_8);
  }
}
