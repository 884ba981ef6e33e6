package de.seldelia.idm.software.archive.impl.bundle;

import de.seldelia.idm.software.archive.api.AbstractInfomanEFMSoftwareBundle;

import java.io.InputStream;

import org.openide.util.lookup.ServiceProvider;

/**
 * The Infoman EFM software 1.0.0. Its archive, the archive's ".sha1" and its Read.groovy lie next
 * to this class.
 */
@ServiceProvider(service = AbstractInfomanEFMSoftwareBundle.class)
public class InfomanEFMSoftwareBundle extends AbstractInfomanEFMSoftwareBundle {

    @Override
    public Type getType() {
        return Type.INFOMAN_EFM;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getFilename() {
        return "infomanEFM-1.0.0.zip";
    }

    @Override
    public InputStream getResource(String name) {
        return InfomanEFMSoftwareBundle.class.getResourceAsStream(name);
    }
}
