/*
 * Callback contract for a statement builder. It covers parameter setup, SQL assembly that appends
 * into a caller-supplied StringBuilder using column flag arrays and a type map, setting values,
 * prepare and flush, and binding columns for a row.
 */
package VelviMex;

import java.util.HashMap;

public interface StatementCallback
{
	public void setParameter( String nowExpression, String auto_increment,
			boolean on ) throws Exception;

	public void buildSql( String whereClause, String index_definitions,
			String constraintDefs, boolean[] primaryKeyColumns,
			StringBuilder sqlBuilder, ColumnType[] typeName,
			HashMap<String, String> typemap );

	public void setValue( String data, String data2, Object toString )
			throws Exception;

	public void prepare( String sql ) throws Exception;

	public void flush() throws Exception;

	public void bindColumn( String string, int read_row,
			boolean[] column_present );
}
