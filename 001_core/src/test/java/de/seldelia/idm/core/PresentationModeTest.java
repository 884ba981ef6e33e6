package de.seldelia.idm.core;

import de.seldelia.idm.core.TestPlatform.AnsweringDialogDisplayer;
import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.gui.util.DialogUtil.PasswordInputLine;
import de.seldelia.idm.core.gui.util.PresentationMode;

import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

import org.junit.Test;
import org.netbeans.api.keyring.Keyring;
import org.netbeans.core.windows.WindowManagerImpl;
import org.netbeans.core.windows.view.ui.MainWindow;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.modules.ModuleInstall;
import org.openide.util.actions.Presenter;

import static de.seldelia.idm.core.TestPlatform.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Enters presentation mode from the View menu with a password, then closes the program, which
 * leaves the mode after asking for that password.
 */
public class PresentationModeTest {

    private static Function<NotifyDescriptor, Object> password(String password) {
        return d -> {
            ((PasswordInputLine) d).setPassword(password.toCharArray());
            return DialogUtil.OK_OPTION;
        };
    }

    @Test
    public void viewMenuEntersAndClosingTheProgramLeavesWithThePassword() throws Exception {
        ModuleInstall installer = TestPlatform.start();
        Action menuItem = FileUtil.getConfigObject("Menu/View/de-seldelia-idm-core-gui-menubars-actions-PresentationModeAction.shadow", Action.class);
        assertTrue(((Presenter.Menu) menuItem).getMenuPresenter() instanceof JCheckBoxMenuItem);
        assertSame("the shortcut works while the menu bar is hidden", menuItem, FileUtil.getConfigObject("Shortcuts/DS-P.shadow", Action.class));
        NavigationTopComponent pane = TestPlatform.openNavigation();

        AnsweringDialogDisplayer.answer(d -> DialogUtil.YES_OPTION, password("secret"), password("secret"));
        onEdt(() -> {
            menuItem.actionPerformed(null);
            return null;
        });
        assertTrue(PresentationMode.getInstance().isPresentationMode());
        assertArrayEquals("secret".toCharArray(), Keyring.read("PresentationMode.password"));
        assertTrue(onEdt(() -> MainWindow.getInstance().isFullScreenMode() && !pane.isOpened()));

        AnsweringDialogDisplayer.answer(password("wrong"), d -> DialogUtil.OK_OPTION, password("secret"));
        assertTrue("the program may close", onEdt(installer::closing));
        assertEquals("wrong password, its error, the right one", 6, AnsweringDialogDisplayer.SHOWN.size());
        assertFalse(PresentationMode.getInstance().isPresentationMode());
        assertTrue(onEdt(() -> !MainWindow.getInstance().isFullScreenMode() && pane.isOpened()
                && WindowManagerImpl.getInstance().findMode(pane).getName().equals("explorer")));
    }
}
