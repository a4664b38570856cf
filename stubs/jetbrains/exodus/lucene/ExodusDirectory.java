// Stand-in for the store's Lucene directory library: written from this project's callers.
package jetbrains.exodus.lucene;

import java.io.File;
import java.io.IOException;

import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.StoreConfiguration;

import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.SimpleFSDirectory;

/**
 * Lucene directory kept with a data environment: its files live in the "lucene" folder under the
 * environment's location, so they are saved, cleared and backed up with it.
 */
public class ExodusDirectory extends SimpleFSDirectory {

    public static final String FOLDER = "lucene";

    public ExodusDirectory(final DataEnvironment environment,
                           final StoreConfiguration configuration,
                           final LockFactory lockFactory) throws IOException {
        super(getFolder(environment), lockFactory);
    }

    /**
     * The folder of the environment's Lucene files.
     */
    public static File getFolder(final DataEnvironment environment) {
        return new File(environment.getLocation(), FOLDER);
    }
}
