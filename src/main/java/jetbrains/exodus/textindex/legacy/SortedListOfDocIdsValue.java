package jetbrains.exodus.textindex.legacy;

import jetbrains.exodus.database.ByteIterator;
import jetbrains.exodus.database.impl.AbstractTupleBinding;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Compressed binding for a sorted array of document ids.
 *
 * A single id is written as id << 1 (bit 0 clear). Otherwise ((size - 2) << 1) + 1 is written, followed by
 * one entry per gap: the first id is stored as is, every further id as its difference to the previous one minus 2.
 * A gap without a following run of consecutive ids is written as gap << 1. A run of 1 to 4 consecutive ids
 * following a gap is folded into it as (((gap << 2) + run - 1) << 2) + 1, a longer run is written as
 * (gap << 2) + 3 followed by run - 1.
 */
public final class SortedListOfDocIdsValue extends AbstractTupleBinding {

    @NotNull
    private final long [] _docIds;

    public SortedListOfDocIdsValue() {
        _docIds = new long[0];
    }

    public SortedListOfDocIdsValue(@NotNull final long [] docIds) {
        _docIds = docIds;
    }

    /**
     * Reads an array of document ids in the format written by objectToEntry.
     *
     * @param iterator iterator
     * @return array of doc ids
     */
    @Override
    public SortedListOfDocIdsValue iteratorToObject(final ByteIterator iterator) {
        long value = TextIndexBindings.readCompressedLong(iterator);
        if ((value & 1) == 0) {
            return new SortedListOfDocIdsValue(new long [] {value >> 1});
        }
        // The header stores size - 2, because a multi-id list has at least two ids.
        final long [] array = new long[(int) ((value >> 1) + 2)];
        // Starting at -2 with the + 2 below makes the first entry the id itself.
        long currentValue = -2L, numSucBits, docId;
        for (int i = 0; i < array.length; ) {
            numSucBits = 0;
            value = TextIndexBindings.readCompressedLong(iterator);
            if ((value & 1) != 0) {
                if ((value & 2) == 0) {
                    // Folded form: bits 2-3 hold run - 1, so runs of 1 to 4 fit. value >> 3 leaves
                    // gap << 1 in the remaining bits.
                    numSucBits = ((value >> 2) & 3) + 1;
                    value >>= 3;
                } else {
                    // Long run: the run length follows as a separate number. value >> 1 leaves gap
                    // << 1.
                    numSucBits = TextIndexBindings.readCompressedLong(iterator) + 1;
                    value >>= 1;
                }
            }
            currentValue += (value >> 1) + 2;
            docId = currentValue;
            array[i++] = docId;
            while (--numSucBits >= 0) {
                array[i++] = ++docId;
            }
            currentValue = docId;
        }
        return new SortedListOfDocIdsValue(array);
    }

    /**
     * Ids must be ascending and unique; each gap is written as diff - 2. Example: [5, 6, 7, 10]
     * writes 5 (header), 85 (gap 5, run 2), 2 (gap 1).
     */
    public void objectToEntry(@NotNull final SortedListOfDocIdsValue value, @NotNull final LightOutputStream tupleOutput) {
        final long [] a = value._docIds;
        final int count = a.length;
        // An empty list has no encoding, so empty lists must not be stored.
        if (count == 0) {
            throw new RuntimeException("Empty sorted array of doc ids.");
        }
        if (count == 1) {
            TextIndexBindings.writeCompressedLong(tupleOutput, a[0] << 1);
        } else {
            TextIndexBindings.writeCompressedLong(tupleOutput, (((count - 2) << 1) + 1));
            // maskSuccessive holds the pending gap and numSucBits the run after it. Each entry is
            // written only when the run ends.
            long prevValue = a[0], maskSuccessive = prevValue, numSucBits = 0L;
            for (int i = 1; i < count; ++i) {
                final long curValue = a[i];
                final long diff = curValue - prevValue;
                if (diff == 1) {
                    ++numSucBits;
                } else {
                    if (numSucBits == 0) {
                        TextIndexBindings.writeCompressedLong(tupleOutput, maskSuccessive << 1);
                    } else {
                        if (numSucBits <= 4) {
                            TextIndexBindings.writeCompressedLong(tupleOutput, ((((maskSuccessive << 2) + numSucBits - 1) << 2) + 1));
                        } else {
                            TextIndexBindings.writeCompressedLong(tupleOutput, ((((maskSuccessive << 1) + 1) << 1) + 1));
                            TextIndexBindings.writeCompressedLong(tupleOutput, numSucBits - 1);
                        }
                        numSucBits = 0;
                    }
                    // A non-consecutive step of diff is stored as diff - 2, because a step of 1
                    // always counts as a run.
                    maskSuccessive = diff - 2;
                }
                prevValue = curValue;
            }
            // The last gap and its run are flushed after the loop.
            if (numSucBits == 0) {
                TextIndexBindings.writeCompressedLong(tupleOutput, maskSuccessive << 1);
            } else if (numSucBits <= 4) {
                TextIndexBindings.writeCompressedLong(tupleOutput, ((((maskSuccessive << 2) + numSucBits - 1) << 2) + 1));
            } else {
                TextIndexBindings.writeCompressedLong(tupleOutput, ((((maskSuccessive << 1) + 1) << 1) + 1));
                TextIndexBindings.writeCompressedLong(tupleOutput, numSucBits - 1);
            }
        }
    }

    public void objectToEntry(@NotNull final Object value, @NotNull final LightOutputStream tupleOutput) {
        objectToEntry((SortedListOfDocIdsValue) value, tupleOutput);
    }

    @NotNull
    public long[] getDocIdList() {
        return _docIds;
    }
}
