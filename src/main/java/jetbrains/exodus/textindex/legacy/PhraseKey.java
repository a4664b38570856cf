/*
 * Serializes a pair of term ids as a key by writing the first and then the second as compressed
 * ints, and rebuilds a new pair from those bytes in the same order; the no-argument instance,
 * holding zeros, is only used as the codec.
 */
package jetbrains.exodus.textindex.legacy;

import jetbrains.exodus.database.ByteIterator;
import jetbrains.exodus.database.impl.AbstractTupleBinding;
import jetbrains.exodus.database.impl.bindings.IntegerBinding;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

import org.jetbrains.annotations.NotNull;

final class PhraseKey extends AbstractTupleBinding {

    private final int firstTerm;
    private final int secondTerm;

    public PhraseKey() {
        firstTerm = secondTerm = 0;
    }

    public PhraseKey(final int firstTerm, final int secondTerm) {
        this.firstTerm = firstTerm;
        this.secondTerm = secondTerm;
    }

    @Override
    public PhraseKey iteratorToObject(final ByteIterator iterator) {
        final int firstTerm = IntegerBinding.readCompressed(iterator);
        // The order of these two reads must match objectToEntry, otherwise the terms come back
        // swapped.
        final int secondTerm = IntegerBinding.readCompressed(iterator);
        return new PhraseKey(firstTerm, secondTerm);
    }

    public void objectToEntry(@NotNull final PhraseKey object, @NotNull final LightOutputStream output) {
        IntegerBinding.writeCompressed(output, object.firstTerm);
        IntegerBinding.writeCompressed(output, object.secondTerm);
    }

    /**
     * Casts to PhraseKey, so an argument of any other type throws ClassCastException.
     */
    public void objectToEntry(@NotNull final Object object, @NotNull final LightOutputStream output) {
        objectToEntry((PhraseKey) object, output);
    }

    public int getFirstTerm() {
        return firstTerm;
    }

    public int getSecondTerm() {
        return secondTerm;
    }
}
