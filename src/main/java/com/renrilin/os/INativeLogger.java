package com.renrilin.os;

/** A platform's native logger, bound only where the platform supplies one. */
public interface INativeLogger {
}
