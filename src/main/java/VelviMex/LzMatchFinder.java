/*
 * Finds LZ matches for each input position using hash heads and a binary tree over a cyclic
 * window. getMatch advances one position and checks the first and second hash candidates for short
 * matches. It then walks the tree from the third candidate, recording each longer match so lengths
 * in the list rise, and relinks the current position into the tree as it goes. skip only does the
 * insertion, through updateTree. advance moves stamp, an absolute counter used for distances,
 * together with pos, the slot in links.
 */
package VelviMex;

final
class LzMatchFinder extends MatchFinderBase {

    /** Hash table of recent positions */
    private final HashIndex hashHeads;

    /**
     * Binary tree links, two per cyclic position
     */
    private final int[] links;

    private final MatchList matches;

    /**
     * Maximum number of tree nodes visited per search
     */
    private final int depth;

    /** Current cyclic position in the tree */
    private int pos = -1;

    /** Size of the cyclic tree buffer */
    private final int windowSize;

    /** Running position used to compute match distances */
    private int stamp;

    /**
     *
     * @param depthLimit Limit of tree nodes visited; 0 or less selects a default
     */
    LzMatchFinder(int windowSize, int extraBefore, int extraAfter,
                  int nice, int longest, int depthLimit) {
        super(windowSize, extraBefore, extraAfter, nice, longest);
        // One slot more than the window; since stamp never drops below this size, a link of 0
        // always lies a full window back and reads as no node.
        this.windowSize = windowSize + 1;
        this.stamp = this.windowSize;
        hashHeads = new HashIndex(windowSize);
        this.links = new int[this.windowSize * 2];
        matches = new MatchList(nice - 1);
        // A depthLimit of 0 or less selects 16 + nice/2, e.g. 48 for a nice length of 64.
        this.depth = depthLimit > 0 ? depthLimit : 16 + nice / 2;
    }

    @Override
    public MatchList getMatch() {
        matches.count = 0;
        int matchLenLimit = maxLength;
        int niceLenLimit = niceLength;
        int avail = advance();
        // Near the end of input the longest match length and nice length are cut to the bytes
        // available; with none left, no matches.
        if (avail < matchLenLimit)
            if (avail == 0)
                return matches;
            else {
                matchLenLimit = avail;
                if (niceLenLimit > avail) niceLenLimit = avail;
            }

        hashHeads.computeHashes(buf, readPos);
        // Distances are stamp differences minus one, e.g. stamp 1000 and a head at 990 give b 10
        // and a stored distance of 9.
        int b = stamp - hashHeads.getFirstPos();
        int i = stamp - hashHeads.getSecondPos();
        int y = hashHeads.getThirdPos();
        hashHeads.update(stamp);
        int n = 0;
        if (b < this.windowSize && buf[readPos - b] == buf[readPos]) {
            n = 2;
            matches.lengths[0] = 2;
            matches.distances[0] = b - 1;
            matches.count = 1;
        }
        // A second candidate distinct from the first replaces b, so only the latest candidate is
        // extended below and gets its length.
        if (b != i && i < this.windowSize
                && buf[readPos - i] == buf[readPos]) {
            n = 3;
            matches.distances[matches.count++] = i - 1;
            b = i;
        }

        if (matches.count > 0) {
            while (n < matchLenLimit && buf[readPos + n - b] == buf[readPos + n]) ++n;
            matches.lengths[matches.count - 1] = n;
            if (n >= niceLenLimit) {
                updateTree(niceLenLimit, y);
                return matches;
            }
        }

        // Tree matches are recorded only when longer than n, so they must beat the hash matches
        // and be at least 4 long.
        if (n < 3) n = 3;
        int d = depth;
        // widx and jidx are the open child slots: candidates with a smaller byte at the first
        // difference hang on widx, others on jidx. aj and ai hold the prefix length known on each
        // side, so comparison starts at their minimum.
        int jidx = (pos << 1) + 1;
        int widx = pos << 1;
        int aj = 0;
        int ai = 0;
        for (;;) {
            int offset = stamp - y;
            // The walk ends after depth nodes or once a link points outside the window.
            if (d-- == 0 || offset >= this.windowSize)
                break;

            // Maps the distance back to a cyclic slot, e.g. with a cyclic size of 100, pos 5 and
            // offset 10 give slot 95.
            int pos2 = pos - offset + (offset > pos ? this.windowSize : 0);
            int pos2_0 = pos2 << 1;
            int m = Math.min(aj, ai);
            if (buf[readPos + m - offset] == buf[readPos + m]) {
                while (++m < matchLenLimit && buf[readPos + m - offset] == buf[readPos + m]) ;

                if (m > n) {
                    n = m;
                    matches.lengths[matches.count] = m;
                    matches.distances[matches.count] = offset - 1;
                    matches.count++;
                    if (m >= niceLenLimit) {
                        // On a match of the nice length the node takes over the old node's
                        // children, replacing it in the tree.
                        links[widx] = links[pos2_0];
                        links[jidx] = links[pos2_0 + 1];
                        return matches;
                    }
                }
            }

            if ((buf[readPos + m - offset] & 0xFF) < (buf[readPos + m] & 0xFF)) {
                links[widx] = y;
                widx = pos2_0 + 1;
                y = links[widx];
                ai = m;
            } else {
                links[jidx] = y;
                jidx = pos2_0;
                y = links[jidx];
                aj = m;
            }
        }

        // Closes both open slots so the branches end here.
        links[jidx] = 0;
        links[widx] = 0;

        return matches;
    }

    // inserts the current position into the tree without collecting matches
    private void updateTree(int niceLenLimit, int y) {
        int d = depth;
        int jidx = (pos << 1) + 1;
        int widx = pos << 1;
        int aj = 0;
        int ai = 0;

        for (;;) {
            int offset = stamp - y;
            if (d-- == 0 || offset >= this.windowSize)
                break;

            int pos2 = pos - offset + (offset > pos ? this.windowSize : 0);
            int pos2_0 = pos2 << 1;
            int m = Math.min(aj, ai);
            if (buf[readPos + m - offset] == buf[readPos + m]) {
                do {
                    if (++m == niceLenLimit) {
                        this.links[widx] = this.links[pos2_0];
                        this.links[jidx] = this.links[pos2_0 + 1];
                        return;
                    }
                } while (buf[readPos + m - offset] == buf[readPos + m]);
            }

            if ((buf[readPos + m - offset] & 0xFF) < (buf[readPos + m] & 0xFF)) {
                this.links[widx] = y;
                widx = pos2_0 + 1;
                y = this.links[widx];
                ai = m;
            } else {
                this.links[jidx] = y;
                jidx = pos2_0;
                y = this.links[jidx];
                aj = m;
            }
        }

        this.links[jidx] = 0;
        this.links[widx] = 0;
    }

    private int advance() {
        int avail = movePos(niceLength, 4);
        // When movePos reports no bytes, stamp and pos stay put.
        if (avail != 0) {
            // Before stamp overflows it drops by normCycle to equal windowSize, and the same
            // amount is passed to the hash heads and links.
            if (++stamp == Integer.MAX_VALUE) {
                int normCycle = Integer.MAX_VALUE - windowSize;
                hashHeads.normalize(normCycle);
                normalize(links, normCycle);
                stamp -= normCycle;
            }

            // pos starts at -1, so the first advance selects slot 0.
            if (++pos == windowSize)
                pos = 0;
        }

        return avail;
    }

    @Override
    public void skip(int n) {
        // Each of the n steps uses up one count even when no input remains, and inserts with the
        // nice length capped to the bytes available.
        while (n-- > 0) {
            int niceLenLimit = niceLength;
            int avail = advance();
            if (avail < niceLenLimit) {
                if (avail == 0)
                    continue;
                else
                    niceLenLimit = avail;
            }

            hashHeads.computeHashes(buf, readPos);
            int y = hashHeads.getThirdPos();
            hashHeads.update(stamp);
            updateTree(niceLenLimit, y);
        }
    }
}
