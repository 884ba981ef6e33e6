/*
 * Registers three eagerly created, no-op actions under "Actions/Test/Unit": Connect at 100,
 * Callback at 200 and Remove at 300, with a separator at 250. Callback and Remove extend Connect,
 * so they inherit its constructor, and the name each instance carries is "Connect". Callback also
 * presents itself as a pop-up sub-menu that holds a new Connect; HelpersTest checks that this
 * Connect then does not appear again at the top level.
 */
package de.seldelia.idm.core;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.actions.Presenter;

/**
 * Node actions of a test item's action path, registered as the program's node actions are.
 */
public final class MenuTestActions {

    /**
     * Only holds the nested action classes.
     */
    private MenuTestActions() {
    }

    @ActionID(category = "Test", id = "de.seldelia.idm.core.MenuTestActions$Connect")
    @ActionRegistration(displayName = "Connect", lazy = false)
    @ActionReference(path = "Actions/Test/Unit", position = 100)
    public static class Connect extends AbstractAction {

        public Connect() {
            super("Connect");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /** A sub-menu that holds its own Connect item. */
    @ActionID(category = "Test", id = "de.seldelia.idm.core.MenuTestActions$Callback")
    @ActionRegistration(displayName = "Callback", lazy = false)
    @ActionReference(path = "Actions/Test/Unit", position = 200)
    public static class Callback extends Connect implements Presenter.Popup {

        @Override
        public JMenuItem getPopupPresenter() {
            // The pop-up is a JMenu, so a menu builder sees a Connect nested under Callback.
            JMenu menu = new JMenu("Callback");
            menu.add(new Connect());
            return menu;
        }
    }

    @ActionID(category = "Test", id = "de.seldelia.idm.core.MenuTestActions$Remove")
    @ActionRegistration(displayName = "Remove", lazy = false)
    @ActionReference(path = "Actions/Test/Unit", position = 300, separatorBefore = 250)
    public static class Remove extends Connect {
    }
}
