package de.seldelia.idm.remote.server.api;

/**
 * Found through the default Lookup. getName is the key in EFMServerManager's adapter map and the
 * version offered to the user.
 */
public interface EFMServerFactory {

    public String getName();

    public EFMServer createInstance();

    public boolean canHandleVersion(String version);

}
