package VelviMex;

import java.util.Vector;

/**
 * The options OptionHelpFormatter prints. Not OptionsTreeModel's inner OptionGroup, which is a
 * category of the settings tree.
 */
class OptionGroup {

    private final Vector<Option> options = new Vector<Option>();

    /**
     * One option per documented row of a property table (19 fields a row: name 0, type 2,
     * description 5, documented flag 8), each a long option taking a value named by its type.
     */
    public OptionGroup(ConnectionPropertyProvider provider) {
        String[] rows = provider.getConnectionProperties();
        // An incomplete trailing row is skipped. For example, 40 fields give 2 rows and the last 2
        // fields are ignored.
        for (int i = 0; i + 19 <= rows.length; i += 19) {
            // Only the exact string "true" counts; null or "TRUE" leaves the row out.
            if ("true".equals(rows[i + 8])) {
                // No short name, so getKey gives the long name.
                options.add(new Option(null, rows[i], true, rows[i + 2], rows[i + 5]));
            }
        }
    }

    public Vector getOptions() {
        return options;
    }
}
