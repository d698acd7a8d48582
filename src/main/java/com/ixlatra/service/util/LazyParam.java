/*
 * get is synchronized, so concurrent first calls run load only once and all see the same value. A
 * null result also counts as loaded.
 */
package com.ixlatra.service.util;

/**
 * A value worked out on first use and kept. A load that throws keeps nothing, so the next get() tries
 * again (and throws again).
 */
public abstract class LazyParam<T> {
    private boolean loaded;
    private T value;

    protected abstract T load();

    public synchronized T get() {
        if (!loaded) {
            value = load();
            loaded = true;
        }
        return value;
    }
}
