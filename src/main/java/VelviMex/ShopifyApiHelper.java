package VelviMex;

/**
 * The Shopify request helpers under the name some callers use; see {@link BulkApiUtils}.
 */
public class ShopifyApiHelper extends BulkApiUtils
{
}
