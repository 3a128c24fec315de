/*
 * Subclass of HttpClient that adds no behaviour; the no-argument constructor passes a null
 * ClientConfig to the same superclass constructor.
 */
package VelviMex;

public class DefaultConfig extends HttpClient
{
	//********************************************************************
	//  Constructors
	//********************************************************************
	
	public DefaultConfig()
	{
		this(null);
	}

	//********************************************************************

	public DefaultConfig(ClientConfig config)
	{
		super(config);
	}
}
