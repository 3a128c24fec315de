package VelviMex;

/**
 * The session settings values are read under (see {@link ValueReader}); null means the defaults.
 */
class DataContext
{
}
