package VelviMex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Settings editor over an OptionsTreeModel: the first column draws the model's JTree (groups and
 * option labels), the second holds the values. Table rows are the model's rows, so the tree's
 * expanded groups and the model's collapsed flags are kept the same. Masked options are edited in a
 * MaskedPasswordField; the tree column's editor is a MouseCellEditor whose mouse presses open or
 * close a group.
 */
public class OptionsTreeTable extends JTable implements CellMouseHandler {

    private final OptionsTreeModel options;
    private final TreeColumn tree;
    private final MouseCellEditor treeEditor = new MouseCellEditor(this);
    private final DefaultCellEditor maskedEditor;

    public OptionsTreeTable(OptionsTreeModel options) {
        super(new Rows(options));
        this.options = options;
        this.tree = new TreeColumn(options);
        // Same row height as the table, so the paint offset of visibleRow times row height lines
        // up with the table rows.
        tree.setRowHeight(getRowHeight());
        // Groups start expanded, as the model's collapsed flags do.
        for (int i = 0; i < tree.getRowCount(); i++) {
            // getRowCount is re-read each pass and grows as rows expand, so nested groups are
            // reached too.
            tree.expandRow(i);
        }
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent e) {
                // Keeps the model's collapsed flags in step with the tree, so table rows stay the
                // model's rows.
                setCollapsed(e, false);
            }

            public void treeCollapsed(TreeExpansionEvent e) {
                setCollapsed(e, true);
            }
        });
        this.maskedEditor = new DefaultCellEditor(new MaskedPasswordField(20)) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                // The cell shows the model's asterisks; the field gets the value itself, in the
                // form getValue gives unmasked values, and echoes it as '*'.
                Object v = ((OptionsTreeModel.OptionItem) OptionsTreeTable.this.options.getNode(row)).value;
                if (v instanceof String && EscapeUtil.isBackslashEscaped((String) v)) {
                    v = EscapeUtil.escape((String) v);
                }
                return super.getTableCellEditorComponent(table, v, isSelected, row, column);
            }
        };
    }

    private void setCollapsed(TreeExpansionEvent e, boolean collapsed) {
        // The table is refreshed as a whole because collapsing or expanding changes the row count.
        options.setCollapsed(tree.getRowForPath(e.getPath()), collapsed);
        ((AbstractTableModel) getModel()).fireTableDataChanged();
    }

    /**
     * A mouse press on a group row opens or closes the group.
     */
    @Override
    public void handleMouseEvent(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        // Only presses on group rows act; item rows ignore the mouse here.
        if (e.getID() == MouseEvent.MOUSE_PRESSED && options.getNode(row) instanceof OptionsTreeModel.OptionGroup) {
            if (tree.isExpanded(row)) {
                tree.collapseRow(row);
            } else {
                tree.expandRow(row);
            }
        }
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // Converted to the model index, so the tree column is still found after the user reorders
        // columns.
        if (convertColumnIndexToModel(column) == 0) {
            return treeEditor;
        }
        Object n = options.getNode(row);
        // Only masked items get the password editor; other values use the default one.
        if (n instanceof OptionsTreeModel.OptionItem && ((OptionsTreeModel.OptionItem) n).masked) {
            return maskedEditor;
        }
        return super.getCellEditor(row, column);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (convertColumnIndexToModel(column) == 0) {
            return tree;
        }
        return super.getCellRenderer(row, column);
    }

    /**
     * Row r is the model's row r: its node in the first column, its value in the second.
     */
    static class Rows extends AbstractTableModel {

        private final OptionsTreeModel options;

        Rows(OptionsTreeModel options) {
            this.options = options;
        }

        public int getRowCount() {
            // Rows are counted by probing until getNode returns null, so the model must give null
            // past its last row. Each call costs one probe per row.
            int n = 0;
            while (options.getNode(n) != null) {
                n++;
            }
            return n;
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Option" : "Value";
        }

        public Object getValueAt(int row, int column) {
            return column == 0 ? options.getNode(row) : options.getValue(row);
        }

        // The tree column takes every event to its MouseCellEditor; only option values are edited.
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0 || options.getNode(row) instanceof OptionsTreeModel.OptionItem;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            options.setValue(row, value);
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * The tree drawn as one table cell: it spans the table's height and is shifted so that the
     * requested row lands in the cell.
     */
    class TreeColumn extends JTree implements TableCellRenderer {

        private int visibleRow;

        TreeColumn(OptionsTreeModel model) {
            super(model);
            // The root is hidden so that tree rows line up with the model's rows.
            setRootVisible(false);
            setShowsRootHandles(true);
        }

        @Override
        public void setBounds(int x, int y, int w, int h) {
            // y and height are forced so the whole tree is laid out at full table height; paint
            // then shifts it to the cell.
            super.setBounds(x, 0, w, OptionsTreeTable.this.getHeight());
        }

        @Override
        public void paint(Graphics g) {
            // For example, row 3 with a row height of 16 is drawn 48 pixels up, so row 3 lands in
            // the cell.
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            // Stored for the paint that follows this call.
            visibleRow = row;
            return this;
        }
    }
}
