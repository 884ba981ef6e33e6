/*
 * Starts the program inside a test and offers helpers that the test classes share. start()
 * restores the core installer and brings up the window system once per JVM, and later calls return
 * the same installer. onEdt runs work on the EDT and hands back its result, and find searches
 * component trees by type and text. The nested service providers replace the platform's dialogs
 * with queued answers and add a favorites provider with a small device tree.
 */
package de.seldelia.idm.core;

import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.favorites.FavoritesChildrenProviderFactory;
import de.seldelia.idm.core.gui.navigation.api.impl.LocalNavigationItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.swing.Action;

import org.netbeans.core.WindowSystem;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;
import org.openide.util.lookup.ServiceProvider;
import org.openide.windows.WindowManager;

/**
 * Starts the program in the test as the platform does: the core installer from the module
 * manifest, then the window system from the layers. Each test class runs in its own JVM.
 */
public final class TestPlatform {

    /**
     * Set by the first start() call only, under the class lock.
     */
    private static ModuleInstall installer;

    private TestPlatform() {
    }

    /**
     * Synchronized, so concurrent callers cannot start the program twice.
     */
    public static synchronized ModuleInstall start() throws Exception {
        if (installer == null) {
            installer = CoreStartTest.installerOf("de.seldelia.idm.core");
            installer.restored();
            WindowSystem windowSystem = Lookup.getDefault().lookup(WindowSystem.class);
            // init runs on the calling thread, while load and show must run on the EDT, in that
            // order.
            windowSystem.init();
            EventQueue.invokeAndWait(() -> {
                windowSystem.load();
                windowSystem.show();
            });
        }
        return installer;
    }

    /**
     * Opens the navigation pane from the Window menu, docked in the explorer mode that the
     * platform's core.ui module defines in the program.
     */
    public static NavigationTopComponent openNavigation() throws Exception {
        return onEdt(() -> {
            WindowManager wm = WindowManager.getDefault();
            // The explorer mode is created from XML only if it is not defined yet: a joined view
            // mode on a horizontal path.
            if (wm.findMode("explorer") == null) {
                wm.createModeFromXml("<mode version=\"2.0\"><name unique=\"explorer\"/><kind type=\"view\"/><state type=\"joined\"/>"
                        + "<constraints><path orientation=\"horizontal\" number=\"20\" weight=\"0.3\"/></constraints></mode>");
            }
            NavigationTopComponent pane = NavigationTopComponent.findInstance();
            // Docking before the menu action opens the pane in explorer mode, the mode
            // PresentationModeTest expects it to return to.
            wm.findMode("explorer").dockInto(pane);
            FileUtil.getConfigObject("Menu/Window/de-seldelia-idm-core-gui-navigation-NavigationTopComponent.shadow", Action.class)
                    .actionPerformed(null);
            return pane;
        });
    }

    public static <T> T onEdt(Callable<T> call) throws Exception {
        // A one-element array lets the lambda pass the result out.
        Object[] result = new Object[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception ex) {
                // The wrapped exception makes invokeAndWait throw an InvocationTargetException to
                // the caller.
                throw new IllegalStateException(ex);
            }
        });
        // An empty second round trip lets events that the call queued, for example with
        // invokeLater, run before the result is returned.
        EventQueue.invokeAndWait(() -> { });
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** The first component of the type inside the container whose text is the given one (any when null). */
    public static <T extends Component> T find(Container container, Class<T> type, String text) {
        // Depth-first in component order; a container that matches is returned before its children
        // are searched.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component c) {
        try {
            // getText is called by reflection; components without a public getText yield null,
            // which only a null text accepts.
            return (String) c.getClass().getMethod("getText").invoke(c);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    /** Stands in for the platform's dialogs: each dialog gets the next answer and is recorded. */
    @ServiceProvider(service = DialogDisplayer.class, supersedes = "org.netbeans.core.windows.services.DialogDisplayerImpl")
    public static class AnsweringDialogDisplayer extends DialogDisplayer {

        /**
         * A static FIFO: answers left unused carry over to later dialogs in the same JVM.
         */
        public static final Deque<Function<NotifyDescriptor, Object>> ANSWERS = new ArrayDeque<>();
        public static final List<NotifyDescriptor> SHOWN = new ArrayList<>();

        @SafeVarargs
        public static void answer(Function<NotifyDescriptor, Object>... answers) {
            // Answers are appended, so those queued by earlier calls are used first.
            ANSWERS.addAll(Arrays.asList(answers));
        }

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            SHOWN.add(descriptor);
            Function<NotifyDescriptor, Object> answer = ANSWERS.poll();
            // With the queue empty, a dialog is answered CLOSED_OPTION, as if the user closed it.
            return answer == null ? NotifyDescriptor.CLOSED_OPTION : answer.apply(descriptor);
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            // Code that builds its own Dialog fails here; only notify is supported.
            throw new UnsupportedOperationException();
        }
    }

    /** A favorites provider with a small device tree; remembers when it was asked to save. */
    @ServiceProvider(service = FavoritesChildrenProviderFactory.class)
    public static class TestDevices implements FavoritesChildrenProviderFactory {

        /**
         * Volatile, because store may run on a thread other than the test that reads the flag.
         */
        public static volatile boolean stored;

        @Override
        public NavigationItem getNavigationItem() {
            return new LocalNavigationItem("Devices");
        }

        @Override
        public List<NavigationItem> load() {
            // Passing a parent as the second argument makes the new item its child: Unit Alpha
            // holds two sensors, and unit beta holds Camera.
            NavigationItem alpha = new LocalNavigationItem("Unit Alpha");
            new LocalNavigationItem("Sensor One", alpha);
            new LocalNavigationItem("Sensor Two", alpha);
            NavigationItem beta = new LocalNavigationItem("unit beta");
            new LocalNavigationItem("Camera", beta);
            return List.of(alpha, beta, new LocalNavigationItem("Gateway"));
        }

        @Override
        public void store() {
            try {
                // The delay means the flag is set only if closing the program waits for saving to
                // finish.
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                // When interrupted, the flag stays false.
                return;
            }
            stored = true;
        }
    }
}
