package de.seldelia.idm.file.utilities;

import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.file.utilities.interfaces.OpenFileHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JRadioButton;

import org.junit.Test;
import org.netbeans.modules.openfile.OpenFileImpl;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.text.CloneableEditor;
import org.openide.util.lookup.ServiceProvider;
import org.openide.windows.TopComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * File > Open File with two handlers that can open the file: the user picks the editor in the
 * "Open with" chooser.
 */
public class OpenFileTest {

    private static final Set<String> OFFERED = new TreeSet<>();

    @Test
    public void openFileOffersEveryHandlerAndTheEditorOpensTheFile() throws Exception {
        OpenFileImpl openFile = Lookup.getDefault().lookup(OpenFileImpl.class);
        assertTrue("ahead of the platform's", openFile instanceof IDMOpenFileImpl);
        File file = File.createTempFile("units", ".txt");
        Files.writeString(file.toPath(), "unit 1\nunit 2\n");
        FileObject fo = FileUtil.toFileObject(FileUtil.normalizeFile(file));

        assertTrue(openFile.open(fo, -1));
        assertEquals(Set.of("Editor", "Viewer"), OFFERED);
        boolean[] opened = new boolean[1];
        for (int i = 0; i < 50 && !opened[0]; i++) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(() -> {
                for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                    opened[0] |= tc instanceof CloneableEditor && tc.getDisplayName().contains(file.getName());
                }
            });
        }
        assertTrue("the file is open in the editor", opened[0]);
    }

    /**
     * A file not on the local disk has no File, so the chosen editor's openFile throws on the event
     * thread; the open, asked for on another thread, still ends and falls back to the default open.
     */
    @Test(timeout = 20000)
    public void handlerThatThrowsOffTheEventThreadDoesNotHangTheOpen() throws Exception {
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData("units", "txt");
        assertTrue(Lookup.getDefault().lookup(OpenFileImpl.class).open(fo, -1));
    }

    private static void chooseEditor(Container panel) {
        for (Component c : panel.getComponents()) {
            if (c instanceof JRadioButton) {
                OFFERED.add(((JRadioButton) c).getText());
                ((JRadioButton) c).setSelected("Editor".equals(((JRadioButton) c).getText()));
            }
        }
    }

    /** Stands in for the platform's dialogs: picks the editor in the chooser. */
    @ServiceProvider(service = DialogDisplayer.class, supersedes = "org.netbeans.core.windows.services.DialogDisplayerImpl")
    public static class ChoosingDialogDisplayer extends DialogDisplayer {

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            chooseEditor((Container) descriptor.getMessage());
            return DialogUtil.OK_OPTION;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }
    }

    /** A second program that can open any file. */
    @ServiceProvider(service = OpenFileHandler.class)
    public static class Viewer implements OpenFileHandler {

        @Override
        public boolean canHandle(FileObject fileObject) {
            return true;
        }

        @Override
        public String getName() {
            return "Viewer";
        }

        @Override
        public boolean openFile(File file) {
            throw new AssertionError("the user chose the editor");
        }
    }
}
