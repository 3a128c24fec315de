package VelviMex;

/**
 * Base of the preset descriptors (type, coder, tree and retry presets): two configured numbers,
 * a flag and the mode. configure resets the mode, so a preset sets its mode after configure.
 */
class SettingBase
{
	protected int code;
	protected int size;
	protected boolean flag;
	protected int mode;

	protected void configure(int code, int size)
	{
		configure(code, size, false);
	}

	protected void configure(int code, int size, boolean flag)
	{
		this.code = code;
		this.size = size;
		this.flag = flag;
		// Every configure clears the mode, so a preset that needs a mode must set it after calling
		// configure.
		this.mode = 0;
	}

	/** The preset as text: code, size, flag and mode, comma-separated. */
	public String getText()
	{
		// For example, code 3, size 16, flag false and mode 0 give "3,16,false,0".
		return code + "," + size + "," + flag + "," + mode;
	}
}
