/*
 * Walks the doc ids of one posting list, identified by an int id within a table. It loads the
 * whole merged array from the manager on the first nextDocId call, then returns one id per call
 * and -1 once the ids are exhausted.
 */
package jetbrains.exodus.textindex.legacy;

import jetbrains.exodus.database.impl.SingleColumnTable;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.legacy.hits.HitsIterable;

import org.jetbrains.annotations.NotNull;

final class PostingListIterable extends HitsIterable {

    private final SingleColumnTable _postingLists;
    private final int _id;
    private long [] _postingList;
    private int _index;

    public PostingListIterable(@NotNull final TextIndexManagerBase manager,
                               @NotNull final SingleColumnTable postingLists,
                               final int id) {
        super(manager);
        _postingLists = postingLists;
        _id = id;
        _postingList = null;
        _index = -1;
    }

    @Override
    public long nextDocId() {
        if (_postingList == null) {
            // The manager passed in must be a TextIndexManagerObsolete, or this cast throws
            // ClassCastException.
            final TextIndexManagerObsolete manager = (TextIndexManagerObsolete) getManager();
            _postingList = manager.getPostingList(_postingLists, null, null, _id).getIds();
        }
        // _index starts at -1, so the first call returns element 0.
        return ++_index >= _postingList.length ? -1L : _postingList[_index];
    }

    @Override
    @NotNull
    protected HitsIterable getClone() {
        return new PostingListIterable(getManager(), _postingLists, _id);
    }

    @Override
    protected void dispose() {
        _postingList = null;
    }
}
