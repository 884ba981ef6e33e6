package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.remote.server.api.RemoteInfoman;

/**
* A {@link RemoteInfomanFilter} can be used to filter out specific instances of 
* {@link RemoteInfoman} based on the implementation.
* 
*/
public interface RemoteInfomanFilter {

  /**
   * Returns, whether the given {@link RemoteInfoman} passes this Filter.
   * 
   * @param infoman the {@link RemoteInfoman} to check
   * @return true, if the given {@link RemoteInfoman} passes this filter, false otherwise
   */
  boolean matches(RemoteInfoman infoman);

}
