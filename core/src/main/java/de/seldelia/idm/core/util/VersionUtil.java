/*
 * Loads a bundled properties resource once into a single shared instance and answers the
 * application version and revision number from it. Creation runs under a lock, and if loading
 * fails a warning is logged and both getters return null.
 */
package de.seldelia.idm.core.util;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class VersionUtil {

	private static final Logger log = Logger.getLogger(VersionUtil.class.getName());

	protected static final String VERSION_RESOURCE_FILE = "/de/seldelia/idm/core/version.properties";

	protected static final String PROP_APP_VERSION = "appversion";
	protected static final String PROP_REVISION_NUMBER = "svnversion";

	/**
	 * Guards creation of instance so that concurrent first calls to getInstance build only one
	 * object.
	 */
	protected static final ReentrantLock lock = new ReentrantLock();

	protected static VersionUtil instance = null;

	protected final Properties repoProperties = new Properties();

	private VersionUtil() {
		InputStream is = null;
		try {
			is = VersionUtil.class.getResourceAsStream(VERSION_RESOURCE_FILE);
			// A missing resource gives a null stream, so load throws and the catch leaves the
			// properties empty.
			repoProperties.load(is);
		} catch (Exception ex) {
			log.log(Level.WARNING, "Could not load version properties from " + VERSION_RESOURCE_FILE, ex);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * @return the application version of the project
	 */
	public String getApplicationVersion() {
		return repoProperties.getProperty(PROP_APP_VERSION);
	}

	public static VersionUtil getInstance() {
		lock.lock();
		try {
			if (instance == null) {
				instance = new VersionUtil();
			}
			return instance;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns null when the key is absent or loading failed.
	 */
	public String getSvnRevision() {
		return repoProperties.getProperty(PROP_REVISION_NUMBER);
	}

}
