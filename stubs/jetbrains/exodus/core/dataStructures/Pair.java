// Stand-in for the store's core library: written from this project's callers.
package jetbrains.exodus.core.dataStructures;

public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
