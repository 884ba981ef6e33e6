/*
 * Lets the user install a software bundle's resources from a local archive file. It picks a file
 * filter by bundle type, asks for a file, copies it under the bundle's file name into the
 * SoftwareArchive folder of the resources directory, clears the old extraction folder, and hands
 * extraction to a BundleExtractor on the ThreadPool. actionPerformed reads the bundle from the
 * lookup that createContextAwareInstance sets, so it must run on such a context instance.
 */
package de.seldelia.idm.software.archive.impl.nav.actions;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.util.ThreadPool;
import de.seldelia.idm.software.archive.api.AbstractInfomanEFMSoftwareBundle;
import de.seldelia.idm.software.archive.api.AbstractInfomanSoftwareBundle;
import de.seldelia.idm.software.archive.impl.BundleDownloader;
import de.seldelia.idm.software.archive.impl.BundleExtractor;
import de.seldelia.idm.software.archive.impl.filefilter.ExtendedFileNameExtensionFilter;
import de.seldelia.idm.software.archive.impl.nav.BundleNavigationItem;
import de.seldelia.idm.software.archive.util.FileUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

@ActionID(category = "SoftwareArchive", id = "de.seldelia.idm.software.archive.impl.nav.actions.InstallResourcesLocalAction")
@ActionRegistration(displayName = "#InstallResourcesLocalAction.name", lazy = false)
@ActionReference(path = "Actions/SoftwareArchive/Bundle", position = 200)
public class InstallResourcesLocalAction extends AbstractAction implements ContextAwareAction {

    /** Logger for this class */
    private static final Logger log = Logger.getLogger(InstallResourcesLocalAction.class.getName());
    
    /** The lookup for selected objects */
    private Lookup lookup;

    public InstallResourcesLocalAction() {
        super(NbBundle.getMessage(InstallResourcesLocalAction.class, "InstallResourcesLocalAction.name"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A navigation item is replaced by the bundle it wraps, so the type checks below see the
        // real bundle.
        SoftwareBundle bundle = lookup.lookup(SoftwareBundle.class);
        if(bundle instanceof BundleNavigationItem) {
            bundle = ((BundleNavigationItem) bundle).getBundle();
        }
        FileFilter fileFilter;
        if(bundle instanceof AbstractInfomanSoftwareBundle) {
            fileFilter = new ExtendedFileNameExtensionFilter(
                    NbBundle.getMessage(InstallResourcesLocalAction.class, "InstallResourcesLocalAction.infoman.archive.desc"), 
                    NbBundle.getMessage(InstallResourcesLocalAction.class, "InstallResourcesLocalAction.infoman.archive.ext"));
        }
        else if(bundle instanceof AbstractInfomanEFMSoftwareBundle) {
            fileFilter = new ExtendedFileNameExtensionFilter(
                    NbBundle.getMessage(InstallResourcesLocalAction.class, "InstallResourcesLocalAction.infomanEFM.archive.desc"), 
                    NbBundle.getMessage(InstallResourcesLocalAction.class, "InstallResourcesLocalAction.infomanEFM.archive.ext"));
        }
        else {
            // Any other bundle type, including no bundle at all, is logged, and the action ends
            // without showing a dialog.
            log.log(Level.INFO, "Software bundle in lookup is neither a AbstractInfomanSoftwareBundle nor a AbstractInfomanEFMSoftwareBundle: {0}", bundle);
            return;
        }
        // Allows one regular file that matches the filter. If no file comes back, nothing further
        // happens.
        File resource = DialogUtil.showSingleOpenFileChooserDialog("InstallResourcesLocalAction.resourcePath", false, false, JFileChooser.FILES_ONLY, new FileFilter[]{fileFilter});
        if(resource != null) {
            String bundleName = bundle.getFilename();
            // The archive is kept as SoftwareArchive/<bundle file name> under the resources
            // directory, and the extractor reads this copy rather than the chosen file.
            File destination = new File(FileUtil.getResourcesDirectoryPath(), "SoftwareArchive" + File.separator + bundleName);
            // When the chosen file already is the storage path, copying is skipped. Deleting the
            // destination first would otherwise remove the source itself.
            if (!destination.equals(resource)) {
                // do copy
                if (destination.exists()) {
                    // delete previous resource
                    try {
                        // A failed delete is only logged, and the copy below is still tried.
                        FileUtils.forceDelete(destination);
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Could not delete previous resource folder", ex);
                    }
                }
                // copy selected file to destination
                try {
                    // A failed copy ends the action, so no extraction starts.
                    FileUtils.copyFile(resource, destination);
                } catch (Exception ex) {
                    log.log(Level.WARNING, "Could not copy selected archive to resource storage (temporary user directory)", ex);
                    return;
                }
            }

            String tmpArchiveFilenamePrefix = "infomanBundle-";
            // The extraction folder name is the text before the first '-' of the bundle file name,
            // then '-' and the version. For example, "tool-2.1.zip" at version 2.1 gives
            // SoftwareArchive/tool-2.1. A name that yields no tokens, such as "" or "-", keeps the
            // infomanBundle- prefix.
            String[] bundleNameSplitted = StringUtils.split(bundleName, "-");
            if (bundleNameSplitted.length != 0) {
                tmpArchiveFilenamePrefix = bundleNameSplitted[0] + "-";
            }
            final File extractTo = new File(FileUtil.getResourcesDirectoryPath(), "SoftwareArchive" + File.separator
                    + tmpArchiveFilenamePrefix + bundle.getVersion());
            if (extractTo.exists()) {
                // delete folder
                try {
                    // Removing the earlier extraction lets the new one start in an empty folder. A
                    // failure is only logged, and extraction still runs.
                    FileUtils.forceDelete(extractTo);
                } catch (Exception ex) {
                    log.log(Level.WARNING, "Could not delete previous extracted resource folder", ex);
                }
            }

            // start extraction
            final SoftwareBundle softwareBundle = bundle;
            // Extraction, including creating the progress handle, runs as a task given to the
            // ThreadPool rather than inside actionPerformed.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // The progress label reuses the downloader's fetching message, followed by the
                    // bundle file name.
                    ProgressHandle handle = ProgressHandleFactory.createHandle(
                            NbBundle.getMessage(BundleDownloader.class, "BundleDownloader.progress.fetching")
                            + " " + bundleName + " ...");
                    handle.start();
                    handle.switchToIndeterminate();
                    BundleExtractor extractor = new BundleExtractor(handle, softwareBundle, destination, extractTo);
                    extractor.execute();
                }
            };
            ThreadPool.getInstance().execute(run);
        }
    }

    /**
     * Each selection context gets its own instance holding that lookup, so actionPerformed acts on
     * the current selection.
     */
    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        InstallResourcesLocalAction ret = new InstallResourcesLocalAction();
        ret.lookup = actionContext;
        return ret;
    }
    
}
