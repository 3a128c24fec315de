package VelviMex;

/**
 * Marks a class that holds a pair of values.
 */
public interface Pairable
{
}
