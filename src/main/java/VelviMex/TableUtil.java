package VelviMex;

final class TableUtil
{
    /**
     * Subtracts offset from every entry; entries at or below offset become 0 (out of range).
     */
    static void shift(int[] table, int offset)
    {
        // Offset 3 turns {5, 3, 1, 0} into {2, 0, 0, 0}.
        for (int i = 0; i < table.length; ++i)
            table[i] = table[i] <= offset ? 0 : table[i] - offset;
    }
}
