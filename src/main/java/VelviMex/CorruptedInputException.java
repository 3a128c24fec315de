package VelviMex;

/**
 * Compressed input is invalid; the same kind as the xz package's own.
 */
public class CorruptedInputException extends org.tukaani.xz.CorruptedInputException
{
    /**
     * Being a subclass, it can be caught as the xz package's CorruptedInputException.
     */
    public CorruptedInputException()
    {
    }
}
