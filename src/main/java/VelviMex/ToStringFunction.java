/*
 * Built-in TOSTRING function that converts its first argument with ValueConverter.asString,
 * passing "" as the second argument.
 */
package VelviMex;

public class ToStringFunction
    extends BuiltinFunction
{

    public ToStringFunction()
    {
        super("TOSTRING", 12, 1, 1);
    }

    @Override
	public Object evaluate(QueryContext context, Object args[])
        throws Exception{
        if (!checkArguments(args, true))
        {
            // A failed argument check yields null rather than "".
            return null;
        }
        if (args != null && args.length > 0)
        {
            return ValueConverter.asString(args[0], "");
        }
        else
        {
            return "";
        }
    }
}
