package de.seldelia.idm.remote.server.api;

/**
 * getServer returns the plain root instance, not the next decorator.
 */
public interface ServerDecorater extends EFMServer {

    /**
     * 
     * Returns root of this decoration chain
     * 
     * @return root plain instance of decorated objects
     */
    EFMServer getServer();
}
