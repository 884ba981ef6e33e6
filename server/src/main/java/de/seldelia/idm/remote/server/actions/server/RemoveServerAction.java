/*
 * Context action that deletes a server node from the remote navigation tree after the user
 * confirms. The platform supplies the selection lookup through createContextAwareInstance.
 * actionPerformed reads the server item from it, detaches the item from its parent and saves the
 * tree through the RemoteNavigationManager service.
 */
package de.seldelia.idm.remote.server.actions.server;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationManager;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.server.RemoveServerAction")
@ActionRegistration(displayName = "#RemoveServerAction.name", lazy = false)
@ActionReference(path = "Actions/Remote/Server/Child", position = 600, separatorBefore = 550)
public class RemoveServerAction extends AbstractAction implements ContextAwareAction {

    private Lookup lookup;

    public RemoveServerAction() {
        super(NbBundle.getMessage(RemoveServerAction.class, "RemoveServerAction.name"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EFMServerNavigationItem item = lookup.lookup(EFMServerNavigationItem.class);
        NavigationItem parent = item.getParent();
        // A server item without a parent is left as it is, and no dialog is shown.
        if(parent != null) {
            // The dialog title joins this action's display name with the server's name.
            String title = String.format("%s: %s", getValue("Name"), item.getName());
            String msg = NbBundle.getMessage(RemoveServerAction.class, "RemoveServerAction.confirmation");
            Object option = DialogUtil.showYesNoQuestionDialog(msg, title);
            if(DialogUtil.YES_OPTION.equals(option)) {
                parent.removeChild(item);
                // The tree is saved only after a confirmed removal; any answer other than yes
                // changes nothing.
                RemoteNavigationManager manager = Lookup.getDefault().lookup(RemoteNavigationManager.class);
                manager.store();
            }
        }
    }

    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        RemoveServerAction ret = new RemoveServerAction();
        ret.lookup = actionContext;
        return ret;
    }
}
