// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares one instance per distinct string value, so repeated names (events, parameters, templates)
 * are kept once.
 */
public final class StringInterner {

    private static final int MAX_SIZE = 100000;
    private static final ConcurrentHashMap<String, String> STRINGS = new ConcurrentHashMap<String, String>();

    private StringInterner() {
    }

    public static String intern(final String s) {
        if (s == null) {
            return null;
        }
        final String result = STRINGS.putIfAbsent(s, s);
        if (result != null) {
            return result;
        }
        if (STRINGS.size() > MAX_SIZE) {
            // keeps memory bounded when many distinct values pass through
            STRINGS.clear();
        }
        return s;
    }
}
