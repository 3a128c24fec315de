package VelviMex;

/**
 * The JSON event sink under the name {@link JsonReader}'s users give; see {@link JsonReaderEvents}.
 */
public interface JsonReaderHandler extends JsonReaderEvents
{
}
