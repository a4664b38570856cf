// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.util;

/**
 * Hands out StringBuilders from a small per-thread pool: alloc() takes one (emptied), dispose()
 * gives it back.
 */
public final class StringBuilderSpinAllocator {

    private static final int POOL_SIZE = 4;
    private static final int MAX_KEPT_CAPACITY = 64 * 1024;

    private static final ThreadLocal<StringBuilder[]> POOL = new ThreadLocal<StringBuilder[]>() {
        @Override
        protected StringBuilder[] initialValue() {
            return new StringBuilder[POOL_SIZE];
        }
    };

    private StringBuilderSpinAllocator() {
    }

    public static StringBuilder alloc() {
        final StringBuilder[] pool = POOL.get();
        for (int i = 0; i < pool.length; ++i) {
            final StringBuilder builder = pool[i];
            if (builder != null) {
                pool[i] = null;
                builder.setLength(0);
                return builder;
            }
        }
        return new StringBuilder();
    }

    public static void dispose(final StringBuilder builder) {
        if (builder == null || builder.capacity() > MAX_KEPT_CAPACITY) {
            return;
        }
        final StringBuilder[] pool = POOL.get();
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i] == builder) {
                return;
            }
        }
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i] == null) {
                pool[i] = builder;
                return;
            }
        }
    }
}
