package de.seldelia.idm.software.archive.impl;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.software.archive.AnsweringDialogDisplayer;
import de.seldelia.idm.software.archive.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.openide.NotifyDescriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules the archive jobs rest on: an archive must match its checksum, and bundles are ordered
 * by version.
 */
public class ArchiveRulesTest {

    /** A bundle whose ".sha1" does not belong to its archive. */
    private static SoftwareBundle bundle(String version) {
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
                String content = name.endsWith(".sha1") ? "a9993e364706816aba3e25717850c26c9cd0d89d  " + getFilename() : "not the archive";
                return new ByteArrayInputStream(content.getBytes());
            }
        };
    }

    @Test
    public void archiveNotMatchingItsChecksumIsReportedAndNotExtracted() {
        AnsweringDialogDisplayer.SHOWN.clear();
        new BundleDownloader(bundle("3.0")).execute();
        NotifyDescriptor report = AnsweringDialogDisplayer.SHOWN.get(0);
        assertEquals("The archive tampered-3.0.zip does not match its SHA-1 checksum.", report.getMessage());
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, report.getMessageType());
        assertFalse(new File(FileUtil.getResourcesDirectoryPath(), "SoftwareArchive/tampered-3.0").exists());
    }

    @Test
    public void bundlesAreOrderedByVersionNumbers() {
        List<SoftwareBundle> bundles = new ArrayList<>();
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
