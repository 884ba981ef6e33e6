/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.api;

import de.seldelia.client.configuration.api.parameter.Parameter;

/**
 * The configuration keys of the map client. Long and Boolean parameters have non-null defaults
 * (callers unbox them); the three system keys equal the System property names.
 */
public final class ConfigurationParameters {

    public static final Parameter<String> PARAM_TEMP_WWT_CLIENT_ID = new Parameter<>("temp.wwt.client.id", null);
    public static final Parameter<String> PARAM_TEMP_APPLICATION_VERSION = new Parameter<>("temp.application.version", null);
    /** ms since the epoch */
    public static final Parameter<Long> PARAM_TEMP_APPLICATION_START_TIME = new Parameter<>("temp.application.start.time", 0L);
    /** ms since the epoch */
    public static final Parameter<Long> PARAM_TEMP_APPLICATION_LOGIN_TIME = new Parameter<>("temp.application.login.time", 0L);
    public static final Parameter<String> PARAM_TEMP_OS_NAME = new Parameter<>("os.name", null);
    public static final Parameter<String> PARAM_TEMP_OS_HOST_NAME = new Parameter<>("temp.os.host.name", null);
    public static final Parameter<String> PARAM_TEMP_OS_USER_NAME = new Parameter<>("temp.os.user.name", null);
    public static final Parameter<String> PARAM_TEMP_JAVA_RUNTIME_VERSION = new Parameter<>("java.runtime.version", null);
    public static final Parameter<String> PARAM_TEMP_JAVA_HOME = new Parameter<>("java.home", null);
    public static final Parameter<Long> PARAM_WWT_UNIT_GROUP_ENTRY_ID = new Parameter<>("wwt.unit.group.entry.id", 0L);
    public static final Parameter<Boolean> PARAM_OBSERVABLE_TOPIC_SELECTOR_UNITS = new Parameter<>("observable.topic.selector.units", Boolean.TRUE);
    public static final Parameter<Boolean> PARAM_OBSERVABLE_TOPIC_SELECTOR_STANDS = new Parameter<>("observable.topic.selector.stands", Boolean.TRUE);
    public static final Parameter<Boolean> PARAM_OBSERVABLE_TOPIC_SELECTOR_NOTIFIES = new Parameter<>("observable.topic.selector.notifies", Boolean.TRUE);
    public static final Parameter<Boolean> PARAM_OBSERVABLE_TOPIC_SELECTOR_USE_EVENTS = new Parameter<>("observable.topic.selector.use.events", Boolean.TRUE);
    /** minutes; 0 or less means "use the server's value" */
    public static final Parameter<Long> PARAM_UNIT_LOCAL_KEEPALIVE_TIMEOUT = new Parameter<>("unit.local.keepalive.timeout", 0L);
    /** ms; the server's value, 3 h until the server says otherwise */
    public static final Parameter<Long> PARAM_TEMP_SERVER_INFOMAN_KEEPALIVE_TIMEOUT = new Parameter<>("temp.server.infoman.keepalive.timeout", 10800000L);
    /** ms; the keepalive in effect */
    public static final Parameter<Long> PARAM_TEMP_KEEPALIVE_TIMEOUT = new Parameter<>("temp.keepalive.timeout", 10800000L);
    public static final Parameter<Long> PARAM_TEMP_SERVER_OBSERVABLE_NOTIFIES_MAXIMUM_PER_UNIT_PER_DAY = new Parameter<>("temp.server.observable.notifies.maximum.per.unit.per.day", 100L);

    private ConfigurationParameters() {
    }
}
