/*
 * Switches presentation mode through the View menu's action and answers its dialogs through
 * AnsweringDialogDisplayer. Entering hides the navigation pane and goes full screen; when a
 * password was set, closing the program asks for it before leaving the mode and restoring the pane
 * to its mode. The other tests enter from full screen without a password, and enter while the pane
 * is busy, which has to wait without blocking the EDT. The static SHOWN list is shared, so the
 * first test's count holds only if no other dialog was recorded before it.
 */
package de.seldelia.idm.core;

import de.seldelia.idm.core.TestPlatform.AnsweringDialogDisplayer;
import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.gui.util.DialogUtil.PasswordInputLine;
import de.seldelia.idm.core.gui.util.PresentationMode;

import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
 * leaves the mode after asking for that password. Also enters it from full screen, and while a
 * window is busy.
 */
public class PresentationModeTest {

    /**
     * Builds an answer that writes the given password into a PasswordInputLine and confirms with
     * OK.
     */
    private static Function<NotifyDescriptor, Object> password(String password) {
        return d -> {
            ((PasswordInputLine) d).setPassword(password.toCharArray());
            return DialogUtil.OK_OPTION;
        };
    }

    @Test
    public void viewMenuEntersAndClosingTheProgramLeavesWithThePassword() throws Exception {
        ModuleInstall installer = TestPlatform.start();
        Action menuItem = presentationModeItem();
        assertTrue(((Presenter.Menu) menuItem).getMenuPresenter() instanceof JCheckBoxMenuItem);
        // The same action must also be bound to the shortcut, because the menu bar is hidden in
        // the mode.
        assertSame("the shortcut works while the menu bar is hidden", menuItem, FileUtil.getConfigObject("Shortcuts/DS-P.shadow", Action.class));
        NavigationTopComponent pane = TestPlatform.openNavigation();

        // Yes to the opening question, then the same password twice.
        AnsweringDialogDisplayer.answer(d -> DialogUtil.YES_OPTION, password("secret"), password("secret"));
        onEdt(() -> {
            menuItem.actionPerformed(null);
            return null;
        });
        assertTrue(PresentationMode.getInstance().isPresentationMode());
        assertArrayEquals("secret".toCharArray(), Keyring.read("PresentationMode.password"));
        // Entering goes full screen and closes the navigation pane.
        assertTrue(onEdt(() -> MainWindow.getInstance().isFullScreenMode() && !pane.isOpened()));

        // Closing asks for the password three times in effect: a wrong one, OK on the error
        // message that follows, then the right one.
        AnsweringDialogDisplayer.answer(password("wrong"), d -> DialogUtil.OK_OPTION, password("secret"));
        // closing() runs on the EDT and must allow the program to close once the mode is left.
        assertTrue("the program may close", onEdt(installer::closing));
        // Three dialogs came from entering and three from closing.
        assertEquals("wrong password, its error, the right one", 6, AnsweringDialogDisplayer.SHOWN.size());
        assertFalse(PresentationMode.getInstance().isPresentationMode());
        // Leaving has to reopen the pane in the explorer mode where openNavigation docked it.
        assertTrue(onEdt(() -> !MainWindow.getInstance().isFullScreenMode() && pane.isOpened()
                && WindowManagerImpl.getInstance().findMode(pane).getName().equals("explorer")));
    }

    /** The View menu's item. The tests below clear the dialogs they showed, which the first test counts. */
    private static Action presentationModeItem() {
        return FileUtil.getConfigObject("Menu/View/de-seldelia-idm-core-gui-menubars-actions-PresentationModeAction.shadow", Action.class);
    }

    @Test
    public void fromFullScreenTheModeKeepsFullScreenAndLeavingEndsIt() throws Exception {
        TestPlatform.start();
        // The single NO answers the question asked on entering, so no password is set and none is
        // asked on leaving.
        AnsweringDialogDisplayer.answer(d -> DialogUtil.NO_OPTION);
        assertTrue("still full screen, without the menu bar", onEdt(() -> {
            // Full screen is switched on before entering, so the mode finds it already active.
            MainWindow.getInstance().setFullScreenMode(true);
            presentationModeItem().actionPerformed(null);
            return MainWindow.getInstance().isFullScreenMode() && !MainWindow.getInstance().getJMenuBar().isVisible();
        }));
        assertTrue("no password was set, so none is asked; full screen ends", onEdt(() -> {
            presentationModeItem().actionPerformed(null);
            return !MainWindow.getInstance().isFullScreenMode() && MainWindow.getInstance().getJMenuBar().isVisible();
        }));
        AnsweringDialogDisplayer.SHOWN.clear();
    }

    @Test
    public void aBusyWindowIsClosedOnceItsTaskEndsWithoutFreezingTheUI() throws Exception {
        TestPlatform.start();
        NavigationTopComponent pane = TestPlatform.openNavigation();
        onEdt(() -> {
            pane.makeBusy(true);
            return null;
        });
        // The pane's task ends a second later on a thread of its own.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // If interrupted, the pane stays busy and the wait below runs out.
                return;
            }
            // Busy is switched off from this thread, not from the EDT.
            pane.makeBusy(false);
        }).start();
        AnsweringDialogDisplayer.answer(d -> DialogUtil.NO_OPTION);
        CountDownLatch entered = new CountDownLatch(1);
        // invokeLater leaves the test thread free to wait on the latch; entering must wait for the
        // busy pane while the EDT keeps running.
        EventQueue.invokeLater(() -> {
            presentationModeItem().actionPerformed(null);
            entered.countDown();
        });
        // Up to 20 seconds for the action to finish after the pane's task has ended.
        assertTrue("entered once the pane's task ended", entered.await(20, TimeUnit.SECONDS));
        assertFalse(onEdt(pane::isOpened));
        assertTrue(onEdt(() -> {
            // No password was set, so the second activation leaves the mode at once and the pane
            // reopens.
            presentationModeItem().actionPerformed(null);
            return !PresentationMode.getInstance().isPresentationMode() && pane.isOpened();
        }));
        AnsweringDialogDisplayer.SHOWN.clear();
    }
}
