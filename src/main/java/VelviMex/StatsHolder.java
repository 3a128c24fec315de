/*
 * Bundles four Stat objects in public fields, each created with the holder.
 */
package VelviMex;

class StatsHolder {
    public Stat first = new Stat();
    public Stat second = new Stat();
    public Stat third = new Stat();
    public Stat fourth = new Stat();
}
