// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

/**
 * Job that runs another job inside its own execute(), for example within a transaction. Made
 * with a processor, it only belongs to it: whoever makes it queues it.
 */
public abstract class DecoratorJob extends Job {

    private Job decorated;

    protected DecoratorJob() {
    }

    protected DecoratorJob(final JobProcessor processor, final Job decorated) {
        this(processor, decorated.getPriority(), decorated);
    }

    protected DecoratorJob(final JobProcessor processor, final Priority priority, final Job decorated) {
        setProcessor(processor);
        setPriority(priority);
        this.decorated = decorated;
    }

    protected void executeDecorated() throws Throwable {
        decorated.execute();
    }

    public abstract DecoratorJob newDecoratorJob(Job decorated);

    public abstract DecoratorJob newDecoratorJob(Job decorated, Priority priority);

    @Override
    public boolean isEqualTo(final Job job) {
        final Job that = ((DecoratorJob) job).decorated;
        return decorated == that || (decorated != null && that != null &&
                decorated.getClass() == that.getClass() && decorated.isEqualTo(that));
    }

    @Override
    public int hashCode() {
        return decorated == null ? super.hashCode() : decorated.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '(' + decorated + ')';
    }
}
