package de.seldelia.idm.remote.server.api;

/**
 * 
 * An action paths provider
 * 
 * 
 */
public interface RemoteActionPathProvider {

    /**
     * 
     * Returns registered paths for the given server
     * 
     * @param server
     *            server
     * @param isShiftDown
     *            whether shift pressed during call
     * @return all paths found
     */
    String[] getGroupActionPaths(EFMServer server, boolean isShiftDown);

    
    /**
     * 
     * Returns registered paths for the given remote infoman
     * 
     * @param remoteInfoman
     *            RemoteInfoman from capable to match with path action
     * @param isShiftDown
     *            indicator if shift down
     * @return all paths found
     */
    String[] getUnitActionPaths(RemoteInfoman remoteInfoman, boolean isShiftDown);

    /**
     * 
     * Returns true if action path allowed for remote infoman by its path.
     * 
     * @param remoteInfoman
     *            RemoteInfoman to check by
     * @param path
     *            Action path
     * @return true if action path is allowed
     */
    boolean isUnitActionPathAllowed(RemoteInfoman remoteInfoman, String path);

}
