/*
 * MIN aggregate item whose evaluate returns the first argument, or null when there are no
 * arguments.
 */
package VelviMex;

class MinFunction extends NamedFlagItem {
  public MinFunction(boolean isDistinct) {
    super("MIN", -99, isDistinct);
  }

  @Override
  public Object evaluate(QueryContext context, Object[] args) throws Exception {
    if(args != null && args.length > 0) {
      return args[0];
    }

    return null;
  }
}
