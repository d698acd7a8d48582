/*
 * Decides whether a class's feature is off by reading a per-class system property, and logs when
 * it is.
 */
package com.renrilin.featuretoggle;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Feature toggles. The feature associated with a class is on unless the JVM system property
 * {@code <class name>.disabled} is {@code true}.
 */
public final class FeatureToggles {
    private static final Logger log = LoggerFactory.getLogger(FeatureToggles.class);

    /**
     * Package-visible; appended to the full class name, so com.x.Foo is controlled by
     * com.x.Foo.disabled.
     */
    static final String DISABLED_SUFFIX = ".disabled";

    private FeatureToggles() { }

    /**
     * Whether the feature associated with the class is turned off; when it is, logs the given message
     * together with the class.
     */
    public static boolean isAssociatedFeatureDisabled(final Class<?> featureClass, final String message) {
        // parseBoolean is true only for "true" in any case; an unset property or any other text
        // leaves the feature on.
        final boolean disabled = Boolean.parseBoolean(System.getProperty(featureClass.getName() + DISABLED_SUFFIX));
        if (disabled) {
            // Logged on every disabled check, not only the first.
            log.info("{}: the feature of {} is disabled", message, featureClass.getName());
        }
        return disabled;
    }
}
