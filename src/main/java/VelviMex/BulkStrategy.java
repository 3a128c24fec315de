package VelviMex;

/**
 * How a batch of changes is sent: one request per row (NONE), through Shopify's bulk operations
 * (API), aggregated into batched mutations (AGGREGATE), or both (COMBINED).
 */
public enum BulkStrategy
{
	/**
	 * COMBINED counts as bulk in BulkContext.isBulkMode, like API.
	 */
	NONE, API, AGGREGATE, COMBINED
}
