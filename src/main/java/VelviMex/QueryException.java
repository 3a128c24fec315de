/*
 * Package-private EngineException subtype whose constructors forward an int and a String, and
 * optionally a cause, to the superclass.
 */
package VelviMex;

class QueryException extends EngineException {
    QueryException(int i, String str) {
        super(i, str);
    }

    QueryException(Throwable cause, int i, String str) {
        super(cause, i, str);
    }
}
