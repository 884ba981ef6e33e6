/*
 * Registers a popup submenu in the "Actions/Remote/Infoman" folder. The platform calls
 * createContextAwareInstance to get a copy bound to the current context, then asks that copy for
 * its popup presenter, which builds the submenu from that context.
 */
package de.seldelia.idm.remote.server.actions.infoman;

import de.seldelia.idm.core.gui.util.MenuUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;

/**
 * Acts as a popup submenu. Its entries come from the "Actions/Remote/Infoman/Callback" folder and
 * get this instance's context lookup.
 */
@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.infoman.CallbackSubMenuAction")
@ActionRegistration(displayName = "#CallbackSubMenuAction.name", lazy = false)
@ActionReference(path = "Actions/Remote/Infoman", position = 100)
public class CallbackSubMenuAction extends AbstractAction implements ContextAwareAction, Presenter.Popup {
	/**
	 * Stays null on the instance made by the registration; only copies made by
	 * createContextAwareInstance set it.
	 */
	private Lookup lookup = null;
	
	public CallbackSubMenuAction() {
		super(NbBundle.getMessage(CallbackSubMenuAction.class, "CallbackSubMenuAction.name"));
	}
	
	/**
	 * Selecting the submenu itself does nothing; only its child actions do.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		//NOP
	}

	@Override
	public JMenuItem getPopupPresenter() {
		return MenuUtil.getPopupPresenter(this, this.lookup, new String[]{"Actions/Remote/Infoman/Callback"});
	}
	
	@Override
	public Action createContextAwareInstance(Lookup actionContext) {
		// A fresh instance is returned instead of setting this one's lookup, so the registered
		// instance keeps its null lookup and each context gets its own copy.
		CallbackSubMenuAction ret = new CallbackSubMenuAction();
		ret.lookup = actionContext;
		return ret;
	}

}
