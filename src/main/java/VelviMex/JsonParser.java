package VelviMex;

/**
 * The GraphQL/JSON path helpers under the name some callers use; see {@link GraphQlUtils}.
 */
public class JsonParser extends GraphQlUtils
{
}
