/*
 * Callback through which a provider hands each received id onward.
 */
package de.seldelia.idm.remote.server.userauthentication.api;

public interface IDReceivedListener {
    
    public void receivedId(String id);
    
}
