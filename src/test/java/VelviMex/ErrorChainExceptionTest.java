/*
 * Tests ErrorChainException as a chain of ErrorInfo2 entries, created with one entry and extended
 * by append. It covers the code the chain reports, its message, and its formatted listing. A
 * second test checks that wrap and ExceptionFactory.wrap turn a cause into category details:
 * Timeout, or Server with the server's state, code and detail. It also checks that wrapping an
 * existing chain appends to it instead of making a new exception.
 */
package VelviMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class ErrorChainExceptionTest {

    private static ErrorInfo2 error(int code, int specificCode, String message) {
        // Each entry has a general code, a specific code and a message; the tests use 0 as the
        // specific code when none applies.
        return new ErrorInfo2.ErrorMessageBuilder().code(code).specificCode(specificCode).message(message).build();
    }

    @Test
    public void errorCodeIsNewestNonZeroSpecificCodeElseLastCode() {
        ErrorChainException e = new ErrorChainException(error(1, 0, "first"));
        ErrorChainException.append(e, error(2, 7, "second"));
        ErrorChainException.append(e, error(3, 0, "third"));
        // The entries have specific codes 0, 7 and 0, so the newest non-zero one, 7, is reported
        // instead of the last general code, 3.
        assertEquals(7, e.getErrorCode());
        // The message is that of the newest error, and the full format lists newest first.
        assertEquals("third", e.getMessage());
        assertEquals("[CORE 3] third\r\n[CORE 2] second\r\n[CORE 1] first", e.format(false));

        ErrorChainException plain = new ErrorChainException(error(4, 0, "a"));
        ErrorChainException.append(plain, error(5, 0, "b"));
        // With every specific code 0, the code falls back to the newest general code, 5.
        assertEquals(5, plain.getErrorCode());
    }

    @Test
    public void wrapSetsDetailsFromTheCauseOrAppendsToAChain() {
        ErrorChainException timeout = ExceptionFactory.wrap(new TimeoutError("slow"), new ErrorInfo2("timed out"));
        assertTrue(timeout.getDetails() instanceof ErrorCategory.Timeout);
        assertTrue(ExceptionFactory.isTimeoutError(timeout));
        assertFalse(ExceptionFactory.isNetworkError(timeout));

        ErrorChainException server = ErrorChainException.wrap(new ServerError("08S01", 503, "down"), new ErrorInfo2("failed"));
        ErrorCategory.Server details = (ErrorCategory.Server) server.getDetails();
        assertEquals("08S01", details.serverState);
        assertEquals(503, details.serverCode);
        assertEquals("down", details.serverDetail);

        // A cause of a kind with no category, here IllegalStateException, leaves the details null.
        assertNull(ErrorChainException.wrap(new IllegalStateException("x"), new ErrorInfo2("y")).getDetails());

        // A chain is not wrapped again: the info is added to it.
        ErrorChainException again = ErrorChainException.wrap(server, new ErrorInfo2("retry failed"));
        assertSame(server, again);
        assertEquals("retry failed", again.getMessage());
        assertTrue(again.getDetails() instanceof ErrorCategory.Server);
    }
}
