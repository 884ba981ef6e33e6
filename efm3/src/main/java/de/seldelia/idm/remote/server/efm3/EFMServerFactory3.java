/*
 * Registers through the NetBeans lookup a factory named "3.x" that accepts any version string
 * starting with "3." and builds an EFMServer3 from the given server data.
 */
package de.seldelia.idm.remote.server.efm3;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerFactory;
import de.seldelia.idm.remote.server.efm3.impl.EFMServer3;

import org.openide.util.lookup.ServiceProvider;

/**
 * The factory creating an EFMServer implementation for version 3.x servers.
 *
 */
@ServiceProvider(service = EFMServerFactory.class)
public class EFMServerFactory3 implements EFMServerFactory {

    @Override
    public String getName() {
        return "3.x";
    }

    @Override
    public EFMServer createInstance(EFMServerData serverData) {
        return new EFMServer3(serverData);
    }

    @Override
    public boolean canHandleVersion(String version) {
        // A null version throws NullPointerException; "3.2" matches, while "30.1" does not because
        // the dot is required.
        return version.startsWith("3.");
    }
}
