package de.seldelia.idm.remote.server.efm3.impl;

import de.seldelia.idm.remote.server.api.impl.XmlRpcUpdateAdapter;

import java.util.Map;

/**
 * Update adapter implementation for EFM server version 3.x: the XML-RPC calls of
 * {@link XmlRpcUpdateAdapter} with the plain password.
 */
public class RemoteUpdateAdapterImpl extends XmlRpcUpdateAdapter {

    private final EFMServer3 server;

    public RemoteUpdateAdapterImpl(EFMServer3 server) {
        this.server = server;
    }

    @Override
    protected Object executeCall(String method, Map<String, Object> callValues) throws Exception {
        callValues.put("username", server.getIDMCredentials().getUsername());
        callValues.put("password", new String(server.getIDMCredentials().getPassword()));
        return server.executeCall(method, callValues);
    }
}
