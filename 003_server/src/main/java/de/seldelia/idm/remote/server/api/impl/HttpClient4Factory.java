package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.idm.core.gui.navigation.api.Credentials;

import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.openide.util.NetworkSettings;

/**
 * A factory for the HttpClient (version 4).
 *
 */
public class HttpClient4Factory {

    private static final Logger log = Logger.getLogger(HttpClient4Factory.class.getName());
    
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60 * 1000;
    
    public static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
    
    /** The HTTPS protocol prefix. */
    public static final String HTTPS_PROTOCOL = "https";
    
    /** The HTTP protocol prefix. */
    public static final String HTTP_PROTOCOL = "http";
    
    /**
     * Create an HTTPS enabled HTTP client.
     * The SSL certificates are SelfSigned so no checks of trust can be done,
     * any ssl certificate will be trusted.
     * 
     * @param url Server URL, i.e. <code>https://localhost</code> or <code>https://server.example</code>
     * @param credentials Pair containing username and password information. Cannot be <code>null</code>
     * @return An HttpClient with all settings initialized. Can be used with HTTPS or HTTP protocol.
     */
    public static HttpClient createHttpsClient(final URL url, Credentials credentials) {
        int port = url.getPort();
        if (port <= 0) {
            port = 443; // default HTTPS -> 443
        }
        
        // Connection pool manager 
        ClientConnectionManager ccm = new PoolingClientConnectionManager();
        
        DefaultHttpClient httpClient = new DefaultHttpClient(ccm);
        try {
            configureHttpClient(httpClient, HTTPS_PROTOCOL, url.getHost(), port, port, url.getFile(), DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
        } catch(Exception ex) {
            log.log(Level.WARNING, "Could not configure HttpClient!", ex);
            try {
                registerSSLScheme(httpClient, port);
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not register SSLSocketFactory HttpClient!", e);
            }
        }
        UsernamePasswordCredentials login = new UsernamePasswordCredentials(credentials.getUsername(), new String(credentials.getPassword()));
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), port), login);
        return httpClient;
    }
    
    private static void registerSSLScheme(HttpClient httpClient, int port) throws Exception {
        
        TrustStrategy ts = new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    return true;
                }
            };

        SSLSocketFactory sf = new SSLSocketFactory(ts, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        Scheme sslScheme = new Scheme("https", port, sf); 
        log.log(Level.INFO, "Register SSL scheme for port {0} ...", port);
        SchemeRegistry sr = httpClient.getConnectionManager().getSchemeRegistry();
        sr.register(sslScheme);
        log.log(Level.INFO, "SSL scheme for port {0} registered", port);
    }
    
    public static void configureHttpClient(DefaultHttpClient httpClient, String protocol, String host,
            int lPort, int rPort, String path, int connectTimeout, int soTimeout) throws Exception { 
        HttpParams params = httpClient.getParams();
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, soTimeout);
        
       URI uri = new URI(protocol + "://" + host + ":" + lPort
                    + (path != null && path.trim().length() != 0
                    ? (path.startsWith("/") ? path : "/" + path)
                    : ""));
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
                UsernamePasswordCredentials login = new UsernamePasswordCredentials(proxyUser, proxyPass);
                httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxyHost, Integer.parseInt(proxyPort)), login);
                if (log.isLoggable(Level.INFO)) {
                    log.info("Proxy authentication configured.");
                }
            } else {
                if (log.isLoggable(Level.INFO)) {
                    log.info("Proxy without authentication.");
                }
            }
            HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort), "http");
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            if (log.isLoggable(Level.INFO)) {
                log.info("Proxy configuration set.");
            }
        }
        if (protocol.startsWith("https")) {
            registerSSLScheme(httpClient, rPort);
        }
    }
}
