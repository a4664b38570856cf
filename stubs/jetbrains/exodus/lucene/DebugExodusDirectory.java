// Stand-in for the store's Lucene directory library: written from this project's callers.
package jetbrains.exodus.lucene;

import java.io.IOException;

import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.StoreConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;

/**
 * ExodusDirectory that logs every file it opens, creates and deletes.
 */
public class DebugExodusDirectory extends ExodusDirectory {

    private static final Log log = LogFactory.getLog(DebugExodusDirectory.class);

    public DebugExodusDirectory(final DataEnvironment environment,
                                final StoreConfiguration configuration,
                                final LockFactory lockFactory) throws IOException {
        // This stub's ExodusDirectory ignores the configuration and keeps its files in a folder,
        // unlike the real one, which keeps them in the environment's stores.
        super(environment, configuration, lockFactory);
        log.info("Opened Lucene directory " + getDirectory());
    }

    @Override
    public IndexOutput createOutput(final String name) throws IOException {
        log.info("createOutput " + name);
        return super.createOutput(name);
    }

    @Override
    public IndexInput openInput(final String name, final int bufferSize) throws IOException {
        log.info("openInput " + name);
        return super.openInput(name, bufferSize);
    }

    @Override
    public void deleteFile(final String name) throws IOException {
        log.info("deleteFile " + name);
        super.deleteFile(name);
    }

    @Override
    public void close() {
        log.info("Closed Lucene directory " + getDirectory());
        super.close();
    }
}
