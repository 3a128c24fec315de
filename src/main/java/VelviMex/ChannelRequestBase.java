package VelviMex;

/**
 * Base of the channel request tables.
 */
class ChannelRequestBase
{
}
