package VelviMex;

/**
 * The analysis of one query block; its users only pass it along.
 */
public class QueryAnalyzer
{
}
