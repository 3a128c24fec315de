package VelviMex;

/**
 * What an inline aggregate with no elements ("[]", "{}") loads as: no rows (EMPTY_AGGREGATE) or
 * one row with no values (EMPTY_ROW).
 */
enum AggregateMode
{
  /**
   * EMPTY_ROW still yields one row, so the row counts of the two modes differ by one.
   */
  EMPTY_AGGREGATE, EMPTY_ROW
}
