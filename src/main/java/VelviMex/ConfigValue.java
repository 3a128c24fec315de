/*
 * A setting configured once when built, whose value reads back as its text.
 */
package VelviMex;

class ConfigValue extends SettingBase
{
    public ConfigValue() {
        this.configure(13, 1);
    }
    
    public String getValue() {
        return this.getText();
    }
}
