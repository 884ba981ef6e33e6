/*
 * Decides from a version string whether a server can be served by the EFMServer4_6 client, and
 * builds that client. The factory is found through the NetBeans lookup as an EFMServerFactory.
 * Before it returns the first client, createInstance registers the RESTEasy built-in providers
 * once for the process.
 */
package de.seldelia.idm.remote.server.efm4_6;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerFactory;
import de.seldelia.idm.remote.server.efm4_6.impl.EFMServer4_6;

import org.apache.commons.lang.StringUtils;
import org.jboss.resteasy.plugins.providers.RegisterBuiltin;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = EFMServerFactory.class)
public class EFMServerFactory4_6 implements EFMServerFactory {

    /**
     * Static, so the provider registration happens once for the loaded class rather than once per
     * factory instance.
     */
    private static boolean restServiceRegistered = false;

    @Override
    public String getName() {
        return ">= 4.6.0";
    }

    @Override
    public EFMServer createInstance(EFMServerData serverData) {
        if (!EFMServerFactory4_6.restServiceRegistered) {
            synchronized (this) {
                // Tested again under the lock, so a thread that waited while another one
                // registered skips a second registration.
                if (!EFMServerFactory4_6.restServiceRegistered) {
                    RegisterBuiltin.register(ResteasyProviderFactory.getInstance());
                    EFMServerFactory4_6.restServiceRegistered = true;
                }
            }
        }
        return new EFMServer4_6(serverData);
    }

    @Override
    public boolean canHandleVersion(String version) {
        boolean ret = false;
        try {
            String[] versionParts = StringUtils.split(version, ".");
            // Examples: "5" gives true, "4" gives false, "4.6.0" and "4.10" give true, and "4.5.9"
            // gives false. A null version, or a part such as "x", throws, and the catch yields
            // false.
            if (versionParts.length == 1) {
                // The case '5' or '6' or higher
                if (Integer.parseInt(versionParts[0]) > 4) {
                    ret = true;
                }
            } else if (versionParts.length > 1) {
                // The case '4.6.x' or higher
                if (Integer.parseInt(versionParts[0]) > 4) {
                   ret = true; 
                }
                else if (Integer.parseInt(versionParts[0]) == 4) {
		               if (Integer.parseInt(versionParts[1]) >= 6) {
	                        ret = true;
		               }
                }
            }
        } catch (Exception ex) {
            // unparsable versions are not supported
        }
        return ret;
    }

}
