/* Stand-in for the maker's Infoman remote library (see README): only what the program calls. */
package de.seldelia.infoman.remote;

import com.jcraft.jsch.UserInfo;

/**
 * Base of the program's jsch {@link UserInfo}: the target host and the secrets entered for it.
 * The device type tells what is being logged into: 0 = an Infoman device, 2 = a tunnel or server hop.
 */
public abstract class SSHUserInfo implements UserInfo {

    protected String host;
    protected String passwd;
    protected String passphrase;
    protected int deviceType;

    public void setType(int deviceType) {
        this.deviceType = deviceType;
    }
}
