// Stand-in for the store's utility library: written from this project's callers.
package jetbrains.exodus.util;

import java.io.File;

public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Total length of the files in dir whose names end with the given extension ("" for all);
     * subfolders are counted only when recursive.
     */
    public static long getDirectorySize(final File dir, final String extension, final boolean recursive) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return 0L;
        }
        long result = 0L;
        for (final File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    result += getDirectorySize(file, extension, true);
                }
            } else if (file.getName().endsWith(extension)) {
                result += file.length();
            }
        }
        return result;
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteRecursively(final File file) {
        final File[] files = file.listFiles();
        if (files != null) {
            for (final File child : files) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
