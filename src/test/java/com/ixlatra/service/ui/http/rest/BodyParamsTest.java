/*
 * Shows how BodyParams reads typed fields from a JSON request body. Required getters throw
 * RequestParamException, while the optional getters return null.
 */
package com.ixlatra.service.ui.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BodyParamsTest {
    @Test
    void missingOrIllTypedParamsAreRequestParamExceptions() {
        BodyParams params = new BodyParams("{\"n\":\"42\",\"x\":\"y\",\"arr\":[1,2],\"nil\":null,\"s\":\"\"}");
        // The field holds the string "42", yet getLong returns 42, so numeric strings are
        // converted.
        assertEquals(42L, params.getLong("n"));
        assertEquals("Missing key 'missing'", assertThrows(RequestParamException.class, () -> params.getString("missing")).getMessage());
        // A JSON null counts as missing and throws just like an absent key.
        assertThrows(RequestParamException.class, () -> params.getString("nil"));
        assertEquals("Invalid field format", assertThrows(RequestParamException.class, () -> params.getLong("x")).getMessage());
        assertThrows(RequestParamException.class, () -> params.getString("arr"));
        assertNull(params.getLongOptional("x"));
        // An empty string yields null from the optional getter.
        assertNull(params.getStringOptional("s"));
    }

    @Test
    void aBodyThatIsNoJsonObjectFailsOnlyWhenRead() {
        // The malformed body does not throw in the constructor; the parse failure only shows when
        // a value is read.
        BodyParams params = new BodyParams("[1,2");
        assertThrows(RequestParamException.class, () -> params.getString("a"));
        assertNull(params.getStringOptional("a"));
    }
}
