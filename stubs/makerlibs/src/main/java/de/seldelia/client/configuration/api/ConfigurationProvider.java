/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the available configurations and the active one. Listeners hear of a change of the active
 * configuration; observers are attached to whichever configuration is active.
 */
public class ConfigurationProvider {

    private final List<ConfigurationChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private List<Configuration> availableConfigurations = new ArrayList<>();
    private Configuration activeConfiguration;

    public void addConfigurationChangedListener(ConfigurationChangedListener listener) {
        listeners.add(listener);
    }

    public void removeConfigurationChangedListener(ConfigurationChangedListener listener) {
        listeners.remove(listener);
    }

    public void addConfigurationObserver(Observer observer) {
        observers.add(observer);
        if (activeConfiguration != null) {
            activeConfiguration.addObserver(observer);
        }
    }

    public void removeConfigurationObserver(Observer observer) {
        observers.remove(observer);
        if (activeConfiguration != null) {
            activeConfiguration.deleteObserver(observer);
        }
    }

    public Configuration getActiveConfiguration() {
        return activeConfiguration;
    }

    public void setActiveConfiguration(Configuration configuration) {
        if (configuration == null) {
            return;
        }
        Configuration old = activeConfiguration;
        for (Observer observer : observers) {
            if (old != null) {
                old.deleteObserver(observer);
            }
            configuration.addObserver(observer);
        }
        activeConfiguration = configuration;
        for (ConfigurationChangedListener listener : listeners) {
            listener.configurationChanged(old, configuration);
        }
    }

    public List<Configuration> getAvailableConfigurations() {
        return new ArrayList<>(availableConfigurations);
    }

    public void setAvailableConfigurations(List<Configuration> configurations) {
        availableConfigurations = new ArrayList<>(configurations);
    }
}
