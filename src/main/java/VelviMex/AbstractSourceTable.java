/*
 * Table node tied to a Condition: the constructor attaches the condition and keeps it as the owner
 * returned by getOwner, and each column descriptor it creates is named after the node.
 */
package VelviMex;

public abstract class AbstractSourceTable extends TableNode implements SqlNode, ConditionHolder {

    Condition owner;

    public AbstractSourceTable(final String name, final SqlNode parent, final Condition condition) {
        super(name, parent);
        attach(condition);
        owner = condition;
    }
    
    @Override
    protected ColumnInfo createColumnInfo(final int index, final int position) {
        String s = getName();
        
        // A null name becomes the empty string in the column info.
        if (null == s) {
            s = "";
        }
        
        return new ColumnInfo(index, "", "", s, s, getDataType(), getTypeName(), 16, 0, 1, 0, 0, false, false, false, true, true, false, false, null, null, null);
    }

    @Override
    public Condition getOwner() {
        return owner;
    }
}
