package de.seldelia.idm.core.gui.util;

import de.seldelia.idm.core.util.ApplicationTimer;

import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.openide.awt.Notification;
import org.openide.awt.NotificationDisplayer;
import org.openide.awt.NotificationDisplayer.Priority;

/**
 * All overloads end in notifyAutoClear. Default priorities are LOW for info, NORMAL for warnings
 * and HIGH for errors, and SILENT for the silent variants.
 */
public class NotificationUtil {
    
    /**
     * The icons are loaded once, when the class is initialized, from resources next to this class.
     */
    private static final ImageIcon INFO_ICON = new ImageIcon(NotificationUtil.class.getResource("/de/seldelia/idm/core/gui/util/info.png"));
    private static final ImageIcon WARN_ICON = new ImageIcon(NotificationUtil.class.getResource("/de/seldelia/idm/core/gui/util/warn.png"));
    private static final ImageIcon ERROR_ICON = new ImageIcon(NotificationUtil.class.getResource("/de/seldelia/idm/core/gui/util/error.png"));
    
    /**
     * Notify information message.
     */
    public static Notification notifyInfo(String title, String details) {
        return notifyInfo(title, details, (ActionListener) null);
    }
    
    /**
     * Notify information message.
     */
    public static Notification notifyInfo(String title, String details, ActionListener action) {
        return notifyInfo(title, details, action, NotificationDisplayer.Priority.LOW);
    }
    
    /**
     * Notify information message.
     */
    public static Notification notifyInfo(String title, String details, ActionListener action, Priority priority) {
        return notify(title, details, INFO_ICON, action, priority);
    }
    
    /**
     * Notify information message, which is removed automatically after amount of time.
     * @param clearAfterMs  Notification will be removed after amount of milli-seconds.
     */
    public static Notification notifyInfoAutoClear(String title, String details, long clearAfterMs) {
        return notifyInfoAutoClear(title, details, (ActionListener) null, clearAfterMs);
    }
    
    /**
     * Notify information message, which is removed automatically after amount of time.
     * @param clearAfterMs  Notification will be removed after amount of milli-seconds.
     */
    public static Notification notifyInfoAutoClear(String title, String details, ActionListener action, long clearAfterMs) {
        return notifyInfoAutoClear(title, details, action, NotificationDisplayer.Priority.LOW, clearAfterMs);
    }
    
    /**
     * Notify information message, which is removed automatically after amount of time.
     * @param clearAfterMs  Notification will be removed after amount of milli-seconds.
     */
    public static Notification notifyInfoAutoClear(String title, String details, ActionListener action, Priority priority, long clearAfterMs) {
        return notifyAutoClear(title, details, INFO_ICON, action, priority, clearAfterMs);
    }
    
    /**
     * Notify information message, which is removed automatically after amount of time.
     * @param clearAfterMs  Notification will be removed after amount of milli-seconds.
     */
    public static Notification notifyInfoAutoClearSilent(String title, String details, long clearAfterMs) {
        return notifyInfoAutoClearSilent(title, details, (ActionListener) null, clearAfterMs);
    }
    
    /**
     * Notify information message, which is removed automatically after amount of time.
     * @param clearAfterMs  Notification will be removed after amount of milli-seconds.
     */
    public static Notification notifyInfoAutoClearSilent(String title, String details, ActionListener action, long clearAfterMs) {
        // Same as notifyInfoAutoClear, but with SILENT priority.
        return notifyInfoAutoClear(title, details, action, NotificationDisplayer.Priority.SILENT, clearAfterMs);
    }
    
    /**
     * Notify information message in background.
     */
    public static Notification notifyInfoSilent(String title, String details) {
        return notifyInfoSilent(title, details, (ActionListener) null);
    }
    
    /**
     * Notify information message in background.
     */
    public static Notification notifyInfoSilent(String title, String details, ActionListener action) {
        return notifyInfo(title, details, action, NotificationDisplayer.Priority.SILENT);
    }
    
    /**
     * Notify warning message.
     */
    public static Notification notifyWarn(String title, String details) {
        return notifyWarn(title, details, (ActionListener) null);
    }
    
    /**
     * Notify warning message.
     */
    public static Notification notifyWarn(String title, String details, ActionListener action) {
        return notifyWarn(title, details, action, NotificationDisplayer.Priority.NORMAL);
    }
    
    /**
     * Notify warning message.
     */
    public static Notification notifyWarn(String title, String details, ActionListener action, Priority priority) {
        return notify(title, details, WARN_ICON, action, priority);
    }
    
    /**
     * Notify error message.
     */
    public static Notification notifyError(String title, String details) {
        return notifyError(title, details, (ActionListener) null);
    }
    
    /**
     * Notify error message.
     */
    public static Notification notifyError(String title, String details, ActionListener action) {
        return notifyError(title, details, action, NotificationDisplayer.Priority.HIGH);
    }

    /**
     * Notify error message.
     */
    public static Notification notifyError(String title, String details, ActionListener action, Priority priority) {
        return notify(title, details, ERROR_ICON, action, priority);
    }

    /**
     * Notify message.
     */
    public static Notification notify(String title, String details, Icon icon, ActionListener action, Priority priority) {
        // -1 means the notification is never removed automatically.
        return notifyAutoClear(title, details, icon, action, priority, -1);
    }
    
    /**
     * Notify message.
     * @param clearAfterMs  Notification will be removed after amount of milli-seconds.
     */
    public static Notification notifyAutoClear(String title, String details, Icon icon, ActionListener action, Priority priority, long clearAfterMs) {
        // The notification is shown right away and returned, so the caller can still clear it
        // before any timer fires.
        final Notification n = NotificationDisplayer.getDefault().notify(title, icon, details, action, priority);

        // Only a positive delay schedules removal. Zero or a negative value, such as the -1 from
        // notify, leaves the notification until it is cleared elsewhere.
        if (clearAfterMs > 0) {
            // The task runs on the timer's thread, not on the Swing event thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    n.clear();
                }
            };
            
            // Uses the shared application timer and schedules a single run. For example,
            // clearAfterMs 5000 clears the notification about 5 seconds after this call.
            Timer timer = ApplicationTimer.getTimer();
            timer.schedule(task, clearAfterMs);
        }
        return n;
    }
}
