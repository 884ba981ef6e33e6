/*
 * Registers a factory, through the NetBeans lookup, that builds EFMServer4 instances for servers
 * whose version string starts with 4.0. through 4.4.
 */
package de.seldelia.idm.remote.server.efm4;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerFactory;
import de.seldelia.idm.remote.server.efm4.impl.EFMServer4;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = EFMServerFactory.class)
public class EFMServerFactory4 implements EFMServerFactory {

    @Override
    public String getName() {
        return "4.0-4.4";
    }

    @Override
    public EFMServer createInstance(EFMServerData serverData) {
        return new EFMServer4(serverData);
    }

    @Override
    public boolean canHandleVersion(String version) {
        // Matching is by prefix including the trailing dot, so "4.3.1" is accepted but "4.5.0" or
        // a bare "4.3" is not; a null version throws NullPointerException.
        return version.startsWith("4.0.")
                || version.startsWith("4.1.")
                || version.startsWith("4.2.")
                || version.startsWith("4.3.")
                || version.startsWith("4.4.");
    }
}
