/*
 * Marks a static AbstractProperty field; runtime retention lets AbstractProperty read it through
 * reflection.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A setting read from the JVM system property of this name, else from its default. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String name();
    /**
     * With this empty default and no system property set, getValue returns null.
     */
    String defaultValue() default "";
    boolean requiresRestart() default false;
}
