/*
 * Reads a catalog name and, when the next token is "@", skips it and reads a schema pattern. The
 * getters reflect only the last parse call: the catalog is null before parse, and the pattern
 * stays "%" when no "@" follows.
 */
package VelviMex;

/**
 * Parses a catalog name and an optional schema pattern following '@'.
 *
 */
final class PatternParser
{
  private String catalog;
  private String schemaPattern;

  private final Token tokenizer;

  public PatternParser(Token tokenizer)
  {
    this.schemaPattern = "%";
    this.tokenizer = tokenizer;
  }

  public String getCatalog()
  {
    return catalog;
  }

  public String getSchemaPattern()
  {
    return schemaPattern;
  }

  public void parse() throws Exception
  {
    catalog = tokenizer.next().text;
    // peek leaves the token in place, so a token other than "@" remains for the tokenizer's next
    // reader.
    if (tokenizer.peek().is("@"))
    {
      tokenizer.next();
      schemaPattern = tokenizer.next().text;
    }
  }
}
