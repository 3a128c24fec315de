/*
 * Query tree node built from a token stream. The constructor steps past the current token and lets
 * UseParser read a QuerySpec. It keeps a fresh spec built from that spec's schema, name and alias,
 * and takes the node's alias from it. accept hands that spec to the visitor rather than the node
 * itself. clone makes a blank node through the private constructor and copies state with copyFrom,
 * which adds nothing to the base copy.
 */
package VelviMex;

final class QueryNode extends QueryBlock
{
	//********************************************************************
	//
	//********************************************************************

	@Override
	public void accept(Visitor visitor) throws Exception
	{
		visitor.visit(spec);
	}

	//********************************************************************
	//
	//********************************************************************

	@Override
	public Object clone()
	{
		QueryNode copy = new QueryNode();

		copy.copyFrom(this);

		return copy;
	}

	//********************************************************************
	//
	//********************************************************************

	@Override
	protected void copyFrom(QueryBlock node)
	{
		super.copyFrom(node);
	}

	//********************************************************************
	//  Constructor
	//********************************************************************

	public QueryNode(Token token, ParseContext context) throws Exception
	{
		super(context);
		
		token.advance();
		
		QuerySpec spec2 = UseParser.parse(token);
		
		spec = QuerySpec.create(spec2.getSchema(), spec2.getName(), spec2.getAlias()).build();
		
		alias = spec.getAlias();
	}

	//********************************************************************
	//  Private Constructor - used for cloning
	//********************************************************************

	private QueryNode()
	{
		super(null);
	}
}
