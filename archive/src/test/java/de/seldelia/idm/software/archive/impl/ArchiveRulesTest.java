/*
 * Drives BundleDownloader with in-memory anonymous bundles, checks the order given by
 * BundleVersionComparator, and races reads of InfomanSoftwareArchiveManagerImpl against its
 * update(). The download tests clear AnsweringDialogDisplayer.SHOWN first and then read the
 * reports from it. Downloads write to SoftwareArchive under the real user directory.
 */
package de.seldelia.idm.software.archive.impl;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.software.archive.AnsweringDialogDisplayer;
import de.seldelia.idm.software.archive.api.AbstractNoMoSoftwareBundle;
import de.seldelia.idm.software.archive.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.Lookups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the archive jobs rest on: an archive must match its checksum, and bundles are ordered
 * by version.
 */
public class ArchiveRulesTest {

    /** A bundle whose ".sha1" does not belong to its archive. */
    private static SoftwareBundle bundle(String version) {
        // Each call returns a fresh INFOMAN_EFM bundle whose file name carries the version, e.g.
        // "tampered-3.0.zip".
        return new SoftwareBundle() {
            @Override
            public Type getType() {
                return Type.INFOMAN_EFM;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public String getFilename() {
                return "tampered-" + version + ".zip";
            }

            @Override
            public InputStream getResource(String name) {
                // The ".sha1" resource uses the form hash, two spaces, file name. Any other name
                // yields the bytes "not the archive", whose digest is not the listed hash.
                String content = name.endsWith(".sha1") ? "a9993e364706816aba3e25717850c26c9cd0d89d  " + getFilename() : "not the archive";
                return new ByteArrayInputStream(content.getBytes());
            }
        };
    }

    @Test
    public void archiveNotMatchingItsChecksumIsReportedAndNotExtracted() {
        AnsweringDialogDisplayer.SHOWN.clear();
        // execute runs on the test thread here. The mismatch goes through notifyLater, which the
        // test displayer records at once.
        new BundleDownloader(bundle("3.0")).execute();
        NotifyDescriptor report = AnsweringDialogDisplayer.SHOWN.get(0);
        assertEquals("The archive tampered-3.0.zip does not match its SHA-1 checksum.", report.getMessage());
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, report.getMessageType());
        // getExtractDirectory would give "SoftwareArchive/tampered-3.0" from the prefix
        // "tampered-" and the version "3.0". That folder must not exist.
        assertFalse(new File(FileUtil.getResourcesDirectoryPath(), "SoftwareArchive/tampered-3.0").exists());
    }

    @Test
    public void archiveMatchingAChecksumFileOfOnlyTheHashIsExtracted() throws Exception {
        // Builds the archive in memory and writes its SHA-1 as lowercase hex, so the checksum file
        // holds only the hash and a newline, with no file name.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("APPLICATION/app-3.1.bin"));
            out.write("application 3.1".getBytes("UTF-8"));
        }
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip.toByteArray()));
        AnsweringDialogDisplayer.SHOWN.clear();
        new BundleDownloader(new SoftwareBundle() {
            @Override
            public Type getType() {
                return Type.INFOMAN_EFM;
            }

            @Override
            public String getVersion() {
                return "3.1";
            }

            @Override
            public String getFilename() {
                return "hashonly-3.1.zip";
            }

            @Override
            public InputStream getResource(String name) {
                return new ByteArrayInputStream(name.endsWith(".sha1") ? (sha1 + "\n").getBytes() : zip.toByteArray());
            }
        }).execute();
        // An empty record means no checksum report or other dialog was raised.
        assertEquals(List.of(), AnsweringDialogDisplayer.SHOWN);
        // Extraction ran on this thread, so the file exists once execute returns. The folder is
        // "hashonly-" plus "3.1".
        assertTrue(new File(FileUtil.getResourcesDirectoryPath(), "SoftwareArchive/hashonly-3.1/APPLICATION/app-3.1.bin").exists());
    }

    /**
     * The NoMo bundles read while update() rebuilds the maps on another thread: the reads wait for
     * the rebuild and see its bundle, not the cleared maps. The bundle holds the rebuild when asked
     * for its type.
     */
    @Test
    public void noMoBundlesReadDuringAnUpdateAreTheRebuiltOnes() throws Exception {
        // rebuilding signals that update() has reached the bundle; release lets it go on.
        CountDownLatch rebuilding = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Makes the bundle block on only the first getType call after hold is set. getAndSet
        // clears the flag, so the reader's later calls return at once.
        AtomicBoolean hold = new AtomicBoolean();
        // A NoMo bundle that reports type INFOMAN_EFM. getNoMoBundles(INFOMAN_EFM) is expected to
        // find it by that reported type.
        AbstractNoMoSoftwareBundle nomo = new AbstractNoMoSoftwareBundle() {
            @Override
            public Type getType() {
                if (hold.getAndSet(false)) {
                    rebuilding.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
                return Type.INFOMAN_EFM;
            }

            @Override
            public String getVersion() {
                return "2.0.0";
            }

            @Override
            public String getFilename() {
                return "nomo-2.0.0.zip";
            }

            @Override
            public InputStream getResource(String name) {
                return null;
            }
        };
        InfomanSoftwareArchiveManagerImpl manager = new InfomanSoftwareArchiveManagerImpl();
        // executeWith makes the singleton the default Lookup for the call. This first update runs
        // before hold is set, so it does not block.
        Lookups.executeWith(Lookups.singleton(nomo), manager::update);
        hold.set(true);
        // This second update blocks inside getType while the maps are being rebuilt.
        Thread update = new Thread(() -> Lookups.executeWith(Lookups.singleton(nomo), manager::update));
        update.start();
        // Waits, for at most 10 seconds, until update() is inside the rebuild.
        assertTrue(rebuilding.await(10, TimeUnit.SECONDS));

        List<Object> read = new CopyOnWriteArrayList<>();
        // Four reads that must not see the maps half rebuilt.
        Thread reader = new Thread(() -> {
            read.add(manager.hasNoMoBundles());
            read.add(manager.findNoMoBundle("2.0").size());
            read.add(manager.getNoMoBundles(SoftwareBundle.Type.INFOMAN_EFM).size());
            read.add(manager.getNoMoBundle("2.0.0") == nomo);
        });
        reader.start();
        // The rebuild goes on once the reader has read or waits for it.
        while (reader.isAlive() && reader.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        // Had the reader finished without blocking, it would have read during the rebuild, and the
        // expected list would fail.
        release.countDown();
        reader.join(10000);
        update.join(10000);
        // Expected: true, one match for the pattern "2.0", one bundle of type INFOMAN_EFM, and the
        // same instance for "2.0.0".
        assertEquals(List.of(true, 1, 1, true), read);
    }

    @Test
    public void bundlesAreOrderedByVersionNumbers() {
        List<SoftwareBundle> bundles = new ArrayList<>();
        // Sorted numerically, 1.9 comes before 1.9.1 and 1.10.0 comes last, while a plain string
        // sort would put "1.10.0" first.
        for (String version : Arrays.asList("1.10.0", "1.2.0", "1.9.1", "1.9")) {
            bundles.add(bundle(version));
        }
        bundles.sort(new BundleVersionComparator());
        List<String> versions = new ArrayList<>();
        for (SoftwareBundle b : bundles) {
            versions.add(b.getVersion());
        }
        assertEquals(Arrays.asList("1.2.0", "1.9", "1.9.1", "1.10.0"), versions);
    }
}
