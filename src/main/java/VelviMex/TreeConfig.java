package VelviMex;

/**
 * The same preset base as {@link SettingBase}.
 */
class TreeConfig extends SettingBase
{
}
