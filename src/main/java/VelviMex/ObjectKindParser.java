/*
 * Reads an optional object-kind keyword (TABLE, FUNCTION or PROCEDURE) from the token source and
 * records it, defaulting to TABLE.
 */
package VelviMex;

final class ObjectKindParser
{
	private final Token source;
	private ObjectKind kind;
	
	public ObjectKindParser(Token source)
	{
		this.kind = ObjectKind.TABLE;
		this.source = source;
	}

	/**
	 * Any other token is left unconsumed, and the kind keeps its previous value.
	 */
	public void parseKind() throws Exception
	{
		Symbol val = this.source.current();
		if(val.is("TABLE"))
		{
			this.kind = ObjectKind.TABLE;
			this.source.advance();
		}
		else if(val.is("FUNCTION"))
		{
			this.kind = ObjectKind.FUNCTION;
			this.source.advance();
		}
		else if(val.is("PROCEDURE"))
		{
			this.kind = ObjectKind.PROCEDURE;
			this.source.advance();
		}
	}
	
	public ObjectKind getKind()
	{
		return this.kind;
	}
}
