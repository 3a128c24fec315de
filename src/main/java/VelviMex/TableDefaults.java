/*
 * TreeConfig preset to configure(9, 6, false) with mode 3.
 */
package VelviMex;

class TableDefaults extends TreeConfig {
    public TableDefaults() {
        configure(9, 6, false);
        mode = 3;
    }
}
