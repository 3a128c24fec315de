package VelviMex;

/**
 * One procedure parameter as a database connection lists it; its users only pass it along.
 */
public class ProcedureColumnInfo
{
}
