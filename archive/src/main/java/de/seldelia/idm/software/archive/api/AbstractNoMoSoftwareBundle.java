package de.seldelia.idm.software.archive.api;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;

/**
 * A bundle of NoMo software. Concrete bundles register themselves in the default Lookup under this class.
 */
public abstract class AbstractNoMoSoftwareBundle implements SoftwareBundle {
}
