package de.seldelia.idm.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A device configuration, held in a file or as properties.
 */
public class Configuration {

    private final String name;
    private final File file;
    private final boolean upToDate;
    private String filename;
    private Properties properties;

    /**
     * @param name the title of the configuration
     * @param file the file holding it
     * @param upToDate whether the device already runs it
     */
    public Configuration(String name, File file, boolean upToDate) {
        this.name = name;
        this.file = file;
        this.upToDate = upToDate;
        this.filename = file.getName();
    }

    public Configuration(String name, Properties properties) {
        this.name = name;
        this.file = null;
        this.upToDate = true;
        this.properties = properties;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return the name the configuration has on the server
     */
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return the properties, read from the file when the configuration is held in one
     */
    public Properties getProperties() throws IOException {
        if (properties == null) {
            Properties read = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                read.load(in);
            }
            properties = read;
        }
        return properties;
    }

    @Override
    public String toString() {
        return name;
    }
}
