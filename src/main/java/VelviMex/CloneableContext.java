package VelviMex;

/**
 * Context that takes its settings from the parent context, or from the
 * defaults when the parent has none.
 */
class CloneableContext extends BaseContext {
    public CloneableContext(ParseContext parent) {
        super(parent);
        // Settings are shared with the parent by reference, but the defaults are copied, so each
        // root context gets its own default settings.
        if (parent == null || parent.getSettings() == null) {
            setSettings(ContextDefaults.DEFAULT.copy());
        } else {
            setSettings(parent.getSettings());
        }
    }

    @Override
    public BaseContext duplicate() {
        return new CloneableContext(getParent());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }
}
