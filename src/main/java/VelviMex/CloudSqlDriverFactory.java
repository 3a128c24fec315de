/*
 * JdbcDriverFactory that names the Google Cloud SQL JDBC driver class and creates new instances of
 * itself.
 */
package VelviMex;

class CloudSqlDriverFactory extends JdbcDriverFactory {
	@Override
	public String getDriverClassName(){
		return "com.google.cloud.sql.Driver";
	}
	@Override
	public DriverFactory createDriver(){
		return new CloudSqlDriverFactory();
	}
}
