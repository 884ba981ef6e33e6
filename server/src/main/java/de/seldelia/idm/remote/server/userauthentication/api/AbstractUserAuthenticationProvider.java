/*
 * Base for authentication providers that keeps at most one IDReceivedListener, guarded by the
 * instance lock; subclasses report ids through fireReceivedId and supply getName, which toString
 * also returns.
 */
package de.seldelia.idm.remote.server.userauthentication.api;

public abstract class AbstractUserAuthenticationProvider implements UserAuthenticationProvider {


    protected IDReceivedListener listener = null;

    public AbstractUserAuthenticationProvider() {
    }

    @Override
    public synchronized void deregisterListener() {
        listener = null;
    }

    @Override
    public synchronized void registerListener(final IDReceivedListener l) {
        // Replaces any earlier listener.
        listener = l;
    }

    protected synchronized void fireReceivedId(final String id) {
        // Without a listener the id is ignored.
        if (listener != null) {
            listener.receivedId(id);
        }
    }
    
    @Override
    public String toString() {
        return getName();
    }

}
