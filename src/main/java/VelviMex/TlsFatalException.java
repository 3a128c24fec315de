/*
 * InvalidArgumentException subtype that carries an alert description and a message, optionally
 * with a cause; both constructors pass their arguments straight to the parent.
 */
package VelviMex;

class TlsFatalException extends InvalidArgumentException
{

	TlsFatalException( int alertDescription, String message )
	{
		super( alertDescription, message );
	}

	TlsFatalException( Throwable alertCause, int alertDescription,
			String message )
	{
		super( alertCause, alertDescription, message );
	}

}
