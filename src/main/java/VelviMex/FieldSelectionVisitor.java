/*
 * Walks a value tree and collects each row's values into an array node, but only when the first
 * non-empty value has a list, record, text or structured type. That choice is made once and holds
 * for every later row.
 */
package VelviMex;

public class FieldSelectionVisitor extends ValueTreeVisitor
{
    private boolean matched;
    private boolean firstRow;
    
    public FieldSelectionVisitor(final NodeSource nodeSource, final ColumnDefinition2 columnDefinition2, final ConnectionContext connectionContext) {
        super(nodeSource, columnDefinition2, connectionContext);
        this.matched = false;
        this.firstRow = true;
    }
    
    /**
     * An index past the end yields a new empty ListNode instead of failing.
     */
    @Override
    protected ArrayNode selectChild(final NodeList nodeList, final int n, final boolean flag) {
        return (ArrayNode)((nodeList.size() <= n) ? new ListNode() : nodeList.getNode(n));
    }
    
    @Override
    protected ValueNode visitRow(final ArrayNode arrayNode, final ValueNode valueNode) throws Exception {
        // The type of the first non-empty value decides whether values are collected.
        if (this.firstRow && !valueNode.isEmpty()) {
            final int typeCode = valueNode.getTypeCode();
            this.matched = (typeCode == ValueTypes.Kind.LIST.code() || typeCode == ValueTypes.Kind.RECORD.code() || typeCode == ValueTypes.Kind.TEXT.code() || ValueTypes.Kind.isStructured(typeCode));
            this.firstRow = false;
        }
        // Empty values that arrive before the first non-empty one are dropped, since matched
        // starts false.
        if (this.matched) {
            arrayNode.add(valueNode);
        }
        return arrayNode;
    }
    
    @Override
    protected ValueNode finishRow(final ArrayNode arrayNode) throws Exception {
        // Only a non-empty result is bound to the definition and target; both branches return the
        // same node.
        if (arrayNode != null && !arrayNode.isEmpty()) {
            ((ListNode)arrayNode).bind(this.getDefinition(), this.getTarget());
            return arrayNode;
        }
        return arrayNode;
    }
}
