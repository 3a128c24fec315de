package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** The write path's own rules: mutation arguments from the table model, and stored-procedure status rows. */
public class ShopifySourceTest {

    /** A configured mutation argument takes the columns mapped under it; list arguments take none. */
    @Test
    public void resolvesTheColumnsOfTheConfiguredMutationArguments() throws Exception {
        ConnectionSettings settings = new ConnectionSettings("test", "ShopURL=http://127.0.0.1:1/;AccessToken=x");
        FieldCollector columns = Names.getFieldCollector(settings, "Collections");
        String[] names = GraphQlArguments.resolveArgumentPaths("input:CollectionInput!", MutationType.UPDATE, columns);
        Arrays.sort(names);
        assertEquals("[DescriptionHtml, Handle, Id, SortOrder, Title]", Arrays.toString(names));
        assertEquals(0, GraphQlArguments.resolveArgumentPaths("input:[CollectionInput!]!", MutationType.UPDATE, columns).length);
    }

    private static ArgumentDescriptor output(String name) {
        return new ArgumentDescriptor(0, "varchar", null, null, "P", name, 4, 12, 0, 0, 0, true, false, null, null, null);
    }

    /** A row with an output value is written with Success=true; an error is written as Success=false with its message. */
    @Test
    public void writesStatusRowsForProcedureResults() throws Exception {
        ArgumentList arguments = new ArgumentList();
        arguments.add(output("JobId"));
        arguments.add(output("Success"));
        arguments.add(output("Details"));
        StatusResponseHandler handler = new StatusResponseHandler(arguments);
        OperationContext context = new OperationContext();
        handler.handle(context);
        assertEquals(0, context.getResults().size());
        context.setField("JobId", "gid://shopify/Job/1");
        handler.handle(context);
        handler.handleError(context, new OperationException("test", "The job failed."));
        assertEquals(2, context.getResults().size());
        assertEquals("true", context.getResults().get(0).get("Success"));
        assertEquals("gid://shopify/Job/1", context.getResults().get(0).get("JobId"));
        assertEquals("false", context.getResults().get(1).get("Success"));
        assertEquals("The job failed.", context.getResults().get(1).get("Details"));
    }

    /** Two inventory mutations in one context (two batches of a statement) send keys of their own. */
    @Test
    public void eachRequestSendsIdempotencyKeysOfItsOwn() throws Exception {
        OperationContext context = new OperationContext();
        String[] sent = new String[2];
        for (int i = 0; i < 2; i++) {
            ShopifyBulkMutation mutation = new ShopifyBulkMutation() {
                @Override
                protected boolean usesIdempotencyKeys() {
                    return true;
                }
            };
            mutation.argumentList = new ArgumentList();
            mutation.rootName = "inventorySetQuantities";
            mutation.declareQueries(context, new ArrayList<String>(), new Hashtable<String, String>());
            sent[i] = mutation.jsonWriter.toString();
        }
        assertTrue(sent[0], sent[0].contains("\"idempotencyKey\""));
        assertNotEquals(sent[0], sent[1]);
    }
}
