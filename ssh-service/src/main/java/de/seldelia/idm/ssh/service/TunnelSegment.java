package de.seldelia.idm.ssh.service;

import de.seldelia.idm.ssh.service.util.ParseUtil;

/**
 * Objects of this model class represent a particular tunnel segment. They are
 * linked to each other to build a complete tunnel. It is possible to build
 * possibly complex tunnels of arbitrary length by assigning each one of its
 * tunnel segments to the segment that is closest to the entry point in the list
 * of tunnel segments.
 */
public class TunnelSegment {

	/**
	 * User name of the tunnel segment.
	 */
	private String user;
	/**
	 * Host name for the tunnel segment.
	 */
	private String remoteHost;
	/**
	 * Parent related to the current tunnel segment.
	 */
	private TunnelSegment parent;
	/**
	 * Target port for the tunnel segment.
	 */
	private int remotePort;
	/**
	 * Local port for the tunnel segment.
	 */
	private int localPort = -1;
	/**
	 * Number of information manager nodes that are connected via the tunnel
	 * segment or the following segments.
	 */
	private int connectedUsers = 0;
	/**
	 * Controls if this tunnel or at least the related manager is connected.
	 */
	private boolean isConnected;

	/**
	 * Controls if tunnel is connected.
	 *
	 * @return Indicates if current tunnel is connected.
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Sets the tunnel to connected/not connected.
	 *
	 * @param isConnected New connection state.
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * Constructor with URL element.
	 *
	 * @param url URL of connected information manager node.
	 */
	public TunnelSegment(String url) {
		// User, host and port come from the ParseUtil split of the URL; localPort stays -1 until
		// setLocalPort is called.
		ParseUtil util = new ParseUtil();
		util.parseURLElements(url);
		user = util.getUser();
		remoteHost = util.getHost();
		remotePort = util.getPort();
	}

	/**
	 * Creation of a new tunnel segment.
	 *
	 * @param user User name for the segment.
	 * @param host Target host for the segment.
	 * @param port Target port for the segment.
	 */
	public TunnelSegment(String user, String host, int port) {
		this.user = user;
		remoteHost = host;
		remotePort = port;
	}

	/**
	 * Getter for user name.
	 *
	 * @return User name.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Getter for target host.
	 *
	 * @return Target host.
	 */
	public String getHost() {
		return remoteHost;
	}

	/**
	 * Getter for target port.
	 *
	 * @return Target port.
	 */
	public int getPort() {
		return remotePort;
	}

	/**
	 * Setter for local port.
	 *
	 * @param port Local port.
	 */
	public void setLocalPort(int port) {
		localPort = port;
	}

	/**
	 * Getter for local port.
	 *
	 * @return Local port.
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * Checks TunnelSegments for equality.
	 */
	@Override
	public boolean equals(Object obj) {
		// is it a TunnelSegment ?
		if (obj instanceof TunnelSegment) {
			// is it the same reference ?
			if (obj == this) {
				return true;
				// are all the Tunnelsegment fields equal ?
			} else {
				TunnelSegment other = (TunnelSegment) obj;
				// Equality covers remote port, local port, host and user only. Parent, user count
				// and connected state are ignored, so a segment stays equal while users come and
				// go. Because the local port is compared, the same target compares unequal before
				// and after a local port is assigned.
				if (this.remotePort != other.getPort()) {
					return false;
				}
				if (this.localPort != other.getLocalPort()) {
					return false;
				}
				if (!this.remoteHost.equals(other.getHost())) {
					return false;
				}
				if (!this.user.equals(other.getUser())) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Very primitive hashing.
	 */
	@Override
	public int hashCode() {
		// Sum of the same four fields equals compares, so equal segments hash equally. Changing
		// localPort while the segment sits in a hash-based collection changes its hash.
		int hash = 0;
		hash += remotePort;
		hash += localPort;
		hash += remoteHost.hashCode();
		hash += user.hashCode();
		return hash;
	}

	/**
	 * Used when a new user is added. Keeps track of the number of users
	 * connected via this segment.
	 */
	public void increaseUserCount() {
		connectedUsers++;
	}

	/**
	 * Used when a user is removed. Keeps track of the number of users connected
	 * via this segment.
	 */
	public void decreaseUserCount() {
		// There is no lower bound, so the count can go below zero.
		connectedUsers--;
	}

	/**
	 * Getter for number of users.
	 *
	 * @return Number of users connected via this segment.
	 */
	public int getUserCount() {
		return connectedUsers;
	}

	/**
	 * Sets the parent of the segment as required. This is a pointer to the
	 * segment that is closer to the entry point of the tunnel. Creates a linked
	 * list of segments.
	 *
	 * @param parent The parent tunnel segment.
	 */
	public void setParent(TunnelSegment parent) {
		// The entry segment is the one never given a parent; following parents from any segment
		// leads back to it.
		this.parent = parent;
	}

	/**
	 * Returns the parent of the current segment.
	 *
	 * @return The parent tunnel segment.
	 */
	public TunnelSegment getParent() {
		return parent;
	}

	@Override
	public String toString() {
		// Parent and connected state are left out of this text.
		StringBuilder builder = new StringBuilder();
		builder.append("User: ");
		builder.append(user);
		builder.append(" - Host: ");
		builder.append(remoteHost);
		builder.append(":");
		builder.append(remotePort);
		builder.append(" - Local Port: ");
		builder.append(localPort);
		builder.append(" - User Count: ");
		builder.append(connectedUsers);
		return builder.toString();
	}
}
