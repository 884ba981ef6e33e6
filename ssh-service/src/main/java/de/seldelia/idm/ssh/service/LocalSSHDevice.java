/*
 * Adds to LocalDevice a getter for an InfomanRAS, which may throw, and an address string.
 */
package de.seldelia.idm.ssh.service;

import de.seldelia.idm.core.gui.navigation.api.LocalDevice;
import de.seldelia.infoman.remote.InfomanRAS;

public interface LocalSSHDevice extends LocalDevice {
    
    public InfomanRAS getInfomanRAS() throws Exception;
    public String getAddress();
}
