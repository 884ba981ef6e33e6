/*
 * Accepts every file and opens it through the OpenCookie of the file's DataObject, with its
 * display name taken from the bundle key Editor.
 */
package de.seldelia.idm.file.utilities.handler;

import de.seldelia.idm.file.utilities.IDMOpenFileImpl;
import de.seldelia.idm.file.utilities.interfaces.OpenFileHandler;

import java.io.File;

import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * Öffnet die Datei über den {@link OpenCookie} ihres {@link DataObject}.
 */
@ServiceProvider(service = OpenFileHandler.class)
public class EditorFileHandler implements OpenFileHandler {

    @Override
    public boolean canHandle(FileObject fileObject) {
        // Always accepting means this handler matches every file, so any other matching handler
        // makes IDMOpenFileImpl show the chooser.
        return true;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(IDMOpenFileImpl.class, "Editor");
    }

    @Override
    public boolean openFile(File file) {
        try {
            // The file is normalized before conversion so FileUtil can map it to a FileObject.
            FileObject fObj = FileUtil.toFileObject(FileUtil.normalizeFile(file));
            DataObject dObj = DataObject.find(fObj);

            if (dObj != null) {
                final OpenCookie cookie = dObj.getCookie(OpenCookie.class);
                
                if (cookie != null) {
                    cookie.open();
                }
            }
            // True is also returned when no DataObject or OpenCookie is found, so the caller does
            // not fall back to the default open.
            return true;
        } catch (DataObjectNotFoundException ex) {
        }
        // Reached only after DataObjectNotFoundException; false lets IDMOpenFileImpl use the
        // default open.
        return false;
    }
}
