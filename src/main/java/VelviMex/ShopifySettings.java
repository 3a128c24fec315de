package VelviMex;

/**
 * The connection under the name the Shopify builders cast it to; {@link ConnectionSettings}
 * implements it.
 */
public interface ShopifySettings extends DataConnection
{
}
