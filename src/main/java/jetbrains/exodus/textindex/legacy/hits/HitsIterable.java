package jetbrains.exodus.textindex.legacy.hits;

import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Ascending document ids of a query's hits, read one by one with nextDocId() until it gives -1.
 * Hits are combined with intersect (ids in both) and join (ids in either).
 */
public abstract class HitsIterable {

    public static final HitsIterable EMPTY = new HitsIterable(null) {
        @Override
        public long nextDocId() {
            return -1L;
        }

        @NotNull
        @Override
        protected HitsIterable getClone() {
            return this;
        }

        @Override
        protected void dispose() {
        }
    };

    private final TextIndexManagerBase manager;

    protected HitsIterable(final TextIndexManagerBase manager) {
        this.manager = manager;
    }

    public TextIndexManagerBase getManager() {
        return manager;
    }

    /**
     * The next id, greater than the one before, or -1 at the end.
     */
    public abstract long nextDocId();

    /**
     * A fresh copy that reads the same ids from the start.
     */
    @NotNull
    protected abstract HitsIterable getClone();

    /**
     * Frees what the iterable holds once it is read.
     */
    protected abstract void dispose();

    @NotNull
    public HitsIterable intersect(@NotNull final HitsIterable right) {
        if (this == EMPTY || right == EMPTY) {
            return EMPTY;
        }
        return new IntersectHitsIterable(manager, this, right);
    }

    @NotNull
    public HitsIterable join(@NotNull final HitsIterable right) {
        if (this == EMPTY) {
            return right;
        }
        if (right == EMPTY) {
            return this;
        }
        return new JoinHitsIterable(manager, this, right);
    }

    private static final class IntersectHitsIterable extends HitsIterable {

        private final HitsIterable left;
        private final HitsIterable right;
        private boolean done;

        private IntersectHitsIterable(final TextIndexManagerBase manager, final HitsIterable left, final HitsIterable right) {
            super(manager);
            this.left = left;
            this.right = right;
        }

        @Override
        public long nextDocId() {
            if (done) {
                return -1L;
            }
            long l = left.nextDocId();
            long r = right.nextDocId();
            while (l >= 0 && r >= 0) {
                if (l == r) {
                    return l;
                }
                if (l < r) {
                    l = left.nextDocId();
                } else {
                    r = right.nextDocId();
                }
            }
            done = true;
            dispose();
            return -1L;
        }

        @NotNull
        @Override
        protected HitsIterable getClone() {
            return new IntersectHitsIterable(getManager(), left.getClone(), right.getClone());
        }

        @Override
        protected void dispose() {
            left.dispose();
            right.dispose();
        }
    }
}
