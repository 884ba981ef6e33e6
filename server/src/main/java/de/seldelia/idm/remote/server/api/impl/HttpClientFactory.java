/*
 * Configures a Commons HttpClient 3 instance for one host: charset and timeout parameters, the
 * host configuration, the proxy supplied by NetBeans NetworkSettings with optional authentication,
 * and, for https, a socket factory that turns on host-name checking. configureHttpClient reads the
 * client's current params, host configuration and connection-manager params, changes them and sets
 * them back. ProxyAuthenticationProvider serves the proxy credentials and picks NTLM or
 * user/password credentials according to the challenge scheme.
 */
package de.seldelia.idm.remote.server.api.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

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
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.openide.util.NetworkSettings;

/**
 * A factory for the HttpClient. Creates HttpClients to be used with Infoman and other services.
 *
 * Create and configure {@link org.apache.commons.httpclient.HttpClient HTTP-clients}
 * on the basis of a {@link java.net.URL HTTP-URL}.
 * 
 * @deprecated see {@code HttpClient4Factory} instead
 */
@Deprecated
public class HttpClientFactory {

    private static final Logger log = Logger.getLogger(HttpClientFactory.class.getName());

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
    public static void configureHttpClient(final HttpClient httpClient, 
            final String protocol, final String host, int lPort, int rPort, String path,
            final int connectTimeout, final int soTimeout) throws Exception {        
        HttpClientParams params = httpClient.getParams();
        // In HttpClient 3 this is the wait for a free connection from the manager; the connect
        // timeout itself is set on the manager params further down.
        params.setConnectionManagerTimeout(connectTimeout);
        params.setSoTimeout(soTimeout);
        params.setContentCharset("UTF-8");
        params.setCredentialCharset("UTF-8");
        params.setHttpElementCharset("UTF-8");

        
        URI uri = new URI(protocol + "://" + host + ":" + lPort + ((path != null && path.trim().length() != 0) ? (path.startsWith("/") ? path : "/" + path):""));
        
        
        HostConfiguration hostConfiguration = httpClient.getHostConfiguration();
        // Requests go to lPort, while rPort only sets the default port of the https protocol
        // registered at the end.
        hostConfiguration.setHost(host, lPort, protocol);

        String proxyHost = NetworkSettings.getProxyHost(uri);
        if (proxyHost != null) {
            String proxyPort = NetworkSettings.getProxyPort(uri);
            String proxyUser = NetworkSettings.getAuthenticationUsername(uri);
            boolean authDialogSuppressed = NetworkSettings.isAuthenticationDialogSuppressed();

            log.info("Setup proxy...");
            // When the dialog is suppressed or no user name is configured, no credentials are set,
            // but the proxy is still used.
            if (authDialogSuppressed || (proxyUser == null) || (proxyUser.trim().length() == 0)) {
                log.info("Proxy without authentication.");
            } else {
                char[] proxyPass = NetworkSettings.getAuthenticationPassword(uri);
                // The NTLM domain is an empty string. Preemptive mode sends credentials with the
                // first request instead of waiting for a challenge.
                params.setParameter(CredentialsProvider.PROVIDER, new ProxyAuthenticationProvider(proxyUser, proxyPass == null ? null : new String(proxyPass), ""));
                params.setAuthenticationPreemptive(true);
                log.info("Proxy authentication configured.");
            }
            // A non-numeric proxy port makes parseInt throw NumberFormatException, which leaves
            // this method with params already changed in place.
            hostConfiguration.setProxy(proxyHost, Integer.parseInt(proxyPort));
            
            log.info("Proxy configuration set.");
        }
        httpClient.setHostConfiguration(hostConfiguration);
        httpClient.setParams(params);
        
        HttpConnectionManager mgr = httpClient.getHttpConnectionManager();
        HttpConnectionManagerParams connectionManagerParams = mgr.getParams();
        connectionManagerParams.setConnectionTimeout(connectTimeout);
        connectionManagerParams.setSoTimeout(soTimeout);
        // Stale checking tests a pooled connection before reusing it, so a connection the server
        // or proxy closed while it sat idle is not used.
        connectionManagerParams.setStaleCheckingEnabled(true );
        mgr.setParams(connectionManagerParams);
        
        
        // Protocol.registerProtocol replaces the "https" entry in a static registry. Every
        // HttpClient 3 client in the JVM that uses "https" without its own Protocol therefore gets
        // this factory and rPort as its default port, and the last call wins.
        if (protocol.startsWith("https")) {
            ProtocolSocketFactory psf = new HostCheckingSSLProtocolSocketFactory();
            Protocol httpsProtocol = new Protocol("https", psf, rPort);
            Protocol.registerProtocol("https", httpsProtocol);
        }
    }

    /**
     * Https sockets of the JDK's default socket factory (certificates checked against the default
     * trust store), on which the JDK also checks the server's host name against its certificate.
     */
    private static class HostCheckingSSLProtocolSocketFactory extends SSLProtocolSocketFactory {

        /**
         * Each createSocket overload passes the superclass socket through checkHostName, so the
         * check applies whichever variant the connection manager calls.
         */
        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
            return checkHostName(super.createSocket(host, port, localAddress, localPort, params));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return checkHostName(super.createSocket(host, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return checkHostName(super.createSocket(host, port));
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return checkHostName(super.createSocket(socket, host, port, autoClose));
        }

        /**
         * Endpoint identification "HTTPS" makes JSSE match the server's host name against its
         * certificate during the handshake. The handshake starts only on first I/O or on
         * startHandshake, so the setting still takes effect here. The cast relies on the
         * superclass returning SSL sockets.
         */
        private static Socket checkHostName(Socket socket) {
            SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(sslParameters);
            return socket;
        }
    }

    /**
     * Proxy authentication for HTTP client.
     */
    private static class ProxyAuthenticationProvider implements CredentialsProvider {

        /**
         * password may be null when NetworkSettings supplies none.
         */
        String domain;
        String password;
        String user;

        public ProxyAuthenticationProvider(String user, String password, String domain) {
            this.user = user;
            this.password = password;
            this.domain = domain;
        }

        @Override
        public Credentials getCredentials(AuthScheme authscheme, String host, int port, boolean proxy) throws CredentialsNotAvailableException {
            // A null scheme gets no credentials.
            if (authscheme == null) {
                return null;
            }
            try {
                // NTLM gets the target host as the workstation name plus the stored domain. Basic
                // and Digest, both RFC 2617 schemes, get plain user and password.
                if (authscheme instanceof NTLMScheme) {
                    log.log(Level.INFO, "{0}:{1} requires Windows authentication, return NTLM credentials", new Object[]{host, port});
                    return new NTCredentials(user, password, host, domain);
                } else if (authscheme instanceof RFC2617Scheme) {
                    log.log(Level.INFO, "{0}:{1} requires authentication with the realm ''{2}'', return USER/PASS credentials", new Object[]{host, port, authscheme.getRealm()});
                    return new UsernamePasswordCredentials(user, password);
                } else {
                    log.log(Level.SEVERE, "Unsupported authentication scheme: {0}", new Object[]{authscheme.getSchemeName()});
                    throw new CredentialsNotAvailableException("Unsupported authentication scheme: " + authscheme.getSchemeName());
                }
            } catch (IOException e) {
                // CredentialsNotAvailableException is itself an IOException in HttpClient 3, so
                // this also catches the throw just above. Every IOException is rethrown as a new
                // CredentialsNotAvailableException that carries the original message and cause.
                throw new CredentialsNotAvailableException(e.getMessage(), e);
            }
        }
    }
}
