/*
 * Unpacks a zip archive into a target folder entry by entry, then stops the progress handle it was
 * given. BundleDownloader creates it only after a checksum match and passes along the handle it
 * already started. The handle therefore ends here on both success and failure.
 */
package de.seldelia.idm.software.archive.impl;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.netbeans.api.progress.ProgressHandle;

/**
 * Extracts a bundle's zip archive into a folder and then finishes the progress handle, which the
 * caller has started.
 */
public class BundleExtractor {

    private static final Logger log = Logger.getLogger(BundleExtractor.class.getName());

    private final ProgressHandle handle;
    private final SoftwareBundle bundle;
    private final File archive;
    private final File targetDir;

    public BundleExtractor(ProgressHandle handle, SoftwareBundle bundle, File archive, File targetDir) {
        this.handle = handle;
        this.bundle = bundle;
        this.archive = archive;
        this.targetDir = targetDir;
    }

    public void execute() {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved against targetDir as they stand, so
                // "APPLICATION/app.bin" lands in targetDir/APPLICATION/app.bin.
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // copyToFile creates missing parent folders and leaves the source stream open.
                    // The zip stream can then go on to the next entry, even when no directory
                    // entry came first.
                    FileUtils.copyToFile(in, file);
                }
            }
            log.log(Level.INFO, "Extracted bundle {0} to {1}", new Object[]{bundle.getVersion(), targetDir});
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not extract " + archive, ex);
        } finally {
            // In finally, so the progress indicator stops on every outcome.
            handle.finish();
        }
    }
}
