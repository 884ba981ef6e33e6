/*
 * Opens the portal administration page of the server behind the selected server child node in the
 * platform's default browser. Like the add action, it only works on the copy created with the
 * node's lookup, from which it takes the navigation item and its stored server URL.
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

@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.server.OpenAdministrationAction")
@ActionRegistration(displayName = "#OpenAdministrationAction.name", lazy = false)
@ActionReference(path = "Actions/Remote/Server/Child", position = 500)
public class OpenAdministrationAction extends AbstractAction implements ContextAwareAction {
	private Lookup lookup;
	
	public OpenAdministrationAction() {
		super(NbBundle.getMessage(OpenAdministrationAction.class, "OpenAdministrationAction.name"));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		EFMServerNavigationItem item = lookup.lookup(EFMServerNavigationItem.class);
		String urlStr = item.getServerData().getUrl();
		
		HtmlBrowser.URLDisplayer browser = HtmlBrowser.URLDisplayer.getDefault();
		URL url = null;
		try {
			url = new URL(String.format("%s/c/portal/layout?p_l_id=PUB.100.4", urlStr));
			browser.showURL(url);
		} catch (MalformedURLException ex) {
			// If the combined string is not a valid URL, the stack trace is reported and no page
			// is opened.
			Exceptions.printStackTrace(ex);
		}
	}
	
	@Override
	public Action createContextAwareInstance(Lookup actionContext) {
		// The copy holds the node's lookup so actionPerformed can find the item.
		OpenAdministrationAction ret = new OpenAdministrationAction();
		ret.lookup = actionContext;
		return ret;
	}

}
