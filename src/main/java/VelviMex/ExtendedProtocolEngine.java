package VelviMex;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The converter behind {@link ProgressReportingWrapper}: it turns a value from the Source format
 * into the Target format. A format is "" (plain text, UTF-8), "base64", "hex" or "url"
 * (percent-encoded). The value is decoded from Source to bytes, which are kept as BinaryData,
 * and encoded to Target. The events get onValue(bytes converted, percent done) and, when Verbose
 * is set, onMessage(0, what is done).
 */
class ExtendedProtocolEngine extends ComponentBase
{
  private String source = "";
  private String target = "";
  private boolean verbose = false;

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
    this.target = format(value);
  }

  public void setSource(String value) throws InvalidArgumentException
  {
    this.source = format(value);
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
    this.verbose = value;
  }

  private static String format(String name) throws InvalidArgumentException
  {
    String f = name == null ? "" : name.trim().toLowerCase();
    if (f.equals("text")) {
      f = "";
    }
    if (!f.equals("") && !f.equals("base64") && !f.equals("hex") && !f.equals("url")) {
      throw new InvalidArgumentException(101, "Unknown format: " + name + ".");
    }
    return f;
  }

  public String convertValue(String value) throws InvalidArgumentException
  {
    ProgressListener events = (ProgressListener) this.events;
    if (verbose) {
      events.onMessage(0, "Converting from " + (source.isEmpty() ? "text" : source) + " to "
        + (target.isEmpty() ? "text" : target) + ".");
    }
    byte[] data = decode(value, source);
    setBinaryData(data);
    String out = encode(data, target);
    events.onValue(data.length, 100);
    return out;
  }

  private static byte[] decode(String value, String format) throws InvalidArgumentException
  {
    try
    {
      if (format.equals("base64")) {
        return Base64.getMimeDecoder().decode(value);
      } else if (format.equals("hex")) {
        String hex = value.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
          throw new IllegalArgumentException("odd number of digits");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < hex.length(); i += 2) {
          out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return out.toByteArray();
      } else if (format.equals("url")) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
      }
      return value.getBytes(StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      throw new InvalidArgumentException(e, 102, "Invalid " + format + " data: " + e.getMessage());
    }
  }

  private static String encode(byte[] data, String format)
  {
    if (format.equals("base64")) {
      return Base64.getEncoder().encodeToString(data);
    } else if (format.equals("hex")) {
      StringBuilder sb = new StringBuilder();
      for (byte b : data) {
        sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
      }
      return sb.toString();
    } else if (format.equals("url")) {
      return URLEncoder.encode(new String(data, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
    return new String(data, StandardCharsets.UTF_8);
  }
}
