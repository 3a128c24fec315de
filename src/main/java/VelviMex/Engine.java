package VelviMex;

/**
 * The SQL component behind {@link EngineWrapper}. It keeps the statement settings and turns
 * SQL that uses the JDBC escape syntax into plain SQL:
 * <pre>
 *   {fn f(...)}            f(...)
 *   {d 'x'} {t 'x'} {ts 'x'}  DATE 'x', TIME 'x', TIMESTAMP 'x'
 *   {oj ...}               ...
 *   {call p(...)}, {?= call p(...)}  CALL p(...)
 *   {escape 'c'}           ESCAPE 'c'
 *   {limit n}              LIMIT n
 * </pre>
 * Escapes may nest; text in quotes ('...', "...", [...]) and comments is left as it is.
 */
class Engine extends ComponentBase
{
  /** Raised while the owner applies the default settings. */
  public boolean configuring = false;

  public Engine(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setMultipleResultSets(boolean value) throws EngineException
  {
    setting("MultipleResultSets", value);
  }

  public void setMaxRows(int value) throws EngineException
  {
    setting("MaxRows", value);
  }

  public void setTimeout(int value) throws EngineException
  {
    setting("Timeout", value);
  }

  public void setPageSize(int value) throws EngineException
  {
    setting("PageSize", value);
  }

  public void setInputBuffer(byte[] value) throws EngineException
  {
    // ISO-8859-1 maps every byte to one char from 0 to 255, so each byte keeps its value in the
    // string.
    setting("InputBuffer", new String(value, java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  public void setOutputBuffer(byte[] value) throws EngineException
  {
    setting("OutputBuffer", new String(value, java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  public void setAutoCommit(boolean value) throws EngineException
  {
    setting("AutoCommit", value);
  }

  public void setDataStore(int value) throws EngineException
  {
    setting("DataStore", value);
  }

  /** The SQL with every JDBC escape replaced; an unclosed or unknown escape is an error. */
  public String convertSql(String sql) throws EngineException
  {
    // A one-element array, so nested convert and escape calls share and move the same read
    // position.
    int[] pos = new int[] { 0 };
    String out = convert(sql, pos, false);
    // At top level convert stops at a stray '}' and leaves pos[0] on it, so any text left means
    // that brace closed nothing: "a}b" stops at 1.
    if (pos[0] < sql.length()) {
      throw new EngineException(101, "Unmatched '}' at position " + pos[0] + ".");
    }
    return out;
  }

  /** Copies text from pos[0] up to the end, or up to the '}' that closes an escape when nested. */
  private String convert(String sql, int[] pos, boolean nested) throws EngineException
  {
    StringBuilder out = new StringBuilder();
    int i = pos[0];
    while (i < sql.length())
    {
      char c = sql.charAt(i);
      if (c == '\'' || c == '"' || c == '[')
      {
        // A quote with no closing mark runs to the end of the text and is copied unchanged.
        int end = sql.indexOf(c == '[' ? ']' : c, i + 1);
        end = end < 0 ? sql.length() : end + 1;
        out.append(sql, i, end);
        i = end;
      }
      else if (c == '-' && sql.startsWith("--", i))
      {
        // The comment ends before the newline, which is then copied as an ordinary character.
        int end = sql.indexOf('\n', i);
        end = end < 0 ? sql.length() : end;
        out.append(sql, i, end);
        i = end;
      }
      else if (c == '/' && sql.startsWith("/*", i))
      {
        int end = sql.indexOf("*/", i + 2);
        end = end < 0 ? sql.length() : end + 2;
        out.append(sql, i, end);
        i = end;
      }
      else if (c == '{')
      {
        // escape() starts just after the '{' and leaves pos[0] just after the matching '}'.
        pos[0] = i + 1;
        out.append(escape(sql, pos));
        i = pos[0];
      }
      else if (c == '}')
      {
        if (!nested) {
          // i stays on the '}', which convertSql then reports.
          break;
        }
        pos[0] = i + 1;
        return out.toString();
      }
      else
      {
        out.append(c);
        i++;
      }
    }
    // The text ended inside an escape, so some '{' has no '}'.
    if (nested) {
      throw new EngineException(101, "Unclosed JDBC escape in: " + sql);
    }
    pos[0] = i;
    return out.toString();
  }

  /** One escape, pos[0] just after its '{'; on return pos[0] is just after its '}'. */
  private String escape(String sql, int[] pos) throws EngineException
  {
    // The body is converted first, so nested escapes are already plain SQL when the keyword is
    // read: {fn ucase({fn trim(x)})} becomes ucase(trim(x)).
    String body = convert(sql, pos, true).trim();
    int sp = 0;
    // The keyword ends at whitespace or '(', so "{call p(1)}" gives "call", while "{?= call p}"
    // gives "?=".
    while (sp < body.length() && !Character.isWhitespace(body.charAt(sp)) && body.charAt(sp) != '(') {
      sp++;
    }
    String keyword = body.substring(0, sp).toLowerCase();
    String rest = body.substring(sp).trim();
    if (keyword.equals("fn") || keyword.equals("oj")) {
      return rest;
    } else if (keyword.equals("d")) {
      return "DATE " + rest;
    } else if (keyword.equals("t")) {
      return "TIME " + rest;
    } else if (keyword.equals("ts")) {
      return "TIMESTAMP " + rest;
    } else if (keyword.equals("call")) {
      return "CALL " + rest;
    } else if (keyword.startsWith("?")) {
      // {? = call p(...)}: the result comes back as the call's result
      String call = body.substring(1).trim();
      // The '=' may stand apart from the '?', so "?= call p" and "? = call p" give the same CALL.
      if (call.startsWith("=")) {
        call = call.substring(1).trim();
      }
      // A '?' form that is not a call falls through to the unknown-escape error.
      if (call.toLowerCase().startsWith("call")) {
        return "CALL " + call.substring(4).trim();
      }
    } else if (keyword.equals("escape")) {
      return "ESCAPE " + rest;
    } else if (keyword.equals("limit")) {
      return "LIMIT " + rest;
    }
    throw new EngineException(101, "Unknown JDBC escape: {" + body + "}.");
  }
}
