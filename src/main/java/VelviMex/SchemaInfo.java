package VelviMex;

/**
 * One schema as a database connection lists it; its users only pass it along.
 */
public class SchemaInfo
{
}
