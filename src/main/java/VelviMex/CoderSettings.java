package VelviMex;

/**
 * The same preset base as {@link SettingBase}.
 */
class CoderSettings extends SettingBase
{
}
