/*
 * Checks that StringHasher.C42 gives the same output for the same input, does not return the input
 * as is, and lets the salt change the result.
 */
package com.renrilin.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class StringHasherTest {

    @Test
    void hashIsStableAndDependsOnTheSalt() {
        final String unsalted = StringHasher.C42.hash("secret");
        assertEquals(unsalted, StringHasher.C42.hash("secret"));
        assertNotEquals("secret", unsalted);

        final String salted = StringHasher.C42.hash("secret", "salt-1");
        assertEquals(salted, StringHasher.C42.hash("secret", "salt-1"));
        assertNotEquals(salted, StringHasher.C42.hash("secret", "salt-2"));
        // Salting changes the output even compared with the unsalted hash of the same input.
        assertNotEquals(unsalted, salted);
    }
}
