package VelviMex;

/**
 * One primary or foreign key as a database connection lists it; its users only pass it along.
 */
public class KeyInfo
{
}
