/* Stand-in for the maker's Infoman remote library (see README): only what the program calls. */
package de.seldelia.infoman.remote.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class TempFileUtil {

    private TempFileUtil() {
    }

    /** Creates a new, empty directory in the system's temporary folder, its name starting with the prefix. */
    public static File createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }
}
