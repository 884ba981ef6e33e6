/*
 * Context action for a server node that opens the server's portal login page in the platform's
 * default browser. The platform gets a copy per selection through createContextAwareInstance,
 * which stores the selection's lookup. actionPerformed then reads the server item from that
 * lookup, appends the login path to its configured URL and passes the result to the URL displayer.
 */
package de.seldelia.idm.remote.server.actions.server;

import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.awt.HtmlBrowser;
import org.openide.util.ContextAwareAction;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * lazy = false makes the platform build the instance itself so it can call
 * createContextAwareInstance; position 400 follows the refresh entry at 300 in the same menu.
 */
@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.server.OpenPortalAction")
@ActionRegistration(displayName = "#OpenPortalAction.name", lazy = false)
@ActionReference(path = "Actions/Remote/Server/Child", position = 400, separatorBefore = 350)
public class OpenPortalAction extends AbstractAction implements ContextAwareAction {

    private Lookup lookup;

    public OpenPortalAction() {
        super(NbBundle.getMessage(OpenPortalAction.class, "OpenPortalAction.name"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EFMServerNavigationItem item = lookup.lookup(EFMServerNavigationItem.class);
        String urlStr = item.getServerData().getUrl();
        URL url = null;
        HtmlBrowser.URLDisplayer browser = HtmlBrowser.URLDisplayer.getDefault();
        try {
            // The stored server URL is joined to the fixed login path with a slash; if the result
            // cannot be parsed, the exception is reported and no browser opens.
            url = new URL(String.format("%s/c/portal/login", urlStr));
            browser.showURL(url);
        } catch (MalformedURLException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        OpenPortalAction ret = new OpenPortalAction();
        ret.lookup = actionContext;
        return ret;
    }
}
