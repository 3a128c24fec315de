package VelviMex;

/**
 * How a GraphQL path pages: by cursor (after/pageInfo), by offset, or not known.
 */
enum PaginationType
{
   /**
    * UNKNOWN covers a path whose paging style was not found.
    */
   CURSOR, OFFSET, UNKNOWN
}
