package VelviMex;

/**
 * The collation text is compared and parsed under; null means the session default.
 */
class Collation
{
}
