package VelviMex;

/**
 * The status rows (Success/Details) of a Shopify stored procedure, with the output columns of the
 * procedure's model as the fields that must have a value.
 */
public class ShopifyStatusResponseHandler extends StatusResponseHandler
{
	/**
	 * Each output column of the procedure's model becomes one argument that must have a value.
	 */
	public ShopifyStatusResponseHandler(FieldCollector metadata) throws OperationException
	{
		super(arguments(metadata));
	}

	private static ArgumentList arguments(FieldCollector metadata) throws OperationException
	{
		ArgumentList list = new ArgumentList();
		try
		{
			for (int i = 0; i < metadata.size(); i++)
			{
				ColumnDefinition2 column = metadata.getColumnAt(i);
				// A column whose other:direction is "input" (any case) gets kind 1; any other
				// direction, or none, gets kind 4.
				int kind = "input".equalsIgnoreCase(column.getProperty("other:direction")) ? 1 : 4;
				// Argument positions count from 1.
				list.add(new ArgumentDescriptor(i + 1, column.getTypeName(), null, null, null, column.getName(), kind,
					column.getDataType(), 0, 0, 0, true, false, null, null, null));
			}
		}
		catch (ProtocolException e)
		{
			// The code and message of the ProtocolException are kept.
			throw new OperationException(e.getCode(), e.getMessage(), e);
		}
		return list;
	}
}
