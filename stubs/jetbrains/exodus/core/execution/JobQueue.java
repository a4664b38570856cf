// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

import java.util.HashMap;
import java.util.PriorityQueue;

import jetbrains.exodus.core.dataStructures.Priority;

/**
 * Waiting jobs and the worker threads that run them: jobs that are due, most urgent priority first
 * and first come first served within a priority, and timed jobs once their time has come.
 */
final class JobQueue {

    private final JobProcessor owner;
    private final String name;
    private final Thread[] threads;
    private final PriorityQueue<Entry> ready = new PriorityQueue<Entry>();
    private final PriorityQueue<Entry> timed = new PriorityQueue<Entry>(11, new java.util.Comparator<Entry>() {
        public int compare(Entry a, Entry b) {
            return a.time < b.time ? -1 : a.time > b.time ? 1 : Long.compare(a.seq, b.seq);
        }
    });
    private final HashMap<Key, Entry> waiting = new HashMap<Key, Entry>();
    private long seq;
    private boolean started;
    private volatile boolean finished;

    JobQueue(final JobProcessor owner, final String name, final int threadCount) {
        this.owner = owner;
        this.name = name;
        threads = new Thread[Math.max(threadCount, 1)];
    }

    synchronized void start() {
        if (started || finished) {
            return;
        }
        started = true;
        for (int i = 0; i < threads.length; ++i) {
            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            }, threads.length == 1 ? name : name + '-' + i);
            thread.setDaemon(true);
            threads[i] = thread;
            thread.start();
        }
    }

    void finish() {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            ready.clear();
            timed.clear();
            waiting.clear();
            notifyAll();
        }
        for (final Thread thread : threads) {
            if (thread != null && thread != Thread.currentThread()) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    boolean isCurrentThread() {
        final Thread current = Thread.currentThread();
        for (final Thread thread : threads) {
            if (thread == current) {
                return true;
            }
        }
        return false;
    }

    int threadCount() {
        return threads.length;
    }

    synchronized int pending() {
        return waiting.size() - timed.size();
    }

    synchronized int pendingTimed() {
        return timed.size();
    }

    synchronized boolean queue(final Job job, final Priority priority) {
        if (finished) {
            return false;
        }
        final Key key = new Key(job);
        if (waiting.containsKey(key)) {
            return false;
        }
        job.setPriority(priority);
        final Entry entry = new Entry(job, key, priority, 0L, seq++);
        waiting.put(key, entry);
        ready.add(entry);
        notify();
        return true;
    }

    synchronized Job queueAt(final Job job, final long time) {
        if (finished) {
            return null;
        }
        final Key key = new Key(job);
        final Entry old = waiting.remove(key);
        if (old != null) {
            if (!ready.remove(old)) {
                timed.remove(old);
            }
        }
        final Entry entry = new Entry(job, key, job.getPriority(), time, seq++);
        waiting.put(key, entry);
        timed.add(entry);
        notifyAll();
        return old == null ? null : old.job;
    }

    private void work() {
        while (true) {
            final Entry entry;
            synchronized (this) {
                if (finished) {
                    return;
                }
                final long now = System.currentTimeMillis();
                while (!timed.isEmpty() && timed.peek().time <= now) {
                    ready.add(timed.poll());
                }
                entry = ready.poll();
                if (entry == null) {
                    final Entry next = timed.peek();
                    try {
                        if (next == null) {
                            wait();
                        } else {
                            wait(Math.max(1L, next.time - now));
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                waiting.remove(entry.key);
            }
            entry.job.run(owner);
        }
    }

    /**
     * Hash key under which equal jobs meet.
     */
    private static final class Key {

        private final Job job;

        private Key(final Job job) {
            this.job = job;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            final Job that = ((Key) o).job;
            return job == that || (job.getClass() == that.getClass() && job.isEqualTo(that));
        }

        @Override
        public int hashCode() {
            return job.hashCode();
        }
    }

    private static final class Entry implements Comparable<Entry> {

        private final Job job;
        private final Key key;
        private final Priority priority;
        private final long time;
        private final long seq;

        private Entry(final Job job, final Key key, final Priority priority, final long time, final long seq) {
            this.job = job;
            this.key = key;
            this.priority = priority;
            this.time = time;
            this.seq = seq;
        }

        public int compareTo(final Entry that) {
            final int byPriority = priority.compareTo(that.priority);
            return byPriority != 0 ? byPriority : Long.compare(seq, that.seq);
        }
    }
}
