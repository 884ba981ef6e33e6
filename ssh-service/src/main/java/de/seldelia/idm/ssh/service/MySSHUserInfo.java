/*
 * Supplies JSch with the login secrets for one SSH target at a time. It reads and writes the host,
 * passwd, passphrase and deviceType fields it inherits from SSHUserInfo. SSHConnection calls
 * reInit, then setConnetingToUrl, then setType, and hands getPassword to the session before
 * connecting. setConnetingToUrl fills the password and passphrase from the NetBeans keyring. When
 * JSch needs more, the prompt methods open login dialogs and store what the user enters, with a
 * left icon chosen by deviceType.
 */
package de.seldelia.idm.ssh.service;

import com.jcraft.jsch.UIKeyboardInteractive;

import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.infoman.remote.SSHUserInfo;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.netbeans.api.keyring.Keyring;

/**
 * Provides a simple way to get further needed information for logging into the
 * remote devices.
 *
 */
public class MySSHUserInfo extends SSHUserInfo implements UIKeyboardInteractive {

    /**
     * A keyring key is this prefix plus the full connect string, followed by "." and the user when
     * a user could be parsed.
     */
    private static final String PASSWORD_KEY_PREFIX = "ssh.passwd.";
    private static final String PASSPHRASE_KEY_PREFIX = "ssh.passphrase.";
    /**
     * Parsed from the connect string by setConnetingToUrl; it is null when the string holds no
     * "@".
     */
    private String user = null;

    /**
     * Null until it is read from the keyring or entered in promptPassphrase; reInit and
     * setConnetingToUrl clear it.
     */
    public String getPassphrase() {
        return passphrase;
    }

    public String getPassword() {
        return passwd;
    }

    /**
     * Opens one password dialog per server prompt and ignores the prompt text and echo flags. Each
     * answer is the entered password, in prompt order.
     */
    public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt,
            boolean[] echo) {
        
        String[] response = new String[prompt.length];
        for (int i = 0; i < prompt.length; i++) {
            String passKey = PASSWORD_KEY_PREFIX + this.host;
            if (this.user != null) {
                // setConnetingToUrl appends the user itself, but this dialog key keeps a literal
                // %s after the host and goes to DialogUtil as it is.
                passKey = PASSWORD_KEY_PREFIX + this.host + ".%s";
            }
            Icon rightIcon = DialogUtil.DEFAULT_LOGIN_IMAGE_RIGHT;
            Icon leftIcon;
            // SSHConnection sets type 0 for the target device and type 2 for tunnel hops; any
            // other value gets the default image.
            switch (deviceType) {
                case 0:
                    leftIcon = SSHConnection.INFOMAN_LOGIN_IMAGE;
                    break;
                case 2:
                    leftIcon = SSHConnection.SERVER_LOGIN_IMAGE;
                    break;
                default:
                    leftIcon = DialogUtil.DEFAULT_LOGIN_IMAGE_LEFT;
                    break;
            }
            Credentials cred = DialogUtil.showLoginDialog("Password for " + this.host, "Enter Password", passKey,
                    this.user, false, leftIcon, rightIcon);
            // Cancelling any one dialog returns null for the whole set, so answers already given
            // to earlier prompts are dropped.
            if (cred == null) {
                return null;
            }
            response[i] = new String(cred.getPassword());
        }
        return response;
    }

    /**
     * Stores the passphrase and returns true only when the dialog is confirmed; a cancel keeps the
     * earlier passphrase.
     */
    public boolean promptPassphrase(String message) {
        if (this.host != null) {
            // When host is null, JSch's own message is kept, but the key built below becomes
            // "ssh.passphrase.null".
            message = "Passphrase for " + this.host + ":";
        }
        String passKey = PASSPHRASE_KEY_PREFIX + this.host;
        if (this.user != null) {
            passKey = PASSPHRASE_KEY_PREFIX + this.host + ".%s";
        }
        Icon rightIcon = DialogUtil.DEFAULT_LOGIN_IMAGE_RIGHT;
        Icon leftIcon;
        switch (deviceType) {
            case 0:
                leftIcon = SSHConnection.INFOMAN_LOGIN_IMAGE;
                break;
            case 2:
                leftIcon = SSHConnection.SERVER_LOGIN_IMAGE;
                break;
            default:
                leftIcon = DialogUtil.DEFAULT_LOGIN_IMAGE_LEFT;
                break;
        }
        Credentials cred = DialogUtil.showLoginDialog(message, "Enter Passphrase", passKey, this.user, false,
                leftIcon, rightIcon);
        if (cred != null) {
            this.passphrase = new String(cred.getPassword());
            return true;
        }
        return false;
    }

    /**
     * Works like promptPassphrase, but the result goes into passwd, which getPassword returns.
     */
    public boolean promptPassword(String message) {
        if (this.host != null) {
            message = "Password for " + this.host + ":";
        }
        String passKey = PASSWORD_KEY_PREFIX + this.host;
        if (this.user != null) {
            passKey = PASSWORD_KEY_PREFIX + this.host + ".%s";
        }
        Icon rightIcon = DialogUtil.DEFAULT_LOGIN_IMAGE_RIGHT;
        Icon leftIcon;
        switch (deviceType) {
            case 0:
                leftIcon = SSHConnection.INFOMAN_LOGIN_IMAGE;
                break;
            case 2:
                leftIcon = SSHConnection.SERVER_LOGIN_IMAGE;
                break;
            default:
                leftIcon = DialogUtil.DEFAULT_LOGIN_IMAGE_LEFT;
                break;
        }
        Credentials cred = DialogUtil.showLoginDialog(message, "Enter Password", passKey, this.user, false, leftIcon,
                rightIcon);
        if (cred != null) {
            this.passwd = new String(cred.getPassword());
            return true;
        }
        return false;
    }

    public boolean promptYesNo(String message) {
        Object result = DialogUtil.showMessageDialog(message, "Warning", true, 2, 0);
        // Any result other than YES_OPTION, including a closed dialog, counts as no.
        return DialogUtil.YES_OPTION.equals(result);
    }

    /**
     * Leaves user untouched; setConnetingToUrl, which SSHConnection calls next, resets it.
     */
    public void reInit() {
        this.host = null;
        this.passphrase = null;
        this.passwd = null;
    }

    /**
     * Clears all secrets first so nothing from a previous target survives, then looks up the
     * stored ones for the new target. A null url leaves everything null.
     */
    public void setConnetingToUrl(String url) {
        this.host = url;
        this.user = null;
        this.passwd = null;
        this.passphrase = null;
        if (this.host != null) {
            if (this.host.contains("@")) {
                // Example: "admin:pw@srv:22" splits at "@" into "admin:pw", then at ":" into
                // "admin". The password key becomes "ssh.passwd.admin:pw@srv:22.admin".
                String[] split = StringUtils.split(this.host, "@");
                this.user = split[0];
                if (this.user.contains(":")) {
                    split = StringUtils.split(this.user, ":");
                    this.user = split[0];
                }
            }
            String passwdKey = PASSWORD_KEY_PREFIX + this.host;
            String passphraseKey = PASSPHRASE_KEY_PREFIX + this.host;
            if (this.user != null) {
                passwdKey = PASSWORD_KEY_PREFIX + this.host + "." + this.user;
                passphraseKey = PASSPHRASE_KEY_PREFIX + this.host + "." + this.user;
            }
            // Keyring.read gives null when nothing is stored, so the field stays null until a
            // prompt method fills it.
            char[] password = Keyring.read(passwdKey);
            if (password != null) {
                this.passwd = new String(password);
            }
            char[] passph = Keyring.read(passphraseKey);
            if (passph != null) {
                this.passphrase = new String(passph);
            }
        }
    }

    /**
     * Replaces the password directly, without the keyring or a dialog.
     */
    public void setPasswd(String password) {
        this.passwd = password;
    }

    /**
     * Shows the text in a dialog with no title.
     */
    public void showMessage(String message) {
        DialogUtil.showMessageDialog(message, null, true, -1, -1);
    }
}
