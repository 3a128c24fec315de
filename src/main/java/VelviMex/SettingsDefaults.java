/*
 * Settings object whose constructor applies fixed configure values and then sets mode.
 */
package VelviMex;

class SettingsDefaults extends SettingsBase {
    public SettingsDefaults() {
        super();
        configure(6, 1, false);
        mode = 3;
    }
}
