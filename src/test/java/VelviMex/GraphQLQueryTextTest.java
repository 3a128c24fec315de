/*
 * Builds GraphQL query text with GraphQLQueryBuilder from slash-separated field paths, arguments,
 * fragment spreads and fragments, and checks how the text is laid out. It then posts the text to a
 * local AdminServer to confirm the server runs it and returns the expected data. The server is
 * started once per class on a free port with token tok. post wraps the query and its variables in
 * a JSON body.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/**
 * The query text GraphQLQueryBuilder writes from the paths and arguments the query builders add,
 * sent to the Admin API stand-in.
 */
public class GraphQLQueryTextTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port, read back through port(); the token must match the
        // X-Shopify-Access-Token header that post sends.
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String post(String query, String variables) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.port() + "/admin/api/2026-01/graphql.json");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Shopify-Access-Token", "tok");
        // The query is escaped by hand for a JSON string literal. Backslashes are doubled first,
        // so the backslashes added later for quotes and line breaks are not doubled again; the
        // CRLF line ends the builder writes become \r\n escapes.
        String quoted = query.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
        // variables is inserted as raw JSON, so callers pass an object literal such as {}.
        String body = "{\"query\":\"" + quoted + "\",\"variables\":" + variables + "}";
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pageQueryWithVariablesSearchAndSortRunsOnTheServer() throws Exception {
        GraphQLQueryBuilder query = new GraphQLQueryBuilder();
        // as BaseQueryBuilder.addColumn/addVariableArgument and QueryBuilder.addPaginationPath add them
        query.query("products/edges/node/Id:id");
        query.query("products/edges/node/Title:title");
        query.addPath("products/edges/cursor");
        query.addPath("products/pageInfo/hasNextPage");
        // An argument on path / declares an operation variable with its type; the same name used
        // as an argument on products then refers to that variable.
        query.addArgument("/", "$first", "Int");
        query.addArgument("products", "first", "$first");
        query.addArgument("/", "$query", "String");
        query.addArgument("products", "query", "$query");
        query.addArgument("products", "sortKey", "TITLE");
        query.addArgument("products", "reverse", "true");
        query.setOperationName("Page");
        String text = query.build(true);
        // The expected start shows variables and arguments in the order they were added, separated
        // by ", ", with CRLF line ends.
        assertTrue(text, text.startsWith("query Page($first:Int, $query:String) {\r\n"
                + "products(first:$first, query:$query, sortKey:TITLE, reverse:true) {\r\n"));

        // first:1 limits the page to one product, and the query string filters by vendor.
        String answer = post(text, "{\"first\":1,\"query\":\"vendor:Acme\"}");
        assertTrue(answer, !answer.contains("\"errors\""));
        // Acme has two products; reverse title order puts "Wool Sweater" first, and one more page follows
        assertTrue(answer, answer.contains("\"Title\":\"Wool Sweater\""));
        assertTrue(answer, !answer.contains("Cotton"));
        assertTrue(answer, answer.contains("\"hasNextPage\":true"));
    }

    @Test
    public void fragmentSpreadIsWrittenBesideTheFieldsAndTheFragmentAfterTheTree() throws Exception {
        GraphQLQueryBuilder query = new GraphQLQueryBuilder();
        query.query("products/edges/node/id");
        query.addFragmentSpread("products/edges/node/ProductBits");
        // The fragment text holds literal backslash-n sequences, which build writes as CRLF line
        // ends, as the expected ending shows.
        query.addFragment("ProductBits", "fragment ProductBits on Product {\\n handle\\n}");
        query.addArgument("products", "first", "4");
        String text = query.build(false);
        assertTrue(text, text.contains("node {\r\n...ProductBits\r\n}\r\n"));
        assertTrue(text, text.endsWith("}\r\nfragment ProductBits on Product {\r\n handle\r\n}\r\n"));

        String answer = post(text, "{}");
        assertTrue(answer, !answer.contains("\"errors\""));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the count of handle keys: one per product for first:4.
        assertEquals(4, answer.split("\"handle\"", -1).length - 1);
    }
}
