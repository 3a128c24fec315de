package VelviMex;

/**
 * The JSON value formats under the name some callers use; see {@link JsonFormat}.
 */
public class ResultFormat extends JsonFormat
{
}
