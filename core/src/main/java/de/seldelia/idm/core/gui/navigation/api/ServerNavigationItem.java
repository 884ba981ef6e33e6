package de.seldelia.idm.core.gui.navigation.api;

/**
 * A navigation item that stands for a server.
 *
 * @param <S> the server type
 */
public interface ServerNavigationItem<S extends Server> extends NavigationItem {

    S getServerInstance();
}
