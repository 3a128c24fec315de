/*
 * Lists the kinds of clause a SQL statement may hold, plus NONE.
 */
package VelviMex;

public enum ClauseType {
  NONE,
  COLUMNS,
  TABLE,
  CRITERIA,
  GROUPBY,
  WITH,
  HAVING,
  ORDERBY,
  NESTED_QUERY,
  OFFSET,
  LIMIT,
  VALUES
}
