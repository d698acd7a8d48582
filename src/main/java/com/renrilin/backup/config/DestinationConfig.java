/*
 * Holds one destination's computer guid as an immutable value. DestinationsConfigMap keys the
 * destination by that guid.
 */
package com.renrilin.backup.config;

/**
 * One destination of a backup set: the guid of the computer (a storage server or a peer) that receives it.
 */
public class DestinationConfig {
    private final Long id;

    public DestinationConfig(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Destination[" + id + "]";
    }
}
