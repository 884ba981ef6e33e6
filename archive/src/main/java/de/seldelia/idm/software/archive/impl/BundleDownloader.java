package de.seldelia.idm.software.archive.impl;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.software.archive.util.ChecksumUtil;
import de.seldelia.idm.software.archive.util.FileUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Brings a bundle's archive, the bundle's resource named by its file name, into
 * "SoftwareArchive" of the resources directory together with its ".sha1" resource, checks it and
 * extracts it. Blocks until done, so it is run on a worker thread.
 */
public class BundleDownloader {

    private static final Logger log = Logger.getLogger(BundleDownloader.class.getName());

    private final SoftwareBundle bundle;

    public BundleDownloader(SoftwareBundle bundle) {
        this.bundle = bundle;
    }

    public void execute() {
        String filename = bundle.getFilename();
        ProgressHandle handle = ProgressHandleFactory.createHandle(
                NbBundle.getMessage(BundleDownloader.class, "BundleDownloader.progress.fetching") + " " + filename + " ...");
        handle.start();
        handle.switchToIndeterminate();
        File archive = new File(FileUtil.getResourcesDirectoryPath(), "SoftwareArchive" + File.separator + filename);
        File checksumFile = new File(archive.getPath() + ".sha1");
        try {
            FileUtils.copyInputStreamToFile(bundle.getResource(filename), archive);
            FileUtils.copyInputStreamToFile(bundle.getResource(filename + ".sha1"), checksumFile);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not fetch the archive of bundle " + bundle.getVersion(), ex);
            handle.finish();
            return;
        }
        if (!ChecksumUtil.parseSHA1Checksum(checksumFile).equals(ChecksumUtil.generateSHA1Checksum(archive))) {
            handle.finish();
            // Reported later rather than with DialogUtil: a dialog asked for from this thread while
            // the main window is not yet shown (the download at start) would never appear.
            NotifyDescriptor report = new NotifyDescriptor.Message(
                    NbBundle.getMessage(BundleDownloader.class, "BundleDownloader.checksum.msg", filename), NotifyDescriptor.ERROR_MESSAGE);
            report.setTitle(NbBundle.getMessage(BundleDownloader.class, "BundleDownloader.checksum.title"));
            DialogDisplayer.getDefault().notifyLater(report);
            return;
        }
        new BundleExtractor(handle, bundle, archive, FileUtil.getExtractDirectory(bundle)).execute();
    }
}
