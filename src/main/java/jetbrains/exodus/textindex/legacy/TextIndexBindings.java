/*
 * Static entry points that turn entity ids, term id lists, posting lists and phrase pairs into
 * stored byte entries and back. Each one delegates to a shared codec instance. The class also
 * holds the variable-length int and long encoding that the term id and doc id list codecs use.
 */
package jetbrains.exodus.textindex.legacy;

import jetbrains.exodus.core.dataStructures.skiplists.IntSkipList;
import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.ByteIterator;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.impl.iterate.ArrayByteIterable;
import jetbrains.exodus.database.impl.iterate.LightOutputStream;

import org.jetbrains.annotations.NotNull;

final class TextIndexBindings {

    /**
     * These instances hold no data that the conversions read; each conversion builds a new key or
     * value object around its input.
     */
    private static final EntityIdKey _entityIdKeyBinding = new EntityIdKey();
    private static final SortedListOfTermIdsValue _termIdListBinding = new SortedListOfTermIdsValue();
    private static final SortedListOfDocIdsValue _docIdListBinding = new SortedListOfDocIdsValue();
    private static final PhraseKey _phraseBinding = new PhraseKey();

    private TextIndexBindings() {
    }

    public static EntityId entryToEntityId(@NotNull final ByteIterable entry) {
        return _entityIdKeyBinding.iteratorToObject(entry.iterator()).getEntityId();
    }

    public static ArrayByteIterable entityIdToEntry(@NotNull final EntityId entityId) {
        return _entityIdKeyBinding.objectToEntry(new EntityIdKey(entityId));
    }

    public static IntSkipList entryToTermIdList(@NotNull final ByteIterable entry) {
        return _termIdListBinding.iteratorToObject(entry.iterator()).getTermIdList();
    }

    public static ArrayByteIterable termIdListToEntry(@NotNull final IntSkipList termIdList) {
        return _termIdListBinding.objectToEntry(new SortedListOfTermIdsValue(termIdList));
    }

    public static PostingList entryToDocIdList(@NotNull final ByteIterable entry) {
        return new PostingList(_docIdListBinding.iteratorToObject(entry.iterator()).getDocIdList());
    }

    /**
     * getIds first merges any pending additions and removals, which also clears them on the
     * posting list.
     */
    public static ArrayByteIterable docIdListToEntry(@NotNull final PostingList docIdList) {
        return _docIdListBinding.objectToEntry(new SortedListOfDocIdsValue(docIdList.getIds()));
    }

    public static ArrayByteIterable phraseToEntry(@NotNull final PhraseKey phraseKey) {
        return _phraseBinding.objectToEntry(phraseKey);
    }

    public static int readCompressedInt(@NotNull final ByteIterator iterator) {
        int result = 0;
        int i = 0;
        int b;
        // Seven bits per byte, lowest group first; a set high bit marks the last byte rather than
        // a following one. Example: the bytes 0x2C then 0x82 give 44 + (2 << 7) = 300.
        do {
            b = iterator.next() & 0xff;
            result += (b & 0x7F) << i;
            i += 7;
        } while ((b & 0x80) == 0);
        return result;
    }

    public static void writeCompressedInt(@NotNull final LightOutputStream output, int value) {
        int b;
        do {
            b = value & 0x7F;
            value >>= 7;
            if (value == 0) {
                // The stop bit goes on the byte after which nothing is left, so 0 is written as
                // the single byte 0x80.
                b += 128;
            }
            output.writeFast(b);
        }
        while (value > 0);
    }

    public static long readCompressedLong(@NotNull final ByteIterator iterator) {
        long result = 0L;
        int i = 0;
        int b;
        do {
            b = iterator.next() & 0xff;
            // Widening to long before the shift keeps the groups above bit 31.
            result += ((long) (b & 0x7F)) << i;
            i += 7;
        } while ((b & 0x80) == 0);
        return result;
    }

    public static void writeCompressedLong(@NotNull final LightOutputStream output, long value) {
        int b;
        do {
            b = (int) (value & 0x7F);
            value >>= 7;
            if (value == 0) {
                b += 128;
            }
            output.writeFast(b);
        }
        while (value > 0L);
    }
}
