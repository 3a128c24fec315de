package VelviMex;

/**
 * Matches found at one position: count pairs of length and distance (distance minus one).
 */
final class MatchList
{
    final int[] lengths;
    final int[] distances;
    /**
     * Only the first count entries are meaningful; count never exceeds capacity.
     */
    int count = 0;

    MatchList(int capacity)
    {
        lengths = new int[capacity];
        distances = new int[capacity];
    }
}
