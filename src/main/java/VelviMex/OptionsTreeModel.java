/*
 * Holds options as a three-level tree, a root with groups and groups with items, and shows it
 * through Swing's TreeModel. A second, flat view numbers rows in insertion order: each group,
 * followed by the items of that group if it is expanded. getNode, indexOfName, getValue, setValue
 * and setCollapsed all use this numbering, so collapsing a group shifts every later row.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class OptionsTreeModel implements TreeModel {

    private RootNode root;
    private EventListenerList listeners;

    public OptionsTreeModel() {
        this.listeners = new EventListenerList();

        root = new RootNode();
    }

    public void addOption(String group, 
					String label, 
					String name, 
					String type, 
					Object value, 
					Object defaultValue, 
					boolean isUnsaved,
					boolean masked, 
					boolean hidden){
		
		OptionGroup currentGroup = null;

        // Group titles match ignoring case, so options for General and general share one group; a
        // new group goes to the end.
        for (OptionGroup og : root.groups) {
            if (group.equalsIgnoreCase(og.title)) {
                currentGroup = og;
            }
        }

        if (currentGroup == null) {
            currentGroup = new OptionGroup(group);

            root.groups.add(currentGroup);
        }

        currentGroup.items.add(new OptionItem(label, name, type, value, defaultValue, isUnsaved, masked, hidden));
	}

    /**
     * Fills a model from the connection property table, 19 fields a row: category 7 is the group,
     * display name 1 the label, then name 0, type 2 and default 3; a SENSITIVE or PASSWORD flag (9)
     * masks the value and a row not documented (8) is hidden. A value in settings, whose names
     * ignore case, replaces the default.
     */
    public static OptionsTreeModel fromConnectionProperties(java.util.Properties settings) {
        ConnectionPropertyProvider provider = ShopifyConnectionProperties14.instance;
        String[] rows = provider.getConnectionProperties();
        OptionsTreeModel model = new OptionsTreeModel();
        // Rows are read in steps of 19, and a trailing partial row is ignored.
        for (int i = 0; i + 19 <= rows.length; i += 19) {
            Object value = rows[i + 3];
            // If several settings differ only in case, whichever the key set yields last wins.
            for (String key : settings.stringPropertyNames()) {
                if (key.equalsIgnoreCase(rows[i])) {
                    value = settings.getProperty(key);
                }
            }
            // An option is hidden unless field 8 is exactly the string true, and masked whenever
            // field 9 is non-empty.
            model.addOption(rows[i + 7], rows[i + 1], rows[i], rows[i + 2], value, rows[i + 3], false,
                    rows[i + 9].length() > 0, !"true".equals(rows[i + 8]));
        }
        return model;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Items have no children, so an item or any other parent yields null.
        if (parent instanceof RootNode) {
            return ((RootNode) parent).groups.get(index);
        }

        if (parent instanceof OptionGroup) {
            return ((OptionGroup) parent).items.get(index);
        }

        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent instanceof RootNode) {
            return ((RootNode) parent).groups.size();
        }

        if (parent instanceof OptionGroup) {
            return ((OptionGroup) parent).items.size();
        }

        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {

        // Only items are leaves, so a group with no items still shows as a branch.
        if (node instanceof OptionItem) {
            return true;
        }

        return false;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return 0;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    public int indexOfName(String name) {

        // i counts rows exactly as getNode does, and r keeps the last match, so -1 means no group
        // title or visible item name matched. Items of a collapsed group are neither counted nor
        // searched.
        int i = -1;
        int r = -1;

        for (OptionGroup og : root.groups) {
            i++;

            if (StringUtils.isMatch(og.title, name)) {
                r = i;
            }

            if (og.collapsed == false) {

                for (OptionItem oi : og.items) {
                    i++;

                    if (StringUtils.isMatch(oi.name, name)) {
                        r = i;
                    }
                }
            }
        }

        return r;
    }

    // items
    public Object getValue(int rowIndex) {

        Object n = getNode(rowIndex);

        if (n instanceof OptionItem) {

            OptionItem oi = (OptionItem) n;

            // String values for which isBackslashEscaped holds are returned in escaped form. setValue
            // undoes this with unescape.
            Object o = oi.value;

            if (o instanceof String) {
                if (EscapeUtil.isBackslashEscaped((String) o)) {
                    o = EscapeUtil.escape((String) o);
                }
            }

            // Masking takes precedence over escaping: a masked value shows one asterisk per
            // character of the stored value, so secret shows as six asterisks. A null masked value
            // is returned as null.
            if (oi.masked) {
                if (oi.value != null) {
                    int l = oi.value.toString().length();
                    StringBuilder sb = new StringBuilder(l);
                    while (l-- > 0) sb.append("*");
                    return sb.toString();
                }
            }

            return o;

        }

        // Group rows and rows past the end give null.
        return null;
    }

    // items
    public void setValue(int rowIndex, Object who) {

        Object n = getNode(rowIndex);

        // Input is unescaped before the comparison, mirroring getValue, and the stored value is
        // replaced only when its string form differs.
        if (who instanceof String) {
            if (EscapeUtil.isBackslashEscaped((String) who)) {
                who = EscapeUtil.unescape((String) who);
            }
        }

        if (n instanceof OptionItem) {
            if (!StringUtils.isEqual(((OptionItem) n).value.toString(), who.toString())) {
                ((OptionItem) n).value = who;
            }
        }
    }

    public Object getNode(int rowIndex) {
        // Row example: with group A holding two items, then group B, A is row 0, its items are
        // rows 1 and 2, and B is row 3. If A is collapsed, B becomes row 1.
        int i = -1;

        for (OptionGroup og : root.groups) {

            i++;
            if (i == rowIndex) {
                return og;
            }

            if (!og.collapsed) {
                for (OptionItem oi : og.items) {
                    i++;

                    if (i == rowIndex) {
                        return oi;
                    }
                }
            }

        }

        return null;
    }

    public void setCollapsed(int rowIndex, boolean b) {

        Object n = getNode(rowIndex);

        // Only group rows collapse; item rows and out-of-range rows are ignored.
        if (n instanceof OptionGroup) {
            ((OptionGroup) n).collapsed = b;
        }
    }

    // top level, holds other nodes
    class RootNode {

        /**
         * Groups in the order they were first added.
         */
        public List<OptionGroup> groups = new ArrayList<OptionGroup>();

        public RootNode() {
        }
    }

    // group/parent level
    public class OptionGroup {

        public OptionGroup(String _t) {
            this.title = _t;
            this.items = new ArrayList<OptionItem>();
            this.collapsed = false;
        }

        @Override
        public String toString() {
            return this.title;
        }
        public final String title;
        public List<OptionItem> items;
        /**
         * collapsed removes the group's items from the row numbering only; getChild and
         * getChildCount still list them.
         */
        public boolean collapsed;
    }

    // detail/child level
    public static class OptionItem {

        public static final String[] boolLabels = { "True", "False" };
        
        /**
         * True when type equals Boolean or bool under StringUtils.isEqual.
         */
        public boolean isBoolean() {
            if (StringUtils.isEqual("Boolean", type) || StringUtils.isEqual("bool", type)) {
                return true;
            }
            return false;
        }

        public OptionItem(String label, String name, String type, Object value, Object defaultValue, boolean isUnsaved, boolean masked, boolean hidden) {
            this.label = label;
            this.name = name;
            this.type = type;
            this.value = value;
            this.defaultValue = defaultValue;
            this.isUnsaved = isUnsaved;
			this.masked = masked;
			this.hidden = hidden;
        }

        @Override
        public String toString() {
            return this.label;
        }
		
		public final String label;
		public final String name;
        public final String type;
        public final Object defaultValue;
        public final boolean isUnsaved;
        public final boolean masked;
		public final boolean hidden;
        /**
         * value is the only field that changes after construction; setValue writes it.
         */
        public Object value;
    }
}
