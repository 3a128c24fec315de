/*
 * Drives OptionsTreeTable over an OptionsTreeModel built from connection properties. The test
 * reads category and property rows, edits a masked value through its MaskedPasswordField editor,
 * toggles a category with a mouse press, and edits a path value in its escaped form. Each edit is
 * checked against the model's node for that row.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.util.Properties;

import org.junit.Test;

public class OptionsTreeTableTest {

    /**
     * Only the given property is set; every other row shows what the model supplies for an unset
     * value.
     */
    private static OptionsTreeModel model(String name, String value) {
        Properties settings = new Properties();
        settings.setProperty(name, value);
        return OptionsTreeModel.fromConnectionProperties(settings);
    }

    @Test
    public void editsThePropertyTableByCategory() {
        // The key is lower case, yet it fills the Access Token row, as the assertions below
        // expect.
        OptionsTreeModel model = model("accesstoken", "shpat_1234");
        OptionsTreeTable t = new OptionsTreeTable(model);
        assertEquals("Authentication", t.getValueAt(0, 0).toString());
        assertEquals("Access Token", t.getValueAt(1, 0).toString());
        assertEquals("**********", t.getValueAt(1, 1));
        // This row was never set, so OAuth is the value the model supplies for it.
        assertEquals("OAuth", t.getValueAt(2, 1));

        // The sensitive value is edited in a MaskedPasswordField that holds the value itself.
        assertTrue(t.editCellAt(1, 1));
        MaskedPasswordField field = (MaskedPasswordField) t.getEditorComponent();
        assertEquals('*', field.getEchoChar());
        assertEquals("shpat_1234", new String(field.getPassword()));
        field.setText("shpat_5678");
        t.getCellEditor().stopCellEditing();
        // Stopping the edit writes the new text into the model node behind row 1.
        assertEquals("shpat_5678", ((OptionsTreeModel.OptionItem) model.getNode(1)).value);

        // A press in the tree column reaches the MouseCellEditor, which opens no editor but
        // closes the group (Caching then follows Authentication); a second press opens it.
        int rows = t.getRowCount();
        // A single BUTTON1 press at x 5, y 2 falls inside row 0 of the tree column.
        MouseEvent press = new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 2, 1, false, MouseEvent.BUTTON1);
        assertFalse(t.editCellAt(0, 0, press));
        assertEquals("Caching", t.getValueAt(1, 0).toString());
        // Closing Authentication hides its child rows; the test expects four fewer rows.
        assertEquals(rows - 4, t.getRowCount());
        assertFalse(t.editCellAt(0, 0, press));
        assertEquals("Access Token", t.getValueAt(1, 0).toString());
    }

    @Test
    public void pathValuesAreEditedInEscapedForm() {
        OptionsTreeModel model = model("Location", "C:\\data\\schema");
        OptionsTreeTable t = new OptionsTreeTable(model);
        int row = 0;
        // The row is found by label, so the test does not depend on where Location sits in its
        // category.
        while (!"Location".equals(t.getValueAt(row, 0).toString())) {
            row++;
        }
        boolean windows = System.getProperty("os.name").contains("Windows");
        // Off Windows the cell shows each backslash doubled, and a value entered that way is
        // stored with single backslashes; on Windows the text is shown and taken as is.
        assertEquals(windows ? "C:\\data\\schema" : "C:\\\\data\\\\schema", t.getValueAt(row, 1));
        t.setValueAt(windows ? "D:\\x" : "D:\\\\x", row, 1);
        assertEquals("D:\\x", ((OptionsTreeModel.OptionItem) model.getNode(row)).value);
    }
}
