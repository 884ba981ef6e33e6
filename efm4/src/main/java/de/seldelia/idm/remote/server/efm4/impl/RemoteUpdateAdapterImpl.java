package de.seldelia.idm.remote.server.efm4.impl;

import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.remote.server.api.impl.XmlRpcUpdateAdapter;
import de.seldelia.idm.remote.server.services.ShaSumGenerator;

import java.util.Map;

/**
 * Update adapter of a 4.0-4.4 server: the XML-RPC calls of {@link XmlRpcUpdateAdapter} with the
 * hashed password, as the server expects it.
 */
public class RemoteUpdateAdapterImpl extends XmlRpcUpdateAdapter {

    private final EFMServer4 server;

    public RemoteUpdateAdapterImpl(EFMServer4 server) {
        this.server = server;
    }

    @Override
    protected Object executeCall(String method, Map<String, Object> callValues) throws Exception {
        Credentials credentials = server.getIDMCredentials();
        callValues.put("username", credentials.getUsername());
        callValues.put("password", ShaSumGenerator.plainStringToSHA1(new String(credentials.getPassword())).toCharArray());
        return server.executeCall(method, callValues);
    }
}
