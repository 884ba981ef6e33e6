package de.seldelia.idm.remote.server.api;

import de.seldelia.idm.core.gui.navigation.api.Credentials;

/**
 * A login data provider provides login data for a given server.
 */
public interface LoginDataProvider
{

    /**
     * Get the login data for a server
     * @param serverName name of the server
     * @param host address (URL) of the server
     * @return credentials if could be found, otherwise null.
     */
    Credentials getLoginData(String serverName, String host);

}
