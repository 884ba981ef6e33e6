/*
 * Keeps an in-memory index of three families of software bundles found through the default Lookup:
 * Infoman, Infoman EFM and NoMo. Each family is held twice, once grouped by SoftwareBundle.Type
 * and once keyed by version string. Both indexes are refilled by update(), which also starts one
 * BundleDownloader per bundle without waiting for it. Every public method is synchronized on this
 * instance, so queries never see a half-rebuilt index. Until update() has run, all queries find
 * nothing and version lookups fall through to a dialog where the user can pick a bundle.
 */
package de.seldelia.idm.software.archive.impl;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.util.ThreadPool;
import de.seldelia.idm.software.archive.api.AbstractInfomanEFMSoftwareBundle;
import de.seldelia.idm.software.archive.api.AbstractInfomanSoftwareBundle;
import de.seldelia.idm.software.archive.api.AbstractNoMoSoftwareBundle;
import de.seldelia.idm.software.archive.api.InfomanSoftwareArchiveManager;
import de.seldelia.idm.software.archive.util.BundleHandlerChooser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * The registration lets callers obtain this manager through Lookup as an
 * InfomanSoftwareArchiveManager.
 */
@ServiceProvider(service = InfomanSoftwareArchiveManager.class)
public class InfomanSoftwareArchiveManagerImpl implements InfomanSoftwareArchiveManager {

	/**
	 * A type gets a key only after at least one bundle of that type is added, so a missing key
	 * means no bundles of that type.
	 */
	protected final Map<SoftwareBundle.Type, Collection<AbstractInfomanSoftwareBundle>> infomanBundlesByType;
	/**
	 * If two bundles report the same version, the one seen later in lookup order replaces the
	 * earlier one here. Both still stay in the by-type list, so the two indexes can then differ in
	 * size.
	 */
	protected final Map<String, AbstractInfomanSoftwareBundle> infomanBundlesByVersion;
	protected final Map<SoftwareBundle.Type, Collection<AbstractInfomanEFMSoftwareBundle>> infomanEFMBundlesByType;
	protected final Map<String, AbstractInfomanEFMSoftwareBundle> infomanEFMBundlesByVersion;
	protected final Map<SoftwareBundle.Type, Collection<AbstractNoMoSoftwareBundle>> nomoBundlesByType;
	protected final Map<String, AbstractNoMoSoftwareBundle> nomoBundlesByVersion;

	/**
	 * All six indexes start empty and are filled only by update().
	 */
	public InfomanSoftwareArchiveManagerImpl() {
		infomanBundlesByType = new EnumMap<SoftwareBundle.Type, Collection<AbstractInfomanSoftwareBundle>>(SoftwareBundle.Type.class);
		infomanBundlesByVersion = new HashMap<String, AbstractInfomanSoftwareBundle>();
		infomanEFMBundlesByType = new EnumMap<SoftwareBundle.Type, Collection<AbstractInfomanEFMSoftwareBundle>>(SoftwareBundle.Type.class);
		infomanEFMBundlesByVersion = new HashMap<String, AbstractInfomanEFMSoftwareBundle>();
		nomoBundlesByType = new EnumMap<>(SoftwareBundle.Type.class);
		nomoBundlesByVersion = new HashMap<>();
	}

	@Override
	public synchronized void update() {
		// Clearing first drops bundles that are no longer registered, instead of merging old and
		// new results.
		infomanBundlesByType.clear();
		infomanBundlesByVersion.clear();
		infomanEFMBundlesByType.clear();
		infomanEFMBundlesByVersion.clear();
		nomoBundlesByType.clear();
		nomoBundlesByVersion.clear();

		// Every registered instance of this class or a subclass is indexed, in the order Lookup
		// yields them.
		Collection<? extends AbstractInfomanSoftwareBundle> infomanLookupAll = Lookup.getDefault().lookupAll(AbstractInfomanSoftwareBundle.class);
		for(final AbstractInfomanSoftwareBundle bundle : infomanLookupAll) {
			Collection<AbstractInfomanSoftwareBundle> bundles = infomanBundlesByType.get(bundle.getType());
			// The list for a type is created on first use.
			if(bundles == null) {
				bundles = new ArrayList<AbstractInfomanSoftwareBundle>();
				infomanBundlesByType.put(bundle.getType(), bundles);
			}
			bundles.add(bundle);
			infomanBundlesByVersion.put(bundle.getVersion(), bundle);

			// Infoman downloads are queued on the shared ThreadPool. The bundle is captured as a
			// final variable, so each task downloads its own bundle.
			Runnable run = new Runnable() {
				@Override
				public void run() {
					BundleDownloader downloader = new BundleDownloader(bundle);
					downloader.execute();
				}
            };
			ThreadPool.getInstance().execute(run);
		}

		Collection<? extends AbstractInfomanEFMSoftwareBundle> infomanEFMLookupAll = Lookup.getDefault().lookupAll(AbstractInfomanEFMSoftwareBundle.class);
		for(final AbstractInfomanEFMSoftwareBundle bundle : infomanEFMLookupAll) {
			Collection<AbstractInfomanEFMSoftwareBundle> bundles = infomanEFMBundlesByType.get(bundle.getType());
			if(bundles == null) {
				bundles = new ArrayList<AbstractInfomanEFMSoftwareBundle>();
				infomanEFMBundlesByType.put(bundle.getType(), bundles);
			}
			bundles.add(bundle);
			infomanEFMBundlesByVersion.put(bundle.getVersion(), bundle);

			// EFM bundles, unlike Infoman ones, each get a new dedicated thread that is started at
			// once. The thread name carries the version, for example
			// ResourceDownload::InfomanEFMBundle_1.2.
			new Thread("ResourceDownload::InfomanEFMBundle_" + bundle.getVersion()) {
				@Override
				public void run() {
					BundleDownloader downloader = new BundleDownloader(bundle);
					downloader.execute();
				}
			}.start();
		}

		Collection<? extends AbstractNoMoSoftwareBundle> nomoLookupAll = Lookup.getDefault().lookupAll(AbstractNoMoSoftwareBundle.class);
		for(final AbstractNoMoSoftwareBundle bundle : nomoLookupAll) {
			Collection<AbstractNoMoSoftwareBundle> bundles = nomoBundlesByType.get(bundle.getType());
			if(bundles == null) {
				bundles = new ArrayList<AbstractNoMoSoftwareBundle>();
				nomoBundlesByType.put(bundle.getType(), bundles);
			}
			bundles.add(bundle);
			nomoBundlesByVersion.put(bundle.getVersion(), bundle);

			// NoMo bundles likewise get one named thread each, started immediately.
			new Thread("ResourceDownload::NoMoBundle_" + bundle.getVersion()) {
				@Override
				public void run() {
					BundleDownloader downloader = new BundleDownloader(bundle);
					downloader.execute();
				}
			}.start();
		}
	}

	@Override
	public synchronized boolean hasBundles() {
		// This is true only when both Infoman and EFM bundles exist. NoMo bundles are not
		// considered here.
		return hasInfomanBundles() && hasInfomanEFMBundles();
	}

	@Override
	public synchronized boolean hasInfomanBundles() {
		// Testing the version map is enough, because update() adds every bundle to both indexes.
		return !infomanBundlesByVersion.isEmpty();
	}

	@Override
	public synchronized boolean hasInfomanEFMBundles() {
		return !infomanEFMBundlesByVersion.isEmpty();
	}

	@Override
	public synchronized boolean hasNoMoBundles() {
		return !nomoBundlesByVersion.isEmpty();
	}

	@Override
	public synchronized AbstractInfomanSoftwareBundle getInfomanBundle(String version) {
		AbstractInfomanSoftwareBundle bundle = infomanBundlesByVersion.get(version);
		if(bundle == null) {
			// The localized title and message both take the requested version as their argument.
			String title = NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
					"InfomanSoftwareArchiveManagerImpl.title",
					version);
			String message = NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
					"InfomanSoftwareArchiveManagerImpl.noBundle",
					version);
			// The monitor stays held while the modal dialog is open, so other calls on this
			// manager wait until it closes.
			try {
				BundleHandlerChooser chooser = new BundleHandlerChooser(message, Device.DeviceType.INFOMAN);
				// A bundle chooser restricted to the INFOMAN device type is shown in an OK/Cancel
				// dialog.
				Object option = DialogUtil.showOkCancelQuestionDialog(chooser.getPanel(), title);
				if(DialogUtil.OK_OPTION.equals(option)) {
					SoftwareBundle tmpBundle = chooser.getSelectedBundle();
					// This returns null on Cancel, on no selection, or on a selection of another
					// bundle class. A chosen bundle is returned but not added to the indexes.
					if(tmpBundle != null && tmpBundle instanceof AbstractInfomanSoftwareBundle) {
						bundle = (AbstractInfomanSoftwareBundle) tmpBundle;
					}
				}
			}
			catch(UnsupportedOperationException ex) {
				DialogUtil.showErrorDialog(NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
						"InfomanSoftwareArchiveManagerImpl.noBundleInstalled.msg"),
						NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
						"InfomanSoftwareArchiveManagerImpl.noBundleInstalled.title"));
				return null;
			}
		}
		return bundle;
	}

	@Override
	public synchronized Collection<AbstractInfomanSoftwareBundle> getAllInfomanBundles() {
		// Copying the values gives the caller its own list, sorted by BundleVersionComparator,
		// that later updates do not change.
		List<AbstractInfomanSoftwareBundle> bundles = new ArrayList<AbstractInfomanSoftwareBundle>(infomanBundlesByVersion.values());
		Collections.sort(bundles, new BundleVersionComparator());
		return bundles;
	}

	@Override
	public synchronized Collection<AbstractInfomanSoftwareBundle> findInfomanBundle(String versionPattern) {
		List<AbstractInfomanSoftwareBundle> bundles = new ArrayList<AbstractInfomanSoftwareBundle>();
		for(String version : infomanBundlesByVersion.keySet()) {
			// This is a plain prefix test, not a pattern match. For example, "2.1" matches both
			// "2.1.0" and "2.10.3", and an empty pattern matches every version. Since startsWith
			// throws NullPointerException on null, a null pattern fails whenever any Infoman
			// bundle is indexed.
			if(version.startsWith(versionPattern)) {
				bundles.add(infomanBundlesByVersion.get(version));
			}
		}
		Collections.sort(bundles, new BundleVersionComparator());
		return bundles;
	}

	@Override
	public synchronized Collection<AbstractInfomanSoftwareBundle> getInfomanBundles(SoftwareBundle.Type type) {
		Collection<AbstractInfomanSoftwareBundle> bundles = infomanBundlesByType.get(type);
		// An absent type yields an immutable empty list. A present type yields a fresh mutable
		// copy, sorted by version.
		if(bundles == null) return Collections.emptyList();
		List<AbstractInfomanSoftwareBundle> ret = new ArrayList<AbstractInfomanSoftwareBundle>(bundles);
		Collections.sort(ret, new BundleVersionComparator());
		return ret;
	}

	@Override
	public synchronized AbstractInfomanEFMSoftwareBundle getInfomanEFMBundle(String version) {
		// This follows the same lookup-then-dialog flow as getInfomanBundle, with the chooser
		// limited to INFOMAN_EFM.
		AbstractInfomanEFMSoftwareBundle bundle = infomanEFMBundlesByVersion.get(version);
		if(bundle == null) {
			String title = NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
					"InfomanSoftwareArchiveManagerImpl.title",
					version);
			String message = NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
					"InfomanSoftwareArchiveManagerImpl.noBundle",
					version);
			try {
				BundleHandlerChooser chooser = new BundleHandlerChooser(message, Device.DeviceType.INFOMAN_EFM);
				Object option = DialogUtil.showOkCancelQuestionDialog(chooser.getPanel(), title);
				if(DialogUtil.OK_OPTION.equals(option)) {
					SoftwareBundle tmpBundle = chooser.getSelectedBundle();
					if(tmpBundle != null && tmpBundle instanceof AbstractInfomanEFMSoftwareBundle) {
						// Only a selection that is an EFM bundle is accepted. Anything else leaves
						// the result null.
						bundle = (AbstractInfomanEFMSoftwareBundle) tmpBundle;
					}
				}
			}
			catch(UnsupportedOperationException ex) {
				DialogUtil.showErrorDialog(NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
						"InfomanSoftwareArchiveManagerImpl.noBundleInstalled.msg"),
						NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
						"InfomanSoftwareArchiveManagerImpl.noBundleInstalled.title"));
				// The error path also returns null, so callers must handle null in both the cancel
				// case and the failure case.
				return null;
			}
		}
		return bundle;
	}

	@Override
	public synchronized AbstractNoMoSoftwareBundle getNoMoBundle(String version) {
		// This follows the same lookup-then-dialog flow for NoMo bundles, with the chooser limited
		// to the NOMO device type.
		AbstractNoMoSoftwareBundle bundle = nomoBundlesByVersion.get(version);
		if(bundle == null) {
			String title = NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
					"InfomanSoftwareArchiveManagerImpl.title",
					version);
			String message = NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
					"InfomanSoftwareArchiveManagerImpl.noBundle",
					version);
			try {
				BundleHandlerChooser chooser = new BundleHandlerChooser(message, Device.DeviceType.NOMO);
				Object option = DialogUtil.showOkCancelQuestionDialog(chooser.getPanel(), title);
				if(DialogUtil.OK_OPTION.equals(option)) {
					SoftwareBundle tmpBundle = chooser.getSelectedBundle();
					if(tmpBundle != null && tmpBundle instanceof AbstractNoMoSoftwareBundle) {
						// A selection of any other bundle class is ignored, and null is returned.
						bundle = (AbstractNoMoSoftwareBundle)tmpBundle;
					}
				}
			}
			catch(UnsupportedOperationException ex) {
				DialogUtil.showErrorDialog(NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
						"InfomanSoftwareArchiveManagerImpl.noBundleInstalled.msg"),
						NbBundle.getMessage(InfomanSoftwareArchiveManagerImpl.class,
						"InfomanSoftwareArchiveManagerImpl.noBundleInstalled.title"));
				return null;
			}
		}
		return bundle;
	}

	@Override
	public synchronized Collection<AbstractInfomanEFMSoftwareBundle> getAllInfomanEFMBundles() {
		// Because this is built from the version map, each version appears at most once.
		List<AbstractInfomanEFMSoftwareBundle> bundles = new ArrayList<AbstractInfomanEFMSoftwareBundle>(infomanEFMBundlesByVersion.values());
		Collections.sort(bundles, new BundleVersionComparator());
		return bundles;
	}

	@Override
	public synchronized Collection<AbstractNoMoSoftwareBundle> getAllNoMoBundles() {
		// This is a sorted, independent copy of the NoMo bundles, one per version.
		List<AbstractNoMoSoftwareBundle> bundles = new ArrayList<AbstractNoMoSoftwareBundle>(nomoBundlesByVersion.values());
		Collections.sort(bundles, new BundleVersionComparator());
		return bundles;
	}

	@Override
	public synchronized Collection<AbstractInfomanEFMSoftwareBundle> findInfomanEFMBundle(String versionPattern) {
		List<AbstractInfomanEFMSoftwareBundle> bundles = new ArrayList<AbstractInfomanEFMSoftwareBundle>();
		// This uses the same prefix rule as findInfomanBundle, applied to EFM versions.
		for(String version : infomanEFMBundlesByVersion.keySet()) {
			if(version.startsWith(versionPattern)) {
				bundles.add(infomanEFMBundlesByVersion.get(version));
			}
		}
		Collections.sort(bundles, new BundleVersionComparator());
		return bundles;
	}

	@Override
	public synchronized Collection<AbstractNoMoSoftwareBundle> findNoMoBundle(String versionPattern) {
		List<AbstractNoMoSoftwareBundle> bundles = new ArrayList<AbstractNoMoSoftwareBundle>();
		// This uses the same prefix rule, applied to NoMo versions. The result is empty when
		// nothing matches.
		for(String version : nomoBundlesByVersion.keySet()) {
			if(version.startsWith(versionPattern)) {
				bundles.add(nomoBundlesByVersion.get(version));
			}
		}
		Collections.sort(bundles, new BundleVersionComparator());
		return bundles;
	}

	@Override
	public synchronized Collection<AbstractInfomanEFMSoftwareBundle> getInfomanEFMBundles(SoftwareBundle.Type type) {
		// Unlike the version-keyed lists, a by-type list can hold two bundles that share a
		// version.
		Collection<AbstractInfomanEFMSoftwareBundle> bundles = infomanEFMBundlesByType.get(type);
		if(bundles == null) return Collections.emptyList();
		List<AbstractInfomanEFMSoftwareBundle> ret = new ArrayList<AbstractInfomanEFMSoftwareBundle>(bundles);
		Collections.sort(ret, new BundleVersionComparator());
		return ret;
	}

	@Override
	public synchronized Collection<AbstractNoMoSoftwareBundle> getNoMoBundles(SoftwareBundle.Type type) {
		// This returns an immutable empty list for a type with no NoMo bundles, and a sorted copy
		// otherwise.
		Collection<AbstractNoMoSoftwareBundle> bundles = nomoBundlesByType.get(type);
		if(bundles == null) return Collections.emptyList();
		List<AbstractNoMoSoftwareBundle> ret = new ArrayList<AbstractNoMoSoftwareBundle>(bundles);
		Collections.sort(ret, new BundleVersionComparator());
		return ret;
	}
}
