/*
 * Merges two ascending hit streams into one ascending stream without duplicates, and builds
 * balanced join trees over many streams. Each side's next id is read only when its buffered one
 * has been used, and an id present in both sides is taken from both at once.
 */
package jetbrains.exodus.textindex.legacy.hits;

import java.util.List;

import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Ascending ids that are in either of two hits, each id once.
 */
public final class JoinHitsIterable extends HitsIterable {

    private final HitsIterable left;
    private final HitsIterable right;
    /**
     * -2 means no id is buffered from that side and one must be read; -1 means the side is at its
     * end.
     */
    private long nextLeft = -2L;
    private long nextRight = -2L;

    public JoinHitsIterable(final TextIndexManagerBase manager,
                            @NotNull final HitsIterable left,
                            @NotNull final HitsIterable right) {
        super(manager);
        this.left = left;
        this.right = right;
    }

    /**
     * Joins all the hits as a balanced tree, so each id passes through about log2(n) joins.
     */
    @NotNull
    public static HitsIterable getBalancedJoin(final TextIndexManagerBase manager, @NotNull final List<HitsIterable> hits) {
        return getBalancedJoin(manager, hits, 0, hits.size());
    }

    private static HitsIterable getBalancedJoin(final TextIndexManagerBase manager, final List<HitsIterable> hits, final int from, final int to) {
        final int count = to - from;
        if (count <= 0) {
            return EMPTY;
        }
        if (count == 1) {
            return hits.get(from);
        }
        // For 5 hits this joins [0,2) with [2,5), which in turn splits into [2,3) and [3,5).
        final int middle = from + count / 2;
        return getBalancedJoin(manager, hits, from, middle).join(getBalancedJoin(manager, hits, middle, to));
    }

    @Override
    public long nextDocId() {
        if (nextLeft == -2L) {
            nextLeft = left.nextDocId();
        }
        if (nextRight == -2L) {
            nextRight = right.nextDocId();
        }
        final long result;
        // Once the left is out, the right's id is the answer, even when it is -1 too.
        if (nextLeft < 0) {
            result = nextRight;
            nextRight = -2L;
        } else if (nextRight < 0 || nextLeft < nextRight) {
            result = nextLeft;
            nextLeft = -2L;
        } else {
            // On a tie both buffers are used, so the shared id comes out once. For left 1,3,5 and
            // right 3,4 the calls give 1, 3, 4, 5, then -1.
            if (nextLeft == nextRight) {
                nextLeft = -2L;
            }
            result = nextRight;
            nextRight = -2L;
        }
        if (result < 0) {
            // both sides are read out: stay at the end
            nextLeft = nextRight = -1L;
            dispose();
        }
        return result;
    }

    @NotNull
    @Override
    protected HitsIterable getClone() {
        // Clones both sides, so the copy reads from the start with empty buffers.
        return new JoinHitsIterable(getManager(), left.getClone(), right.getClone());
    }

    @Override
    protected void dispose() {
        left.dispose();
        right.dispose();
    }
}
