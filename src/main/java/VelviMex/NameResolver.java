/*
 * Declares one lookup returning names for a catalog, schema and prefix.
 */
package VelviMex;

public interface NameResolver {
    String[] resolveNames(Object sessionState, TableRef contextTable, String catalogName,
                             String schemaName, String prefix);
}
