package de.seldelia.idm.core.gui.menubars.actions;

import de.seldelia.idm.core.gui.util.PresentationMode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.openide.awt.Actions;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;

public final class PresentationModeAction extends AbstractAction implements Presenter.Menu {
	
	private JCheckBoxMenuItem item = null;

    public PresentationModeAction() {
        super(NbBundle.getMessage(PresentationModeAction.class,"CTL_PresentationModeAction"));
        // This property keeps the menu entry from showing an icon.
        putValue("noIconInMenu", Boolean.TRUE);
    	item = new JCheckBoxMenuItem(NbBundle.getMessage(PresentationModeAction.class,"CTL_PresentationModeAction"));
    	// The check state is read from the shared mode only once, here.
    	item.setSelected(PresentationMode.getInstance().isPresentationMode());
    	Actions.connect(item, this, false);
    }
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// This flips the shared mode from its current value, not from the item's checked state.
		PresentationMode.getInstance().setPresentationMode(
				!PresentationMode.getInstance().isPresentationMode()
				);
	}
	
    public JMenuItem getMenuPresenter() {
        return item;
    }

}
