package VelviMex;

/**
 * What is known of the remote file of a transfer; TransferState only holds one.
 */
class TransferMetadata
{
}
