package VelviMex;

/**
 * The same preset base as {@link SettingBase}.
 */
class TypeConfig extends SettingBase
{
}
