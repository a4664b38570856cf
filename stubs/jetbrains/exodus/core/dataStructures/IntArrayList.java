// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

import java.util.Arrays;

/**
 * Growable list of primitive ints.
 */
public class IntArrayList {

    private int[] data;
    private int size;

    public IntArrayList() {
        data = new int[8];
    }

    public void add(final int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public boolean contains(final int value) {
        for (int i = 0; i < size; ++i) {
            if (data[i] == value) {
                return true;
            }
        }
        return false;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
