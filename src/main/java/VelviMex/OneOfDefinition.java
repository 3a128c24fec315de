package VelviMex;

import java.util.ArrayList;

/**
 * The parsed 'other:oneOfGroups' table info: the list of its top-level groups.
 */
class OneOfDefinition extends OneOfGroup {

    /**
     * CoreException from the parser is rethrown as a ProtocolException through ExceptionFactory.
     */
    public static OneOfDefinition parse(String text) throws ProtocolException {
        OneOfDefinition definition = new OneOfDefinition();
        try {
            new OneOfGroupsParser(text).parse(definition);
        } catch (CoreException e) {
            throw ExceptionFactory.wrap(e);
        }
        return definition;
    }

    /**
     * Returns the live children list, not a copy, so changes to it change the definition.
     */
    public ArrayList<OneOfGroup> getGroups() {
        return children;
    }
}
