package de.seldelia.idm.remote.server.api;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;

/**
 * Found through the default Lookup. getName is the key in EFMServerManager's adapter map and the
 * version offered to the user.
 *
 * 
 * Interface for EFM Server Factories. This Factory ensures proper creational behavior for Remote Servers.
 * 
 * @see EFMServer
 * 
 */
public interface EFMServerFactory {

    /**
     * 
     * Get name of Factory
     * 
     * @return name of Factory
     */
    String getName();

    /**
     * 
     * Create instance of EFMServer
     * 
     * @param serverData
     *            Server Connection Info
     * @return EFM Server instance
     */
    EFMServer createInstance(EFMServerData serverData);

    /**
     * 
     * Whether this Factory can handle given version.
     * 
     * @param version
     * @return true if Factory can handle given version
     */
    boolean canHandleVersion(String version);

}
