package de.seldelia.idm.remote.server.communication.api;

import de.seldelia.idm.remote.server.api.impl.HttpClientFactory;
import de.seldelia.idm.remote.server.communication.api.exceptions.ServletConnectionException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;

/**
 * ServletConnection executes HTTP-Post with authentication to access a servlet.
 * After success ObjectInputstream of resulting httpMethod could be retrieved and processed.
 */

public class ServletConnection {

  private final static Logger log = Logger.getLogger(ServletConnection.class.getName());

  private final int SOCKET_TIMEOUT = 60000;
  private final int CONNECTION_MANAGER_TIMEOUT = 30000;
  private final String PARAMETER_PASSWORD = "password";

  /** The classes that a server's answers and events are made of; a stream refuses any other class. */
  public static final ObjectInputFilter RESPONSE_FILTER = ObjectInputFilter.Config.createFilter(
      "java.lang.*;java.util.**;java.math.*;java.sql.*;java.time.*;de.seldelia.**;!*");

  private HttpClient client;
  private HttpConnection httpConnection;
  private PostMethod httpMethod;
  private URL url;
  private String lastStatusText = "";
  private int lastState = 0;
  private boolean authNeeded = false;

  public ServletConnection(URL url) {
    this.url = url;
    {
      // no port given: use the protocol's default port
      int port = this.url.getPort();
      if (port == -1) {
        try {
          String protocol = this.url.getProtocol();
          if ("http".equals(protocol)) {
            this.url = new URL(protocol, this.url.getHost(), CommunicationConstants.DEFAULT_HTTP_CONNECTION_PORT, this.url.getFile());
          } else {
            this.url = new URL(protocol, this.url.getHost(), CommunicationConstants.DEFAULT_HTTPS_CONNECTION_PORT, this.url.getFile());
          }
        } catch (Exception ex) {
          log.log(Level.WARNING, "Could not create URL within default port", ex);
        }
      }
    }
  }

  public void close() {
    try {
      if (httpMethod != null) {
        log.info("try to abort http method...");
        httpMethod.abort();
        releaseMethod(httpMethod);
        httpMethod = null;
        log.info("http method aborted.");
      } else {
        log.info("http method already null");
      }
      if (httpConnection != null) {
        log.info("try to close connection...");
        httpConnection.close();
        httpConnection.releaseConnection();
        httpConnection = null;
        log.info("Servlet connection closed.");
      } else {
        log.info("httpConnection already null");
      }
    } catch (Throwable ex) {
      log.log(Level.INFO, "Could not close servlet connection regulary", ex);
    }
    client = null;
  }

  /**
   * Releases the connection of an HTTP method, logging and ignoring any failure.
   */
  private void releaseMethod(HttpMethod method) {
    try {
      if (method != null) {
        log.info("try to release http method...");
        method.releaseConnection();
        log.info("http method released.");
      }
    } catch (Throwable ex) {
      log.log(Level.INFO, "Could not release servlet connection regulary.", ex);
    }
  }

  public void connect() {
    // initialize host and connection
    String method = "connect(): ";
    client = new HttpClient();
    try {
      HttpClientFactory.configureHttpClient(client, url.getProtocol(), url.getHost(), url.getPort(), url.getPort(), url.getFile(),
              CONNECTION_MANAGER_TIMEOUT, SOCKET_TIMEOUT);
    } catch (Exception ex) {
      log.log(Level.WARNING, "Could not configure HTTPClient", ex);
    }
    HostConfiguration hostConfiguration = client.getHostConfiguration();
    httpConnection = client.getHttpConnectionManager().getConnection(hostConfiguration);
  }

  /**
   * execute method POST with the password taken from the url parameters
   *
   * @param url       - servlet url, may contain the password parameter
   * @return          - state HttpStatus.SC_OK ...
   * @throws IOException
   * @throws ServletConnectionException
   */
  public int executeMethod(String url) throws HttpException, IOException, ServletConnectionException {
    String passwd = getParaFromUrl(url,PARAMETER_PASSWORD);
    url = removePwFromtUrl(url);
    return executeMethod(url,passwd);
  }

  /**
   * execute method POST with password as parameter
   *
   * @param url       - servlet url
   * @param passwd    - password
   * @return          - HTTP status code
   * @throws IOException
   * @throws ServletConnectionException
   */
  public int executeMethod(String url,String passwd) throws HttpException, IOException, ServletConnectionException {
    final String method = "executeMethod(): ";

    PostMethod postMethod = new PostMethod(url);

    // add header since we are using utf-8 encoding
    // without setting header to utf-8 parameters will not
    // be be properly escaped.
    postMethod.addRequestHeader("ContentType", "application/x-www-form-urlencoded;charset=UTF-8");

    if (passwd != null && passwd.length() > 0) {
      postMethod.addParameter(PARAMETER_PASSWORD, passwd);
    }

    postMethod.setDoAuthentication(authNeeded);
    try {
      lastState = client.executeMethod(postMethod);
      lastStatusText = postMethod.getStatusText();
    } finally {
      releaseMethod(postMethod);
    }

    if (lastState >= HttpStatus.SC_BAD_REQUEST) {
      log.log(Level.WARNING, "{0}status not ok ({1}, {2}), break", new Object[] { method, lastState, lastStatusText });
      throw new ServletConnectionException("BadStatusCode", lastState, lastStatusText);
    }

    return lastState;
  }

  /**
   * get HttpStatus code of last request
   * @return HttpStatus code of last request, for possible values see HttpStatus
   */
  public int getLastState() {
    return lastState;
  }

  /**
   * get HttpStatus text of last request
   * @return HttpStatus text of last request
   */
  public String getLastStatusText() {
    return lastStatusText;
  }

  /**
   * Get the object inputstream for the given parameters. Will set the parameters in the POST method.
   *
   * @param servletParams
   * @return stream of response content
   * @throws ServletConnectionException
   */
  public ObjectInputStream getObjectInputStream(Map<String, String> servletParams) throws ServletConnectionException {

    final String method = "getObjectInputStream(servletPath, params): ";

    ObjectInputStream ois = null;

    try {
      httpMethod = new PostMethod(addParametersToUrl(url, servletParams));
    } catch (Throwable ex) {
      log.log(Level.WARNING, method + "runs into exception '" + ex.getClass().getName() + "' : " + ex.toString(), ex);
      throw new ServletConnectionException("UnknownException", ex);
    }
    httpMethod.addRequestHeader("ContentType", "application/x-www-form-urlencoded;charset=UTF-8");

    httpMethod.setDoAuthentication(authNeeded);
    String key, val;
    for (Iterator<String> it = servletParams.keySet().iterator(); it.hasNext();) {
      key = it.next();
      val = servletParams.get(key);
      httpMethod.addParameter(key, val);
    }
    try {
      HttpClientParams httpClientParams = client.getParams();

      // Read a response within 1 min, throws SocketTimeoutException
      // if server does not anser within this time.
      httpClientParams.setSoTimeout(SOCKET_TIMEOUT);
      // Get a connection within 30s, otherwise throws
      // ConnectionPoolTimeoutException.
      httpClientParams.setConnectionManagerTimeout(CONNECTION_MANAGER_TIMEOUT);

      httpClientParams.setContentCharset("UTF-8");
      httpClientParams.setCredentialCharset("UTF-8");
      httpClientParams.setHttpElementCharset("UTF-8");

      lastState = client.executeMethod(httpMethod);
      lastStatusText = httpMethod.getStatusText();
      if (lastState >= HttpStatus.SC_BAD_REQUEST) {
        log.log(Level.WARNING, "{0}status not ok ({1}, {2}), break", new Object[] { method, lastState, lastStatusText });
        if (lastState == HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED) {
          log.log(Level.WARNING, "{0}(check URL for spaces and special characters)", method);
        }
        throw new ServletConnectionException("BadStatusCode", lastState, lastStatusText);
      }

      // get the stream object
      InputStream is = httpMethod.getResponseBodyAsStream();
      ois = new ObjectInputStream(new BufferedInputStream(is));
      ois.setObjectInputFilter(RESPONSE_FILTER);
      return ois;
    } catch (SocketTimeoutException ste) {
      log.log(Level.WARNING, "{0}{1}, Servlet time out", new Object[] { method, ste.toString() });
      throw new ServletConnectionException("TimeOut", ste);
    } catch (ConnectException ce) {
      log.log(Level.WARNING, "{0}{1}, Servlet can not connect", new Object[] { method, ce.toString() });
      throw new ServletConnectionException("ConnectError", ce);
    } catch (HttpException e) {
      log.log(Level.WARNING, "{0}{1}", new Object[] { method, e.toString() });
      throw new ServletConnectionException("HttpError", e);
    } catch (SSLHandshakeException ssle) {
      log.log(Level.WARNING, "{0}{1}", new Object[] { method, ssle.toString() });
      throw new ServletConnectionException("SslHandshakeError", ssle);
    } catch (IOException ioe) {
      log.log(Level.WARNING, "{0}{1}, Network not available ? Servlet not accessible ? Server not running ?", new Object[] { method, ioe.toString() });
      throw new ServletConnectionException("NoServerFound");
    } catch (ServletConnectionException sce) {
      log.log(Level.WARNING, "{0}{1}, Bad status code? Check stacktrace...", new Object[] { method, sce.toString() });
      throw sce;
    } catch (Exception ex) {
      log.log(Level.WARNING, "{0}uncatched exception ''{1}'' : {2}", new Object[] { method, ex.getClass().getName(), ex.toString() });
      throw new ServletConnectionException("UnknownException", ex);
    }
  }

  /**
   * Adds parameter string to given URL String. Every back slash character is replaced by a slash because it is not allowed
   * through HTTP-GET.
   *
   * @param url
   * @param parameters
   * @return url with given parameter string
   */
  private String addParametersToUrl(URL url, String parameters) {
    String ret = url.toString();
    if (parameters != null && parameters.length() > 1) {
      // backslashes are not allowed through HTTP GET
      parameters = parameters.replaceAll("\\\\", "/");
      ret += "?" + parameters;
    }
    try {
      return URIUtil.encodeQuery(ret, "UTF-8");
    } catch (Exception ex) {
      // fall back to the unencoded url
      return ret;
    }
  }

  /**
   * Adds parameter map to given URL.
   *
   * @param url
   * @param parameters
   * @return url with addes parameters
   */
  public String addParametersToUrl(URL url, Map<String, String> parameters) {
    // create the parameter string;
    String key, val;
    StringBuilder urlParameters = new StringBuilder();
    for (Iterator<String> it = parameters.keySet().iterator(); it.hasNext();) {
      key = it.next();
      val = parameters.get(key);
      urlParameters.append(key);
      urlParameters.append('=');
      urlParameters.append(val);
      urlParameters.append('&');
    }

    // remove last &
    String parameterString = urlParameters.toString();
    if (parameterString.endsWith("&")) {
      parameterString = parameterString.substring(0, parameterString.lastIndexOf("&"));
    }

    return addParametersToUrl(url, parameterString);
  }

  /**
   * Remove password parameter from url
   * @param url
   * @return
   */
  private String removePwFromtUrl(String url) {
    int ind = url.indexOf(PARAMETER_PASSWORD+"=");
    if (ind < 0) {
      return url;
    }
    String part1 = url.substring(0,ind);
    String rest = url.substring(ind,url.length());
    ind = rest.indexOf("&");
    String part2 = "";
    if (ind >= 0) {
      part2 = rest.substring(ind+1,rest.length());
    }
    return (part1 + part2);
  }

  /**
   * Get parameter value from url
   * @param url
   * @param para
   * @return
   */
  private String getParaFromUrl(String url,String para) {
    final String method = "getParaFromUrl(): ";

    String ret = "";
    int ind = url.indexOf(para+"=");
    if (ind < 0) {
      log.log(Level.INFO, "{0}parameter ''{1}'' not found in URL ''{2}''", new Object[] { method, para, url });
      return ret;
    }
    String rest = url.substring(ind + para.length() + 1,url.length());
    ind = rest.indexOf("&");
    if (ind >= 0) {
      ret = rest.substring(0,ind);
    } else {
      ret = rest;
    }
    return ret;
  }

  /**
   * execute post method with password as url-parameter.
   *
   * @param url       - servlet url, may contain the password parameter
   * @return          - object in response from servlet
   * @throws ServletConnectionException
   */
  public Object readObject(String url) throws ServletConnectionException {
    String passwd = getParaFromUrl(url,PARAMETER_PASSWORD);
    url = removePwFromtUrl(url);

    return readObject(url,passwd);
  }

  /**
   * execute post method with password as parameter.
   *
   * @param url       - servlet url
   * @param passwd    - password
   * @return          - object in response from servlet
   * @throws ServletConnectionException
   */
  public Object readObject(String url,String passwd) throws ServletConnectionException {
    final String method = "readObject(): ";

    PostMethod postMethod = new PostMethod(url);
    postMethod.addRequestHeader("ContentType", "application/x-www-form-urlencoded;charset=UTF-8");

    if (passwd != null && passwd.length() > 0) {
      postMethod.addParameter(PARAMETER_PASSWORD, passwd);
    }
    postMethod.setDoAuthentication(authNeeded);

    Object obj = null;
    ObjectInputStream ois = null;
    BufferedInputStream bis = null;
    InputStream is = null;

    try {
      lastState = client.executeMethod(postMethod);
      lastStatusText = postMethod.getStatusText();
      if (lastState >= HttpStatus.SC_BAD_REQUEST) {
        log.log(Level.WARNING, "{0}status not ok ({1}, {2}), break", new Object[] { method, lastState, lastStatusText });
        throw new ServletConnectionException("BadStatusCode", lastState, lastStatusText);
      }

      // get the stream object
      is = postMethod.getResponseBodyAsStream();
      bis = new BufferedInputStream(is);
      ois = new ObjectInputStream(bis);
      ois.setObjectInputFilter(RESPONSE_FILTER);

      obj = ois.readObject();
    } catch (SocketTimeoutException ste) {
      log.log(Level.WARNING, "{0}{1}, Servlet time out", new Object[] { method, ste.toString() });
      throw new ServletConnectionException("TimeOut", ste);
    } catch (ConnectException ce) {
      log.log(Level.WARNING, "{0}{1}, Servlet can not connect", new Object[] { method, ce.toString() });
      throw new ServletConnectionException("ConnectError", ce);
    } catch (HttpException e) {
      log.log(Level.WARNING, "{0}{1}", new Object[] { method, e.toString() });
      throw new ServletConnectionException("HttpError", e);
    } catch (SSLHandshakeException ssle) {
      log.log(Level.WARNING, "{0}{1}", new Object[] { method, ssle.toString() });
      throw new ServletConnectionException("SslHandshakeError", ssle);
    } catch (IOException ioe) {
      log.log(Level.WARNING, "{0}{1}, Network not available ? Servlet not accessible ? Server not running ?",
              new Object[] { method, ioe.toString() });
      throw new ServletConnectionException("NoServerFound", ioe);
    } catch (ServletConnectionException sce) {
      log.log(Level.WARNING, "{0}{1}, Bad status code? Check stacktrace...", new Object[] { method, sce.toString() });
      throw sce;
    } catch (ClassNotFoundException ce) {
      log.log(Level.WARNING, "{0}Error : {1}", new Object[] { method, ce.toString() });
      throw new ServletConnectionException("ObjectClassError", ce);
    } catch (Exception ex) {
      log.log(Level.WARNING, "{0}uncatched exception ''{1}'' : {2}", new Object[] { method, ex.getClass().getName(), ex.toString() });
      throw new ServletConnectionException("UnknownException", ex);
    } finally {
      // make sure the streams are closed
      IOUtils.closeQuietly(ois);
      IOUtils.closeQuietly(bis);
      IOUtils.closeQuietly(is);
      releaseMethod(postMethod);
    }
    return obj;
  }

  /**
   * execute POST method with password as url parameter.
   *
   * @param url       - servlet url, may contain the password parameter
   * @return          - string in response from servlet
   * @throws ServletConnectionException
   */
  public String readString(String url) throws ServletConnectionException {
    String passwd = getParaFromUrl(url,PARAMETER_PASSWORD);
    url = removePwFromtUrl(url);

    return readString(url,passwd);
  }

  /**
   * execute POST method with password as parameter.
   *
   * @param url       - servlet url
   * @param passwd      - password
   * @return          - string in response from servlet
   * @throws ServletConnectionException
   */
  public String readString(String url,String passwd) throws ServletConnectionException {
    final String method = "readString(): ";

    PostMethod postMethod = new PostMethod(url);
    // add header for utf-8 encoding
    postMethod.addRequestHeader("ContentType", "application/x-www-form-urlencoded;charset=UTF-8");

    if (passwd != null && passwd.length() > 0) {
      postMethod.addParameter(PARAMETER_PASSWORD, passwd);
    }

    postMethod.setDoAuthentication(authNeeded);

    String response;
    try {
      lastState = client.executeMethod(postMethod);
      lastStatusText = postMethod.getStatusText();
      if (lastState >= HttpStatus.SC_BAD_REQUEST) {
        log.log(Level.WARNING, "{0}status not ok ({1}, {2}), break", new Object[] { method, lastState, lastStatusText });
        throw new ServletConnectionException("BadStatusCode", lastState, lastStatusText);
      }
      response = postMethod.getResponseBodyAsString();
    } catch (SocketTimeoutException ste) {
      log.log(Level.WARNING, "{0}{1}, Servlet time out", new Object[] { method, ste.toString() });
      throw new ServletConnectionException("TimeOut", ste);
    } catch (HttpException e) {
      log.log(Level.WARNING, "{0}{1}", new Object[] { method, e.toString() });
      throw new ServletConnectionException("HttpError", e);
    } catch (SSLHandshakeException ssle) {
      log.log(Level.WARNING, "{0}{1}", new Object[] { method, ssle.toString() });
      throw new ServletConnectionException("SslHandshakeError", ssle);
    } catch (IOException ioe) {
      log.log(Level.WARNING, "{0}{1}, Network not available ? Servlet not accessible ? Server not running ?",
              new Object[] { method, ioe.toString() });
      throw new ServletConnectionException("NoServerFound");
    } catch (ServletConnectionException sce) {
      log.log(Level.WARNING, "{0}{1}, Bad status code? Check stacktrace...", new Object[] { method, sce.toString() });
      throw sce;
    } catch (Exception ex) {
      log.log(Level.WARNING, "{0}uncatched exception ''{1}'' : {2}", new Object[] { method, ex.getClass().getName(), ex.toString() });
      throw new ServletConnectionException("UnknownException", ex);
    } finally {
      // Release the connection.
      releaseMethod(postMethod);
    }
    return response;
  }

  public void setAuthenticate(String username, String password) {
    if (client == null) {
      connect();
    }
    client.getState().setCredentials(new AuthScope(url.getHost(), url.getPort(), AuthScope.ANY_REALM),
            new UsernamePasswordCredentials(username, password));
    authNeeded = true;
  }

  public static class AuthenticationProvider implements CredentialsProvider {

    String user, password, domain;

    public AuthenticationProvider(String user, String password, String domain) {
      this.user = user;
      this.password = password;
      this.domain = domain;
    }

    /**
     * @see org.apache.commons.httpclient.auth.CredentialsProvider#getCredentials(org.apache.commons.httpclient.auth.AuthScheme,
     *      java.lang.String, int, boolean)
     */
    public Credentials getCredentials(final AuthScheme authscheme, final String host, int port, boolean proxy) throws CredentialsNotAvailableException {
      final String method = "getCredentials(): ";

      if (authscheme == null) {
        return null;
      }
      try {
        if (authscheme instanceof NTLMScheme) {
          log.log(Level.INFO, "{0}:{1} requires Windows authentication, return NTLM credentials", new Object[] { host, port });
          return new NTCredentials(user, password, host, domain);
        } else if (authscheme instanceof RFC2617Scheme) {
          log.log(Level.INFO, "{0}:{1} requires authentication with the realm ''{2}'', return USER/PASS credentials", new Object[] {
                  host, port, authscheme.getRealm() });
          return new UsernamePasswordCredentials(user, password);
        } else {
          log.log(Level.WARNING, "{0}Unsupported authentication scheme: {1}", new Object[] { method, authscheme.getSchemeName() });
          throw new CredentialsNotAvailableException("Unsupported authentication scheme: " + authscheme.getSchemeName());
        }
      } catch (IOException e) {
        throw new CredentialsNotAvailableException(e.getMessage(), e);
      }
    }
  }
}
