/*
 * Checked exception for bad compressed data, carrying only a message.
 */
package VelviMex;

public class DataFormatException extends java.util.zip.DataFormatException
{
    public DataFormatException(String message)
    {
        super(message);
    }
}
