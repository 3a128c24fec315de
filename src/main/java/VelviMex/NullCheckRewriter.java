/*
 * Rebinds column references that carry no table name: matches accepts only those, and rewrite
 * builds an equivalent ColumnRef bound to the stored QuerySpec, keeping any alias. setContext
 * returns this so it can be chained, and it must run before rewrite, or the builder receives a
 * null context.
 */
package VelviMex;

final class NullCheckRewriter
    implements NodeMatcher
  {
    private QuerySpec rewriteContext;

    public NodeMatcher setContext(QuerySpec context)
    {
      this.rewriteContext = context;
      return this; }

    @Override
    public boolean matches(Expression e, Expression cnd) {
      return (e instanceof ColumnRef) && (((ColumnRef)e).getTable() == null);
    }

    @Override
    public Expression rewrite(Expression e, Expression cnd)
    {
      ColumnRef c = (ColumnRef)e;
      if (c.hasAlias())
        return new ColumnRefBuilder().column(c).context(this.rewriteContext).alias(c.getAlias()).build();
      return new ColumnRefBuilder().column(c).context(this.rewriteContext).build();
    }
  }
