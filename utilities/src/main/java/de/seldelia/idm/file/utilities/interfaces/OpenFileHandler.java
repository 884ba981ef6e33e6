package de.seldelia.idm.file.utilities.interfaces;

import java.io.File;

import org.openide.filesystems.FileObject;

/**
 * Implementations are found through the default Lookup.
 */
public interface OpenFileHandler {

    /**
     * Wenn möglich, wird dieser {@link OpenFileHandler} als Auswahl angezeigt.
     */
    boolean canHandle(FileObject fileObject);

    String getName();

    /**
     * Returning false lets the default open run.
     */
    boolean openFile(File file);

}
