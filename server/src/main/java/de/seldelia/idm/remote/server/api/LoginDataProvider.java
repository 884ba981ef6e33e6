package de.seldelia.idm.remote.server.api;

import de.seldelia.idm.core.gui.navigation.api.Credentials;

/**
 * A login data provider provides login data for given server and login name.
 */
public interface LoginDataProvider
{

    /**
     * Get the login data for server and login name
     * @param serverName name of the server
     * @param userName login name
     * @return credentials if could be found, otherwise null.
     */
    Credentials getLoginData(String serverName, String userName);

}
