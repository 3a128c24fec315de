package VelviMex;

/**
 * Names of the MySQL session variables the server side reads.
 */
class SessionVariables
{
  /**
   * These are the variable names as the server spells them: lowercase, with underscores.
   */
  public static final String characterSetResults = "character_set_results";
  public static final String characterSetConnection = "character_set_connection";
}
