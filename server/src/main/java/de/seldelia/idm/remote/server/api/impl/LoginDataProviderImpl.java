package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.api.LoginDataProvider;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;

/**
 * The default implementation of {@link LoginDataProvider}.
 * 
 */
@ServiceProvider(service = LoginDataProvider.class)
public class LoginDataProviderImpl implements LoginDataProvider {

    /** Logger. */
    private static final Logger log = Logger.getLogger(LoginDataProviderImpl.class.getName());
    
    /** The image for left side of login dialog. */
    private static final Icon EFM_LOGIN_IMAGE = new ImageIcon(LoginDataProviderImpl.class.getResource("/de/seldelia/idm/remote/server/resources/login_efm_left.png")); // NOI18N
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Credentials getLoginData(String serverName, String host) {
        String msg = NbBundle.getMessage(LoginDataProviderImpl.class, "LoginDataProvider.msg", serverName); // NOI18N
        String title = NbBundle.getMessage(LoginDataProviderImpl.class, "LoginDataProvider.title"); // NOI18N
        // Preferences are kept per host under keys such as efm.server.<host>.username, so each
        // host remembers its own last login name.
        String propKey = "efm.server." + host; // NOI18N
        Preferences prefs = NbPreferences.forModule(LoginDataProvider.class);
        
        // Retrieve username and pass to dialog
        String username = prefs.get(propKey + ".username", ""); // NOI18N
        // The stored name pre-fills the dialog and is empty on first login; the key pattern ending
        // in %s goes to the dialog for its own use.
        Credentials cred = DialogUtil.showLoginDialog(msg, title, propKey + ".%s", username, EFM_LOGIN_IMAGE, DialogUtil.DEFAULT_LOGIN_IMAGE_RIGHT); // NOI18N

        // Save changed username to preferences store to have it available for next login
        if (cred != null) {
            // Only a non-null result is stored; otherwise the stored name stays as it was.
            prefs.put(propKey + ".username", cred.getUsername()); // NOI18N
            // A failed flush is only logged: the credentials are still returned, and the name may
            // just not be there at the next login.
            try {
                prefs.flush();
            }
            catch (Exception ex) {
                log.log(Level.WARNING, "Could not save username for host " + host, ex); // NOI18N
            }
        }        
        return cred;
    }
}
