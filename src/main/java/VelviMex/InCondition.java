package VelviMex;

/**
 * The argument value BulkQueryFilter resolves for a comparison of a bulk query: how an IN list is
 * sent (evaluated, restricted to slices of sliceSize values, or as the one ultimate filter).
 */
public class InCondition {
    public enum Mode { EvaluativeIn, RestrictedIn, Ultimate }

    public final Mode mode;
    public final int sliceSize;

    public InCondition(Mode mode, int sliceSize) {
        this.mode = mode;
        this.sliceSize = sliceSize;
    }

    /**
     * A mode without slices gets sliceSize -1.
     */
    public InCondition(Mode mode) {
        this(mode, -1);
    }
}
