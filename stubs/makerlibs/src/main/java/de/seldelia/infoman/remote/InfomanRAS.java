/* Stand-in for the maker's Infoman remote library (see README): only what the program calls. */
/*
 * The real class reaches Infoman devices over SSH (jsch) and moves files to and from them; that
 * device side is not rebuilt here. This stand-in only keeps what its setters are given.
 */
package de.seldelia.infoman.remote;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote access to one Infoman device: its SSH URL, credentials source, keys, known hosts,
 * timeouts (ms) and the local folder for transferred files.
 */
public class InfomanRAS {

    private SSHUserInfo userInfo;
    private String url;
    private int connectingTimeout;
    private int timeout;
    private int transferTimeout;
    private final List<byte[]> privateKeys = new ArrayList<>();
    private String knownHosts;
    private String localTargetDir;

    public void setUserInfo(SSHUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setConnectingTimeout(int connectingTimeout) {
        this.connectingTimeout = connectingTimeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTransferTimeout(int transferTimeout) {
        this.transferTimeout = transferTimeout;
    }

    /** Reads the whole private key from the stream (which the caller closes). */
    public void addPrivateKey(InputStream privateKey) throws IOException {
        privateKeys.add(privateKey.readAllBytes());
    }

    /** @param knownHosts path of the known_hosts file */
    public void setKnownHosts(String knownHosts) throws IOException {
        this.knownHosts = knownHosts;
    }

    public void setLocalTargetDir(String localTargetDir) {
        this.localTargetDir = localTargetDir;
    }
}
