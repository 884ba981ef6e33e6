package de.seldelia.idm.core.gui.navigation.api;

/**
 * A device of any kind.
 */
public interface Device {

    /**
     * The kinds of devices. The names are also used as identifiers towards the server.
     */
    enum DeviceType {
        ANY, UNKNOWN, INFOMAN, INFOMAN_EFM, NOMO, ERCO_GENER, GPS_VISION, OMNICOM, TELIC, TK_CHEL;

        /**
         * @param name a type name
         * @return the type of that name, or null for a blank or unknown name
         */
        public static DeviceType nameOf(String name) {
            if (name != null) {
                for (DeviceType type : values()) {
                    if (type.name().equals(name.trim())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    DeviceType getDeviceType();
}
