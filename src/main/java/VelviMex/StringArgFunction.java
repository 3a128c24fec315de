/*
 * Text function that requires exactly one argument and passes it through a shared TextTransform;
 * any other count throws.
 */
package VelviMex;

public class StringArgFunction extends ValueFunction implements TextFunction {

    private final static TextTransform transform = new TextTransform();

    @Override
    public String evaluate(String[] args) throws ProtocolException {
        if (args.length != 1)
            throw Errors.create(StringUtils.nameOf(this), "You must set one parameter.");
        return transform.apply(args[0]);
    }
}
