/*
 * Keeps a sorted array of ids together with pending additions and removals, and folds them into a
 * new sorted array only when the ids are asked for. add and remove cancel each other's pending
 * entry for the same id, so the two sets stay disjoint. getIds then merges the sorted additions
 * into the base array, drops removed base ids, and clears both sets.
 */
package jetbrains.exodus.textindex.legacy;

import java.util.Arrays;

import jetbrains.exodus.core.dataStructures.hash.LongHashSet;

final class PostingList {

    private static long [] EMPTY_LONG_ARRAY = new long[0];

    private long [] _ids;
    private LongHashSet _added;
    private LongHashSet _removed;

    PostingList(final long [] ids) {
        _ids = ids;
    }

    /**
     * A set may exist yet be empty after an add and a remove of the same id cancel out, so its
     * size is checked and not just its presence.
     */
    public boolean isDirty() {
        return (_added != null && _added.size() > 0) || (_removed != null && _removed.size() > 0);
    }

    public void add(final long id) {
        if (_removed == null || !_removed.remove(id)) {
            if (_added == null) {
                _added = new LongHashSet();
            }
            _added.add(id);
        }
    }

    public void remove(final long id) {
        if (_added == null || !_added.remove(id)) {
            if (_removed == null) {
                _removed = new LongHashSet();
            }
            _removed.add(id);
        }
    }

    public long [] getIds() {
        if (isDirty()) {
            final int addedCount = addedCount();
            final long [] ids = _ids;
            // The size is an upper bound; the array is trimmed to the merged length afterwards.
            final long [] newIds = new long[ids.length + addedCount];
            final long [] addedSorted;
            if (addedCount == 0) {
                addedSorted = EMPTY_LONG_ARRAY;
            } else {
                addedSorted = new long[addedCount];
                int i = 0;
                for (long added : _added) {
                    addedSorted[i++] = added;
                }
                Arrays.sort(addedSorted);
            }
            // Two-way merge that assumes _ids is ascending. Example: ids [2,5,9], added {7,5},
            // removed {9}: 2 is kept, the equal 5 is written once, 7 goes before 9, and 9 is
            // dropped as removed, giving [2,5,7] trimmed from length 5.
            int idIndex = 0, addedIndex = 0, newIdIndex = 0;
            while (idIndex < ids.length && addedIndex < addedSorted.length) {
                final long existingId = ids[idIndex];
                final long addedId = addedSorted[addedIndex];
                if (addedId < existingId) {
                    newIds[newIdIndex++] = addedId;
                    ++addedIndex;
                } else {
                    if (existingId < addedId) {
                        if (_removed == null || !_removed.contains(existingId)) {
                            newIds[newIdIndex++] = existingId;
                        }
                    } else {
                        newIds[newIdIndex++] = existingId;
                        ++addedIndex;
                    }
                    ++idIndex;
                }
            }
            while (idIndex < ids.length) {
                final long id = ids[idIndex++];
                if (_removed == null || !_removed.contains(id)) {
                    newIds[newIdIndex++] = id;
                }
            }
            while (addedIndex < addedSorted.length) {
                newIds[newIdIndex++] = addedSorted[addedIndex++];
            }
            // Both sets are dropped, so later calls return this same array until the next add or
            // remove.
            _ids = newIdIndex == newIds.length ? newIds : Arrays.copyOf(newIds, newIdIndex);
            _added = null;
            _removed = null;
        }
        return _ids;
    }

    public int addedCount() {
        return _added == null ? 0 : _added.size();
    }

    public int removedCount() {
        return _removed == null ? 0 : _removed.size();
    }
}
