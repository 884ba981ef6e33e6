package de.seldelia.idm.core.gui.navigation.api;

import java.io.InputStream;

/**
 * A bundle of the software archive: one software version with its resources.
 */
public interface SoftwareBundle {

    /**
     * The kinds of bundles.
     */
    enum Type {
        INFOMAN_EFM
    }

    Type getType();

    String getVersion();

    String getFilename();

    /**
     * @param name the name of a resource of the bundle, e.g. "Read.groovy"
     * @return its content, or null if the bundle has no such resource
     */
    InputStream getResource(String name);
}
