/*
 * Parses one-of group definitions with OneOfDefinition.parse and checks the resulting groups,
 * branches and column index, and that malformed text raises ProtocolException.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

/**
 * The 'other:oneOfGroups' table info as BaseQueryBuilder.applyOneOfGroups reads it.
 */
public class OneOfGroupsTest {
    @Test
    public void branchesIndexTheirOwnAndNestedColumns() throws Exception {
        // The text is a list of groups. A group lists branches, and a branch lists column names
        // and may end with a nested list of branches; here the second branch nests [Vendor] and
        // [ProductType].
        OneOfDefinition def = OneOfDefinition.parse("[ [ ['Id', 'Handle'], ['Title', [['Vendor'], ['ProductType']]] ] ]");
        assertEquals(1, def.getGroups().size());
        OneOfGroup group = def.getGroups().get(0);
        assertEquals(2, group.branches.size());
        assertEquals("Title", group.branches.get(1).items.get(0));
        HashMap<String, Integer> index = new HashMap<String, Integer>();
        for (int i = 0; i < group.branches.size(); i++) {
            // Each branch records its columns under its own index. Keys come out lower-cased, and
            // ProductType, nested in branch 1, is indexed as 1.
            group.branches.get(i).indexItems(index, i);
        }
        assertEquals(Integer.valueOf(0), index.get("handle"));
        assertEquals(Integer.valueOf(1), index.get("producttype"));
        // the nested group of the second branch is applied on its own once that branch is chosen
        assertEquals(2, group.branches.get(1).branches.get(0).branches.size());
    }

    @Test
    public void malformedDefinitionsAreRefused() {
        // The four cases are an empty group, trailing text, an empty column name and a missing
        // closing bracket.
        for (String text : new String[] {"[[]]", "[[['a']]] x", "[[['']]]", "[[['a']]"}) {
            try {
                OneOfDefinition.parse(text);
                fail(text);
            } catch (ProtocolException e) {
                // expected
            }
        }
    }
}
