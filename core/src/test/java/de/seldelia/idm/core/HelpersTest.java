/*
 * Calls the core module's dialog, notification, printing, window, panel, version and menu helpers
 * the way callers use them, and checks what each one shows or returns. Dialogs go through
 * AnsweringDialogDisplayer, which gives each descriptor the next queued answer and records it in
 * SHOWN, so answers must be queued in the order the dialogs are called. The auto-clear check
 * depends on TestNotifications, registered here as the NotificationDisplayer; the Shown
 * notification it returns releases a latch when cleared. The file chooser is modal, so a Swing
 * Timer finds the showing chooser and approves a temporary file while the chooser call blocks.
 */
package de.seldelia.idm.core;

import de.seldelia.idm.core.TestPlatform.AnsweringDialogDisplayer;
import de.seldelia.idm.core.gui.TextInputPanel;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.gui.util.MenuUtil;
import de.seldelia.idm.core.gui.util.MultipleChoiceSelectorPanel;
import de.seldelia.idm.core.gui.util.NotificationUtil;
import de.seldelia.idm.core.gui.util.PrintUtils;
import de.seldelia.idm.core.gui.util.WindowUtils;
import de.seldelia.idm.core.util.VersionUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import org.junit.Test;
import org.netbeans.core.windows.view.ui.NbSheet;
import org.openide.NotifyDescriptor;
import org.openide.awt.Notification;
import org.openide.awt.NotificationDisplayer;
import org.openide.util.lookup.ServiceProvider;

import static de.seldelia.idm.core.TestPlatform.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The helpers other modules call, used as those callers use them.
 */
public class HelpersTest {

    @Test
    public void dialogsShowTheirKindAndReturnTheAnswer() throws Exception {
        // Six answers, one per dialog below and in call order: error, warning, yes/no,
        // yes/no/cancel, message dialog and input line; the last writes "12:00" into the input
        // line before confirming.
        AnsweringDialogDisplayer.answer(d -> DialogUtil.OK_OPTION, d -> DialogUtil.OK_OPTION, d -> DialogUtil.YES_OPTION,
                d -> DialogUtil.NO_OPTION, d -> DialogUtil.CANCEL_OPTION, d -> {
                    ((NotifyDescriptor.InputLine) d).setInputText("12:00");
                    return DialogUtil.OK_OPTION;
                });
        // The return value is not checked; this call uses the first answer, and its descriptor
        // becomes SHOWN.get(0), whose title is checked below.
        DialogUtil.showErrorDialog("Login failed", "EFM");
        DialogUtil.showWarnDialog("Old server");
        assertEquals(DialogUtil.YES_OPTION, DialogUtil.showYesNoQuestionDialog("Remove the server?", "Remove"));
        assertEquals(DialogUtil.NO_OPTION, DialogUtil.showYesNoCancelQuestionDialog("Save?", "Save"));
        // CANCEL_OPTION comes from the fifth queued answer, not from anything the panel offers.
        assertEquals(DialogUtil.CANCEL_OPTION, DialogUtil.showMessageDialog(new JPanel(), "Add server", true, -1, 2));
        DialogUtil.InputLine time = new DialogUtil.InputLine("Time", "Resource", 2, 3);
        assertEquals(DialogUtil.OK_OPTION, DialogUtil.showDialogDescriptor(time));
        // The sixth answer set the text on this same descriptor, so the InputLine reads back
        // "12:00".
        assertEquals("12:00", time.getInputText());

        // The indices 0 to 5 assume that no dialog was shown earlier in this JVM.
        List<NotifyDescriptor> shown = AnsweringDialogDisplayer.SHOWN;
        assertEquals("EFM", shown.get(0).getTitle());
        assertArrayEquals("a message offers OK alone", new Object[]{DialogUtil.OK_OPTION}, shown.get(0).getOptions());
        List<Integer> kinds = new ArrayList<>();
        shown.forEach(d -> kinds.add(d.getMessageType()));
        // The message types follow the call order; the panel dialog is the only PLAIN_MESSAGE, and
        // the input line is a question.
        assertEquals(List.of(NotifyDescriptor.ERROR_MESSAGE, NotifyDescriptor.WARNING_MESSAGE, NotifyDescriptor.QUESTION_MESSAGE,
                NotifyDescriptor.QUESTION_MESSAGE, NotifyDescriptor.PLAIN_MESSAGE, NotifyDescriptor.QUESTION_MESSAGE), kinds);

        File bundle = File.createTempFile("bundle", ".zip");
        // The timer fires on the EDT every 200 ms while the modal chooser pumps events, and it
        // keeps repeating until it is stopped after the chooser returns.
        Timer chooseFile = new Timer(200, e -> {
            for (Window window : Window.getWindows()) {
                // Hidden windows are skipped; a null text lets find match any JFileChooser.
                JFileChooser chooser = window.isShowing() ? TestPlatform.find(window, JFileChooser.class, null) : null;
                if (chooser != null) {
                    chooser.setSelectedFile(bundle);
                    chooser.approveSelection();
                }
            }
        });
        chooseFile.start();
        // The chooser has to open on the EDT, and it returns the file the timer approved.
        assertEquals(bundle, onEdt(() -> DialogUtil.showSingleOpenFileChooserDialog("HelpersTest.dir", true, false,
                JFileChooser.FILES_ONLY, new FileFilter[0])));
        chooseFile.stop();
    }

    @Test
    public void autoClearNotificationGoesAwayByItself() throws Exception {
        Notification notification = NotificationUtil.notifyInfoAutoClear("Logged in", "EFM 4.6", 100);
        // The cast holds because both notify overloads in TestNotifications return a Shown; the
        // test fails if clear() is not called within 5 seconds.
        assertTrue(((TestNotifications.Shown) notification).cleared.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void longTextIsPrintedOnSeveralPages() {
        // The 300 repeated lines must not fit on one page of the given size, so more than one
        // printable page is expected.
        assertTrue(PrintUtils.getPrintablePagesForText("unit log line\n".repeat(300), 500, 400, 1.0).length > 1);
    }

    @Test
    public void propertiesWindowOpens() throws Exception {
        // The window system has to be up before the properties sheet can open; start() does this
        // only once per JVM.
        TestPlatform.start();
        assertTrue(onEdt(() -> {
            WindowUtils.openGlobalPropertiesWindow();
            return NbSheet.findDefault().isOpened();
        }));
    }

    @Test
    public void panelsShowMessageErrorAndChoices() {
        TextInputPanel input = new TextInputPanel("Name of the group:");
        input.setErrorMessage("The name is taken.");
        assertEquals(Color.RED, TestPlatform.find(input, JLabel.class, "The name is taken.").getForeground());
        MultipleChoiceSelectorPanel selector = new MultipleChoiceSelectorPanel(null, "Several servers.\nPick one:", "EFM 1", "EFM 2");
        // The two-line message is expected as HTML, with the newline turned into <br>.
        assertNotNull(TestPlatform.find(selector, JLabel.class, "<html>Several servers.<br>Pick one:</html>"));
        // With no choice made, the first option is the selection.
        assertEquals("EFM 1", selector.getSelection());
        assertEquals("1.0", VersionUtil.getInstance().getApplicationVersion());
    }

    @Test
    public void nodeMenuIsOrderedByPositionWithSeparatorsAndSubMenuItemsOnlyOnce() throws Exception {
        List<Class<?>> menu = new ArrayList<>();
        // A null action in the result marks a separator.
        for (Action action : MenuUtil.actionsForPaths("Actions/Test/Unit")) {
            menu.add(action == null ? null : action.getClass());
        }
        // MenuTestActions registers Connect at 100, Callback at 200 and Remove at 300, with a
        // separator at 250; Connect must be missing from the top level because Callback's sub-menu
        // already holds one.
        assertEquals(Arrays.asList(MenuTestActions.Callback.class, null, MenuTestActions.Remove.class), menu);
    }

    /** Stands in for the platform's notification area. */
    @ServiceProvider(service = NotificationDisplayer.class)
    public static class TestNotifications extends NotificationDisplayer {

        static class Shown extends Notification {
            /**
             * One count, released by the first clear().
             */
            final CountDownLatch cleared = new CountDownLatch(1);

            @Override
            public void clear() {
                cleared.countDown();
            }
        }

        @Override
        public Notification notify(String title, Icon icon, String details, ActionListener action, Priority priority) {
            // Both overloads return a fresh Shown and display nothing.
            return new Shown();
        }

        @Override
        public Notification notify(String title, Icon icon, JComponent balloon, JComponent popup, Priority priority) {
            return new Shown();
        }
    }
}
