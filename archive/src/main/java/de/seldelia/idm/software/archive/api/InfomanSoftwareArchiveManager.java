/*
 * Declares the queries over the software archive. For each kind (Infoman, Infoman EFM and NoMo)
 * there is a lookup by exact version, a list of all bundles, a search by version pattern and a
 * filter by bundle type, along with has-checks and update().
 */
package de.seldelia.idm.software.archive.api;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;

import java.util.Collection;

/**
 * The software archive: the Infoman, Infoman EFM and NoMo bundles registered in the default Lookup.
 */
public interface InfomanSoftwareArchiveManager {

	/**
	 * Installer calls update() before it reads any collection. ArchiveRulesTest expects reads made
	 * during an update to wait for it and then see the rebuilt bundles.
	 */
	void update();

	boolean hasBundles();

	boolean hasInfomanBundles();

	boolean hasInfomanEFMBundles();

	boolean hasNoMoBundles();

	AbstractInfomanSoftwareBundle getInfomanBundle(String version);

	Collection<AbstractInfomanSoftwareBundle> getAllInfomanBundles();

	Collection<AbstractInfomanSoftwareBundle> findInfomanBundle(String versionPattern);

	Collection<AbstractInfomanSoftwareBundle> getInfomanBundles(SoftwareBundle.Type type);

	AbstractInfomanEFMSoftwareBundle getInfomanEFMBundle(String version);

	Collection<AbstractInfomanEFMSoftwareBundle> getAllInfomanEFMBundles();

	Collection<AbstractInfomanEFMSoftwareBundle> findInfomanEFMBundle(String versionPattern);

	Collection<AbstractInfomanEFMSoftwareBundle> getInfomanEFMBundles(SoftwareBundle.Type type);

	AbstractNoMoSoftwareBundle getNoMoBundle(String version);

	Collection<AbstractNoMoSoftwareBundle> getAllNoMoBundles();

	Collection<AbstractNoMoSoftwareBundle> findNoMoBundle(String versionPattern);

	Collection<AbstractNoMoSoftwareBundle> getNoMoBundles(SoftwareBundle.Type type);
}
