/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.impl;

import de.seldelia.client.configuration.api.parameter.Parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A configuration stored in a properties file; its name is the name of the folder holding the
 * file (the profile). Values are read back with the type of the parameter's default value.
 */
public class FileConfigurationImpl extends MemoryConfigurationImpl {

    private final File file;
    private final Properties properties = new Properties();

    public FileConfigurationImpl(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                throw new IllegalStateException("Could not read " + file, ex);
            }
        }
    }

    @Override
    public String getName() {
        return file.getAbsoluteFile().getParentFile().getName();
    }

    @Override
    protected Object read(Parameter<?> parameter) {
        String text = properties.getProperty(parameter.getKey());
        Object defaultValue = parameter.getDefaultValue();
        if (text == null || defaultValue == null || defaultValue instanceof String) {
            return text;
        }
        if (defaultValue instanceof Long) {
            return Long.valueOf(text);
        }
        if (defaultValue instanceof Integer) {
            return Integer.valueOf(text);
        }
        if (defaultValue instanceof Boolean) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    @Override
    protected synchronized void write(Parameter<?> parameter, Object value) {
        if (value == null) {
            properties.remove(parameter.getKey());
        } else {
            properties.setProperty(parameter.getKey(), value.toString());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not write " + file, ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileConfigurationImpl && ((FileConfigurationImpl) obj).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
