/*
 * Gives static access to log4j2's Configurator for changing levels at run time; the changes hold
 * in the current logger context until the configuration is reloaded.
 */
package com.renrilin.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/** Changes log levels of the running log4j2 configuration. */
public final class C42LoggerConfig {
    private C42LoggerConfig() { }

    public static void setRootLevel(Level level) {
        Configurator.setRootLevel(level);
    }

    /** Sets the level of a category (a logger name or package) and everything below it. */
    public static void setLevel(String category, Level level) {
        Configurator.setLevel(category, level);
    }
}
