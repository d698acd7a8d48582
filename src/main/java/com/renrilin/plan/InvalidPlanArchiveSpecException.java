/*
 * A checked exception that carries only a message, with no cause and no extra fields.
 */
package com.renrilin.plan;

/**
 * No usable plan for a plan uid.
 */
public class InvalidPlanArchiveSpecException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPlanArchiveSpecException(String message) {
        super(message);
    }
}
