/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.infoman;

/**
 * Keys of the meta infos of datasync resources; {@link #toString()} gives the key sent over the wire.
 */
public enum MetaInfoKey {
    UP_TO_DATE("upToDate"),
    CHECKSUM_TYPE("checksumType"),
    CHECKSUM("checksum"),
    FILE_NAME("fileName"),
    CONTENT_TYPE("contentType"),
    TYPE("type"),
    DESCRIPTION("description"),
    RESOURCE_TYPE("resourceType"),
    MODEM_TYPE("modemType"),
    MODEM_FIRMWARE_VERSION("modemFirmwareVersion");

    private final String key;

    MetaInfoKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
