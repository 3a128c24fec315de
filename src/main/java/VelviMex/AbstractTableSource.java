/*
 * Holds the connection, catalog and table name that a subclass queries; each stays null until its
 * setter runs.
 */
package VelviMex;

abstract class AbstractTableSource
{
    protected String catalog;
    protected DatabaseConnection connection;
    protected String table;

    public void setConnection(DatabaseConnection connection)
    {
        this.connection = connection;
    }

    public void setCatalog(String catalog)
    {
        this.catalog = catalog;
    }

    public void setTable(String table)
    {
        this.table = table;
    }
}
