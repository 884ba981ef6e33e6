package de.seldelia.idm.core.gui.util;

import de.seldelia.idm.core.gui.navigation.api.Credentials;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.netbeans.api.keyring.Keyring;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * The application's dialogs. The answers are the {@link NotifyDescriptor} options, so they can be
 * compared with the constants of this class.
 */
public final class DialogUtil {

    public static final Object OK_OPTION = NotifyDescriptor.OK_OPTION;
    public static final Object YES_OPTION = NotifyDescriptor.YES_OPTION;
    public static final Object NO_OPTION = NotifyDescriptor.NO_OPTION;
    public static final Object CANCEL_OPTION = NotifyDescriptor.CANCEL_OPTION;

    public static final Icon DEFAULT_LOGIN_IMAGE_LEFT = ImageUtilities.loadImageIcon("de/seldelia/idm/core/gui/util/login_left.png", false);
    public static final Icon DEFAULT_LOGIN_IMAGE_RIGHT = ImageUtilities.loadImageIcon("de/seldelia/idm/core/gui/util/login_right.png", false);

    private DialogUtil() {
    }

    private static String message(String key) {
        return NbBundle.getMessage(DialogUtil.class, key);
    }

    /**
     * A message with {@code DEFAULT_OPTION} offers OK alone.
     */
    private static Object notify(Object message, String title, int optionType, int messageType) {
        Object[] options = optionType == NotifyDescriptor.DEFAULT_OPTION ? new Object[]{OK_OPTION} : null;
        return DialogDisplayer.getDefault().notify(new NotifyDescriptor(message, title, optionType, messageType, options, null));
    }

    public static void showErrorDialog(String msg) {
        showErrorDialog(msg, message("DialogUtil.error.title"));
    }

    public static void showErrorDialog(String msg, String title) {
        notify(msg, title, NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.ERROR_MESSAGE);
    }

    public static void showInfoDialog(String msg) {
        showInfoDialog(msg, message("DialogUtil.info.title"));
    }

    public static void showInfoDialog(String msg, String title) {
        notify(msg, title, NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.INFORMATION_MESSAGE);
    }

    public static void showWarnDialog(String msg) {
        notify(msg, message("DialogUtil.warn.title"), NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.WARNING_MESSAGE);
    }

    public static Object showYesNoQuestionDialog(String msg, String title) {
        return notify(msg, title, NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
    }

    public static Object showYesNoCancelQuestionDialog(String msg, String title) {
        return notify(msg, title, NotifyDescriptor.YES_NO_CANCEL_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
    }

    public static Object showOkCancelQuestionDialog(Object msg) {
        return showOkCancelQuestionDialog(msg, message("DialogUtil.question.title"));
    }

    /**
     * @param msg a text or a panel
     */
    public static Object showOkCancelQuestionDialog(Object msg, String title) {
        return notify(msg, title, NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
    }

    /**
     * @param msg a text or a panel
     * @param modal whether to wait for the answer; a dialog that is not modal answers null
     * @param messageType a {@code NotifyDescriptor} message type
     * @param optionType a {@code NotifyDescriptor} option type
     */
    public static Object showMessageDialog(Object msg, String title, boolean modal, int messageType, int optionType) {
        Object[] options = optionType == NotifyDescriptor.DEFAULT_OPTION ? new Object[]{OK_OPTION} : null;
        DialogDescriptor descriptor = new DialogDescriptor(msg, title, modal, optionType, null, null);
        descriptor.setOptions(options);
        descriptor.setMessageType(messageType);
        if (modal) {
            return DialogDisplayer.getDefault().notify(descriptor);
        }
        DialogDisplayer.getDefault().createDialog(descriptor).setVisible(true);
        return null;
    }

    public static Object showDialogDescriptor(InputLine inputLine) {
        return DialogDisplayer.getDefault().notify(inputLine);
    }

    /**
     * @param later whether to show the dialog later and answer null at once
     */
    public static Object showDialogDescriptor(PasswordInputLine inputLine, boolean later) {
        if (later) {
            DialogDisplayer.getDefault().notifyLater(inputLine);
            return null;
        }
        return DialogDisplayer.getDefault().notify(inputLine);
    }

    public static Credentials showLoginDialog(String msg, String title, String keyringKeyPattern, String username,
            Icon left, Icon right) {
        return showLoginDialog(msg, title, keyringKeyPattern, username, true, left, right);
    }

    /**
     * Asks for a user name and password. The password is read from and saved to the Keyring under
     * the key pattern, in which "%s" stands for the user name.
     *
     * @param userEditable whether the user name may be changed
     * @return the credentials, or null when cancelled
     */
    public static Credentials showLoginDialog(String msg, String title, String keyringKeyPattern, String username,
            boolean userEditable, Icon left, Icon right) {
        JTextField userField = new JTextField(username == null ? "" : username, 20);
        userField.setEditable(userEditable);
        JPasswordField passwordField = new JPasswordField(20);
        if (username != null && !username.isEmpty()) {
            char[] saved = Keyring.read(String.format(keyringKeyPattern, username));
            if (saved != null) {
                passwordField.setText(new String(saved));
            }
        }
        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 2;
        if (msg != null) {
            fields.add(new JLabel(msg), c);
        }
        addField(fields, c, 1, message("DialogUtil.login.username"), userField);
        addField(fields, c, 2, message("DialogUtil.login.password"), passwordField);

        JPanel panel = new JPanel(new BorderLayout(12, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JLabel(left), BorderLayout.WEST);
        panel.add(fields, BorderLayout.CENTER);
        panel.add(new JLabel(right), BorderLayout.EAST);

        DialogDescriptor descriptor = new DialogDescriptor(panel, title);
        if (!OK_OPTION.equals(DialogDisplayer.getDefault().notify(descriptor))) {
            return null;
        }
        String user = userField.getText().trim();
        char[] password = passwordField.getPassword();
        Keyring.save(String.format(keyringKeyPattern, user), password.clone(), title);
        return new Credentials(user, password);
    }

    private static void addField(JPanel panel, GridBagConstraints c, int row, String label, JTextField field) {
        JLabel jLabel = new JLabel();
        Mnemonics.setLocalizedText(jLabel, label);
        jLabel.setLabelFor(field);
        c.gridy = row;
        c.gridwidth = 1;
        c.gridx = 0;
        panel.add(jLabel, c);
        c.gridx = 1;
        panel.add(field, c);
    }

    /**
     * Asks for one file to open.
     *
     * @param dirKey the key under which the last directory is remembered
     * @param acceptAllFileFilterUsed whether "all files" is offered besides the filters
     * @param forceUseOfDefaultWorkingDirectory whether to start in the default directory instead of the remembered one
     * @param fileSelectionMode a {@link JFileChooser} selection mode
     * @return the chosen file, or null when cancelled
     */
    public static File showSingleOpenFileChooserDialog(String dirKey, boolean acceptAllFileFilterUsed,
            boolean forceUseOfDefaultWorkingDirectory, int fileSelectionMode, FileFilter[] filters) {
        FileChooserBuilder builder = new FileChooserBuilder(dirKey)
                .setAcceptAllFileFilterUsed(acceptAllFileFilterUsed)
                .forceUseOfDefaultWorkingDirectory(forceUseOfDefaultWorkingDirectory);
        // The builder does not allow both setters to be called, even with false.
        if (fileSelectionMode == JFileChooser.FILES_ONLY) {
            builder.setFilesOnly(true);
        } else if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
            builder.setDirectoriesOnly(true);
        }
        for (FileFilter filter : filters) {
            builder.addFileFilter(filter);
        }
        if (filters.length > 0) {
            builder.setFileFilter(filters[0]);
        }
        return builder.showOpenDialog();
    }

    /**
     * A dialog asking for one line of text.
     */
    public static class InputLine extends NotifyDescriptor.InputLine {

        public InputLine(String text, String title, int optionType, int messageType) {
            super(text, title, optionType, messageType);
        }
    }

    /**
     * A dialog asking for a password.
     */
    public static class PasswordInputLine extends InputLine {

        public PasswordInputLine(String text, String title, int optionType, int messageType) {
            super(text, title, optionType, messageType);
        }

        /**
         * @param password the password shown at first
         */
        public PasswordInputLine(String text, String title, char[] password, int optionType, int messageType) {
            this(text, title, optionType, messageType);
            setPassword(password);
        }

        @Override
        protected Component createDesign(String text) {
            JPanel panel = new JPanel(new BorderLayout(6, 0));
            panel.setBorder(BorderFactory.createEmptyBorder(11, 12, 1, 11));
            JLabel label = new JLabel();
            Mnemonics.setLocalizedText(label, text);
            textField = new JPasswordField(25);
            label.setLabelFor(textField);
            panel.add(label, BorderLayout.WEST);
            panel.add(textField, BorderLayout.CENTER);
            return panel;
        }

        public char[] getPassword() {
            return ((JPasswordField) textField).getPassword();
        }

        public void setPassword(char[] password) {
            textField.setText(password == null ? "" : new String(password));
        }
    }
}
