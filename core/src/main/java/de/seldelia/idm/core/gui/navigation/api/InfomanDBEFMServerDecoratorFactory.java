package de.seldelia.idm.core.gui.navigation.api;

/**
 * Wraps a newly created server.
 */
public interface InfomanDBEFMServerDecoratorFactory {

    Server decorate(Server server);
}
