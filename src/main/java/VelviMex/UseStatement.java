/*
 * Parses a USE clause: after the USE keyword and whatever UseParser consumes, the next token's
 * value becomes the database name, which copyFrom carries into clones.
 */
package VelviMex;

/** Use Clause */
class UseStatement extends Node {
  private String databaseName;

  public UseStatement(Token s, ParseContext c) throws Exception {
    super(c);

    s.expect("USE");

    UseParser.parse(this, s);

    databaseName = s.nextToken().value;
  }

  /**
   * Used only by clone, which fills the fields through copyFrom.
   */
  private UseStatement() {
    super(null);
  }

  public String getDatabaseName() {
    return databaseName;
  }

  @Override
  public void accept(Visitor v) throws Exception {}

  @Override
  public Object clone() {
    UseStatement copy = new UseStatement();

    copy.copyFrom(this);

    return copy;
  }

  @Override
  protected void copyFrom(Node src) {
    super.copyFrom(src);

    databaseName = ((UseStatement) src).databaseName;
  }
}
