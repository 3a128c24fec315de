/*
 * Opens driver connections. An empty driver name or connection string fails first. Otherwise the
 * string is parsed into settings under a fixed provider name and a DriverConnection is built from
 * them. Any exception from that step is rethrown through ExceptionFactory.wrap.
 */
package VelviMex;

public class DriverConnectionFactory
		implements ConnectionFactory
{
	@Override
	public ConnectionHandle open(String connectionName,String driverName, String connectionString, String charset) throws Exception
	{
		if( StringUtils.isNullOrEmpty(driverName) )
		{
			throw ExceptionFactory.create(new ErrorInfo2("The driver can't be empty."));
		}
		if( StringUtils.isNullOrEmpty(connectionString) )
		{
			throw ExceptionFactory.create(new ErrorInfo2("The connection string can't be empty."));
		}
		try
		{
			ConnectionSettings cnx = (ConnectionSettings) ConnectionSettingsFactory.getInstance().create("MySql Remoting JDBC", connectionString);
			return new DriverConnection(cnx,driverName,connectionString);
		}
		catch( Exception ex )
		{
			throw ExceptionFactory.wrap(ex);
		}
	}
}
