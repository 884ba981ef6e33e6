/*
 * Lazily created singleton that holds the currently selected UserAuthenticationProvider and fans
 * its ids out to any number of UserAuthenticationIDListeners. The provider is chosen by name from
 * a module preference and swapped whenever that preference changes. The factory's single
 * IDReceivedFromProviderListener is registered with the provider, and the provider's init runs
 * only once a listener exists: when the first listener registers, or when a provider is swapped in
 * while listeners are present. A replaced provider is deregistered and cleaned up, and the
 * listeners list's lock also serializes these swaps.
 */
package de.seldelia.idm.remote.server.userauthentication.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.ObjectUtils;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;

public class UserAuthenticationFactory {

    public final static String PROP_USER_AUTHENTICATION_TYPE = "userAuthenticationType";
    /**
     * Guards creation in getInstance so concurrent first calls build only one factory.
     */
    private static final Object lock = new Object();
    private static UserAuthenticationFactory instance = null;

    private final IDReceivedFromProviderListener providerListener = new IDReceivedFromProviderListener();

    protected final List<UserAuthenticationIDListener> listeners = new ArrayList<UserAuthenticationIDListener>();

    protected UserAuthenticationProvider provider = null;

    /**
     * Selects the provider from the saved preference but does not init it; that waits for the
     * first registerListener.
     */
    private UserAuthenticationFactory() {
        final Preferences prefs = NbPreferences.forModule(UserAuthenticationFactory.class);
        final String userAuthenticationType = prefs.get(PROP_USER_AUTHENTICATION_TYPE, "");
        
        provider = getProviderByName(userAuthenticationType);
        
        if (provider != null) {
            provider.registerListener(providerListener);
        }
        // Stays registered for the instance's lifetime, so every later change of the type
        // preference swaps providers.
        prefs.addPreferenceChangeListener(new PreferenceChangeListener() {
            @Override
            public void preferenceChange(final PreferenceChangeEvent evt) {
                if (PROP_USER_AUTHENTICATION_TYPE.equals(evt.getKey())) {
                    // A removed key delivers a null new value, which matches no provider name, so
                    // the current provider is dropped.
                    final UserAuthenticationProvider configured = getProviderByName(evt.getNewValue());
                    providerChanged(configured);
                }
            }
               
        });
    }
    
    public void deregisterListener(final UserAuthenticationIDListener l) {
        if (l != null) {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }
    }
    
    public Collection<? extends UserAuthenticationProvider> getAllProviders() {
        return Lookup.getDefault().lookupAll(UserAuthenticationProvider.class);
    }
    
    public static UserAuthenticationFactory getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new UserAuthenticationFactory();
            }
            return instance;
        }
    }
    
    
    /**
     * Searches every provider in the default Lookup on each call and returns the first whose name
     * equals the argument, or null when none does.
     */
    private UserAuthenticationProvider getProviderByName(final String name) {
        final Collection<? extends UserAuthenticationProvider> providers = getAllProviders();
        for (UserAuthenticationProvider p : providers) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    
    private void providerChanged(final UserAuthenticationProvider provider) {
        // ObjectUtils.notEqual is null-safe, so reselecting the same provider, or null over null,
        // does nothing.
        if (ObjectUtils.notEqual(this.provider, provider)) {
            synchronized(listeners) {
                if (this.provider != null) {
                    this.provider.deregisterListener();
                    this.provider.cleanUp();
                }
                this.provider = provider;
                if (this.provider != null) {
                    this.provider.registerListener(providerListener);
                    // Without listeners the new provider stays uninitialized until the first
                    // registerListener.
                    if (!listeners.isEmpty()) {
                        this.provider.init();
                    }
                }
            }
        }
    }

    public void registerListener(final UserAuthenticationIDListener l) {
        if (l != null) {
            synchronized(listeners) {
                // Only the first listener triggers init; e.g. the second and later registrations
                // just join the list.
                if (listeners.isEmpty() && provider != null) {
                    provider.init();
                }
                listeners.add(l);
            }
        }
    }

    
    private class IDReceivedFromProviderListener implements IDReceivedListener {

        @Override
        public void receivedId(final String id) {
            // Delivery holds the listeners lock, so registering or deregistering waits until every
            // listener has been called.
            // The id goes to a copy of the list, so a listener may change the list from inside receivedId.
            synchronized(listeners) {
                for (UserAuthenticationIDListener l : new ArrayList<UserAuthenticationIDListener>(listeners)) {
                    l.receivedId(id);
                }
            }
        }

    }

}
