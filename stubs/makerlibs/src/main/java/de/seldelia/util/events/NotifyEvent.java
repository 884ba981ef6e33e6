/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.events;

import java.io.Serializable;

/**
 * A notify message of a unit (ids and times as the server sends them, ms since the epoch).
 */
public class NotifyEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long unitId;
    private final Long messageId;
    private final String message;
    private final Boolean entry;
    private final Long timestamp;
    private final Long receiveTime;

    public NotifyEvent(Long unitId, Long messageId, String message, Boolean entry, Long timestamp, Long receiveTime) {
        this.unitId = unitId;
        this.messageId = messageId;
        this.message = message;
        this.entry = entry;
        this.timestamp = timestamp;
        this.receiveTime = receiveTime;
    }

    @Override
    public String toString() {
        return "NotifyEvent[unit=" + unitId + ", id=" + messageId + ", entry=" + entry + ", time=" + timestamp
                + ", received=" + receiveTime + ", message=" + message + "]";
    }
}
