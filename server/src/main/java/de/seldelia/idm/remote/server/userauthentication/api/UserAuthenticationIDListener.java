package de.seldelia.idm.remote.server.userauthentication.api;

/**
 * Gets called when a user id has been received.
 */
public interface UserAuthenticationIDListener {
  
    /**
     * Gets called when a user id has been received.
     * @param id (the received user id)
     */
    public void receivedId(String id);
    
}
