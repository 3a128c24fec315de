/*
 * Evaluates JSON functions while keeping one parsed JSON document per source column and row. When
 * the first argument refers to a column, that row's JSON text is loaded into a parser kept in the
 * session state store, and the parser, not the text, is returned as the argument value. The state
 * is keyed by table and column only. Calls on the same column in the same session therefore share
 * one parser and reparse only when the row number changes.
 */
package VelviMex;

import java.util.Hashtable;

class JsonFunction extends ScalarFunctionBase {
    public static final String[] functionNames = {"JSON_EXTRACT", "JSON_COUNT", "JSON_SUM", "JSON_MIN", "JSON_MAX"};

    public JsonFunction(FunctionCall functionCall, String name, QueryExecutor queryExecutor, ArgumentList2 argumentList2, AbstractSessionContext sessionContext) {
        super(functionCall, queryExecutor, name, argumentList2, sessionContext);
    }

    // The JSON of the first argument is parsed once per row and the parser is reused
    @Override
    protected Object evaluateArgument(int index, Row row, Value value, boolean flag) throws Exception {
        // Other arguments, and a first argument that is not a column reference, take the ordinary
        // path.
        if (index != 0 || !(value instanceof ValueRef)) {
            return super.evaluateArgument(index, row, value, flag);
        }
        CachedJsonState state = getState((ValueRef) value);
        int rowNumber = row.getRowNumber();
        if (!state.matchesKey(rowNumber)) {
            String str = (String) super.evaluateArgument(index, row, value, flag);
            // Empty JSON yields null and leaves the state untouched, so the same row is read again
            // on a later call.
            if (JsonStrings.isEmpty(str)) {
                return null;
            }
            state.initialize(rowNumber, str);
        }
        return state.parser;
    }

    private CachedJsonState getState(ValueRef valueRef) throws Exception {
        Hashtable stateStore = getSession().getStateStore();
        String key = buildStateKey(valueRef);
        CachedJsonState state;
        if (stateStore.containsKey(key)) {
            state = (CachedJsonState) stateStore.get(key);
        } else {
            state = new CachedJsonState();
            stateStore.put(key, state);
        }
        return state;
    }

    private static String buildStateKey(ValueRef valueRef) throws Exception {
        ColumnReference columnReference = new ColumnReference(valueRef.getTableName(), valueRef.getColumnName());
        ClauseList itemList = new ClauseList<>();
        itemList.add(columnReference);
        String serialized = Serializer2.getInstance().serializeList(itemList);
        return "JSONCoreFunc:QueryContextStateStoreKey:" + serialized;
    }

    class CachedJsonState {
        public JsonDocumentParser parser;
        /**
         * -1 marks that no row has been loaded yet.
         */
        private int stateKey = -1;

        CachedJsonState() {
        }

        public void initialize(int key, String str) {
            if (this.parser == null) {
                this.parser = new JsonDocumentParser(null);
            } else {
                this.parser.reset();
            }
            this.parser.setEnabled(true);
            this.parser.config("CacheContent=False");
            this.parser.config("FireEventsOnBrackets=True");
            this.parser.config("StringProcessingOptions=1");
            this.parser.setInput(str);
            this.stateKey = key;
        }

        public boolean matchesKey(int key) {
            return this.stateKey == key;
        }
    }
}
