/*
 * A setting configured with fixed arguments when built, then switched to mode 3.
 */
package VelviMex;

class DefaultSettings2 extends SettingBase
{
    public DefaultSettings2() {
        this.configure(10, 4, false);
        this.mode = 3;
    }
}
