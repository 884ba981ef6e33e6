package de.seldelia.idm.remote.server.userauthentication.api;

/**
 * Provides functions for User Authentication Providers
 */
public interface UserAuthenticationProvider {
    
    /**
     * deregisters the currently registered listener
     */
    void deregisterListener();

    /**
     * gets the name of this user authentication provider
     * @return the name of the user authentication provider 
     */
    String getName();
    
    /**
     * Called by the factory when the first listener registers, or when this provider becomes
     * active while listeners exist.
     */
    void init();
 
    /**
     * Called by the factory right after deregisterListener, when another provider replaces this
     * one.
     */
    void cleanUp();
    
    void registerListener(IDReceivedListener listener);
    
}
