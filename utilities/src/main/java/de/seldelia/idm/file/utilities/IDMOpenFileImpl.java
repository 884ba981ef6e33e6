/*
 * Routes file-open requests through the OpenFileHandler services in the default lookup before the
 * default open runs. open collects the handlers whose canHandle accepts the file. It opens with a
 * single match directly, and asks the user through a FileHandlerChooser dialog when several match.
 * _open runs the handler on the Swing event thread; when called from another thread, it blocks on
 * the shared static lock until the queued task stores its result in _returnValue. When no handler
 * applies, or the handler's openFile returns false, the superclass open is used.
 */
package de.seldelia.idm.file.utilities;

import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.file.utilities.dialogs.FileHandlerChooser;
import de.seldelia.idm.file.utilities.interfaces.OpenFileHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

import org.netbeans.modules.openfile.DefaultOpenFileImpl;
import org.netbeans.modules.openfile.OpenFileImpl;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * Position 50 orders this implementation relative to other registered OpenFileImpl services.
 */
@ServiceProvider(service = OpenFileImpl.class, position = 50)
public class IDMOpenFileImpl extends DefaultOpenFileImpl {

    /** Auf dieses Objekt synchronisieren */
    private static final Object lock = new Object();

    /**
     * Result handed from the event-thread task to the waiting caller; null means the task has not
     * finished yet.
     */
    private Boolean _returnValue = null;

    @Override
    public boolean open(final FileObject fileObject, final int line) {
        boolean ret = false;

        if (fileObject != null) {

            List<OpenFileHandler> possibleHandlers = new ArrayList<OpenFileHandler>();
            Collection handlers = Lookup.getDefault().lookupAll(OpenFileHandler.class);
            for (Object obj : handlers) {
                if (obj instanceof OpenFileHandler) {
                    OpenFileHandler ofh = (OpenFileHandler) obj;
                    if (ofh.canHandle(fileObject)) {
                        possibleHandlers.add(ofh);
                    }
                }
            }

            // With no matching handler ret stays false, so the default open runs.
            if (!possibleHandlers.isEmpty()) {
                if (possibleHandlers.size() == 1) {
                    ret = _open(possibleHandlers.get(0), fileObject);

                } else {
                    final FileHandlerChooser fhc = new FileHandlerChooser(possibleHandlers);

                    final Object option = DialogUtil.showOkCancelQuestionDialog(fhc.getPanel(),
                            String.format(NbBundle.getMessage(IDMOpenFileImpl.class, "OpenWith"), fileObject.getNameExt()));

                    if (DialogUtil.OK_OPTION.equals(option)) {
                        OpenFileHandler ofh = fhc.getSelectedHandler();
                        if (ofh != null) {
                            ret = _open(ofh, fileObject);
                        } else {
                            // OK without a selected button counts as handled, like Cancel, so the
                            // default open is skipped.
                            ret = true;
                        }

                    } else {
                        ret = true;
                    }
                }
            }
        }

        // ret is false here when no handler matched or the handler's openFile returned false.
        if (!ret) {
            return super.open(fileObject, line);
        } else {
            return true;
        }
    }

    /**
     * Öffnet das File mit dem übergebenen {@link OpenFileHandler}
     */
    private boolean _open(final OpenFileHandler ofh, final FileObject fileObject) {
        if (SwingUtilities.isEventDispatchThread()) {
            return ofh.openFile(FileUtil.toFile(fileObject));
        }

        // Reset so the wait loop below blocks until the queued task writes this call's result.
        _returnValue = null;

        Runnable run = new Runnable() {
            @Override
            public void run() {
                // The waiting caller releases the lock inside wait, which lets this task enter.
                synchronized (lock) {
                    try {
                        _returnValue = ofh.openFile(FileUtil.toFile(fileObject));
                    } finally {
                        // A handler that throws counts as not opened, so the waiting thread ends and
                        // falls back to the default open.
                        if (_returnValue == null) {
                            _returnValue = false;
                        }
                        lock.notifyAll();
                    }
                }
            }
        };

        SwingUtilities.invokeLater(run);

        synchronized (lock) {
            // The value is checked again after each wait, which may end early or after 100 ms.
            // An interrupt ends the wait and is kept; the queued task still opens the file.
            while (_returnValue == null) {
                try {
                    lock.wait(100L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // Returning true keeps open from also falling back to the default open.
                    return true;
                }
            }
            return _returnValue;
        }


    }
}
