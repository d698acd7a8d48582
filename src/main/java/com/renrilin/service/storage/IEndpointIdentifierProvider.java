package com.renrilin.service.storage;

import java.util.Optional;

/**
 * Gives an identifier that stays the same for this machine across restarts and reinstalls.
 */
public interface IEndpointIdentifierProvider {
    /**
     * @return the identifier, or empty when the machine does not have one
     */
    Optional<String> getEndpointIdentifier();
}
