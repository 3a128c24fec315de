package VelviMex;

import java.util.ArrayList;

/**
 * The Shopify request helpers under the name some callers use; see {@link BulkApiUtils}. The
 * helpers below give their errors as the driver's ProtocolException, as those callers catch it.
 */
public class ShopifyApiHelper extends BulkApiUtils
{
	public static ApiRequest createRequest(ExecutionContext context) throws ProtocolException
	{
		try
		{
			return BulkApiUtils.createRequest(context);
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}

	/** Throws the first error of an answer, if any (see BulkApiUtils.throwFirstError). */
	public static void throwFirstError(BaseException e, ExecutionContext executionContext) throws ProtocolException
	{
		ProtocolException first = findFirstError(e, executionContext);
		if (first != null)
			throw first;
	}

	/** The first error of an answer (see BulkApiUtils.findFirstError). */
	public static ProtocolException findFirstError(BaseException e, ExecutionContext executionContext) throws ProtocolException
	{
		try
		{
			BaseException first = BulkApiUtils.findFirstError(e, executionContext);
			return first == null || first instanceof ProtocolException ? (ProtocolException) first : ExceptionFactory.wrap(first);
		}
		catch (ProtocolException ex)
		{
			throw ex;
		}
		catch (BaseException ex)
		{
			throw ExceptionFactory.wrap(ex);
		}
	}

	public static ResponseErrorParser createDefaultOptions() throws ProtocolException
	{
		try
		{
			return BulkApiUtils.createDefaultOptions();
		}
		catch (ProtocolException ex)
		{
			throw ex;
		}
		catch (BaseException ex)
		{
			throw ExceptionFactory.wrap(ex);
		}
	}

	public static boolean isProxyEndpoint(Connection2 connection) throws ProtocolException
	{
		try
		{
			return BulkApiUtils.isProxyEndpoint(connection);
		}
		catch (ProtocolException ex)
		{
			throw ex;
		}
		catch (BaseException ex)
		{
			throw ExceptionFactory.wrap(ex);
		}
	}

	/** The id of the app the connection's token belongs to (see BulkApiUtils.getAppId). */
	public static String getAppId(ConnectionSettings connection) throws ProtocolException
	{
		try
		{
			return BulkApiUtils.getAppId(connection);
		}
		catch (ProtocolException ex)
		{
			throw ex;
		}
		catch (BaseException ex)
		{
			throw ExceptionFactory.wrap(ex);
		}
	}

	public static ResponseErrorParser createOptions(ArrayList<String> customPaths) throws ProtocolException
	{
		try
		{
			return BulkApiUtils.createOptions(customPaths);
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}

	/** The errors after processErrors (known errors handled), as ProtocolExceptions. */
	public static ArrayList<ProtocolException> processErrorList(ArrayList<ProtocolException> errors, ExecutionContext context)
		throws ProtocolException
	{
		try
		{
			ArrayList<BaseException> processed = processErrors(errors == null ? null : new ArrayList<BaseException>(errors), context);
			if (processed == null)
				return null;
			ArrayList<ProtocolException> list = new ArrayList<ProtocolException>();
			for (BaseException e : processed)
				list.add(e == null ? null : ExceptionFactory.wrap(e));
			return list;
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}

	/** Runs the SELECT over the connection (see BulkApiUtils.select). */
	public static ValueMap[] select(DataConnection connection, java.util.Hashtable mappings, DmlStatement statement)
		throws BaseException
	{
		return BulkApiUtils.select((ConnectionSettings) connection, mappings, statement);
	}

	public static BulkStrategy getBulkStrategy(ExecutionContext context) throws ProtocolException
	{
		try
		{
			return BulkApiUtils.getBulkStrategy(context);
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}

	public static BulkContext getBulkContext(ExecutionContext context) throws ProtocolException
	{
		try
		{
			return BulkApiUtils.getBulkContext(context);
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}

	public static int getBatchSize(ExecutionContext context) throws ProtocolException
	{
		try
		{
			return BulkApiUtils.getBatchSize(context);
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}
}
