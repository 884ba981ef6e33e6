/* Stand-in for an ID-card reader (the device that reads an operator's key or card) behind the
 * program's UserAuthenticationProvider: instead of a device it watches a text file, and each line
 * added to the file is one ID read. */
package standin.idreader;

import de.seldelia.idm.remote.server.userauthentication.api.AbstractUserAuthenticationProvider;
import de.seldelia.idm.remote.server.userauthentication.api.UserAuthenticationProvider;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.openide.util.lookup.ServiceProvider;

/**
 * Reads, from {@link #init()} until {@link #cleanUp()}, the lines added to the file named by the
 * system property {@value #FILE_PROPERTY} (default {@code idreader.txt} in the temp directory).
 * The preference {@code userAuthenticationType} chooses it by its name {@value #NAME}.
 */
@ServiceProvider(service = UserAuthenticationProvider.class)
public class FileIDReader extends AbstractUserAuthenticationProvider {

    public static final String NAME = "ID file reader";
    public static final String FILE_PROPERTY = "idreader.file";

    private Thread reader;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public synchronized void init() {
        if (reader == null) {
            Path file = Paths.get(System.getProperty(FILE_PROPERTY, Paths.get(System.getProperty("java.io.tmpdir"), "idreader.txt").toString()));
            long start = size(file);
            reader = new Thread(() -> read(file, start), NAME);
            reader.setDaemon(true);
            reader.start();
        }
    }

    @Override
    public synchronized void cleanUp() {
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
    }

    /** Polls the file; only lines added after the start count, a shortened file starts over. */
    private void read(Path file, long start) {
        long read = start;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(100);
                if (size(file) < read) {
                    read = 0;
                }
                if (size(file) > read) {
                    byte[] added;
                    try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
                        in.seek(read);
                        added = new byte[(int) (in.length() - read)];
                        in.readFully(added);
                    }
                    int end = added.length;
                    while (end > 0 && added[end - 1] != '\n') {
                        end--;
                    }
                    for (String id : new String(added, 0, end, StandardCharsets.UTF_8).split("\n")) {
                        deliver(id.trim());
                    }
                    read += end;
                }
            } catch (InterruptedException ex) {
                return;
            } catch (IOException ex) {
                // the file changed while it was read: read it again on the next turn
            }
        }
    }

    private synchronized void deliver(String id) {
        if (!id.isEmpty() && listener != null) {
            fireReceivedId(id);
        }
    }

    private static long size(Path file) {
        try {
            return Files.exists(file) ? Files.size(file) : 0;
        } catch (IOException ex) {
            return 0;
        }
    }
}
