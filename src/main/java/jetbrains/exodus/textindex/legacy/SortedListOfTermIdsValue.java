/*
 * Serializes the int term ids held in an IntSkipList as a compressed count followed by one
 * compressed gap per id, and decodes those bytes into a new skip list.
 */
package jetbrains.exodus.textindex.legacy;

import jetbrains.exodus.core.dataStructures.skiplists.IntSkipList;
import jetbrains.exodus.database.ByteIterator;
import jetbrains.exodus.database.impl.AbstractTupleBinding;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

import org.jetbrains.annotations.NotNull;

final class SortedListOfTermIdsValue extends AbstractTupleBinding {

    @NotNull
    private final IntSkipList _termIds;

    public SortedListOfTermIdsValue() {
        _termIds = new IntSkipList();
    }

    public SortedListOfTermIdsValue(@NotNull final IntSkipList termIds) {
        _termIds = termIds;
    }

    @Override
    public SortedListOfTermIdsValue iteratorToObject(@NotNull final ByteIterator iterator) {
        final int count = TextIndexBindings.readCompressedInt(iterator);
        final IntSkipList result = new IntSkipList();
        // Starting from -1 makes the first gap equal to the first id itself. Example: count 3 with
        // gaps 3, 0, 5 rebuilds the ids 3, 4, 10.
        int currentValue = -1;
        for (int i = 0; i < count; ++i) {
            int diff = TextIndexBindings.readCompressedInt(iterator);
            currentValue += diff + 1;
            result.add(currentValue);
        }
        return new SortedListOfTermIdsValue(result);
    }

    public void objectToEntry(@NotNull final SortedListOfTermIdsValue object, @NotNull final LightOutputStream tupleOutput) {
        final IntSkipList termIds = object._termIds;
        final int count = termIds.size();
        TextIndexBindings.writeCompressedInt(tupleOutput, count);
        // With zero ids only the count is written, and reading it back yields an empty list.
        if (count > 0) {
            int currentValue = -1;
            for (IntSkipList.SkipListNode c = termIds.getMinimumNode(); c != null; c = termIds.getNext(c)) {
                final int curValue = c.getKey();
                // Each gap is the distance to the previous key minus one, so consecutive keys
                // write a zero; keys must arrive in ascending order without repeats for the gap to
                // be non-negative.
                final int diff = curValue - currentValue - 1;
                TextIndexBindings.writeCompressedInt(tupleOutput, diff);
                currentValue = curValue;
            }
        }
    }

    public void objectToEntry(@NotNull final Object object, @NotNull final LightOutputStream tupleOutput) {
        objectToEntry((SortedListOfTermIdsValue) object, tupleOutput);
    }

    @NotNull
    public IntSkipList getTermIdList() {
        return _termIds;
    }
}
