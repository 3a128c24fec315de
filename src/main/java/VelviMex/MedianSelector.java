/*
 * Computes the median of a list of DataValues by quickselect with a median-of-medians pivot,
 * comparing values through the connection context. medianScaled is the entry point: it selects
 * rank m/2 and, for an even count, also rank m/2-1, averages them, and coerces results to the
 * target numeric type. select partitions around a pivot from medianOfMedians. That pivot comes
 * from sorting batches of up to nine values, taking each batch's median, and then recursively
 * selecting the median of those.
 */
package VelviMex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MedianSelector
{
  /**
   * Lists shorter than this are sorted directly; longer ones are split into groups of this size.
   */
  private static int BATCH_SIZE = 9;
  private ByContextComparator comparator;
  private ConnectionContext context;
  
  public MedianSelector(ConnectionContext context)
  {
    this.comparator = new ByContextComparator(context);
    this.context = context;
  }
  
  private DataValue median(List<DataValue> elements)
    throws Exception
  {
    int m = elements.size();
    // Sorts the given list in place, so a short list passed to medianScaled ends up reordered.
    Collections.sort(elements, this.comparator);
    DataValue u = elements.get(m / 2);
    if (m % 2 == 1) {
      return u;
    }
    // For an even count the two middle values are averaged, e.g. [4,1,3,2] sorts to [1,2,3,4] and
    // gives (2+3)/2.
    return ValueArithmetic.divide(ValueArithmetic.add(elements.get(m / 2 - 1), u, this.context), 2L);
  }
  
  private DataValue medianOfMedians(List<DataValue> elements)
    throws Exception
  {
    if (elements.size() < BATCH_SIZE) {
      return median(elements);
    }
    List<List<DataValue>> batches = chunk(elements, BATCH_SIZE);
    List<DataValue> uniq = new ArrayList();
    for (List l : batches) {
      uniq.add(median(l));
    }
    return pivotOf(uniq);
  }
  
  private List<List<DataValue>> chunk(List<DataValue> ungrouped, int maxChunkSize)
  {
    List<List<DataValue>> groups = new ArrayList();
    // The final group holds the remainder, e.g. 20 values give groups of 9, 9 and 2.
    for (int x = 0; x < ungrouped.size(); x += maxChunkSize)
    {
      List<DataValue> list = new ArrayList();
      for (int y = 0; y < maxChunkSize; y++) {
        if (x + y < ungrouped.size()) {
          list.add(ungrouped.get(x + y));
        }
      }
      groups.add(list);
    }
    return groups;
  }
  
  /**
   * k is a zero-based rank in ascending order. Values equal to the pivot are grouped together, so
   * a rank falling in that group returns its first member without further recursion.
   */
  private DataValue select(List<DataValue> elements, int k)
    throws Exception
  {
    if (elements.size() == 1) {
      return elements.get(0);
    }
    DataValue p = medianOfMedians(elements);
    
    List<DataValue> low = new ArrayList();
    List<DataValue> pivot = new ArrayList();
    List<DataValue> high = new ArrayList();
    for (DataValue t : elements)
    {
      int c = t.compare(p, this.context);
      if (c < 0) {
        low.add(t);
      } else if (c > 0) {
        high.add(t);
      } else {
        pivot.add(t);
      }
    }
    int a = low.size();
    if (k < a) {
      return select(low, k);
    }
    int b = pivot.size();
    if (k < a + b) {
      return pivot.get(0);
    }
    return select(high, k - a - b);
  }
  
  // Adding a zero of the target numeric type coerces the value to that type.
  private DataValue zeroLike(DataValue a, int targetType)
    throws Exception
  {
    // Type 3 selects a BigDecimal zero; any other type uses a double zero.
    return ValueArithmetic.add(new NumberValue(targetType == 3 ? new BigDecimal(0) : Double.valueOf(0.0D)), a, this.context);
  }
  
  /**
   * Median of the batch medians, found by recursive selection instead of sorting; for an even
   * count it is the average of the two middle values and need not equal any element.
   */
  private DataValue pivotOf(List<DataValue> elements)
    throws Exception
  {
    int m = elements.size();
    DataValue u = select(elements, m / 2);
    if (m % 2 == 1) {
      return u;
    }
    return ValueArithmetic.divide(ValueArithmetic.add(select(elements, m / 2 - 1), u, this.context), 2L);
  }
  
  public DataValue medianScaled(List<DataValue> elements, int targetType)
    throws Exception
  {
    // elements must be non-empty, since with none select falls through to median, whose get(0)
    // throws. Example: [5,1,4,2] selects ranks 2 and 1, giving 4 and 2, and returns (2+4)/2 = 3.
    int m = elements.size();
    DataValue u = zeroLike(select(elements, m / 2), targetType);
    if (m % 2 == 1) {
      return u;
    }
    return zeroLike(ValueArithmetic.divide(ValueArithmetic.add(zeroLike(select(elements, m / 2 - 1), targetType), u, this.context), 2L), targetType);
  }
  
  /**
   * Orders DataValues by DataValue.compare under one connection context, for use with
   * Collections.sort.
   */
  public class ByContextComparator
    implements Comparator
  {
    private ConnectionContext context;
    
    public ByContextComparator(ConnectionContext context)
    {
      this.context = context;
    }
    
    public int compareValues(DataValue a, DataValue b)
    {
      return a.compare(b, this.context);
    }
    
    @Override
    public int compare(Object a, Object b)
    {
      return compareValues((DataValue)a, (DataValue)b);
    }
  }
}
