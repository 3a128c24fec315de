/*
 * Finds earlier occurrences of the bytes at the buffer's read position, within a window of
 * cycleSize positions. Each step hashes the bytes at the read position and takes the latest
 * earlier positions the table holds for the short, medium and long hashes. It then stores the
 * current position in the table and, in the circular chain array, links it to the previous
 * long-hash position, so following the chain visits older candidates. getMatches reports matches
 * of increasing length; skip does only this bookkeeping.
 */
package VelviMex;

final class HashChainMatchFinder extends MatchFinderBase {

    HashChainMatchFinder(int historySize,
            int beforeSize, int afterSize,
            int nice, int longest,
            int depthLimit) {
        super(historySize, beforeSize, afterSize, nice, longest);
        this.hashChain = new MatchHashTable(historySize);
        this.chain = new int[historySize + 1];
        this.cycleSize = this.chain.length;
        // Position starts at cycleSize, so a stored position of 0 gives a delta of at least
        // cycleSize and is rejected as outside the window.
        this.position = cycleSize;
        this.matches = new MatchList(nice - 1);
        this.depth = depthLimit > 0 ? depthLimit : 4 + nice / 4;
    }

    private final MatchHashTable hashChain;
    private final int[] chain;
    private final MatchList matches;
    private final int depth;
    private final int cycleSize;

    private int cyclePos = -1;
    private int position;

    private int hashNext() {

        int avail = advance(4, 4);
        if (avail != 0) {
            ++position;

            if (position == Integer.MAX_VALUE) {
                // Before position overflows, every stored position is shifted down by the same
                // offset. This keeps all distances unchanged and puts position back at cycleSize.
                final int normalizationOffset = Integer.MAX_VALUE - cycleSize;
                hashChain.slideAll(normalizationOffset);
                normalize(chain, normalizationOffset);
                position -= normalizationOffset;
            }

            if (++cyclePos == cycleSize) {
                cyclePos = 0;
            }
        }

        return avail;
    }

    @Override
    public MatchList getMatches() {

        matches.count = 0;

        int matchLenLimit = this.matchLenMax;
        int niceLenLimit = this.niceLen;

        int avail = hashNext();
        // Near the end of the data fewer bytes are available, so the match and nice lengths are
        // capped to that count; with no bytes, no match is reported.
        if (avail < matchLenLimit) {
            if (avail == 0) {
                return matches;
            }

            matchLenLimit = avail;
            if (niceLenLimit > avail) {
                niceLenLimit = avail;
            }
        }

        hashChain.computeHashes(buf, readPos);

        int delta2Pos = position - hashChain.getShortMatch();
        int delta3Pos = position - hashChain.getMediumMatch();
        int currentMatch = hashChain.getLongMatch();

        hashChain.put(position);
        // The chain slot for this position keeps the previous long-hash position, which the loop
        // below follows.
        chain[cyclePos] = currentMatch;

        int maxLen = 0;

        // Look for a match of at least 2 bytes.
        if (delta2Pos < cycleSize && buf[readPos - delta2Pos] == buf[readPos]) {
            maxLen = 2;
            matches.lengths[0] = 2;
            // Distances are stored minus one, so the byte just before the read position has
            // distance 0.
            matches.distances[0] = delta2Pos - 1;
            matches.count = 1;
        }

        // Look for a match of at least 3 bytes at another distance.
        if (delta2Pos != delta3Pos && delta3Pos < cycleSize
                && buf[readPos - delta3Pos] == buf[readPos]) {
            maxLen = 3;
            matches.distances[matches.count++] = delta3Pos - 1;
            delta2Pos = delta3Pos;
        }

        if (matches.count > 0) {
            // extend the last match found
            while (maxLen < matchLenLimit && buf[readPos + maxLen - delta2Pos] == buf[readPos + maxLen]) {
                ++maxLen;
            }
            matches.lengths[matches.count - 1] = maxLen;

            // stop if the match is already long enough
            if (maxLen >= niceLenLimit) {
                return matches;
            }
        }

        // matches from the chain must be longer than 3 bytes
        if (maxLen < 3) {
            maxLen = 3;
        }

        // A chain candidate counts only when it is strictly longer than the best so far, which is
        // at least 3, so the reported lengths ascend.
        for (int currentDepth = depth;;) {
            int delta = position - currentMatch;
            // The walk stops after depth links, or at the first candidate outside the window.
            if (currentDepth-- == 0 || delta >= cycleSize) {
                return matches;
            }

            // Maps a distance to its circular slot: with cycleSize 10, cyclePos 2 and delta 5, the
            // slot is 2 - 5 + 10 = 7.
            currentMatch = chain[cyclePos - delta
                    + (delta > cyclePos ? cycleSize : 0)];

            // skip candidates that cannot be longer than the current best
            if (buf[readPos + maxLen - delta] != buf[readPos + maxLen]
                    || buf[readPos - delta] != buf[readPos]) {
                continue;
            }

            // len starts counting at 1 because the first byte was already compared above.
            int len = 0;
            while (++len < matchLenLimit
                    && buf[readPos + len - delta] == buf[readPos + len]) {
            }

            if (len > maxLen) {
                maxLen = len;
                matches.lengths[matches.count] = len;
                matches.distances[matches.count] = delta - 1;
                ++matches.count;

                if (len >= niceLenLimit) {
                    return matches;
                }
            }
        }
    }

    @Override
    public void skip(int skip) {
        assert (skip >= 0);

        // Each skipped position is hashed and linked into the chain, but no matches are collected.
        while (skip-- > 0) {
            if (hashNext() == 0) {
                continue;
            }

            hashChain.computeHashes(buf, readPos);
            chain[cyclePos] = hashChain.getLongMatch();
            hashChain.put(position);
        }
    }
}
