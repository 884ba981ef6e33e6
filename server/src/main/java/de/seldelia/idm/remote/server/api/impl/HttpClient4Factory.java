package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants;

import java.net.URI;
import java.net.URL;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.openide.util.NetworkSettings;

/**
 * A factory for the HttpClient (version 4).
 *
 * Builds Apache HttpClient 4.x clients from a URL. It sets timeouts, takes the proxy from the
 * NetBeans NetworkSettings and registers the https scheme.
 */
public class HttpClient4Factory {

    private static final Logger log = Logger.getLogger(HttpClient4Factory.class.getName());
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60000; // 60 sec
    public static final int DEFAULT_SOCKET_TIMEOUT = 60000; // 60 sec
    public static final String HTTPS_PROTOCOL = "https";
    public static final String HTTP_PROTOCOL = "http";

    /**
     * Create and configure a {@link DefaultHttpClient HTTP-client} on the
     * basis of the URL.
     *
     * @param url URL to configure the client.
     * @param cred the credentials for the HTTP-client.
     * @return configured client.
     */
    public static HttpClient createHttpsClient(URL url, Credentials cred) {
        // determine port - 443 is default for https ...
        int port = url.getPort();
        if (port <= 0) {
            port = CommunicationConstants.DEFAULT_HTTPS_CONNECTION_PORT;
        }

        ClientConnectionManager ccm = new PoolingClientConnectionManager();
        DefaultHttpClient httpClient = new DefaultHttpClient(ccm);

        try {
            // The same port is used as both the local and the remote port.
            configureHttpClient(httpClient,
                    HTTPS_PROTOCOL, url.getHost(), port, port, url.getFile(),
                    DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
        } catch (Exception ex) {
            // If configuration fails, for example on an unparsable proxy port, any steps that ran
            // before the failure stay applied. The https scheme is still registered so that TLS
            // requests can work.
            log.log(Level.WARNING, "Could not configure HttpClient!", ex);
            try {
                registerSSLScheme(httpClient, port);
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not register SSLSocketFactory HttpClient!", e);
            }
        }

        // cred must not be null. The AuthScope limits these credentials to the target host and
        // port, so they are never offered to the proxy.
        UsernamePasswordCredentials login = new UsernamePasswordCredentials(cred.getUsername(), new String(cred.getPassword()));
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), port), login);

        return httpClient;
    }

    private static void registerSSLScheme(HttpClient httpClient, final int port) throws Exception {
        // The server's certificate is checked against the JDK's default trust store, its host name
        // against the certificate.
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        // Registering under "https" replaces any earlier https scheme in this client's registry.
        // The given port becomes its default.
        Scheme sslScheme = new Scheme(HTTPS_PROTOCOL, port, sf);

        log.log(Level.INFO, "Register SSL scheme for port {0} ...", port);
        SchemeRegistry sr = httpClient.getConnectionManager().getSchemeRegistry();
        sr.register(sslScheme);
        log.log(Level.INFO, "SSL scheme for port {0} registered", port);

    }

    /**
     * Configure the Apache HTTP commons client.
     *
     * @param httpClient user HTTP client
     * @param protocol communication protocol (http or https/tls)
     * @param host host name or IP address
     * @param lPort local port
     * @param rPort remote port
     * @param path resource path
     * @param connectTimeout connection timeout in ms
     * @param soTimeout socket connection timeout in ms
     * @throws Exception
     */
    public static void configureHttpClient(DefaultHttpClient httpClient,
            String protocol, String host, int lPort, int rPort, String path,
            final int connectTimeout, final int soTimeout) throws Exception {

        HttpParams params = httpClient.getParams();

        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which 
        // is the timeout for waiting for data.     
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, soTimeout);

        params.setBooleanParameter(CoreConnectionPNames.SO_KEEPALIVE, Boolean.TRUE);

        URI uri = new URI(protocol + "://" + host + ":" + lPort + ((path != null && path.trim().length() != 0) ? (path.startsWith("/") ? path : "/" + path) : ""));

        String proxyHost = NetworkSettings.getProxyHost(uri);
        if (proxyHost != null) {
            String proxyPort = NetworkSettings.getProxyPort(uri);
            String proxyUser = NetworkSettings.getAuthenticationUsername(uri);
            boolean authDialogSuppressed = NetworkSettings.isAuthenticationDialogSuppressed();

            log.info("Setup proxy...");
            // The proxy is used without credentials when the authentication dialog is suppressed
            // or no user name is set.
            if (authDialogSuppressed || (proxyUser == null) || (proxyUser.trim().length() == 0)) {
                log.info("Proxy without authentication.");
            } else {
                char[] proxyPass = NetworkSettings.getAuthenticationPassword(uri);
                UsernamePasswordCredentials login = new UsernamePasswordCredentials(proxyUser, proxyPass == null ? null : new String(proxyPass));
                // proxyPort must parse as an int; a NumberFormatException propagates to the
                // caller.
                httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxyHost, Integer.parseInt(proxyPort)), login);
                log.info("Proxy authentication configured.");
            }

            // The proxy itself is always reached over plain http.
            HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort), "http");
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            log.info("Proxy configuration set.");
        }

        // This is a prefix test, so any protocol starting with "https" registers the SSL scheme on
        // rPort.
        if (protocol.startsWith(HTTPS_PROTOCOL)) {
            registerSSLScheme(httpClient, rPort);
        }
    }
}
