/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
/*
 * Wire form (both ends are stand-ins; despite the name there is no XML):
 *   Request:  HTTP POST to the URI given to the constructor (e.g. <server>/datain/simpleXML-RPC),
 *             Content-Type: application/x-java-serialized-object. The body is one Java serialization
 *             stream (ObjectOutputStream) holding two objects in this order:
 *               1. String  the method name, e.g. "Login", "GetUnitTree", "GetCurrentInfomanSetup",
 *                          "GetUnitGroupsTree", "GetAreas", "SetAreas"
 *               2. java.util.LinkedHashMap<String,Object>  the named parameters as the caller added
 *                          them (values such as String, char[], Long, Boolean, Map, or null)
 *             With setRequestCompression(true) the body is gzipped and sent with
 *             "Content-Encoding: gzip"; with setAcceptCompression(true) the request carries
 *             "Accept-Encoding: gzip".
 *   Answer:   status 200 with a body that is one Java serialization stream holding exactly one object:
 *             the result (a maker bean such as LoginResponse, a HashMap, a Long, null, or a Throwable,
 *             which is returned to the caller as a value, not thrown). A body with
 *             "Content-Encoding: gzip" is unzipped first.
 *             Status 401 or 403 makes execute throw javax.security.auth.login.LoginException; any
 *             other status than 200 makes it throw java.io.IOException.
 *   Classes of the answer are resolved with this library's class loader, then the thread's context
 *   class loader.
 */
package de.seldelia.wwt.logic.servlet.dataOut.rpc;

import de.seldelia.util.io.ModuleObjectInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.security.auth.login.LoginException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Sends {@link SimpleXMLRPCCall}s to the server over HTTP with commons-httpclient 3 (see the wire
 * form above). The HTTP client can be configured by the caller before {@link #execute}.
 */
public class SimpleXMLRPCClient {

    public static final String CONTENT_TYPE = "application/x-java-serialized-object";

    private final String uri;
    private final HttpClient httpClient = new HttpClient();
    private boolean requestCompression;
    private boolean acceptCompression;

    public SimpleXMLRPCClient(String uri) {
        this.uri = uri;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setRequestCompression(boolean requestCompression) {
        this.requestCompression = requestCompression;
    }

    public void setAcceptCompression(boolean acceptCompression) {
        this.acceptCompression = acceptCompression;
    }

    /**
     * Sends the call and returns the server's answer object (which may be a Throwable).
     *
     * @throws LoginException if the server answers 401 or 403
     * @throws IOException if the server cannot be reached or answers another status than 200
     */
    public Object execute(SimpleXMLRPCCall call) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream body = requestCompression ? new GZIPOutputStream(bytes) : bytes;
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(call.getMethod());
            out.writeObject(new LinkedHashMap<>(call.getParameters()));
        }
        PostMethod post = new PostMethod(uri);
        try {
            post.setRequestEntity(new ByteArrayRequestEntity(bytes.toByteArray(), CONTENT_TYPE));
            if (requestCompression) {
                post.setRequestHeader("Content-Encoding", "gzip");
            }
            if (acceptCompression) {
                post.setRequestHeader("Accept-Encoding", "gzip");
            }
            int status = httpClient.executeMethod(post);
            if (status == 401 || status == 403) {
                throw new LoginException("Call " + call.getMethod() + " refused: HTTP " + status);
            }
            if (status != 200) {
                throw new IOException("Call " + call.getMethod() + " failed: HTTP " + status + " " + post.getStatusText());
            }
            InputStream in = post.getResponseBodyAsStream();
            Header encoding = post.getResponseHeader("Content-Encoding");
            if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue().trim())) {
                in = new GZIPInputStream(in);
            }
            try (ObjectInputStream answer = new ModuleObjectInputStream(in)) {
                return answer.readObject();
            }
        } finally {
            post.releaseConnection();
        }
    }
}
