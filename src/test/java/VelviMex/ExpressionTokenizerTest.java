/*
 * Checks ExpressionTokenizer. A double equals sign and a quoted string each come out as one token.
 * A lone equals sign makes nextToken throw ExpressionException with a message and a position.
 */
package VelviMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExpressionTokenizerTest {

    @Test
    public void equalsSignNeedsAKnownSuffix() throws Exception {
        ExpressionTokenizer t = new ExpressionTokenizer("a == 'x y'", 1);
        assertEquals("a", t.nextToken());
        assertEquals("==", t.nextToken());
        // The quotes are stripped, and the space inside them stays part of the one token.
        assertEquals("x y", t.nextToken());
        assertFalse(t.hasMore());

        ExpressionTokenizer bad = new ExpressionTokenizer("a = b", 0);
        assertEquals("a", bad.nextToken());
        try {
            bad.nextToken();
            fail("a lone '=' is not an operator");
        } catch (ExpressionException e) {
            assertEquals("Unknown operator.", e.getMessage());
            assertEquals(3, e.getPosition()); // 1-based column of the "="
        }
    }
}
