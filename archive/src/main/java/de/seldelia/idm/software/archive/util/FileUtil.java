package de.seldelia.idm.software.archive.util;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.openide.modules.Places;

/**
 * Where the software archive keeps its files: "SoftwareArchive" below the resources directory.
 */
public class FileUtil {

    /**
     * @return the resources directory, the NetBeans user directory
     */
    public static File getResourcesDirectoryPath() {
        return Places.getUserDirectory();
    }

    /**
     * @return the folder a bundle's archive is extracted to, e.g. "SoftwareArchive/infomanEFM-1.0.0"
     *         for the file "infomanEFM-1.0.0.zip" and the version "1.0.0"
     */
    public static File getExtractDirectory(SoftwareBundle bundle) {
        String[] bundleNameSplitted = StringUtils.split(bundle.getFilename(), "-");
        String prefix = bundleNameSplitted.length != 0 ? bundleNameSplitted[0] + "-" : "infomanBundle-";
        return new File(getResourcesDirectoryPath(), "SoftwareArchive" + File.separator + prefix + bundle.getVersion());
    }
}
