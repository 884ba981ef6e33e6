package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.util.connection.ssl.EasySSLProtocolSocketFactory;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.openide.util.NetworkSettings;

/**
 * A factory for the HttpClient. Creates HttpClients to be used with Infoman and other services.
 * 
 *  @deprecated Use {@link HttpClient4Factory} instead.
 */
@Deprecated
public class HttpClientFactory {
    
    private static final Logger log = Logger.getLogger(HttpClientFactory.class.getName());
    
    public static void configureHttpClient(HttpClient httpClient, String protocol, String host,
            int lPort, int rPort, String path, int connectTimeout, int soTimeout) throws Exception {
        HttpClientParams params = httpClient.getParams();
        params.setConnectionManagerTimeout(connectTimeout);
        params.setSoTimeout(soTimeout);
        
       URI uri = new URI(protocol + "://" + host + ":" + lPort
                    + (path != null && path.trim().length() != 0
                    ? (path.startsWith("/") ? path : "/" + path)
                    : ""));
        HostConfiguration hostConfiguration = httpClient.getHostConfiguration();
        hostConfiguration.setHost(host, lPort, protocol);
        String proxyHost = NetworkSettings.getProxyHost(uri);
        if (proxyHost != null) {
            String proxyPort;
            String proxyUser;
            String proxyPass;
            boolean proxyAuthEnabled;
            proxyPort = NetworkSettings.getProxyPort(uri);
            proxyUser = NetworkSettings.getAuthenticationUsername(uri);
            proxyPass = NetworkSettings.getKeyForAuthenticationPassword(uri);
            proxyAuthEnabled = NetworkSettings.isAuthenticationDialogSuppressed();
            if (log.isLoggable(Level.INFO)) {
                log.info("Setup proxy...");
            }
            if (!proxyAuthEnabled && (proxyUser != null && proxyUser.trim().length() != 0)) {
                // Setup HTTP proxy authentication parameters
                params.setParameter(CredentialsProvider.PROVIDER,
                        new ProxyAuthenticationProvider(proxyUser, proxyPass, ""));
                params.setAuthenticationPreemptive(true);
                if (log.isLoggable(Level.INFO)) {
                    log.info("Proxy authentication configured.");
                }
            } else {
                if (log.isLoggable(Level.INFO)) {
                    log.info("Proxy without authentication.");
                }
            }
            hostConfiguration.setProxy(proxyHost, Integer.parseInt(proxyPort));
            if (log.isLoggable(Level.INFO)) {
                log.info("Proxy configuration set.");
            }
        }
        httpClient.setHostConfiguration(hostConfiguration);
        httpClient.setParams(params);
        // Also apply same settings on the HttpConnectionManager
        HttpConnectionManager mgr = httpClient.getHttpConnectionManager();
        HttpConnectionManagerParams mgrParams = mgr.getParams();
        mgrParams.setConnectionTimeout(connectTimeout);
        mgrParams.setSoTimeout(soTimeout);
        mgrParams.setStaleCheckingEnabled(true);
        mgr.setParams(mgrParams);
        if (protocol.startsWith("https")) {
            ProtocolSocketFactory psf = new EasySSLProtocolSocketFactory();
            Protocol easyhttps = new Protocol("https", psf, rPort);
            Protocol.registerProtocol("https", easyhttps);
        }
    }
    
    /*
     * Supplies the proxy credentials for NTLM and RFC 2617 authentication schemes.
     */
    private static class ProxyAuthenticationProvider implements CredentialsProvider {
        String password;
        String user;
        String domain;
        public ProxyAuthenticationProvider(String user, String password, String domain) {
            this.user = user;
            this.password = password;
            this.domain = domain;
        }
        public Credentials getCredentials(
                AuthScheme authscheme,
                String host,
                int port, boolean proxy)
                throws CredentialsNotAvailableException {
            if (authscheme == null) {
                return null;
            }
            try {
                if (authscheme instanceof NTLMScheme) {
                    log.log(Level.INFO, "{0}:{1} requires Windows authentication, return NTLM credentials"
                            , new Object[]{host, port});
                    return new NTCredentials(user, password, host, domain);
                } else if (authscheme instanceof RFC2617Scheme) {
                    log.log(Level.INFO, "{0}:{1} requires authentication with the realm ''{2}'', return USER/PASS credentials",
                            new Object[]{host, port, authscheme.getRealm()});
                    return new UsernamePasswordCredentials(user, password);
                } else {
                    log.log(Level.SEVERE, "Unsupported authentication scheme: {0}", 
                            new Object[] {authscheme.getSchemeName()});
                    throw new CredentialsNotAvailableException("Unsupported authentication scheme: " +
                            authscheme.getSchemeName());
                }
            } catch (IOException e) {
                throw new CredentialsNotAvailableException(e.getMessage(), e);
            }
        }
    }
}
