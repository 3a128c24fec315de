package VelviMex;

/**
 * Told how a file transfer goes; TransferState only keeps one.
 */
interface TransferListener
{
}
