/*
 * Decides which parts of a query can be pushed down to the data source, adding bulk-query rules on
 * top of the base pushdown checks. createBuilder stores a BulkAwareQuery in the inherited builder
 * field. isExpressionSupported, supportsLimit and isOrderSupported cast builder back to that type,
 * so createBuilder must run before them. Joins are never pushed down, and problems found during
 * the checks are parked in pendingError rather than thrown. reduceFilters keeps a single key
 * filter before the base reduction runs.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BulkQueryOptimizer
  extends AbstractPushdownSelect
{
  @Override
  public BaseQueryBuilder createBuilder(QueryContext2 context)
    throws ProtocolException
  {
    builder = new BulkAwareQuery(context);
    return builder;
  }
  
  @Override
  protected Outcome checkSelect(ExpressionNode columns)
  {
    // Any join makes the whole select unsupported: each join clause is marked and coverage None is
    // returned without the base check.
    if (columns.hasJoins())
    {
      for (JoinClause clause : columns.getJoins()) {
        markUnsupported(clause, ClauseKind.Join);
      }
      PushdownResult result = new PushdownResult(Coverage.None);
      result.setState(queryState);
      return result;
    }
    PushdownResult result = (PushdownResult)super.checkSelect(columns);
    if (builder != null)
    {
      BulkAwareQuery q = (BulkAwareQuery)builder;
      
      FilterCompiler query = q.getConnection();
      // A BulkQueryFilter connection's own error is copied into pendingError as is, null included.
      if ((query instanceof BulkQueryFilter))
      {
        BulkQueryFilter filter = (BulkQueryFilter)query;
        pendingError = filter.getError();
      }
      else if ((q.getCountQuery() != null) && (result.getCoverage() != Coverage.Complete))
      {
        // Otherwise, a count query whose coverage is less than Complete records a pushdown error.
        pendingError = PushdownErrors.create(true);
      }
    }
    return result;
  }
  
  @Override
  protected boolean isExpressionSupported(Expression2 expr, QueryVisitor query)
  {
    // Identity check: the builder's own count expression is accepted without the base rules.
    if (expr == ((BulkAwareQuery)builder).getCountQuery()) {
      return true;
    }
    return super.isExpressionSupported(expr, query);
  }
  
  @Override
  protected boolean supportsLimit(Expression query)
  {
    try
    {
      // The limit is only considered here for connections without UseBulkApi; otherwise, or after
      // an exception, the base decision applies.
      if (!((DataConnection)connection)
        .getBoolean("UseBulkApi", false))
      {
        BulkAwareQuery awareQuery = (BulkAwareQuery)builder;
        SelectFields columns = awareQuery.getSelectFields();
        boolean asBulk = awareQuery.parsePaths();
        boolean isEdgeSelection = awareQuery.isEdgeSelection();
        // Example: page size limit 250 with LIMIT 100 on a non-bulk path returns true; LIMIT 500
        // falls through to the base check.
        if (
          ((!asBulk) || (isEdgeSelection) || (StringUtils.contains(ShopifyTableGenerator.productMediaTables, columns.getTableName()))) && 
          (builder.getPageSizeLimit() >= query.getValue().toInt(-1))) {
          return true;
        }
      }
    }
    catch (Exception e)
    {
      // The exception is kept for later rather than thrown, and the base check still decides.
      pendingError = e;
    }
    return super.supportsLimit(query);
  }
  
  @Override
  protected Outcome checkUpdate(UpdateQuery expr)
  {
    Outcome outcome = super.checkUpdate(expr);
    // An update of FulfillmentTrackingInfo that is otherwise unsupported is fully pushed down when
    // its whole condition is a single FulfillmentId = value key; any other condition shape keeps
    // the base outcome.
    if ((outcome.getCoverage() == Coverage.None) && 
      (StringUtils.equalsIgnoreCase(expr.getTableName(), "FulfillmentTrackingInfo")) && 
      ((expr.getCondition() instanceof ArgumentKey)) && 
      (StringUtils.equalsIgnoreCase(((ArgumentKey)expr.getCondition()).getColumnName(), "FulfillmentId")) && 
      (((ArgumentKey)expr.getCondition()).getOperator() == Operator.EQUAL)) {
      return new PushdownResult(Coverage.Complete);
    }
    return outcome;
  }
  
  @Override
  protected boolean isOrderSupported(OrderItem expr, QueryVisitor query)
  {
    // When initColumns returns true, no order item is pushed down.
    if (((BulkAwareQuery)builder).initColumns()) {
      return false;
    }
    return super.isOrderSupported(expr, query);
  }
  
  @Override
  protected void reduceFilters(ExpressionNode catalog)
  {
    Hashtable filterParts = getFilterParts();
    if ((filterParts != null) && (filterParts.size() > 0))
    {
      // Only one key filter is kept; a mirror or original column replaces a plain one
      ArrayList<ArgumentKey> removed = new ArrayList();
      ColumnDefinition2 selectCol = null;
      ArgumentKey selectKey = null;
      for (Enumeration e = StringUtils.keys(filterParts); e.hasMoreElements();)
      {
        Object eKey = e.nextElement();
        if ((eKey instanceof ArgumentKey))
        {
          ArgumentKey key = (ArgumentKey)eKey;
          Marker marker = (Marker)filterParts.get(key);
          // Inactive markers are skipped and never removed.
          if (marker.isActive())
          {
            String columnName = key.getColumnName();
            try
            {
              ColumnDefinition2 col = Names.findColumn(columnName, builder.getColumns());
              if (selectCol == null)
              {
                selectCol = col;
                selectKey = key;
              }
              else
              {
                boolean currMirror = StringUtils.toBoolean(selectCol.getProperty("other:mirror"), false);
                boolean newMirror = StringUtils.toBoolean(col.getProperty("other:mirror"), false);
                boolean isOriginal = col.isOriginal();
                // Example: active keys A (plain), B (mirror), C (plain) in that order; A is chosen
                // first, B replaces it and A is removed, then C is removed because B is a mirror,
                // so only B survives.
                if ((!currMirror) && ((newMirror) || (isOriginal)))
                {
                  removed.add(selectKey);
                  selectCol = col;
                  selectKey = key;
                }
                else
                {
                  removed.add(key);
                }
              }
            }
            catch (Exception e1)
            {
              // A failed column lookup is reported, and that key is neither chosen nor removed.
              ErrorFactory2.report(connection, e1);
            }
          }
        }
      }
      // Removal waits until the enumeration is finished so the table is not changed while it is
      // walked.
      for (ArgumentKey key : removed) {
        filterParts.remove(key);
      }
    }
    // The base reduction runs in every case, including when there are no filter parts.
    super.reduceFilters(catalog);
  }
}
