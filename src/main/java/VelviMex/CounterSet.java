/*
 * Holds six Counter objects and two ids. The constructor calls reset, so a new set starts with
 * both ids at -1 and every counter cleared.
 */
package VelviMex;

public class CounterSet implements Cloneable {
    private Counter readCounter = new Counter();
    private Counter writeCounter = new Counter();
    private Counter seekCounter = new Counter();
    private Counter openCounter = new Counter();
    private Counter closeCounter = new Counter();
    private Counter errorCounter = new Counter();
    private long firstId;
    private long lastId;

    /**
     * Creates counters.
     */
    public CounterSet() {
        reset();
    }

    public void reset() {
        firstId = -1L;
        lastId = -1L;
        readCounter.clear();
        writeCounter.clear();
        seekCounter.clear();
        openCounter.clear();
        closeCounter.clear();
        errorCounter.clear();
    }

    /**
     * Object.clone copies fields, so the clone shares its six Counter objects with the original.
     * Clearing counters through either one clears them for both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
