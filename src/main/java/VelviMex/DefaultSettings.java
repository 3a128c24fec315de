/*
 * Default settings: configure(4, 5, false) and a retry limit of three.
 */
package VelviMex;

class DefaultSettings extends SettingsBase {
    public DefaultSettings() {
        configure(4, 5, false);

        retryLimit = 3;
    }
}
