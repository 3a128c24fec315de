package VelviMex;

/**
 * Names of the temporary tables of a data session.
 */
final class TableNames
{
  /** The suffix that marks a temporary table: Products#TEMP. */
  public static final String TEMP_SUFFIX = "#TEMP";

  private TableNames()
  {
  }

  /**
   * The name of the temporary table a name refers to: a name that already marks one (it holds a
   * '#') stays as it is, any other gets the #TEMP suffix ("Variants" becomes "Variants#TEMP").
   */
  public static String qualify(String name)
  {
    // A '#' anywhere counts, so "A#B" stays as it is; a null name throws NullPointerException.
    return name.indexOf('#') >= 0 ? name : name + TEMP_SUFFIX;
  }
}
