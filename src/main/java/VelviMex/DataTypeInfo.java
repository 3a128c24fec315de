package VelviMex;

/**
 * A data type preset (see {@link SettingBase}); kind is the type's kind code.
 */
class DataTypeInfo extends SettingBase
{
	/**
	 * Left 0 until set; subclasses read and write it directly.
	 */
	protected int kind;
}
