/*
 * Runtime-retained type annotation that names, by class, the message a request message is answered
 * with, so it can be read by reflection.
 */
package com.ixlatra.service.ui.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The message a UI request message is answered with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResponseType {
    Class<?> value();
}
