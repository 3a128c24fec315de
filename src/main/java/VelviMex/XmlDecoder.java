/*
 * Replaces each reference from '&' to the next ';' with its character, then appends the decoded
 * text to out. Names other than the five predefined entities and numeric references are copied
 * unchanged.
 */
package VelviMex;

/**
 * Decodes XML-escaped text (the five predefined entities and character references).
 */
class XmlDecoder
{
  public void decode(String text, Counter out)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // An '&' with no later ';' is copied as a plain character.
      int end = c == '&' ? text.indexOf(';', i) : -1;
      if (end < 0)
      {
        sb.append(c);
        continue;
      }
      String entity = text.substring(i + 1, end);
      switch (entity)
      {
        case "amp": sb.append('&'); break;
        case "lt": sb.append('<'); break;
        case "gt": sb.append('>'); break;
        case "quot": sb.append('"'); break;
        case "apos": sb.append('\''); break;
        default:
          // "#x41" is read as hex 65 and "#65" as decimal, and both give 'A'.
          if (entity.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
          else if (entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
          else sb.append(text, i, end + 1);
      }
      // Resumes after the ';'.
      i = end;
    }
    out.append(sb.toString());
  }
}
