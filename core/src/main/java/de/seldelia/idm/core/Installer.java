/*
 * Module lifecycle hooks of the core module. On restore it installs a password authenticator and
 * the default HTTPS socket factory, switches the default locale from the stored appearance
 * language, sets the system look and feel, initialises the local navigation and starts a
 * background check of the Java version. On exit closing() first leaves presentation mode and
 * allows the exit only once that took effect; close() then saves the local navigation before the
 * thread pool and timer stop. The nested authenticator keeps its state in static fields, so both
 * instances installed during restore share it.
 */
package de.seldelia.idm.core;

import de.seldelia.idm.core.gui.navigation.api.AppearancePreferencesProvider;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.impl.LocalNavigationManager;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.gui.util.PresentationMode;
import de.seldelia.idm.core.util.ApplicationTimer;
import de.seldelia.idm.core.util.ThreadPool;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.UIManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.netbeans.api.keyring.Keyring;
import org.netbeans.core.ProxySettings;
import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.NetworkSettings;
import org.openide.windows.WindowManager;

public class Installer extends ModuleInstall {

    private static final Logger log = Logger.getLogger(Installer.class.getName());

    /**
     * The lookup must find a LocalNavigationManager, otherwise the store call throws a
     * NullPointerException and neither the pool nor the timer is shut down.
     */
    @Override
    public void close() {
        // The favorites are saved on the pool, whose shutdown waits for that to finish.
        Lookup.getDefault().lookup(LocalNavigationManager.class).store();
        ThreadPool.getInstance().shutdown();
        ApplicationTimer.shutdown();
    }
    
    /**
     * Tries to switch presentation mode off and returns true only if the mode reads false
     * afterwards, so a switch that does not take effect keeps the application open.
     */
    @Override
    public boolean closing() {
        if (PresentationMode.getInstance().isPresentationMode()) {
            PresentationMode.getInstance().setPresentationMode(false);
        }
        return !PresentationMode.getInstance().isPresentationMode();
    }

    /**
     * A failure to build the SSL context is only logged, and the previous default socket factory
     * stays in use.
     */
    private static void installAuthenticatorAndCertificateValidation() {
        Authenticator.setDefault(new IDMAuthenticator());
        // The platform sets its own authenticator after the modules are restored, so ours is set
        // again once the main window shows.
        WindowManager.getDefault().invokeWhenUIReady(() -> Authenticator.setDefault(new IDMAuthenticator()));

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Without trust managers of its own the context takes the JDK's default ones, so server
            // certificates are checked against the default trust store.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            log.info("Installed the SSL socket factory that checks certificates against the default trust store");
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not install the SSL socket factory that checks certificates against the default trust store!", e);
        }
    }

    @Override
    public void restored() {
        log.info("Restoring Core module ...");
        installAuthenticatorAndCertificateValidation();
        Preferences prefs = NbPreferences.forModule(AppearancePreferencesProvider.class);
        // Stored as country, dash, language, such as the default "US-en"; a bare two letter
        // language such as "de" is accepted too.
        String langCode = prefs.get("AppearancePreferencesProvider.language", "US-en");
        if (langCode != null && langCode.trim().length() != 0) {
        	
        	log.log(Level.INFO, "Default language ({0}) will be switched to: {1}", 
        			new Object[]{Locale.getDefault().getDisplayName(), langCode});

            String country = null;
            String language = langCode;
            if (langCode.contains("-")) {
                // StringUtils.split drops empty tokens, so "US-en" gives ["US", "en"] and
                // Locale("en", "US"), while "-en" gives one token and "US-en-x" three, and both
                // are rejected.
                String[] values = StringUtils.split(langCode, '-');
                if (values.length == 2) {
                    country = values[0];
                    language = values[1];
                } else {
                    language = null;
                    log.log(Level.WARNING, "Could not parse given language code: {0}", langCode);
                }
            } else if (langCode.length() != 2) {
                // Reached for a value without a dash whose length is not two, such as "deu"; the
                // default locale then stays unchanged.
                language = null;
                log.log(Level.WARNING, "Could not parse given language code: {0}", langCode);
            }

            if (language != null) {
                Locale locale;
                if (country != null) {
                    locale = new Locale(language, country);
                } else {
                    locale = new Locale(language);
                }
                // Changes the JVM-wide default; the log line above still shows the old one.
                Locale.setDefault(locale);
            }
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not set look and feel", ex);
        }

        UIManager.put("NbMainWindow.showCustomBackground", Boolean.TRUE);
        RootFrame.init();

        final LocalNavigationManager manager = Lookup.getDefault().lookup(LocalNavigationManager.class);
        manager.init();
        
        // Returns at once, as the check and its dialog run on a thread of their own.
        warnIfJavaIsOutdated();

        log.info("Core module restored.");
    }
        
    /**
     * Answers java.net credential requests. Proxy challenges use the platform's proxy settings;
     * other challenges try, in order, SOCKS proxy credentials, user info in the URL, a keyring
     * password for the remembered user name and finally a login dialog.
     */
    private static class IDMAuthenticator extends Authenticator {

        /**
         * Per requesting URL, when a keyring password was last returned; a second challenge for
         * the same URL within TIMEOUT goes to the dialog instead of offering that password again.
         */
        private static final Map<URL, Long> lastAutoLoginTimePerURL = new HashMap<URL, Long>();
        private static final long TIMEOUT = 3L * 1000L;
        /**
         * When the login dialog last returned nothing; 0 after a successful dialog.
         */
        private static long lastTry = 0L;

        /**
         * Splits the URL's user info at the first colon: "u:p" gives user u and password p, "u"
         * gives user u with an empty password. Null when there is no URL or no user info.
         */
        private PasswordAuthentication getAuthenticationFromURL() {
            URL url = getRequestingURL();
            if (url != null) {
                String auth = url.getUserInfo();
                if (auth != null) {
                    int colonIndex = auth.indexOf(':');
                    String user = colonIndex == -1 ? auth : auth.substring(0, colonIndex);
                    String pwd = colonIndex == -1 ? "" : auth.substring(colonIndex + 1);
                    return new PasswordAuthentication(user, pwd.toCharArray());
                }
            }
            return null;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Answered at once, without the pause below; a proxy challenge with proxy
            // authentication switched off goes through the else branch like any other.
            if (Authenticator.RequestorType.PROXY == this.getRequestorType()
                    && ProxySettings.useAuthentication()) {
                Logger.getLogger(IDMAuthenticator.class.getName()).log(Level.FINER, "Username set to {0} while request {1}",
                        new Object[]{ProxySettings.getAuthenticationUsername(), this.getRequestingURL()});
                return new PasswordAuthentication(ProxySettings.getAuthenticationUsername(),
                        ProxySettings.getAuthenticationPassword());
            } else {
                // Within three seconds of a dialog that returned nothing, every such challenge
                // gets null without asking, so retried requests do not reopen the dialog right
                // away.
                if (System.currentTimeMillis() - IDMAuthenticator.lastTry > IDMAuthenticator.TIMEOUT) {
                    // SOCKS requests use the configured proxy credentials
                    if (this.getRequestingProtocol().startsWith("SOCKS")
                            && ProxySettings.getAuthenticationUsername().length() > 0) {
                        return new PasswordAuthentication(ProxySettings.getAuthenticationUsername(),
                                ProxySettings.getAuthenticationPassword());
                    }
                    if (NetworkSettings.isAuthenticationDialogSuppressed()) {
                        return null;
                    }

                    PasswordAuthentication auth = getAuthenticationFromURL();
                    if (auth != null) {
                        return auth;
                    }


                    Preferences prefs = NbPreferences.forModule(IDMAuthenticator.class);
                    // One key per protocol, host and port: http on host h, port 8080 gives
                    // "http.auth.h:8080", with the user name under "http.auth.h:8080.username".
                    String propKey = this.getRequestingProtocol() + ".auth." + this.getRequestingHost() + ":" + this.getRequestingPort();
                    String username = prefs.get(propKey + ".username", "");

                    String title = NbBundle.getMessage(IDMAuthenticator.class, "Installer.login.title");
                    if (Authenticator.RequestorType.PROXY.equals(this.getRequestorType())) {
                        title = NbBundle.getMessage(IDMAuthenticator.class, "Installer.login.title.proxy")
                                + " " + org.apache.commons.lang.StringUtils.lowerCase(title);
                    }

                    // Auto-login needs a remembered user name and no keyring answer for this URL
                    // in the last TIMEOUT; the keyring entry is the key plus "." plus that user
                    // name, and an empty or missing entry falls through to the dialog.
                    if (username.trim().length() != 0
                            && (!IDMAuthenticator.lastAutoLoginTimePerURL.containsKey(this.getRequestingURL())
                            || System.currentTimeMillis() - IDMAuthenticator.lastAutoLoginTimePerURL.get(this.getRequestingURL()) > IDMAuthenticator.TIMEOUT)) {
                        String passKey = propKey + "." + username;
                        char password[] = Keyring.read(passKey);
                        if (password != null && password.length != 0) {
                            // Stamped before returning, so if the server asks again within three
                            // seconds the dialog is shown.
                            IDMAuthenticator.lastAutoLoginTimePerURL.put(this.getRequestingURL(), System.currentTimeMillis());
                            return new PasswordAuthentication(username, ArrayUtils.clone(password));
                        }
                    }

                    Credentials cred = DialogUtil.showLoginDialog(getRequestingPrompt(), title,
                            propKey + ".%s", username, DialogUtil.DEFAULT_LOGIN_IMAGE_LEFT, DialogUtil.DEFAULT_LOGIN_IMAGE_RIGHT);
                    // Only the user name is saved; a failed flush is logged and the credentials
                    // are still returned.
                    if (cred != null) {
                        prefs.put(propKey + ".username", cred.getUsername());
                        try {
                            prefs.flush();
                        } catch (Exception ex) {
                            Logger.getLogger(IDMAuthenticator.class.getName()).log(Level.WARNING,
                                    "Could not save username for host " + this.getRequestingProtocol()
                                    + "://" + this.getRequestingHost() + ":" + this.getRequestingPort(), ex);
                        }
                        // Clears the pause so the next challenge may ask again at once.
                        IDMAuthenticator.lastTry = 0L;
                        return new PasswordAuthentication(cred.getUsername(), ArrayUtils.clone(cred.getPassword()));
                    }
                    // Starts the pause for a null dialog result.
                    IDMAuthenticator.lastTry = System.currentTimeMillis();
                }
            }
            // Reached only while the pause runs or after the dialog returned null; every other
            // case returns earlier.
            Logger.getLogger(IDMAuthenticator.class.getName()).log(Level.WARNING,
                    "No authentication set while requesting {0}", this.getRequestingURL());
            return null;

        }
    }

    /**
     * The check and dialog run on a new thread; any exception there ends the check without a
     * message.
     */
    private void warnIfJavaIsOutdated() {
        Runnable run = new Runnable() {
            
            @Override
            public void run() {
                try {
                    if (isJavaOutdated()) {

                        StringBuilder sb = new StringBuilder();
                        sb.append("<html>");
                        sb.append(NbBundle.getMessage(Installer.class, "Installer.validate.info1"));
                        sb.append(" ");
                        sb.append("<b>").append(NbBundle.getMessage(Installer.class, "Installer.validate.info2")).append("</b>");
                        sb.append("<br>").append(NbBundle.getMessage(Installer.class, "Installer.validate.info3")).append(" ").
                                append("<font color=\"red\">").append(System.getProperty("java.runtime.version")).append("</font>");

                        DialogUtil.showInfoDialog(sb.toString(), "Java version");

                    }
                } catch (Exception ex) {
                }

            }
        };
        Thread thread = new Thread(run);
        thread.start();

    }

    /**
     * True only for "1.6.0" builds below update 14 or for versions below 1.6 in the "1.x"
     * numbering. "1.6.0_13-b03" splits into "1", "6", "0_13-b03" and gives update 13, so true;
     * "1.6.0_14-b08" and "1.8.0_292" give false.
     */
    private boolean isJavaOutdated() {
        try {
            String javaVersion = System.getProperty("java.runtime.version");
            if (javaVersion == null || javaVersion.isEmpty()) {
                return false;
            }

            // A version without a dot, such as "11" or "17+35", counts as current.
            String parts[] = javaVersion.split("\\.");
            if (parts.length <= 1) {
                return false;
            }

            int versionLevel1 = Integer.parseInt(parts[0]);

            if (versionLevel1 < 1) {
                return true;
            } else if (versionLevel1 != 1) {
                return false;
            }
            int versionLevel2 = Integer.parseInt(parts[1]);
            if (versionLevel2 < 6) {
                return true;
            } else if (versionLevel2 != 6) {
                return false;
            }
            // "1.6" has no third part and "1.6.0" no update number; both throw and end in the
            // catch.
            String microAndUpdate[] = parts[2].split("_");
            int versionLevel3 = Integer.parseInt(microAndUpdate[0]);
            if (versionLevel3 != 0) {
                return false;
            }

            String updateString = microAndUpdate[1].split("-")[0];
            int update = Integer.parseInt(updateString);
            if (update >= 14) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            return false;
        }

    }
}
