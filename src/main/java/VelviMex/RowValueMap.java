package VelviMex;

/**
 * A row of a system table as a ValueMap: each column's value (its text) under the column name;
 * a null value is left out.
 */
class RowValueMap extends CaseInsensitiveStore
{
	public RowValueMap(RowEntry row, boolean readOnly) throws ProtocolException
	{
		for (ColumnDefinition2 column : row.values.columns.values())
		{
			// Ordinals count from 1. A column past the end of the stored values counts as null, so
			// it is left out.
			Object value = column.getOrdinal() - 1 < row.values.values.size() ? row.values.values.get(column.getOrdinal() - 1) : null;
			if (value != null)
				put(column.getName(), value.toString());
		}
	}
}
