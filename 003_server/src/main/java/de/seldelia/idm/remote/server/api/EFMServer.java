package de.seldelia.idm.remote.server.api;

import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.Server;
import de.seldelia.util.geo.GPSPosition;

import java.util.Collection;
import java.util.List;

/**
 * Adapter for one EFM server. RefreshTreeAction treats a null login response, or one that does not
 * permit access, as no access.
 */
public interface EFMServer extends Server
{
    public UnitTreeElement getUnits() throws Exception;
    public List<ZeroConfUnit> getNotInstalledUnits() throws Exception;
    public GPSPosition getZeroConfPositionById(int id) throws Exception;
    public boolean isUnitVisibleOnMap(long unitId) throws Exception;
    public String getUnitPosition(long unitId) throws Exception;

    public RemoteUpdateAdapter getRemoteUpdateAdapter();
    public RemoteOperatorAdapter getRemoteOperatorAdapter();
    public RemotePathAdapter getRemotePathAdapter();
    public IDMLoginResponse login(final Credentials credentials) throws Exception;
    public void logoff();
    public Collection<RemoteInfoman> getServerUnits() throws Exception;
    public IDMLoginResponse getLoginResponse();
    public EFMServerUnitAdministration getUnitAdministration();
}
