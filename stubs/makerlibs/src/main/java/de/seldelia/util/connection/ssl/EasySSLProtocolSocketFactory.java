/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.connection.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * An https socket factory for commons-httpclient 3 that trusts every server certificate, so
 * servers with self-signed certificates can be reached. It offers no protection against a
 * man in the middle.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private SSLSocketFactory factory;

    private synchronized SSLSocketFactory factory() throws IOException {
        if (factory == null) {
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException ex) {
                throw new IOException("Could not create the SSL context", ex);
            }
        }
        return factory;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory().createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        Socket socket = factory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
        } catch (SocketTimeoutException ex) {
            socket.close();
            throw new ConnectTimeoutException("Connecting to " + host + ":" + port + " timed out after " + timeout + " ms", ex);
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == EasySSLProtocolSocketFactory.class;
    }

    @Override
    public int hashCode() {
        return EasySSLProtocolSocketFactory.class.hashCode();
    }
}
