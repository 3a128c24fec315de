package shopifyadmin;

/**
 * Stand-in for Shopify's Admin API (test use only): starts it from the command line.
 * Usage: Main PORT ACCESS_TOKEN [seed.json]
 */
public final class Main
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("Usage: shopifyadmin.Main PORT ACCESS_TOKEN [seed.json]");
            System.exit(2);
        }
        AdminServer server = AdminServer.start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        System.out.println("Shopify Admin API stand-in on http://127.0.0.1:" + server.port() + "/ (ShopURL), access token " + args[1]);
        Thread.currentThread().join();
    }
}
