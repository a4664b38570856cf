// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.util;

/**
 * Bitwise operations on int masks.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static int shiftLeft(final int value, final int bits) {
        return value << bits;
    }

    public static int or(final int a, final int b) {
        return a | b;
    }

    public static int and(final int a, final int b) {
        return a & b;
    }

    public static int xor(final int a, final int b) {
        return a ^ b;
    }
}
