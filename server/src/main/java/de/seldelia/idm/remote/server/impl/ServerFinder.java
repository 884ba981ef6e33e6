/*
 * Finds out which server version runs at a given URL by calling a version endpoint over HTTP, and
 * asks the user to pick from the supported versions when that endpoint is not found. findVersion
 * fills in a missing port and, when the server data lists tunnel hops, sends the request to a
 * local forwarded port over SSH. It then maps the response status to a version string, an error
 * dialog or an exception. The server data and credentials are set once in the constructor and read
 * on each call.
 */
package de.seldelia.idm.remote.server.impl;

import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.api.EFMServerManager;
import de.seldelia.idm.remote.server.api.impl.HttpClient4Factory;
import de.seldelia.idm.ssh.service.SSHConnection;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

public class ServerFinder {

  /**
   * Relative request path; the host, port and protocol go separately in the HttpHost built below,
   * so the final URL's own path is not used for the request.
   */
  private static final String VERSION_SERVICE_SUFFIX = "/admin/application/version";
  private static final Logger log = Logger.getLogger(ServerFinder.class.getName());
  private EFMServerData data;
  private Credentials credentials;

  /**
   * Constructs this server finder.
   *
   * @param data the server data
   * @param credentials the used credentials for connecting the server
   */
  public ServerFinder(final EFMServerData data, final Credentials credentials) {
    this.data = data;
    this.credentials = credentials;
  }

  /**
   * Returns the used EFM server version from the given server URL.
   *
   * @param urlStr the server URL in the form {@code protocol://host:port}
   *
   * @return the used EFM server version
   *
   * @throws Exception if an general error occurred
   */
  public String findVersion(final String urlStr) throws Exception {

    SSHConnection connection = null;

    try {
      URL url = new URL(urlStr);

      int port = url.getPort();

      if (port != -1) {
        // no action needed
      } else {
        /*
         * port is not set so get it from the protocol.
         */
        String protocol = url.getProtocol();

        if (protocol.equals("http")) {
          url = new URL(protocol, url.getHost(), 8080, url.getFile());
        } else {
          url = new URL(protocol, url.getHost(), 443, url.getFile());
        }
      }

      // Only a non-null, non-empty tunnel list opens an SSH connection; otherwise the request goes
      // straight to the server's host.
      Collection<String> tunnel = data.getTunnel();

      if (tunnel != null && !tunnel.isEmpty()) {
        /*
         * Create new SSHConnection and set the tunnel data.
         */
        connection = new SSHConnection();

        connection.addTunnel(tunnel);
        // The tunnel is built from the full normalized URL, and the local port it opens is read
        // afterwards, so establishTunnel must come before getConnectionPort.
        connection.establishTunnel(url.toString());

        int connectionPort = connection.getConnectionPort();

        url = new URL(url.getProtocol(), "localhost", connectionPort, url.getFile());
      }

      HttpClient client = HttpClient4Factory.createHttpsClient(url, credentials);
      HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
      HttpGet httpget = new HttpGet(VERSION_SERVICE_SUFFIX);
      HttpResponse httpResponse = client.execute(targetHost, httpget);

      HttpEntity entity = httpResponse.getEntity();
      String version = null;
      int status = httpResponse.getStatusLine().getStatusCode();

      // Only 200 yields a version from the server; 401 and 403 show an error dialog and return
      // null, 404 falls back to asking the user, and any other code throws before the entity is
      // consumed.
      switch (status) {
        case HttpStatus.SC_OK: {
          byte[] response = IOUtils.toByteArray(entity.getContent());

          if (response != null) {
            // Decodes the body with the platform default charset, so the version text is the whole
            // response body unchanged.
            version = new String(response);
          }

          if (log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, "Found server version {0}", version);
          }

          break;
        }
        case HttpStatus.SC_UNAUTHORIZED: {
          notifyUser("ServerFinder.error.401");
          break;
        }
        case HttpStatus.SC_FORBIDDEN: {
          notifyUser("ServerFinder.error.403");
          break;
        }
        case HttpStatus.SC_NOT_FOUND: {
          String msg = NbBundle.getMessage(ServerFinder.class, "ServerFinder.finderDialog.message");
          version = askForVersion(msg);
          break;
        }
        default: {
          throw new Exception("Unhandled HTTP error. (Code: " + status + ")");
        }
      }

      // Releases the response entity; this is reached only for the four handled status codes.
      EntityUtils.consume(entity);

      return version;
    } finally {
      // The tunnel is only for the version request; the adapter opens its own.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Asks the user which server version to use.
   *
   * @param msg dialog message
   * @return the used version
   */
  public String askForVersion(final String msg) {

    // The manager comes from the global Lookup, and its supported versions become the dialog's
    // choices; the result is null when the user cancels or confirms without selecting a version.
    EFMServerManager mgr = Lookup.getDefault().lookup(EFMServerManager.class);
    VersionPanel panel = new VersionPanel(msg, mgr.getSupportedVersions(false));
    String title = NbBundle.getMessage(ServerFinder.class, "ServerFinder.dialog.title");
    Object option = DialogUtil.showOkCancelQuestionDialog(panel, title);

    if (DialogUtil.OK_OPTION.equals(option)) {
      return panel.getSelectedVersion();
    }

    return null;
  }

  /**
   * Shows the message above one radio button per version; all buttons share one ButtonGroup, so at
   * most one can be selected, and none is selected at first.
   */
  private class VersionPanel extends JPanel {

    private ArrayList<JRadioButton> buttons = new ArrayList<JRadioButton>();

    public VersionPanel(final String msg, final List<String> versions) {
      ButtonGroup group = new ButtonGroup();

      setLayout(new BorderLayout());

      JLabel label = new JLabel(msg);
      JPanel versionsPnl = new JPanel();

      for (String version : versions) {
        JRadioButton button = new JRadioButton(version);

        group.add(button);
        versionsPnl.add(button);
        buttons.add(button);
      }

      add(label, BorderLayout.NORTH);
      add(versionsPnl, BorderLayout.CENTER);
    }

    /**
     * Scans the buttons in the order of the versions list and returns the label of the selected
     * one, or null if none is selected.
     */
    public String getSelectedVersion() {
      for (JRadioButton button : buttons) {
        if (button.isSelected()) {
          return button.getText();
        }
      }

      return null;
    }
  }

  private GetMethod createHttpGetStatement(final String url) {
    GetMethod get = new GetMethod(url + VERSION_SERVICE_SUFFIX);

    get.addRequestHeader("ContentType", "text/plain");
    get.addRequestHeader("Accept", "text/plain");

    return get;
  }

  /**
   * The key is resolved against ServerFinder's resource bundle and shown in a modal error dialog.
   */
  private void notifyUser(final String msgKey) {
    String msg = NbBundle.getMessage(ServerFinder.class, msgKey);
    DialogUtil.showErrorDialog(msg);
  }
}
