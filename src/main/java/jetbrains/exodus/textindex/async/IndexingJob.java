package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

/**
 * Index job for one entity. It queues itself once its id is set; while one job of a class waits
 * for an entity, another of the same class for that entity is not queued.
 */
public abstract class IndexingJob extends AbstractTextIndexJob {

    @NotNull
    protected final EntityId id;

    protected IndexingJob(@NotNull final TextIndexManagerBase manager,
                          @NotNull final EntityId id,
                          @NotNull final Priority priority) {
        this.id = id;
        setProcessor(manager);
        manager.queue(this, priority);
    }

    @Override
    protected final void execute() throws Throwable {
        if (!getProcessor().isFinished()) {
            doExecute();
        }
    }

    protected abstract void doExecute() throws Throwable;

    @Override
    public boolean isEqualTo(final Job job) {
        return id.equals(((IndexingJob) job).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + getClass().getName().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ' ' + id;
    }
}
