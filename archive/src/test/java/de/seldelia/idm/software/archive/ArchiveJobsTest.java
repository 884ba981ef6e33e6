/*
 * Boots the archive module the way the platform would, from the installer named in its manifest.
 * It then runs each bundle action, the bundle queries, the Read.groovy script and the resource
 * selector against the real user directory. startModule fills the shared static manager and bundle
 * node. The tests share one extraction folder, so the tests that change it restore it.
 * AnsweringDialogDisplayer answers every dialog.
 */
package de.seldelia.idm.software.archive;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.NavigationItemManager;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;
import de.seldelia.idm.core.util.GroovyUtil;
import de.seldelia.idm.software.archive.api.AbstractInfomanEFMSoftwareBundle;
import de.seldelia.idm.software.archive.api.InfomanEFMRead;
import de.seldelia.idm.software.archive.api.InfomanSoftwareArchiveManager;
import de.seldelia.idm.software.archive.api.Resource;
import de.seldelia.idm.software.archive.api.gui.ResourceSelectorDialog;
import de.seldelia.idm.software.archive.util.FileUtil;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.JFileChooser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the archive module as the platform does (its installer from the module manifest, its
 * registered services and layer) and runs each job the module offers.
 */
public class ArchiveJobsTest {

    private static InfomanSoftwareArchiveManager manager;
    private static Node bundleNode;
    /**
     * Matches FileUtil.getExtractDirectory for the shipped archive: the prefix "infomanEFM-" of
     * "infomanEFM-1.0.0.zip" plus the version 1.0.0.
     */
    private static final File EXTRACTED = new File(FileUtil.getResourcesDirectoryPath(), "SoftwareArchive/infomanEFM-1.0.0");

    @BeforeClass
    public static void startModule() throws Exception {
        // Removes earlier runs so that the module start has to fetch and extract the bundle anew.
        FileUtils.deleteDirectory(new File(FileUtil.getResourcesDirectoryPath(), "SoftwareArchive"));
        // Reads every manifest on the class path and runs the ModuleInstall of only the archive
        // module.
        for (URL url : Collections.list(ArchiveJobsTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            Manifest manifest = new Manifest(url.openStream());
            if ("de.seldelia.idm.software.archive".equals(manifest.getMainAttributes().getValue("OpenIDE-Module"))) {
                // The value may be a class-file path;
                // "de/seldelia/idm/software/archive/Installer.class" becomes
                // "de.seldelia.idm.software.archive.Installer".
                String installer = manifest.getMainAttributes().getValue("OpenIDE-Module-Install");
                ((ModuleInstall) Class.forName(installer.replace(".class", "").replace('/', '.')).getDeclaredConstructor().newInstance()).restored();
            }
        }
        manager = Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class);
        // Extraction at start happens off this thread, so the test polls for a file inside the
        // shipped archive.
        awaitFile(new File(EXTRACTED, "APPLICATION/app-1.0.0.bin"));
        // Finds the archive branch by its display name and builds a node for its first child, the
        // INFOMAN_EFM 1.0.0 bundle that the tests check.
        for (NavigationItem top : Lookup.getDefault().lookup(NavigationItemManager.class).getTopLevelNavigationItems()) {
            if ("Software archive".equals(top.getName())) {
                bundleNode = Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(top.getChildren().get(0));
            }
        }
    }

    /**
     * Polls up to 100 times every 100 ms, about 10 seconds. It then gives the writer 200 ms more
     * before asserting.
     */
    static void awaitFile(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        assertTrue(file + " is there", file.exists());
    }

    /**
     * Looks actions up by display name; null entries are separators. The context-aware instance
     * binds the action to the bundle node's Lookup, as a context-menu click would.
     */
    static Action bundleAction(String name) {
        for (Action action : bundleNode.getActions(true)) {
            if (action != null && name.equals(action.getValue(Action.NAME))) {
                return ((ContextAwareAction) action).createContextAwareInstance(bundleNode.getLookup());
            }
        }
        throw new AssertionError("no action " + name);
    }

    @Test
    public void archiveBranchListsTheBundleWithItsActions() {
        assertEquals("INFOMAN_EFM 1.0.0", bundleNode.getDisplayName());
        List<Object> names = new ArrayList<>();
        for (Action action : bundleNode.getActions(true)) {
            names.add(action == null ? null : action.getValue(Action.NAME));
        }
        // The first two entries of "Actions/SoftwareArchive/Bundle" must come in this order.
        assertEquals(List.of("Re-check resources", "Install resources locally"), names.subList(0, 2));
    }

    @Test
    public void reCheckFetchesVerifiesAndExtracts() throws Exception {
        // Deleting the extraction first shows that the action re-creates it rather than finding
        // old files.
        FileUtils.deleteDirectory(EXTRACTED);
        bundleAction("Re-check resources").actionPerformed(null);
        awaitFile(new File(EXTRACTED, "APPLICATION_BOOT/boot-1.0.0.bin"));
        assertEquals("Infoman EFM application 1.0.0", FileUtils.readFileToString(new File(EXTRACTED, "APPLICATION/app-1.0.0.bin"), "UTF-8").trim());
    }

    @Test
    public void installLocallyCopiesAndExtractsTheChosenArchive() throws Exception {
        // A one-entry zip in the user directory serves as the archive the user picks.
        File chosen = new File(FileUtil.getResourcesDirectoryPath(), "local.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(chosen))) {
            out.putNextEntry(new ZipEntry("APPLICATION/local.bin"));
            out.write("local".getBytes("UTF-8"));
        }
        // The action blocks in a modal file chooser, so it runs on its own thread while this
        // thread drives the dialog.
        Thread install = new Thread(() -> bundleAction("Install resources locally").actionPerformed(null));
        install.start();
        JFileChooser[] fileChooser = new JFileChooser[1];
        // Searches on the event thread, for about 10 seconds, for a showing JDialog whose first
        // content component is a JFileChooser.
        for (int i = 0; i < 100 && fileChooser[0] == null; i++) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof javax.swing.JDialog
                            && ((javax.swing.JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
                        fileChooser[0] = (JFileChooser) ((javax.swing.JDialog) window).getContentPane().getComponent(0);
                    }
                }
            });
        }
        // Selecting and approving on the event thread closes the chooser as a confirming user
        // would.
        EventQueue.invokeAndWait(() -> {
            fileChooser[0].setSelectedFile(chosen);
            fileChooser[0].approveSelection();
        });
        install.join(10000);
        awaitFile(new File(EXTRACTED, "APPLICATION/local.bin"));
        // The chosen zip must replace the bundle archive under SoftwareArchive byte for byte.
        assertTrue(FileUtils.contentEquals(chosen, new File(EXTRACTED.getParentFile(), "infomanEFM-1.0.0.zip")));
        // APPLICATION_BOOT came from the shipped archive, so its absence shows the old folder was
        // cleared before the new extraction.
        assertFalse("the earlier extraction is cleared", new File(EXTRACTED, "APPLICATION_BOOT").exists());
        // Restores the shipped archive so the other tests see the original resources again.
        bundleAction("Re-check resources").actionPerformed(null);
        awaitFile(new File(EXTRACTED, "APPLICATION_BOOT/boot-1.0.0.bin"));
    }

    @Test
    public void findsTheBundleForTheConfigurationDiffAndRunsItsReadScript() throws Exception {
        // The pattern "1.0.0" must find exactly the one installed EFM bundle.
        Collection<AbstractInfomanEFMSoftwareBundle> bundles = manager.findInfomanEFMBundle("1.0.0");
        assertEquals(1, bundles.size());
        AbstractInfomanEFMSoftwareBundle bundle = bundles.iterator().next();
        assertEquals("1.0.0", bundle.getVersion());
        // Read.groovy lies next to the bundle class and loads as an InfomanEFMRead. For "NAME" and
        // "NAME:unit 1" it returns the line unchanged, i.e. the write command "ATNAME=unit 1".
        InfomanEFMRead read = GroovyUtil.loadGroovyScript(IOUtils.toString(bundle.getResource("Read.groovy"), "UTF-8"), InfomanEFMRead.class);
        assertEquals("NAME:unit 1", read.processCommandReadResponse("NAME", "NAME:unit 1"));
    }

    @Test
    public void versionWithoutBundleOpensTheChooserOrReportsNoneInstalled() {
        AnsweringDialogDisplayer.SHOWN.clear();
        // A version with no bundle shows a chooser titled for that version. The test displayer
        // answers it with OK, which yields the installed 1.0.0.
        assertEquals("1.0.0", manager.getInfomanEFMBundle("2.0.0").getVersion());
        assertEquals("No bundle for version 2.0.0", AnsweringDialogDisplayer.SHOWN.get(0).getTitle());

        // With no NoMo bundle, the lookup returns null and the second descriptor recorded is an
        // error message.
        assertNull(manager.getNoMoBundle("1.0.0"));
        NotifyDescriptor report = AnsweringDialogDisplayer.SHOWN.get(1);
        assertEquals("No bundle of this kind is installed.", report.getMessage());
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, report.getMessageType());
    }

    @Test
    public void resourceSelectorOffersTheBundleResourcesByType() throws Exception {
        // Accepted types are walked in order, so APPLICATION_BOOT files come first and row 0,
        // picked by the test displayer, is boot-1.0.0.bin.
        Resource resource = new ResourceSelectorDialog(Device.DeviceType.INFOMAN_EFM,
                Resource.ResourceType.APPLICATION_BOOT, Resource.ResourceType.APPLICATION).selectResource(null);
        assertEquals(Resource.ResourceType.APPLICATION_BOOT, resource.getType());
        assertEquals("boot-1.0.0.bin", resource.getName());
        assertEquals("Infoman EFM boot loader 1.0.0", IOUtils.toString(resource.getAsStream(), "UTF-8").trim());
        // No Infoman resources are found, so the list stays empty, nothing can be chosen and null
        // comes back.
        assertNull(new ResourceSelectorDialog(Device.DeviceType.INFOMAN, Resource.ResourceType.APPLICATION).selectResource(null));
    }
}
