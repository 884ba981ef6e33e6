package de.seldelia.idm.remote.server.api;

import de.seldelia.client.configuration.api.ConfigurationProvider;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.Server;
import de.seldelia.idm.remote.server.push.api.DataStorage;
import de.seldelia.util.geo.GPSPosition;

import java.util.Collection;
import java.util.List;

/**
 * Adapter for one EFM server. RefreshTreeAction treats a null login response, or one that does not
 * permit access, as no access.
 *
 * getUnitPosition must return exactly two '/'-separated parts, latitude first. Each part is either
 * two integers or a $GPRMC and a $GPGGA sentence; any other shape reads as no position.
 * isUnitVisibleOnMap is only asked when the server reports MAPPING, and its exceptions read as not
 * visible. A null from the update adapter's createTask counts as a failed configuration upload.
 */
public interface EFMServer extends Server {

    /**
     * 
     * Returns Device Tree
     * 
     * @return	device tree
     * @throws Exception
     */
    UnitTreeElement getUnits() throws Exception;

    
    /**
     * 
     * Returns List of not installed/zeroconfed Mobile Devices
     * 
     * @return List of not installed Units
     * @throws Exception
     */
    List<ZeroConfUnit> getNotInstalledUnits() throws Exception;

    /**
     * 
     * Get position of device by zeroConf Id
     * 
     * @param zeroConfId	zeroConf id
     * @return	GPS Position
     * @throws Exception
     */
    GPSPosition getZeroConfPositionById(int zeroConfId) throws Exception;

    /**
     * 
     * Check by unitId whether unit is visible on map.
     * 
     * @param unitId	unitId
     * @return true if unit is on Map
     * @throws Exception
     */
    boolean isUnitVisibleOnMap(long unitId) throws Exception;

    /**
     * 
     * Returns string (dividable by '/') with latitude and longitude of the position of the unit.
     * 
     * @param unitId	unitId
     * @return "latitude" + '/' + "longitude"
     * @throws Exception
     */
    String getUnitPosition(long unitId) throws Exception;

    /**
     * 
     * Get Map Remote Adapter
     * 
     * @return Map Remote Adapter
     */
    RemoteMapAdapter getRemoteMapAdapter();

    /**
     * 
     * Get Update Remote Adapter
     * 
     * @return Update Remote Adapter
     */
    RemoteUpdateAdapter getRemoteUpdateAdapter();

    /**
     * 
     * Get Operator Remote Adapter
     * 
     * @return Operator Remote Adapter
     */
    RemoteOperatorAdapter getRemoteOperatorAdapter();

    /**
     * 
     * Get Path Remote Adapter
     * 
     * @return Path Remote Adapter
     */
    RemotePathAdapter getRemotePathAdapter();

    /**
     * 
     * Get Routing Remote Adapter
     * 
     * @return Routing Remote Adapter
     */
    RemoteRoutingAdapter getRemoteRoutingAdapter();

    /**
     * 
     * Performs login on server and returns server response
     * 
     * @param credentials	Server connection Credentials (User/Password)
     * @return	server response
     * @throws Exception
     */
    IDMLoginResponse login(Credentials credentials) throws Exception;

    /**
     * Logoff action on remote server
     */
    void logoff();

    /**
     * 
     * Returns RemoteInfoman Interface of all Units listed on server
     * 
     * @return Collection of all available RemoteInfomans
     * @throws Exception
     */
    Collection<RemoteInfoman> getServerUnits() throws Exception;

    /**
     * 
     * Returns Server Data
     * 
     * @return server data of server connection info
     */
    EFMServerData getServerData();

    /**
     * 
     * Returns the login response of the server
     * 
     * @return login response
     */
    IDMLoginResponse getLoginResponse();

    /**
     * 
     * Get implementation of EFM Server Unit Administration
     * 
     * @see EFMServerUnitAdministration
     * 
     * @return EFM Server Unit Administration
     */
    EFMServerUnitAdministration getUnitAdministration();

    /**
     * 
     * Updates the locally stored server time to the given servertime.
     * 
     * @param time	servertime
     */
    void updateServerTime(long time);

    /**
     * Resets the locally stored server time
     */
    void resetServerTime();

    /**
     * 
     * Returns the {@link ConfigurationProvider} for the server
     * 
     * @return	ConfigurationProvider for Server
     */
    ConfigurationProvider getConfigurationProvider();

    /**
     * 
     * @return Returns the storage for loaded server data.
     */
    DataStorage getDataStorage();
}
