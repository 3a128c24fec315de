/*
 * Builds the command for a table node from its single key expression set and a value source. It
 * first tries a parameterized lookup, and otherwise forms SQL text from the formatted expressions
 * followed by the value SQL. Without usable SQL it clears the keys and uses FALSE. When keys are
 * to be returned and exactly one key column set exists, it attaches key columns, key values and a
 * key lookup.
 */
package VelviMex;

import java.util.List;

class ExecutionHandler extends DmlHandler {

    ExecutionHandler(SqlParser parser, QuerySpec spec, StatementInfo info, ConnectionContext context, boolean batchMode, boolean keepKeys) {
        super(parser, spec, info, context, batchMode, keepKeys);
    }

    @Override
    protected boolean accepts(SqlNode node, boolean update) {
        // Updates are rejected with an UNSUPPORTED warning when the options are disabled;
        // everything else is accepted.
        if (update && options.isDisabled()) {
            builder.addWarning(WarningKind.UNSUPPORTED);
            return false;
        }
        return true;
    }

    @Override
    protected CommandResult buildCommand(SqlNode node, SqlNode valueNode, boolean useValues, boolean batch) throws Exception {
        KeyInfo keyInfo= options.getKeyInfo();
        TableNode tableNode = (TableNode)node;
        String sql = null;
        KeyLookup keyLookup = null;

        List expressions = tableNode.getExpressions(keyInfo, false);
        // Only a single expression set is handled; none or several leave sql null, which leads to
        // FALSE below.
        if (expressions == null || expressions.size() != 1){
            sql = null;
        }
        else {
            if (options.usesParameters()){
                ((ValueSource)valueNode).beginRead();
                try{
                    List values = ((ValueSource)valueNode).getValueList(useValues);
                    CommandResult result = builder.buildLookup(table, new Scope(Scope.Kind.Ultimate, -1), (Expression[])expressions.get(0), null, values, null, batch, getTarget(), parameters);
                    // A non-null lookup ends the build, with endRead still run by the finally
                    // block; a null lookup falls back to SQL text.
                    if (result != null) return result;
                }
                finally{
                    ((ValueSource)valueNode).endRead();
                }
                // Once the lookup path has read the values, the SQL text and key values are
                // requested with useValues false.
                useValues = false;
            }
            sql = ((ValueSource)valueNode).getValueSql(useValues);

            if (sql != null) {
                StringBuilder text = new StringBuilder();
                // Example: formatted expressions "(a, b)" and value SQL "IN (...)" give "(a, b) IN
                // (...)".
                text.append(SqlFormatter.getInstance().format(new ExpressionList((Expression[])expressions.get(0))));
                text.append(" ").append(sql);
                sql = text.toString();
            }
        }

        if (sql == null){
            this.clearKeys();
            // Keys are cleared before the FALSE text is used, so no key columns or key lookup
            // accompany this command.
            sql = "FALSE";
        }
        else{
            if (returnKeys){
                List keys = tableNode.getKeyColumns(keyInfo, false);
                // Keys are attached only for exactly one key column set; otherwise keyLookup stays
                // null.
                if (keys != null && keys.size() == 1){
                    setKeyColumns((KeyColumn[])keys.get(0));
                    setKeyValues(((ValueSource)valueNode).getKeyValues(useValues));
                    keyLookup = builder.buildKeyLookup(table, keyColumns, parameters, getKeyNames(), getKeyValues());
                }
            }
        }
        return new CommandResult(batch, sql, getTarget(), keyLookup, parameters);
    }
}
