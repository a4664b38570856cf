// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures.hash;

public class HashMap<K, V> extends java.util.HashMap<K, V> {

    public HashMap() {
        super();
    }

    public HashMap(final int capacity) {
        super(capacity);
    }
}
