package VelviMex;

/**
 * One table as a database connection lists it; its users only pass it along.
 */
public class TableInfo
{
}
