// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

import java.util.HashMap;
import java.util.Map;

/**
 * One started single-thread processor per name.
 */
public final class ThreadJobProcessorPool {

    private static final Map<String, ThreadJobProcessor> PROCESSORS = new HashMap<String, ThreadJobProcessor>();

    private ThreadJobProcessorPool() {
    }

    public static synchronized ThreadJobProcessor getOrCreateJobProcessor(final String name) {
        ThreadJobProcessor result = PROCESSORS.get(name);
        if (result == null || result.isFinished()) {
            result = new ThreadJobProcessor(name);
            PROCESSORS.put(name, result);
        }
        result.start();
        return result;
    }
}
