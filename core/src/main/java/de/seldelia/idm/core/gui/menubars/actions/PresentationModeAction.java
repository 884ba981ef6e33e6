/*
 * Registers a View-menu entry and a shortcut that flip the shared PresentationMode singleton on
 * and off. The menu shows a check box item wired to this same action.
 */
package de.seldelia.idm.core.gui.menubars.actions;

import de.seldelia.idm.core.gui.util.PresentationMode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.awt.ActionRegistration;
import org.openide.awt.Actions;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;

// Eager, because the menu item is its own check box. The shortcut leaves the mode while the menu
// bar is hidden.
@ActionID(category = "View", id = "de.seldelia.idm.core.gui.menubars.actions.PresentationModeAction")
@ActionRegistration(displayName = "#CTL_PresentationModeAction", lazy = false)
@ActionReferences({
    @ActionReference(path = "Menu/View", position = 1000, separatorBefore = 990),
    @ActionReference(path = "Shortcuts", name = "DS-P")
})
public final class PresentationModeAction extends AbstractAction implements Presenter.Menu {
	
	private JCheckBoxMenuItem item = null;

    public PresentationModeAction() {
        super(NbBundle.getMessage(PresentationModeAction.class,"CTL_PresentationModeAction"));
        // The NetBeans "noIconInMenu" key stops an icon from being drawn beside the check box.
        putValue("noIconInMenu", Boolean.TRUE);
    	item = new JCheckBoxMenuItem(NbBundle.getMessage(PresentationModeAction.class,"CTL_PresentationModeAction"));
    	// The check box starts out matching the mode as it is at construction time.
    	item.setSelected(PresentationMode.getInstance().isPresentationMode());
    	// Connecting the item routes its clicks to actionPerformed. The false argument sets it up
    	// for a menu, not a popup.
    	Actions.connect(item, this, false);
    }
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Each call sets the opposite of the current value, so true becomes false and false
		// becomes true.
		PresentationMode.getInstance().setPresentationMode(
				!PresentationMode.getInstance().isPresentationMode()
				);
	}
	
    public JMenuItem getMenuPresenter() {
        // Every call returns the same item, built once in the constructor.
        return item;
    }

}
