/*
 * Runs bulk mutations end to end against a local AdminServer that both tests share: it starts once
 * before the class on a port it picks itself and stops after. The first test drives each step by
 * hand. It asks for a staged target with a raw GraphQL mutation, scrapes the target's URL and form
 * fields with regexes, uploads two JSONL lines through StagedUploadClient and passes the returned
 * path to BulkOperationRunner2. It then fetches the result URL that run gives and checks the
 * product through SQL. The second test shows that a path nobody uploaded fails at the start of the
 * operation.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyadmin.AdminServer;

/**
 * Bulk mutations against the Admin API stand-in: the JSONL variables go to a staged target, the
 * bulk operation runs the mutation once per line, is polled and gives the URL of its result.
 */
public class BulkRunnerTest {
    private static AdminServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed and the URLs use server.port() afterwards; "tok" is the token every URL
        // here gives as AccessToken.
        server = AdminServer.start(0, "tok", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String url() {
        // A BulkPollingInterval of 5 keeps each poll short; the tests strip the "jdbc:shopify:"
        // prefix to get the bare property string ConnectionSettings takes.
        return "jdbc:shopify:ShopURL=http://127.0.0.1:" + server.port() + "/;AuthScheme=AccessToken;AccessToken=tok;BulkPollingInterval=5;";
    }

    @Test
    public void stagedUploadBulkMutationCreatesTheRowsOfItsLines() throws Exception {
        OperationContext context = new ExecutionContextFactory().create();
        context.set("connection", new ConnectionSettings("test", url().substring("jdbc:shopify:".length())));
        // the staged target, as the StagedUploadsCreate procedure asks for it
        ApiRequest create = BulkApiUtils.createRequest(context);
        String answer = create.send("{\"query\":\"mutation { stagedUploadsCreate(input: [{resource: BULK_MUTATION_VARIABLES, filename: \\\"bulk_1_0\\\", "
            + "httpMethod: POST, mimeType: \\\"text/jsonl\\\"}]) { stagedTargets { url parameters { name value } } } }\"}").getText();
        // Collects the target's form fields in answer order into two parallel lists, so index i of
        // names belongs to index i of values when both are handed to upload.
        Matcher m = Pattern.compile("\"name\":\"([^\"]*)\",\"value\":\"([^\"]*)\"").matcher(answer);
        ArrayList<String> names = new ArrayList<String>(), values = new ArrayList<String>();
        while (m.find()) {
            names.add(m.group(1));
            values.add(m.group(2));
        }
        Matcher target = Pattern.compile("\"url\":\"([^\"]*)\"").matcher(answer);
        // On failure the assertion message shows the whole GraphQL answer.
        assertTrue(answer, target.find());
        // Two JSONL lines, each one variables object for $product; the file name matches the
        // filename asked for in the stagedUploadsCreate call, and upload returns the staged path
        // the runner needs.
        String path = new StagedUploadClient().upload(context, target.group(1), "{\"product\":{\"title\":\"Bulk A\"}}\n{\"product\":{\"title\":\"Bulk B\"}}\n",
            names.toArray(new String[0]), values.toArray(new String[0]), "bulk_1_0");
        String result = BulkOperationRunner2.ofStagedUpload("mutation call($product: ProductCreateInput!) { productCreate(product: $product) { product { id title } } }", path).run(context);

        ApiRequest get = BulkApiUtils.createRequest(context);
        get.setUrl(result);
        get.setMethod("GET");
        // trim drops the final newline, so the split gives exactly one entry per uploaded line.
        String[] lines = get.send(null).getText().trim().split("\n");
        assertEquals(2, lines.length);
        // The second result line carries __lineNumber 1, so result lines are numbered from zero in
        // upload order.
        assertTrue(lines[1], lines[1].contains("\"title\":\"Bulk B\"") && lines[1].contains("\"__lineNumber\":1"));
        try (java.sql.Connection c = DriverManager.getConnection(url());
             ResultSet rs = c.createStatement().executeQuery("SELECT Title FROM Products WHERE Title = 'Bulk A'")) {
            assertTrue(rs.next());
        }
    }

    @Test
    public void userErrorOfTheStartFailsAtOnce() throws Exception {
        OperationContext context = new ExecutionContextFactory().create();
        context.set("connection", new ConnectionSettings("test", url().substring("jdbc:shopify:".length())));
        try {
            // "tmp/none" was never uploaded, so run throws before anything is polled, with the
            // creation error quoted in the message.
            BulkOperationRunner2.ofStagedUpload("mutation { shopUpdate { id } }", "tmp/none").run(context);
            fail();
        } catch (ProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Error creating Shopify Bulk Operation: The staged upload path 'tmp/none' does not exist."));
        }
    }
}
