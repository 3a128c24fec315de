/*
 * Captures the help text that OptionHelpFormatter prints for the documented connection properties
 * and checks its heading, column alignment, wrapping and the omission of undocumented rows.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OptionHelpFormatterTest {

    @Test
    public void printsHelpForTheDocumentedProperties() throws Exception {
        OptionHelpFormatter formatter = new OptionHelpFormatter();
        // The newline is fixed so the expected lines do not depend on the platform.
        formatter.newLine = "\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // printHelp writes to System.out, so output is redirected here and restored in finally, so
        // a failure cannot leave standard output captured.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            formatter.printHelp("Connection properties:", new OptionGroup(ShopifyConnectionProperties14.instance));
        } finally {
            System.setOut(stdout);
        }
        // A limit of -1 keeps trailing empty strings, so lines[] lines up with what was printed.
        String[] lines = out.toString("UTF-8").split("\r?\n", -1);
        assertEquals("Connection properties:", lines[0]);
        // Descriptions start after the longest option column plus three spaces and wrap at 100.
        assertEquals("    --AccessToken <String>             Specifies the Admin API access token used to authenticate", lines[1]);
        // The continuation is indented by 39 spaces: 4, the 22-character option text, and padding,
        // matching where the description starts.
        assertEquals("                                       requests from a custom app to your Shopify store.", lines[2]);
        assertTrue(lines[3].startsWith("    --AuthScheme <String>  "));
        // Undocumented rows are left out.
        assertFalse(out.toString("UTF-8").contains("--UID "));
    }
}
