package VelviMex;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One error record: a code, a message, its category, and named detail values. Built directly or
 * through the nested {@link ErrorMessageBuilder}.
 */
public class ErrorInfo2 {
  private int code;
  private int specificCode;
  private String message;
  /**
   * Records not given a category are CORE.
   */
  private ErrorCategory kind = ErrorCategory.CORE;
  private Object source;
  private Object context;
  /**
   * Hashtable takes no null key or value, which is why property() skips those.
   */
  private Hashtable<String, String> values = new Hashtable<String, String>();

  public ErrorInfo2(String message) {
    this.message = message;
  }

  public ErrorInfo2(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  /** The code of the underlying failure (for example a server code), or 0 when there is none. */
  public int getSpecificCode() {
    return specificCode;
  }

  public String getMessage() {
    return message;
  }

  /** Same as {@link #getMessage()}. */
  public String getText() {
    return message;
  }

  public String getValue(String key) {
    return values.get(key);
  }

  public ErrorCategory getKind() {
    return kind;
  }

  public Object getSource() {
    return source;
  }

  public Object getContext() {
    return context;
  }

  /** Trims the message; an empty one becomes the generic text. */
  public ErrorInfo2 normalize() {
    // Changes this record in place and returns it for chaining.
    message = message == null ? "" : message.trim();
    if (message.length() == 0) {
      message = "Unknown error.";
    }
    return this;
  }

  /**
   * Appends the message; with detail, the category and code go in front and the named values
   * after it.
   */
  public void appendTo(StringBuilder sb, boolean withDetail) {
    if (withDetail) {
      // Example: "[SQL 1064] message {key=value}".
      sb.append('[').append(kind).append(' ').append(code).append("] ");
    }
    sb.append(message);
    if (withDetail && !values.isEmpty()) {
      sb.append(" {");
      boolean first = true;
      // Hashtable gives keys in no set order, so the order of details may vary.
      for (Enumeration<String> keys = values.keys(); keys.hasMoreElements(); ) {
        String key = keys.nextElement();
        if (!first) {
          sb.append(", ");
        }
        sb.append(key).append('=').append(values.get(key));
        first = false;
      }
      sb.append('}');
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb, false);
    return sb.toString();
  }

  /** A builder that starts from the message and code of the given exception. */
  public static ErrorMessageBuilder builderFrom(Throwable e) {
    ErrorMessageBuilder b = new ErrorMessageBuilder().message(messageOf(e));
    // Only these two types give a code; any other exception leaves it 0.
    if (e instanceof ErrorChainException) {
      b.code(((ErrorChainException) e).getErrorCode());
    } else if (e instanceof EngineException) {
      b.code(((EngineException) e).getCode());
    }
    return b;
  }

  /** An error record for the given exception (see {@link #builderFrom(Throwable)}). */
  public static ErrorInfo2 of(Throwable e) {
    if (e instanceof ErrorChainException) {
      // The record the exception already holds is returned instead of a new one being built.
      return ((ErrorChainException) e).getLastError();
    }
    return builderFrom(e).build();
  }

  public static ErrorInfo2 from(Throwable e) {
    return of(e);
  }

  public static ErrorInfo2 fromException(Throwable e) {
    return of(e);
  }

  /** The message of an exception, or its class name when it has none. */
  static String messageOf(Throwable e) {
    if (e == null) {
      return "";
    }
    String m = e.getMessage();
    // The full class name is used here, whereas EngineException.describe uses the simple name.
    return m == null || m.length() == 0 ? e.getClass().getName() : m;
  }

  /**
   * Replaces each {n} in the text with the n-th argument; other text, quotes included, is kept.
   */
  public static String format(String text, Object... args) {
    // With no arguments the text is returned untouched, so "{0}" stays literal; null text gives
    // null.
    if (text == null || args == null || args.length == 0) {
      return text;
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int close = c == '{' ? text.indexOf('}', i + 1) : -1;
      // At least one character must lie between the braces, so "{}" is copied as it is.
      if (close > i + 1) {
        String index = text.substring(i + 1, close);
        int n = -1;
        try {
          // format("{0} of {1}", 3, 7) gives "3 of 7"; "{x}", "{-1}" or "{5}" with two arguments
          // is copied character by character.
          n = Integer.parseInt(index);
        } catch (NumberFormatException ex) {
        }
        if (n >= 0 && n < args.length) {
          // A null argument appends "null".
          sb.append(args[n]);
          i = close + 1;
          continue;
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  /** Fluent builder of an {@link ErrorInfo2}; each setter has the names the callers use. */
  public static class ErrorMessageBuilder {
    /**
     * Only a holder; build copies it, so later setter calls do not change records already built.
     */
    private final ErrorInfo2 info = new ErrorInfo2("");

    public ErrorMessageBuilder() {
    }

    public ErrorMessageBuilder(String message) {
      // This message is used as given, with no placeholders filled.
      info.message = message;
    }

    public ErrorMessageBuilder code(int code) {
      info.code = code;
      return this;
    }

    public ErrorMessageBuilder withCode(int code) {
      return code(code);
    }

    public ErrorMessageBuilder setCode(int code) {
      return code(code);
    }

    public ErrorMessageBuilder specificCode(int code) {
      info.specificCode = code;
      return this;
    }

    public ErrorMessageBuilder category(ErrorCategory category) {
      info.kind = category;
      return this;
    }

    public ErrorMessageBuilder withCategory(ErrorCategory category) {
      return category(category);
    }

    public ErrorMessageBuilder message(String format, Object... args) {
      info.message = ErrorInfo2.format(format, args);
      return this;
    }

    /** The format is first passed through the resolver (as a setting key), then filled in. */
    public ErrorMessageBuilder message(MessageResolver resolver, String format, Object... args) {
      // The resolved text, not the key, is the format that gets filled.
      return message(resolver.resolve(ResolverKeys.SETTING, format), args);
    }

    public ErrorMessageBuilder format(String format, Object... args) {
      return message(format, args);
    }

    public ErrorMessageBuilder withMessage(String format, Object... args) {
      return message(format, args);
    }

    public ErrorMessageBuilder property(String key, String value) {
      if (key != null && value != null) {
        info.values.put(key, value);
      }
      return this;
    }

    public ErrorMessageBuilder withProperty(String key, String value) {
      return property(key, value);
    }

    public ErrorMessageBuilder withDetail(String key, String value) {
      return property(key, value);
    }

    public ErrorMessageBuilder withAttribute(String key, String value) {
      return property(key, value);
    }

    public ErrorMessageBuilder parameter(String key, String value) {
      return property(key, value);
    }

    public ErrorMessageBuilder source(Object source) {
      info.source = source;
      return this;
    }

    public ErrorMessageBuilder context(Object context) {
      info.context = context;
      return this;
    }

    /** Ends a group of settings; the builder itself is returned. */
    public ErrorMessageBuilder done() {
      return this;
    }

    public ErrorInfo2 build() {
      // Each build makes a new record with its own copy of the values, so one builder can give
      // several independent records.
      ErrorInfo2 e = new ErrorInfo2(info.code, info.message);
      e.specificCode = info.specificCode;
      e.kind = info.kind;
      e.source = info.source;
      e.context = info.context;
      e.values.putAll(info.values);
      return e;
    }
  }

  /** Same builder under its short name. */
  public static class Builder extends ErrorMessageBuilder {
  }
}
