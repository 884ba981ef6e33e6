package de.seldelia.idm.core.util;

import groovy.lang.GroovyClassLoader;

/**
 * Loads Groovy scripts, e.g. the scripts that software bundles carry.
 */
public final class GroovyUtil {

    private GroovyUtil() {
    }

    /**
     * @param source the script, a class implementing {@code type}
     * @param type the interface the script implements
     * @return a new instance of the script's class
     */
    public static <T> T loadGroovyScript(String source, Class<T> type) throws Exception {
        GroovyClassLoader loader = new GroovyClassLoader(type.getClassLoader());
        return type.cast(loader.parseClass(source).getDeclaredConstructor().newInstance());
    }
}
