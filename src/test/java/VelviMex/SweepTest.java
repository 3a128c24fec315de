/*
 * Tests ordering and lookup in composite term lists, a tree map ordered by context keys, and a
 * batcher that merges rows by sort steps. Val and Key are minimal Term and ContextKey
 * implementations that these tests build data from.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.Test;

public class SweepTest
{
  /** A value term: nulls sort first; equal values are equal terms. */
  static class Val implements Term
  {
    final Integer v;

    Val(Integer v) { this.v = v; }

    public boolean isNull() { return v == null; }

    public int compare(Term o, PrepareContext c)
    {
      Integer w = ((Val) o).v;
      return v == null ? (w == null ? 0 : -1) : (w == null ? 1 : Integer.compare(v, w));
    }

    public int getTermType() { return 1; }

    public boolean equals(Object o) { return o instanceof Val && Objects.equals(v, ((Val) o).v); }

    public int hashCode() { return Objects.hashCode(v); }
  }

  /** A key ordered by its number; a null other key sorts first. */
  static class Key implements ContextKey
  {
    final int n;

    Key(int n) { this.n = n; }

    public int compareWith(ContextKey other, ConnectionContext context)
    {
      return other == null ? 1 : Integer.compare(n, ((Key) other).n);
    }
  }

  @Test
  public void termListOrderAppliesWeightsThenOrdinal() throws Exception
  {
    PrepareContext ctx = () -> false;
    // The arrays give per-position weights 1 and 3 and null weights 1 and 2; the last argument, 5
    // here and 7 for b, is the list's ordinal.
    CompositeTermList a = CompositeTermList.create(false, "k", null, new int[] { 1, 3 }, new int[] { 1, 2 }, 5);
    CompositeTermList b = CompositeTermList.create(false, "k", null, new int[] { 1, 3 }, new int[] { 1, 2 }, 7);
    a.add(new Val(1));
    a.add(new Val(null));
    b.add(new Val(1));
    b.add(new Val(5));
    // null < 5 gives -1, weighted by 3 and by the null weight 2
    assertEquals(-6, a.compareOrder(b, ctx));
    // With equal terms the result is -2, which is 5 − 7, the difference of the ordinals.
    a.set(1, new Val(5));
    assertEquals(-2, a.compareOrder(b, ctx));
    a.setDescending(true);
    // Once a is descending, the same comparison gives 0.
    assertEquals(0, a.compareOrder(b, ctx));
  }

  @Test
  public void termListContainsTermBeforeAndAfterItsIndex()
  {
    CompositeTermList list = CompositeTermList.create(false, "k", null, null, null);
    for (int i = 0; i < 12; i++)
      list.add(new Val(i));
    // Fifteen rounds, more than the twelve terms, check present and absent terms repeatedly,
    // before and after the list uses its index.
    for (int i = 0; i < 15; i++)
    {
      assertTrue(list.containsTerm(new Val(i % 12), () -> true));
      assertFalse(list.containsTerm(new Val(99), () -> true));
    }
  }

  @Test
  public void keyedTreeMapOrdersByContextKeyWithNullFirst()
  {
    KeyedTreeMap<Key, String> map = new KeyedTreeMap<Key, String>(null);
    map.put(new Key(3), "c");
    // The null key sorts first, because Key.compareWith places any key after null.
    map.put(null, "none");
    map.put(new Key(1), "a");
    map.put(new Key(2), "b");
    assertEquals(Arrays.asList("none", "a", "b", "c"), new ArrayList<String>(map.values()));
  }

  @Test
  public void partialOrderKeepsRowsWithEqualSecondaryValues() throws Exception
  {
    // The proxy answers every call with null, giving a ConnectionContext with no real connection
    // behind it.
    ConnectionContext ctx = (ConnectionContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ConnectionContext.class }, (p, m, a) -> null);
    PartialOrderBatcher batcher = new PartialOrderBatcher();
    batcher.init(Arrays.<SortStep>asList(new OrderExpression("g", new int[] { 0 }, new boolean[] { false }, true),
        new OrderExpression("v", new int[] { 1 }, new boolean[] { false }, false)), ctx);
    List<Row> rows = batcher.mergeBatch(Arrays.<Row>asList(new DataRow(new Object[] { 1, 5 }), new DataRow(new Object[] { 1, 3 }),
        new DataRow(new Object[] { 1, 5 }), new DataRow(new Object[] { 2, 1 })), true);
    assertEquals(4, rows.size());
    assertEquals(3, ((DataRow) rows.get(0)).getValues()[1]);
    assertEquals(5, ((DataRow) rows.get(2)).getValues()[1]);
  }
}
