/*
 * Sorts bundles by version, oldest first, using two isVersionGreater checks.
 */
package de.seldelia.idm.software.archive.impl;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.util.VersionsCompareUtil;

import java.util.Comparator;

/**
 * Orders bundles by version, the oldest first: "1.9" before "1.10".
 */
public class BundleVersionComparator implements Comparator<SoftwareBundle> {

    @Override
    public int compare(SoftwareBundle o1, SoftwareBundle o2) {
        if (VersionsCompareUtil.isVersionGreater(o1.getVersion(), o2.getVersion())) {
            return 1;
        }
        // Returns 0 when neither version is greater, so equal versions keep their order under a
        // stable sort such as List.sort.
        return VersionsCompareUtil.isVersionGreater(o2.getVersion(), o1.getVersion()) ? -1 : 0;
    }
}
