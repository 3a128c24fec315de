package VelviMex;

/**
 * The 2-, 3- and 4-byte hash heads under the names the binary-tree finder uses.
 */
final class HashIndex extends MatchHashTable
{
    HashIndex(int dictSize)
    {
        super(dictSize);
    }

    /**
     * Each method only renames a MatchHashTable call; the behaviour is MatchHashTable's.
     */
    int getFirstPos()
    {
        return getShortMatch();
    }

    int getSecondPos()
    {
        return getMediumMatch();
    }

    int getThirdPos()
    {
        return getLongMatch();
    }

    void update(int position)
    {
        put(position);
    }

    void normalize(int offset)
    {
        slideAll(offset);
    }
}
