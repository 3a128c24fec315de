package VelviMex;

/**
 * Turns one text into another.
 */
public interface Converter
{
  String convert(String text);
}
