package de.seldelia.idm.core.gui.util;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.netbeans.api.keyring.Keyring;
import org.netbeans.core.windows.WindowManagerImpl;
import org.netbeans.core.windows.view.ui.MainWindow;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;

/**
 * This class supports presentation mode.
 * In presentation mode, the main window is shown in full screen without menu bar
 * and all non-editor windows are closed.
 */
public class PresentationMode {
    
    private static final Logger log = Logger.getLogger(PresentationMode.class.getName());
    
    /**
     * Property name for presentation mode being enabled or not.
     */
    public static final String PROP_PRESENTATION_MODE = "PresentationMode.enabled";

    /**
     * Keyring key of the password needed to leave presentation mode. It is kept in the keyring
     * between calls and is deleted when the user chooses No.
     */
    private static final String PROP_PRESENTATION_PASSWORD = "PresentationMode.password";
    
    
    // some locks for singleton pattern
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Created lazily in getInstance while the lock is held.
     */
    private static PresentationMode instance = null;
    
    /**
     * Windows closed on entering presentation mode, together with their docking state, so that
     * leaving can reopen them. Access is synchronized on the list itself.
     */
    private final List<RestorableTopComponent> closedTopComponents = new ArrayList<RestorableTopComponent>();
    
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    private boolean presentationMode = false;
        
    // -------------------------------------------------
    // Management
    // -------------------------------------------------

    private PresentationMode() {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }
    
    /**
     * The lock ensures that concurrent first calls create only one instance.
     */
    public static PresentationMode getInstance() {
        // singleton pattern
        lock.lock();
        try {
            if (instance == null) {
                instance = new PresentationMode();
            }
            return instance;
        } finally {
            lock.unlock();
        }
    }
    
    public boolean isPresentationMode() {
        return presentationMode;
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
    
    
    // -------------------------------------------------
    // Implementation
    // -------------------------------------------------

    /**
     * Sets presentation mode.
     * @param presentationMode  Either enabled or disabled.
     * @return  Either set to new value or not, in case no password was entered.
     */
    public boolean setPresentationMode(boolean presentationMode) {
        // *** first: check if enable / disable is allowed
        // *** password protection
        if (this.presentationMode == presentationMode) {
            // presentation mode is already set to wanted state, nothing to do
            return false;
        }
        
        if (presentationMode) {
            // switch to presentation mode:
            // ask for password protection
            Object answer = DialogUtil.showYesNoCancelQuestionDialog(NbBundle.getMessage(PresentationMode.class, "PresentationMode.passwordQuestion.msg"),
                    NbBundle.getMessage(PresentationMode.class, "PresentationMode.passwordQuestion.title"));
            // Yes asks for a new password, No removes any stored password so leaving needs none,
            // and any other answer cancels without a change.
            if (DialogUtil.YES_OPTION.equals(answer)) {
                // Yes (password required)
                // read stored password to prefill the dialog
                char[] pass = Keyring.read(PROP_PRESENTATION_PASSWORD);

                // ask for password
                DialogUtil.PasswordInputLine pil = new DialogUtil.PasswordInputLine(NbBundle.getMessage(PresentationMode.class, "PresentationMode.password"),
                        NbBundle.getMessage(PresentationMode.class, "PresentationMode.setPassword.title"),
                        ArrayUtils.clone(pass), NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.PLAIN_MESSAGE);
                answer = DialogUtil.showDialogDescriptor(pil, false);
                // An empty or null password shows the dialog again. A non-empty one must be
                // confirmed in a second dialog before it is saved.
                while (DialogUtil.OK_OPTION.equals(answer)) {
                    pass = pil.getPassword();
                    if (pass == null || pass.length == 0) {
                        // no password entered, ask again
                        answer = DialogUtil.showDialogDescriptor(pil, false);
                        continue;
                    }

                    // ask for password again
                    DialogUtil.PasswordInputLine pil2 = new DialogUtil.PasswordInputLine(NbBundle.getMessage(PresentationMode.class, "PresentationMode.password"),
                            NbBundle.getMessage(PresentationMode.class, "PresentationMode.reenterPassword.title"),
                            NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.PLAIN_MESSAGE);
                    answer = DialogUtil.showDialogDescriptor(pil2, false);
                    while (DialogUtil.OK_OPTION.equals(answer)) {
                        // The passwords are compared as strings of the same characters.
                        if (ObjectUtils.equals(new String(ArrayUtils.clone(pass)), new String(pil2.getPassword()))) {
                            // passwords match
                            break;

                        } else {
                            // retry
                            DialogUtil.showErrorDialog(NbBundle.getMessage(PresentationMode.class, "PresentationMode.reenteredPasswordWrong.msg"), 
                                NbBundle.getMessage(PresentationMode.class, "PresentationMode.reenteredPasswordWrong.title"));
                            answer = DialogUtil.showDialogDescriptor(pil2, false);
                        }
                    }
                    // Cancelling the confirmation also ends the outer loop; the check below then
                    // returns false.
                    if (!DialogUtil.OK_OPTION.equals(answer)) {
                        break;
                    }

                    // now save password
                    Keyring.save(PROP_PRESENTATION_PASSWORD, ArrayUtils.clone(pass), "Password to leave presentation mode.");
                    // Leaves the loop with answer still OK, so the switch goes ahead.
                    break;
                }
                if (!DialogUtil.OK_OPTION.equals(answer)) {
                    // cancelled
                    return false;
                }

            } else if (DialogUtil.NO_OPTION.equals(answer)) {
                // delete stored password when No is chosen
                Keyring.delete(PROP_PRESENTATION_PASSWORD);

            } else {
                // Cancel
                return false;
            }
        } else {
            // switch back to normal mode
            // check password
            char[] pass = Keyring.read(PROP_PRESENTATION_PASSWORD);
            // With no stored password, leaving presentation mode needs no input.
            if (pass != null && pass.length != 0) {
                // enter password
                DialogUtil.PasswordInputLine pil = new DialogUtil.PasswordInputLine(NbBundle.getMessage(PresentationMode.class, "PresentationMode.password"),
                        NbBundle.getMessage(PresentationMode.class, "PresentationMode.enterPassword.title"), NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.PLAIN_MESSAGE);
                Object answer = DialogUtil.showDialogDescriptor(pil, false);
                while (DialogUtil.OK_OPTION.equals(answer)) {
                    if (ObjectUtils.equals(new String(ArrayUtils.clone(pass)), new String(pil.getPassword()))) {
                        // password correct
                        break;
                    } else {
                        // retry
                        DialogUtil.showErrorDialog(NbBundle.getMessage(PresentationMode.class, "PresentationMode.enteredPasswordWrong.msg"), 
                                NbBundle.getMessage(PresentationMode.class, "PresentationMode.enteredPasswordWrong.title"));
                        // Empties the field after a wrong attempt before asking again.
                        pil.setPassword(new char[0]);
                        answer = DialogUtil.showDialogDescriptor(pil, false);
                    }
                }
                if (!DialogUtil.OK_OPTION.equals(answer)) {
                    return false;
                }
            }
        }
        
        // *** now switch to new mode
        // forward presentation mode to MainWindow

        // save new state
        this.presentationMode = presentationMode;

        // Full screen follows the flag, whatever the window's state was before. The menu bar
        // is hidden exactly while the window is in full screen.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                MainWindow mainWindow = MainWindow.getInstance();
                boolean fullScreen = PresentationMode.this.presentationMode;
                mainWindow.setFullScreenMode(fullScreen);
                mainWindow.getJMenuBar().setVisible(!fullScreen);
                
                // handle top components
                handleTopComponentVisibility();
                
                // fire property changed event
                pcs.firePropertyChange(PROP_PRESENTATION_MODE, !PresentationMode.this.presentationMode, PresentationMode.this.presentationMode);
            }
        };
        
        // Window changes must run on the Swing event thread. Off that thread they are queued, so
        // true is returned before the window has changed.
        if (SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            SwingUtilities.invokeLater(run);
        }
        // True means the state flag changed. False means the mode was already set, or the user
        // cancelled or failed the password.
        return true;
    }
    
    /**
     * Runs on the Swing event thread through setPresentationMode. On entering, non-editor windows
     * are closed and recorded; on leaving, the recorded windows are docked back, floating or
     * minimized again, and opened.
     */
    private void handleTopComponentVisibility() {
        WindowManagerImpl wm = WindowManagerImpl.getInstance();

        if (presentationMode) {
            // hide all top components
            synchronized (closedTopComponents) {
                // Drops the record of any earlier presentation session.
                closedTopComponents.clear();
                Set<? extends Mode> modes = wm.getModes();
                for (Mode m : modes) {
                    if (wm.isEditorMode(m)) {
                        // skip editor windows
                        continue;
                    }
                    
                    TopComponent[] comps = wm.getOpenedTopComponents(m);
                    for (TopComponent tc : comps) {
                        // close top component, but save what needs to be restored
                        closedTopComponents.add(new RestorableTopComponent(tc, m, wm.isTopComponentFloating(tc), wm.isTopComponentMinimized(tc)));

                        // try to close the top component. If closing is not allowed,
                        // leave it open and continue.
                        if (tc.canClose()) {
                            
                            // check if topcomponent is busy
                            int counter = 0;
                            // Polls every 500 ms. This runs on the event thread, which goes on
                            // dispatching events meanwhile, so the UI stays alive and the window's
                            // task can end (makeBusy(false) runs on the event thread).
                            while (wm.isTopComponentBusy(tc)) {
                                try {
                                    // wait 500ms before ask again
                                    SecondaryLoop wait = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                                    Timer timer = new Timer(500, e -> wait.exit());
                                    timer.setRepeats(false);
                                    timer.start();
                                    wait.enter();
                                } catch (Exception ex) {
                                    log.log(Level.INFO, "While waiting for top component '" + tc.getDisplayName() + "' (" + tc.getClass().getName() + ") to finish some task runs into", ex);
                                }

                                // 600 polls of 500 ms is 300 s, the 5 minute limit. After that the
                                // window is closed even though it is still busy.
                                if (++counter >= 600) {
                                    // max. 5 min. no more waiting - try to close no matter what will be done to the busy thread
                                    log.log(Level.INFO, "Timeout: top component ''{0}'' ({1}) is still busy after 5 min., close top component now without waiting to finish its task!", new Object[]{tc.getDisplayName(), tc.getClass().getName()});
                                    break;
                                }
                            }
           
                            tc.close();
                            
                        } else {
                            log.log(Level.INFO, "Cannot close top component ''{0}'' ({1}), closing not allowed!", new Object[]{tc.getDisplayName(), tc.getClass().getName()});
                        }
                    }
                }
            }
        } else {
            // show all top components again
            synchronized (closedTopComponents) {
                // The list is not cleared here; it is replaced the next time presentation mode is
                // entered.
                for (RestorableTopComponent rtc : closedTopComponents) {
                    TopComponent tc = rtc.getTopComponent();
                    rtc.getMode().dockInto(tc);

                    if (rtc.isFloating()) {
                        wm.setTopComponentFloating(tc, true);
                    }
                    if (rtc.isMinimized()) {
                        wm.setTopComponentMinimized(tc, true);
                    }
                    tc.open();
                }
            }
        }
    }
    
    /**
     * Snapshot of a window's mode and its floating and minimized state, taken before closing.
     */
    private class RestorableTopComponent {
        private final TopComponent topComponent;
        private final Mode mode;
        private final boolean floating;
        private final boolean minimized;
        
        public RestorableTopComponent(TopComponent topComponent, Mode mode, boolean floating, boolean minimized) {
            this.topComponent = topComponent;
            this.mode = mode;
            this.floating = floating;
            this.minimized = minimized;
        }

        public Mode getMode() {
            return mode;
        }

        public TopComponent getTopComponent() {
            return topComponent;
        }

        public boolean isFloating() {
            return floating;
        }

        public boolean isMinimized() {
            return minimized;
        }

    }
    
}
