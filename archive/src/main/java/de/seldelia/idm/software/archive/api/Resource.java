/*
 * Pairs one bundle file with its resource type. ResourceSelectorDialog takes the type from the
 * name of the folder the file lies in.
 */
package de.seldelia.idm.software.archive.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file of an installed bundle, of a given type.
 */
public class Resource {

	public enum ResourceType {
		INFOMAN_INSTALL_ARCHIVE, INFOMAN_UPDATE_ARCHIVE, MODEM_FIRMWARE, APPLICATION_BOOT, APPLICATION
	}

	private final ResourceType type;
	private final File file;

	public Resource(ResourceType type, File file) {
		this.type = type;
		this.file = file;
	}

	public ResourceType getType() {
		return type;
	}

	public String getName() {
		return file.getName();
	}

	public File getAsFile() {
		return file;
	}

	/**
	 * Each call opens a new FileInputStream on the file, and the caller must close it.
	 */
	public InputStream getAsStream() throws IOException {
		return new FileInputStream(file);
	}
}
