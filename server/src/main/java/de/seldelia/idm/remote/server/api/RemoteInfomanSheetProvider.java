package de.seldelia.idm.remote.server.api;

import java.util.Collection;
import java.util.Map;

import org.openide.nodes.Sheet;

/**
 * Every method is keyed by the server connection, so one provider serves several servers. A
 * listener added without a unit id hears all units; one added with a unit id is informed only
 * while that unit's sheet data loads. Remove it with the matching overload. A false
 * isSheetDataPresent means data was not loaded recently.
 */
public interface RemoteInfomanSheetProvider {

    /**
     * 
     * Store given listener for all Units during and outside active remote sheet data loading.
     * 
     * @param connection Server connection
     * @param listener remote infoman sheet provider listener
     */
    void addRemoteInfomanSheetProviderListener(EFMServer connection, RemoteInfomanSheetProviderListener listener);

    /**
     * 
     * Add a remote infoman sheet provider listener for the given remote infoman during and outside active remote sheet data loading (all units).
     * Listener will only be informed during load of the given unitId's sheet data.
     * 
     * @param connection Server connection
     * @param unitId unit id
     * @param listener remote infoman sheet provider listener
     */
    void addRemoteInfomanSheetProviderListener(EFMServer connection, long unitId, RemoteInfomanSheetProviderListener listener);

    /**
     * 
     * Build sheets for remote infoman
     * 
     * @param connection Server connection
     * @param unitId unit id
     * @return all available property sets prepared
     */
    Collection<Sheet.Set> createSheets(EFMServer connection, long unitId);

    /**
     * 
     * Returns sheet data for remote infoman.
     * 
     * @param connection Server connection
     * @param unitId unit id
     * @return all available data as map
     */
    Map<String, Object> getSheetDataForUnitById(EFMServer connection, long unitId);

    /**
     * 
     * Returns true if data for sheets are present. Public information by {@code false} is: data for remote sheets has not been loaded recently.
     * 
     * @param connection Server connection
     * @return true if sheet data present
     */
    boolean isSheetDataPresent(EFMServer connection);

    /**
     * 
     * Removes all given listener for all units.
     * 
     * @param connection Server connection
     * @param listener remote infoman sheet provider listener
     */
    void removeRemoteInfomanSheetProviderListener(EFMServer connection, RemoteInfomanSheetProviderListener listener);

    /**
     * 
     * Removes all given listener for specific unit.
     * 
     * @param connection Server connection
     * @param unitId unit id
     * @param listener remote infoman sheet provider listener
     */
    void removeRemoteInfomanSheetProviderListener(EFMServer connection, long unitId, RemoteInfomanSheetProviderListener listener);
}
