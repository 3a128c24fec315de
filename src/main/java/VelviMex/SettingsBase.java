package VelviMex;

/**
 * A preset (see {@link SettingBase}) with the number of retries.
 */
class SettingsBase extends SettingBase
{
	/**
	 * configure never touches this field, so its value survives a reconfigure.
	 */
	protected int retryLimit;
}
