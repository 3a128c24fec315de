/*
 * Checks a statement's column list against registered rules. Required columns (addRule,
 * requireAll) must all appear. Each requireGroup call forms one group, and at least one column of
 * every group must appear. Optional columns are accepted. A successful validate may remove one
 * consumed column from the list it was given.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;

public class ColumnSetValidator {

    /**
     * Names are compared case-insensitively, so "Id" and "ID" share one rule.
     */
    private final TreeMap<String, ColumnRule> rules = new TreeMap<String, ColumnRule>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Number of requireGroup calls so far; it is also the index given to the next group.
     */
    private int groupCount = 0;
    /**
     * Counts once per registration rather than per distinct name, so adding the same name again
     * replaces its rule but still raises the count.
     */
    private int requiredCount = 0;
    private boolean allowUnknown;

    private ColumnSetValidator(){}

    public static ColumnSetValidator create(){
        return new ColumnSetValidator();
    }

    /**
     * Adds a required column whose value may be restricted to values; strict makes a mismatch
     * throw rather than return false, and consume marks the column for removal after success.
     */
    public ColumnSetValidator addRule(String name, String values, boolean strict, boolean consume) {
        ColumnRule rule = new ColumnRule(name,true);
        rule.values = values;
        rule.strict = strict;
        rule.consume = consume;
        rules.put(name, rule);
        requiredCount++;
        return this;
    }

    public ColumnSetValidator requireAll(String... names) {
        return addEntries(true,false,names);
    }

    public ColumnSetValidator requireGroup(String... names){
         return addEntries(false,true,names);
    }

    public ColumnSetValidator optionalColumns(String... names){
         return addEntries(false,false,names);
    }

    private ColumnSetValidator addEntries(boolean required, boolean grouped, String... names){
         for(String name: names){
             ColumnRule rule = new ColumnRule(name,required);
             if(grouped) rule.group = groupCount;
             rules.put(name, rule);
         }
         if(grouped) groupCount++;
         // Example: requireAll("a","b") adds 2, and a later column list [a, c] then reaches only 1
         // required column and fails.
         if(required) requiredCount+=names.length;
         return this;
    }

    public ColumnSetValidator allowUnknownColumns(){
        allowUnknown = true;
        return this;
    }

    /**
     * Checks the given columns against the registered rules.
     * Returns false when they do not match; throws when unknown columns are mixed with known ones
     * or a strict rule gets an unsupported value.
     */
    public boolean validate(ClauseList<Expression2> columns, MutationType statementType) throws ProtocolException{
        int requiredFound = 0;
        HashSet<Integer> groupsFound = new HashSet<Integer>();
        // With no required or grouped rules, optional columns are listed as known so that an error
        // message can name them.
        boolean noRules = requiredCount==0&&groupCount==0;
        ArrayList<String> known = new ArrayList<String>();
        ArrayList<String> unknown = new ArrayList<String>();
        int consumeIndex = -1;
        for(int i=0; i<columns.size(); i++) {
            Expression2 column = columns.get(i);
            String name = column.getName();
            // An unregistered column makes validate return false at once, unless unknown columns
            // were allowed.
            if(!rules .containsKey(name)){
                if(!allowUnknown) return false;
                unknown.add(name);
            }
            else{
                ColumnRule rule = rules .get(name);
                if(rule.required){
                    requiredFound++;
                    known.add(rule.name);
                    // The value is checked only when the rule lists values or is strict.
                    if (!StringUtils.isNullOrEmpty(rule.values)||rule.strict) {
                        String value = column.getValue().getLiteral().asString((String)null);
                        if(!StringUtils.matches(rule.values,value)){
                            // A non-strict rule, or a strict rule with null values, rejects by
                            // returning false; only a strict rule with values throws, with code
                            // 393220.
                            if(!rule.strict||rule.values==null) return false;
                            throw ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().message(
                                "The value [{0}] is not supported by '{1}' for statement type " + statementType +
                                ". Supported values are: {2}.",value,name,rule.values).code(393220).build());
                        }
                        // Only a required column whose value passed the check can be consumed; if
                        // several qualify, the last one wins.
                        if(rule.consume) consumeIndex = i;
                    }
                }
                else if(rule.group >= 0) {
                    groupsFound.add(rule.group);
                    known.add(rule.name);
                }
                else{
                    // Optional columns count toward nothing, and outside the no-rules case they
                    // are not even listed.
                    if (noRules) {
                        known.add(rule.name);
                    }
                }
            }
        }
        if(requiredFound < requiredCount) return false;
        // Example: requireGroup("x","y") then requireGroup("z") gives groupCount 2, so a list
        // holding x and z passes but one holding x and y fails.
        if(groupsFound.size() < groupCount) return false;
        // Any unknown column that gets this far throws, even when known is empty; so
        // allowUnknownColumns turns an unknown column from a false result into this error once the
        // required and group checks pass.
        if(unknown.size()>0){
            String knownList = StringUtils.join(", ",known);
            String unknownList = StringUtils.join(", ",unknown);
            throw ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().message(
                "The following column sets cannot be set in the same statement: [{0}] and [{1}].",knownList,unknownList).code(393220).build());
        }

        // The list is changed only after every check has passed.
        if(consumeIndex>=0) {
            columns.remove(consumeIndex);
        }
        return true;
    }

    static class ColumnRule {
        public final String name;
        public final boolean required;
        public String values;
        public boolean strict;
        public boolean consume;
        /**
         * -1 means the column belongs to no group.
         */
        public int group = -1;

        public ColumnRule(String name, boolean required) {
            this.name = name;
            this.required = required;
        }

    }
}
