package VelviMex;

/**
 * The SQL capabilities of the Shopify connector beyond the standard criteria: none; the class is
 * named in the connector settings for the engine to create.
 */
public class CustomCapabilities
{
}
