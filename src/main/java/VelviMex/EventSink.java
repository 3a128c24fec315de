/*
 * Declares the calls a sink receives: defining variables and aliases, setting plain or typed
 * values, registering functions and entries, entering and exiting numbered scopes, jumping or
 * skipping to labels, renaming symbols, then getResult and finish. setListener, reset,
 * addFunction, addEntry, getResult and finish declare no checked exceptions; every other method
 * may throw Exception.
 */
package VelviMex;

public interface EventSink {

    public void setListener(SinkListener listener);

    public void flush() throws Exception;

    public void reset();

    public void defineVariable(String name, String type, String value) throws Exception;

    public void defineAlias(String name, String value) throws Exception;

    public void setVariable(String variable, Object value) throws Exception;

    public void setTypedValue(String variable, String value, int type) throws Exception;

    public void addFunction(String function, ConnectionFactory factory);

    public void addEntry(int type, String key, String value, String topic);

    public void enterScope(int scope) throws Exception;

    public void exitScope(int scope) throws Exception;

    public void jumpTo(int label) throws Exception;

    public void skipTo(int label) throws Exception;

    public void setEnabled(boolean enabled) throws Exception;

    public void visit(Logger2 script) throws Exception;

    public void renameSymbol(String stream, String key) throws Exception;

    public SinkResult getResult();

    public void finish();

}
