/*
 * Tests five helpers through their public calls, one concern per test: a weighted regression fed
 * samples and then queried, a list of pointer nodes kept inside a memory block, a property map
 * backed by files, and a join matcher with a sort-order key. The tests share no state; the
 * TemporaryFolder rule gives each test fresh files.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The support utilities that nothing in the driver reaches yet, each doing its job.
 */
public class StrayUtilitiesTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void weightedRegressionPredictsALinearFunction() throws Exception
  {
    WeightedRegression r = new WeightedRegression(3);
    r.addSample(new double[] { 0, 0 }, 1);
    r.addSample(new double[] { 1, 0 }, 3);
    r.addSample(new double[] { 0, 1 }, 4);
    r.addSample(new double[] { 1, 1 }, 6);
    // The plane through the first four samples gives 1 + 2·5 + 3·5 = 26 at (5, 5), not 100, so
    // this sample would pull the prediction off 1.75.
    r.addSample(new double[] { 5, 5 }, 100);
    // the fit uses the four nearest samples (minSamples grew to 4), which lie on y = 1 + 2a + 3b
    assertEquals(1 + 2 * 0.5 + 3 * 0.25, r.apply(new double[] { 0.5, 0.25 }), 1e-6);
  }

  @Test
  public void weightedRegressionKeepsSamplesBeyondTheNearestHundred() throws Exception
  {
    WeightedRegression r = new WeightedRegression(3);
    for (int i = 0; i < 100; i++)
      r.addSample(new double[] { i }, i);
    for (int i = 0; i < 4; i++)
      r.addSample(new double[] { 1000 + i }, 5000);
    // The first query lies among the hundred samples on y = x. The second query checks that the
    // four samples near 1000, all worth 5000, still give 5000 after it.
    r.apply(new double[] { 0 });
    // the samples near 1000 still stand after a query near 0
    assertEquals(5000, r.apply(new double[] { 1001.5 }), 1e-3);
  }

  @Test
  public void pointerNodeListInMemoryPushesAndPops()
  {
    MemoryBlock mem = new MemoryBlock(64);
    PointerNode head = new PointerNode(mem, 4);
    head.push(new MemoryRef(mem, 16), 7);
    head.push(new MemoryRef(mem, 32), 8);
    // The head's value counts the pushed nodes. The newest node comes first after the head, so the
    // node at 32 follows it.
    assertEquals(2, head.getValue());
    assertEquals(32, head.getNext().address);
    assertEquals(4294967295L, head.getNext().getValue());
    // The pushed value 8 is stored eight bytes past its node's address.
    assertEquals(8, mem.read(32 + 8));
    // Pop removes the most recently pushed node, lowers the count to 1 and leaves the node at 16
    // as the last one.
    MemoryRef popped = head.pop();
    assertEquals(32, popped.address);
    assertEquals(1, head.getValue());
    assertEquals(16, head.getNext().address);
    assertFalse(head.getNext().hasNext());
  }

  @Test
  public void lazyPropertyMapLoadsSourcesOnFirstUse() throws Exception
  {
    File props = tmp.newFile("colors.properties");
    Files.write(props.toPath(), "colors=red\n".getBytes("UTF-8"));
    HashMap<String, String> sources = new HashMap<String, String>();
    sources.put("colors", props.getPath());
    LazyPropertyMap map = new LazyPropertyMap(null, sources);
    assertEquals("red", map.getValue("colors"));
    // A key with no source file gives null.
    assertNull(map.getValue("sizes"));
    map.setValue("colors", "blue");
    // Setting a value also writes it back to its file.
    assertTrue(new String(Files.readAllBytes(props.toPath()), "UTF-8").contains("colors=blue"));
    Files.write(props.toPath(), "colors=green\n".getBytes("UTF-8"));
    // The file changed on disk, but the value read earlier is still returned.
    assertEquals("blue", map.getValue("colors"));
    map.closeAll();
    // After closeAll the file is read again, so the new disk value shows.
    assertEquals("green", map.getValue("colors"));
  }

  @Test
  public void joinMatcherAndSortOrderKey()
  {
    QuerySpec orders = QuerySpec.of("Orders").build();
    QuerySpec customers = QuerySpec.forTable("Customers")
      .withJoin(new JoinClause(JoinType.INNER, QuerySpec.of("orders").build(), null)).build();
    JoinMatcher m = new JoinMatcher();
    // Orders matches Customers through its join on "orders", despite the different case; Customers
    // with no join doesn't match.
    assertTrue(m.matches(orders, customers));
    assertFalse(m.matches(orders, QuerySpec.of("Customers").build()));
    assertEquals(-1, new SortOrderKey("a", "b", Operator.BIGGER_EQUAL, Operator.BIGGER).getOrder());
    assertEquals(0, new SortOrderKey("a", "b", Operator.EQUAL, Operator.BIGGER).getOrder());
    // The key string ignores the case of the first name and doesn't depend on the second operator.
    assertEquals(SortOrderKey.buildKey("A", "b", Operator.SMALLER),
      new SortOrderKey("a", "b", Operator.SMALLER, Operator.EQUAL).toString());
  }
}
