package VelviMex;

/**
 * One command-line option as OptionHelpFormatter prints it: a short name, a long name, or both, an
 * optional argument with an optional name, and a description.
 */
class Option {

    private final String shortName;
    private final String longName;
    private final boolean argument;
    private final String argumentName;
    private final String description;

    public Option(String shortName, String longName, boolean argument, String argumentName, String description) {
        this.shortName = shortName;
        this.longName = longName;
        this.argument = argument;
        this.argumentName = argumentName;
        this.description = description;
    }

    /**
     * The short name, or the long name when there is no short one.
     */
    public String getKey() {
        // Null when the option has neither name.
        return shortName == null ? longName : shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public String getArgumentName() {
        return argumentName;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasLongName() {
        return longName != null;
    }

    public boolean hasArgument() {
        return argument;
    }

    public boolean hasArgumentName() {
        // An empty argument name counts as none.
        return argumentName != null && argumentName.length() > 0;
    }
}
