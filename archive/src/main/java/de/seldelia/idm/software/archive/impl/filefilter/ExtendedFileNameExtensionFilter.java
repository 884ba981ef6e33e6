package de.seldelia.idm.software.archive.impl.filefilter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files whose names end in "." and the extension, ignoring case. Unlike
 * FileNameExtensionFilter the extension may hold dots itself, e.g. "tar.gz".
 */
public class ExtendedFileNameExtensionFilter extends FileFilter {

    private final String description;
    private final String extension;

    public ExtendedFileNameExtensionFilter(String description, String extension) {
        this.description = description;
        this.extension = extension;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return description;
    }
}
