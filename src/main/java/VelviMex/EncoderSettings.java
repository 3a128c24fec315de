/*
 * Coder settings built with configure(24, 1, false), then mode 3.
 */
package VelviMex;

class EncoderSettings extends CoderSettings {
    public EncoderSettings() {
        configure(24, 1, false);
        mode = 3;
    }
}
