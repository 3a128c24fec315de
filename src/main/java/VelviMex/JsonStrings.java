package VelviMex;

/**
 * The string helpers ({@link StringUtils}) under the name the JSON functions use.
 */
class JsonStrings extends StringUtils
{
}
