package VelviMex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A node of the 'other:oneOfGroups' table info. A group's children are its branches (of which a
 * query may use only one); a branch holds quoted column names (items) and nested groups.
 * OneOfGroupsParser fills children/columns, BaseQueryBuilder reads them as branches/items.
 */
class OneOfGroup {
    public final ArrayList<OneOfGroup> children = new ArrayList<OneOfGroup>();
    /**
     * branches and children are the same list object, as are items and columns. Filling one fills
     * the other.
     */
    public final ArrayList<OneOfGroup> branches = children;
    public final ArrayList<String> columns = new ArrayList<String>();
    public final ArrayList<String> items = columns;
    public boolean nested;

    /**
     * Maps the lower-cased column names of this branch, including those of its nested groups, to
     * the branch index.
     */
    public void indexItems(HashMap<String, Integer> index, int branchIndex) {
        for (String column : columns) {
            index.put(StringUtils.toLower(column), branchIndex);
        }
        for (OneOfGroup child : children) {
            child.indexItems(index, branchIndex);
        }
    }
}
