/*
 * Function definition whose invoke always returns null and which always reports itself
 * deterministic; strictness comes from the constructor and is false when the four-argument form is
 * used.
 */
package VelviMex;

public class ConfigurableFunction extends FunctionDefinition {
    private boolean strict;

    public ConfigurableFunction(String name, int minArgs, int maxArgs,
                                int flags) {
        this(name, minArgs, maxArgs, flags, false);
    }

    public ConfigurableFunction(String name, int minArgs, int maxArgs,
                                int flags, boolean strict) {
        super(name, minArgs, maxArgs, flags);
        this.strict = strict;
    }

    @Override
    public Object invoke(FunctionContext __, Object[] ___) throws Exception {
        return null;
    }

    @Override
    public boolean isDeterministic() {
        return true;
    }

    @Override
    public boolean isStrict() {
        return strict;
    }
}
