/*
 * Keeps a count and a slot array; reset zeroes the count and allocates ten new slots.
 */
package VelviMex;

public class HistoryBuffer
{

    private int count;
    private long[] slots;

    public HistoryBuffer()
    {
        this.count = 0;
        this.slots = null;
        this.reset();
    }

    public void reset()
    {
        this.count = 0;
        this.slots = new long[10];
    }

}
